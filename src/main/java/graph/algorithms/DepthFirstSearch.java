/*
 * Runs an iterative depth-first search over a graph and reports each step through overridable
 * callbacks that do nothing by default, so subclasses collect numbers or edges by overriding them.
 * traverseFrom sets up per-run node marks, plus a set of used edges for undirected runs. It then
 * calls dfsVisit from the start node and, when traverseAll is set, from every node still unmarked,
 * and it disposes the maps in a finally block. dfsVisit keeps open nodes on a TraversalStack
 * instead of the call stack, and nextEdge walks a node's edges in stages held in a one-byte state.
 * stop() ends a run early, and Deadline.stopRequested is sampled when traverseFrom and dfsVisit
 * start.
 */
package graph.algorithms;

import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

public class DepthFirstSearch {
    /**
     * Used only in undirected runs: each edge is met from both endpoints, once as an out-edge and
     * once as an in-edge, and this set lets it be followed only the first time.
     */
    private EdgeSet visitedEdges;
    /**
     * Both counters are reset to 0 for each run and pre-incremented, so the first discovered node
     * gets preorder 1 and the first finished node gets postorder 1.
     */
    private int preorderCounter;
    private int postorderCounter;
    /**
     * When true, every node left unmarked after the start node's tree starts a new tree; when
     * false only nodes reachable from the start node are visited.
     */
    private boolean traverseAll = true;
    /**
     * In directed runs only out-edges are followed and visitedEdges is never created.
     */
    private boolean directed = false;
    /**
     * Set by stop() and checked only between finished nodes in dfsVisit and between roots in
     * traverseFrom, so a run halts after the node being explored finishes.
     */
    private boolean stopped = false;

    protected NodeMap nodeStates;

    /**
     * NONE_MARK is null, so the code relies on a node never marked in nodeStates reading back as
     * null; VISITING_MARK flags nodes on the stack and FINISHED_MARK nodes already numbered.
     */
    protected final static Object NONE_MARK = null;
    protected final static Object VISITING_MARK = new Object();
    protected final static Object FINISHED_MARK = new Object();

    public DepthFirstSearch() {
    }

    public void setDirected(boolean directed) {
        this.directed = directed;
    }
    public void setTraverseAll(boolean b) {
        traverseAll = b;
    }

    public void traverse(Graph g) {
        if (g.nodeCount() == 0) return;

        traverseFrom(g, g.firstNode());
    }

    public void traverseFrom(Graph g, Node startNode) {
        boolean deadline = Deadline.stopRequested;

        // A null start node returns before any map is created, so nothing needs disposing.
        if (startNode == null) return;

        stopped = false;
        nodeStates = g.createNodeMap();
        if (!directed) {
            visitedEdges = g.createEdgeSet();
        }

        NodeCursor nc;
        preorderCounter = 0;
        postorderCounter = 0;

        // The initial capacity is g.size() + 3, capped at 60; push grows the arrays, so deeper
        // searches still fit.
        TraversalStack stack = new TraversalStack(Math.min(60,
                g.size() + 3));
        try {
            dfsVisit(stack, startNode);

            if (traverseAll) {
                // onNodeStarted fires only for these later roots; the start node passed in never
                // gets it.
                NodeCursor nc2 = g.nodes();
                do {
                    if (!nc2.ok()) break;
                    if (stopped) break;

                    Node node = nc2.node();
                    if (nodeStates.get(node) == NONE_MARK) {
                        onNodeStarted(node);
                        dfsVisit(stack, node);
                    }
                    nc = nc2;
                    nc.next();
                } while (!deadline);
            }
        } finally {
            // Disposal runs even if a callback throws, so no node map or edge set is left attached
            // to the graph.
            g.disposeNodeMap(nodeStates);
            nodeStates = null;
            if (!directed) {
                g.disposeEdgeSet(visitedEdges);
                visitedEdges = null;
            }
        }
    }

    // Iterative DFS; the stack keeps for each open node the edge and edge-list state to continue with.
    private final void dfsVisit(TraversalStack stack, Node root) {
        boolean deadline = Deadline.stopRequested;
        Edge currentEdge;

        // nextEdge reports its updated stage through this one-element array, which is why the
        // stage is copied from and back into the stack around every call.
        byte[] state = childState;

        state[0] = 0;
        Node currentNode = root;
        nodeStates.set(currentNode, VISITING_MARK);
        onNodeDiscovered(currentNode, ++preorderCounter);

        currentEdge = nextEdge(currentNode, (Edge) null, state);
        // Each entry holds the node, the edge to try next, that edge's stage and the node's
        // preorder number, which is reported again when the node finishes.
        stack.push(currentNode, currentEdge, state[0], preorderCounter);

        while (!stack.isEmpty() && !stopped) {
            currentEdge = stack.topEdge();
            state[0] = stack.topState();

            boolean stackEmpty;
            while (true) {
                if (currentEdge != null) {
                    stackEmpty = directed;
                    if (deadline) {
                        return;
                    }

                    // In undirected mode an edge already followed from its other endpoint is
                    // skipped, and the walk moves on to the node's next edge.
                    if (directed || !visitedEdges.getBool(currentEdge)) {
                        Node next;

                        if (!directed) {
                            visitedEdges.setBool(currentEdge, true);
                            // Undirected edges lead to whichever endpoint is not the current node;
                            // directed ones always lead to their target.
                            next = currentEdge.opposite(currentNode);
                            if (deadline)
                                next = currentEdge.target();
                        } else {
                            next = currentEdge.target();
                        }

                        // An unmarked endpoint makes this a tree edge: the node is discovered and
                        // pushed, and the loop continues with the new node's first edge.
                        if (nodeStates.get(next) == NONE_MARK) {
                            onEdgeDiscovered(currentEdge, next, true);

                            nodeStates.set(next, VISITING_MARK);
                            currentNode = next;
                            onNodeDiscovered(currentNode, ++preorderCounter);
                            state[0] = 0;
                            currentEdge = nextEdge(currentNode, (Edge) null, state);
                            stack.push(currentNode, currentEdge, state[0], preorderCounter);
                            if (!deadline) {
                                continue;
                            }
                        }

                        // An endpoint that is visiting or finished gives a non-tree edge; the
                        // current node then advances to its next edge.
                        onEdgeDiscovered(currentEdge, next, false);
                        currentEdge = nextEdge(currentNode, currentEdge, state);
                        stack.replaceTop(currentEdge, state[0]);
                        if (!deadline) {
                            continue;
                        }
                    }

                    currentEdge = nextEdge(currentNode, currentEdge, state);
                    stack.replaceTop(currentEdge, state[0]);
                    if (!deadline) {
                        continue;
                    }
                }

                // With no edge left the node finishes with its stored preorder and the next
                // postorder number; for a root with one leaf child, the child gets (2, 1) and the
                // root (1, 2).
                onNodeNumbered(currentNode, stack.topNumber(), ++postorderCounter);
                nodeStates.set(currentNode, FINISHED_MARK);
                stack.pop();
                stackEmpty = stack.isEmpty();
                break;
            }

            if (!stackEmpty) {
                // The parent's stored edge is still the tree edge that led to the finished node,
                // so it is reported with that node before the parent moves past it.
                Edge treeEdge = stack.topEdge();
                onEdgeFinished(treeEdge, currentNode);
                currentNode = stack.topNode();
                state[0] = stack.topState();
                stack.replaceTop(nextEdge(currentNode, treeEdge, state), state[0]);
                if (deadline) {
                    return;
                }
            }
        }
    }

    // state 0: start, 1: out-edges only, 2: out-edges followed by in-edges, 3: in-edges
    private final Edge nextEdge(Node node, Edge edge, byte[] state) {

        Edge edge2;


        // In undirected mode, a node with out-edge e1 and in-edge e2 yields e1 (stage 2), then e2
        // (stage 3), then null; a node without out-edges starts directly at its in-edges in stage
        // 3.
        switch (state[0]) {
            case 0:
                if (directed) {
                    state[0] = 1;

                    edge2 = node.firstOutEdge();
                } else {
                    edge2 = node.firstOutEdge();
                    if (edge2 == null) {
                        edge2 = node.firstInEdge();
                        state[0] = 3;
                    } else {
                        state[0] = 2;
                    }
                }

                return edge2;
            case 1:
                return edge.nextOutEdge();


            case 2:
                Edge edge3 = edge.nextOutEdge();
                if (edge3 == null) {
                    edge3 = node.firstInEdge();
                    state[0] = 3;
                }
                return edge3;

            case 3:
                return edge.nextInEdge();
        }
        // Any stage outside 0 to 3 ends here with an InternalError.
        throw new InternalError();
    }


    /**
     * Shared scratch stage for dfsVisit; together with the per-run fields, it means one instance
     * runs only one traversal at a time.
     */
    private final byte[] childState = new byte[1];

    protected void onNodeDiscovered(Node discovered, int preorderNum) {
    }

    protected void onNodeNumbered(Node finished, int preorderNum, int postOrderNum) {
    }

    protected void onEdgeDiscovered(Edge discovered, Node toNode, boolean isTreeEdge) {
    }

    protected void onEdgeFinished(Edge finished, Node fromNode) {
    }

    protected void onNodeStarted(Node rootNode) {
    }

    /**
     * Can be called from a callback during a run; traverseFrom clears the flag when the next run
     * starts.
     */
    protected void stop() {
        stopped = true;
    }

    /**
     * Four parallel arrays indexed by top, which is -1 when empty; the top accessors read the
     * entry at top without checking for emptiness.
     */
    final static class TraversalStack {
        int top = -1;
        int[] numbers;
        Edge[] edges;
        byte[] states;
        Node[] nodes;

        TraversalStack(int capacity) {
            numbers = new int[capacity];
            edges = new Edge[capacity];
            states = new byte[capacity];
            nodes = new Node[capacity];
        }


        final boolean isEmpty() {
            return top < 0;
        }

        final void pop() {
            top--;
        }

        final Node topNode() {
            return nodes[top];
        }

        final Edge topEdge() {
            return edges[top];
        }

        final byte topState() {
            return states[top];
        }

        final int topNumber() {
            return numbers[top];
        }

        final int push(Node node, Edge edge, byte state, int number) {
            top++;
            if (top == nodes.length) {
                // On overflow all four arrays grow to (top + 1) * 2 and keep their old entries;
                // pushing a 61st entry onto a 60-slot stack, for example, gives 122 slots.
                int capacity = (top + 1) * 2;
                Node[] childNodes2 = new Node[capacity];
                System.arraycopy(nodes, 0, childNodes2, 0, nodes.length);
                nodes = childNodes2;
                Edge[] childEdges2 = new Edge[capacity];
                System.arraycopy(edges, 0, childEdges2, 0, edges.length);
                edges = childEdges2;
                int[] numbers2 = new int[capacity];

                System.arraycopy(numbers, 0, numbers2, 0, numbers.length);
                numbers = numbers2;
                byte[] states2 = new byte[capacity];

                System.arraycopy(states, 0, states2, 0, states.length);
                states = states2;
            }

            nodes[top] = node;
            edges[top] = edge;
            numbers[top] = number;
            states[top] = state;

            return number;
        }

        final void replaceTop(Edge edge, byte state) {
            edges[top] = edge;
            states[top] = state;
        }
    }
}
