package graph.algorithms;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import y.util.Maps;
import y.util.ObjectStack;

/**
 * This class provides algorithms related to graph connectivity.
 */
public class Connectivity
{


    /**
     * Calculates the connected components of the specified graph.
     * <p/>
     * In the directed graph case, the direction of the edge is ignored
     * for the computation of the connected components.
     *  @param graph The graph.
     * @return An array of NodeList objects -- each NodeList represents one connected component.
     */
    public static NodeList[] connectedComponents(Graph graph)
    {
        NodeMap componentNumbers = Maps.createIntNodeMap(
            new int[graph.nodeCount()]);
        int components = labelComponents(graph, componentNumbers);
        return partitionNodes(graph, componentNumbers, components);
    }

    /**
     * Annotates nodes with their associated component number.
     *
     * @param graph The graph.
     * @param componentNumbers Storage of component numbers.
     * @return The number of components.
     */
    public static int labelComponents(Graph graph, NodeMap componentNumbers)
    {
        // The stop flag is read once on entry. When it is set, the loops end early and the result
        // is partial.
        boolean stop = Deadline.stopRequested;

        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // -1 marks a node as unlabelled. labelReachable tests for exactly this value, so the
            // reset must come before the traversal.
            componentNumbers.setInt(nc.node(), -1);
            if (stop) {
                break;
            }
        }

        int count = 0;
        // Nodes are labelled before they are pushed, so each node is pushed at most once and
        // nodeCount slots are enough.
        ObjectStack queue = new ObjectStack(graph.nodeCount());
        NodeCursor nc = graph.nodes();

        while (nc.ok()) {
            Node node = nc.node();
            int ncc = componentNumbers.getInt(node);
            if (stop) {
                return ncc;
            }

            // Each unlabelled node starts a new component. Labels are dense, 0..count-1, which
            // partitionNodes uses as array indices.
            if (ncc == -1) {
                labelReachable(node, queue, componentNumbers, count);
                ++count;
            }

            nc.next();
            if (stop) {
                break;
            }
        }

        return count;
    }

    /**
     * Connects each connected component with the next one by a new edge.
     *
     * @param g The graph.
     * @return The created edges.
     */
    public static EdgeList connectingEdges(Graph g)
    {
        boolean stop = Deadline.stopRequested;
        EdgeList el = new EdgeList();
        NodeList[] cc = connectedComponents(g);

        int i = 0;
        // k components give k - 1 new edges, from the last node of component i to the first node
        // of component i + 1. Zero or one component adds none; an empty graph gives cc.length - 1
        // = -1.
        while (i < cc.length - 1) {
            Edge ci = g.createEdge(cc[i].lastNode(), cc[i + 1].firstNode());
            if (stop) {
                return el;
            }
            el.add(ci);
            ++i;
            if (stop) {
                break;
            }
        }

        return el;
    }


    /**
     * Partitions nodes into several NodeLists.
     *
     * @param graph The graph.
     * @param nodeMap Stores indices for partition into.
     * @param count Number of partitions.
     * @return List of <b>count</b> NodeLists.
     */
    public static NodeList[] partitionNodes(Graph graph, NodeMap nodeMap, int count)
    {
        boolean stop = Deadline.stopRequested;
        NodeList[] ret = new NodeList[count];

        for (int i = 0; i < count; ++i) {
            ret[i] = new NodeList();
            if (stop) {
                break;
            }
        }

        NodeCursor nc = graph.nodes();

        while (nc.ok()) {
            if (stop) {
                return ret;
            }
            // Every value in nodeMap must lie in 0..count-1, or the array access throws. Within
            // each list, nodes keep the graph's node order.
            ret[nodeMap.getInt(nc.node())].addLast(nc.node());
            nc.next();
            if (stop) {
                break;
            }
        }

        return ret;
    }



    /**
     * Checks whether the specified graph is connected.
     * <p>
     * The directed graph case is handled by treating
     * every directed edge like an undirected edge.
     * </p>
     *  @param graph The graph to test.
     * @return &lt;code&gt;true&lt;/code&gt; if the graph
     *   is connected. &lt;code&gt;false&lt;/code&gt; otherwise.
     */
    public static boolean isConnected(Graph graph)
    {
        // The empty graph counts as connected.
        if (graph.isEmpty()) {
            return true;
        }
        else if (graph.edgeCount() < graph.nodeCount() - 1) {
            return false;
        }
        else {
            int count = labelComponents(graph, Maps.createIntNodeMap(
                new int[graph.nodeCount()]));
            // A single node with no edges forms one component.
            return count <= 1;
        }
    }

    /**
     * Performs a traversal to label connected components.
     * Traversal is non-recursive.
     *
     * @param start Initial node for traversal.
     * @param nodeStorage Stack of nodes that still have to be visited.
     * @param labels Components are labelled in this NodeMap.
     * @param label Component label.
     */
    private static void labelReachable(Node start, ObjectStack nodeStorage, NodeMap labels, int label)
    {
        boolean stop = Deadline.stopRequested;
        nodeStorage.push(start);

        // The node is labelled when pushed, not when popped, so no node is pushed twice.
        labels.setInt(start, label);

        while (!nodeStorage.isEmpty()) {
            Node node = (Node)nodeStorage.pop();
            Edge e = node.firstOutEdge();

            label7:
            while (true) {
                if (e == null) {
                    // Following in-edges after out-edges makes edge direction irrelevant. A
                    // self-loop finds its own node already labelled and is skipped.
                    for (e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
                        Node opp = e.source();
                        int mark = labels.getInt(opp);
                        if (stop) {
                            break label7;
                        }

                        if (mark != -1) {
                            continue;
                        }

                        labels.setInt(opp, label);
                        nodeStorage.push(opp);
                        if (stop) {
                            return;
                        }
                    }
                    break;
                }

                Node opp1 = e.target();
                int mark1 = labels.getInt(opp1);
                if (stop) {
                    break;
                }

                if (mark1 == -1) {
                    labels.setInt(opp1, label);
                    nodeStorage.push(opp1);
                }

                e = e.nextOutEdge();
            }
        }

    }

    /**
     * Calculates the biconnected components of the given graph.
     * Each component is returned as an EdgeList.
     * @param graph
     * @return The list of components.
     */
    public static EdgeList[] biconnectedComponents(Graph graph)
    {
        EdgeSet blocks = Maps.createIntEdgeMap(new int[graph.edgeCount()]);
        int numComponents = countBiconnectedComponents(graph, blocks);
        return groupEdgesByBlock(graph, blocks, numComponents);
    }

    /**
     * Calculates the number of biconnected components of the given
     * graph, setting the corresponding block ID for each edge
     * in <b>blockMap</b>.
     * @param graph The graph.
     * @param blockMap EdgeMap instance that will be filled with block IDs.
     * @return The number of biconnected components.
     */
    public static int countBiconnectedComponents(Graph graph, EdgeSet blockMap)
    {
        NodeMap flags = Maps.createBoolNodeMap(
            new boolean[graph.nodeCount()]);
        return assignBlocks(graph, blockMap, flags);
    }

    /**
     * Assigns block IDs to the edges in the given edge map.
     * @param graph The graph.
     * @param blockMap EdgeMap instance that will be filled with block IDs.
     * @param flags NodeMap instance used to mark graph's cutvertices.
     * @return int value indicating the number of blocks.
     */
    public static int assignBlocks(Graph graph, EdgeSet blockMap, NodeMap flags)
    {
        BlockFinder bf = new BlockFinder(blockMap, flags);
        bf.traverse(graph);
        return bf.blockCount;
    }

    /**
     * Collects edges with equal block ID in an EdgeList to represent
     *  biconnected components. This method is used by
     * biconnectedComponents() and blockTreeEdges().
     * @param graph The graph.
     * @param blockMap The EdgeMap containing the block assignments
     * @param numBlocks The number of biconnected components in the given
     *        graph.
     * @return An array whose indices represent block ID and whose content is
     *         represented by the EdgeList containing the edges of the
     *         biconnected components.
     */
    public static EdgeList[] groupEdgesByBlock(Graph graph, EdgeSet blockMap, int numBlocks)
    {
        boolean stop = Deadline.stopRequested;
        EdgeList[] edgeLists = new EdgeList[numBlocks];

        for (int i = 0; i < numBlocks; ++i) {
            edgeLists[i] = new EdgeList();
            if (stop) {
                break;
            }
        }

        EdgeCursor ec = graph.edges();

        while (ec.ok()) {
            int block = blockMap.getInt(ec.edge());
            // Edges with ID -1 (self-loops) are left out of every list.
            if (block > -1) {
                edgeLists[block].add(ec.edge());
            }

            ec.next();
            if (stop) {
                break;
            }
        }

        return edgeLists;
    }

    /**
     * Calculates the block tree of a graph.<br>
     * The blocks are linked by new edges that form a linear chain
     * through one node of each block.
     *
     * @param graph The graph.
     * @return A list containing the edges of the block tree.
     */
    public static EdgeList blockTreeEdges(Graph graph)
    {
        boolean stop = Deadline.stopRequested;
        EdgeList edges = new EdgeList();
        NodeMap flags = Maps.createBoolNodeMap(
            new boolean[graph.nodeCount()]);
        EdgeSet blockMap = Maps.createIntEdgeMap(new int[graph.edgeCount()]);
        EdgeList[] blocks = groupEdgesByBlock(graph, blockMap, assignBlocks(graph, blockMap, flags));

        int prev;
        // With one block or none there is nothing to link, and the list stays empty.
        if (blocks.length > 1) {
            NodeList emphasizedBlocks = new NodeList();

            for (prev = 0; prev < blocks.length; ++prev) {
                EdgeList blockEdges = blocks[prev];
                Node anchor = null;
                if (stop) {
                    return edges;
                }

                // A single-edge block is anchored only at an endpoint that ends a chain (see
                // isChainEnd).
                if (blockEdges.size() == 1) {
                    Edge e = blockEdges.firstEdge();
                    if (isChainEnd(e.source(), true)) {
                        anchor = e.source();
                    }
                    else if (isChainEnd(e.target(), false)) {
                        anchor = e.target();
                    }
                }
                else {
                    EdgeCursor edgeCursor = blockEdges.edges();

                    // find the single cut vertex of the block, if there is exactly one
                    label95:
                    while (true) {
                        while (true) {
                            if (!edgeCursor.ok()) {
                                break label95;
                            }

                            Edge e = edgeCursor.edge();
                            // After assignBlocks, flags holds the cut-vertex marks, so this tests
                            // whether the endpoint is a cut vertex. The scan keeps anchor only if
                            // every cut vertex met in the block is the same node; a second,
                            // different one clears it.
                            boolean sourceInBlock = flags.getBool(e.source());
                            if (stop) {
                                break;
                            }

                            if (sourceInBlock) {
                                if (anchor == null) {
                                    anchor = e.source();
                                    if (stop) {
                                        break label95;
                                    }
                                }

                                if (anchor != e.source()) {
                                    anchor = null;
                                    break label95;
                                }
                            }

                            boolean targetInBlock = flags.getBool(e.target());
                            if (stop) {
                                break label95;
                            }

                            if (targetInBlock) {
                                if (anchor == null) {
                                    anchor = e.target();
                                    if (stop) {
                                        break label95;
                                    }
                                }

                                if (anchor != e.target()) {
                                    anchor = null;
                                    break label95;
                                }
                            }

                            edgeCursor.next();
                            if (stop) {
                                break label95;
                            }
                        }
                    }

                    // A block with exactly one cut vertex hangs off the rest at that vertex. The
                    // anchor becomes an endpoint of the first edge that is not that cut vertex.
                    // Blocks with no cut vertex or with two or more add no anchor.
                    if (anchor != null) {
                        Edge e = blockEdges.firstEdge();
                        if (e.source() != anchor) {
                            anchor = e.source();
                        }
                        else {
                            anchor = e.target();
                        }
                    }
                }

                if (anchor != null) {
                    emphasizedBlocks.add(anchor);
                }

                if (stop) {
                    break;
                }
            }

            Node prev2 = emphasizedBlocks.popNode();

            while (!emphasizedBlocks.isEmpty()) {
                Node corr = emphasizedBlocks.popNode();
                if (stop) {
                    return edges;
                }

                // Links the collected anchors into a path, so n anchors give n - 1 new edges in
                // the graph.
                edges.push(graph.createEdge(prev2, corr));
                prev2 = corr;
                if (stop) {
                    break;
                }
            }

            return edges;
        }
        else {
            return edges;
        }
    }

    /**
     * Checks whether the given node ends a chain: it has degree one or,
     * apart from self-loops, only a single outgoing (forward) or
     * incoming (backward) edge.
     */
    private static boolean isChainEnd(Node node, boolean forward)
    {
        boolean stop = Deadline.stopRequested;
        // A self-loop adds one to both outDegree and inDegree, so it cancels in the differences
        // below. Example: one out-edge plus one self-loop gives out 2, in 1, difference 1, and the
        // only in-edge is the loop, so the result is true.
        if (node.degree() == 1) {
            return true;
        }
        else {
            boolean selfLoop;
            if (forward) {
                if (node.outDegree() - node.inDegree() != 1) {
                    return false;
                }
                for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
                    selfLoop = e.isSelfLoop();
                    if (stop) {
                        return selfLoop;
                    }

                    if (!selfLoop) {
                        return false;
                    }
                }

                return true;
            }
            else if (node.inDegree() - node.outDegree() != 1) {
                return false;
            }
            else {
                for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    selfLoop = edge.isSelfLoop();
                    if (stop) {
                        return selfLoop;
                    }

                    if (!selfLoop) {
                        return false;
                    }

                    if (stop) {
                        break;
                    }
                }

                return true;
            }
        }
    }

    /**
     * BlockFinder is derived from DepthFirstSearch in order
     * to find the biconnected components or blocks of a given graph.
     * The block assignment is stored in <i>blockMap</i>
     * whereas the cut vertices are
     * marked in <i>nodeFlags</i>.
     */
    static class BlockFinder extends DepthFirstSearch
    {
        int[] lowPoints;
        int[] discoveryIndex;
        ObjectStack edgeStack;
        EdgeSet blockMap;
        NodeMap nodeFlags;
        boolean hasRootChild;
        int blockCount;

        BlockFinder(EdgeSet blockMap, NodeMap nodeFlags)
        {
            this.nodeFlags = nodeFlags;
            this.blockMap = blockMap;
            this.hasRootChild = false;
        }

        public void traverse(Graph graph)
        {
            this.lowPoints = new int[graph.N()];
            this.discoveryIndex = new int[graph.N()];
            this.edgeStack = new ObjectStack(graph.edgeCount());
            super.traverse(graph);
        }

        protected void onNodeDiscovered(Node node, int number)
        {
            // The lowpoint starts at the node's own discovery number and is only ever lowered by
            // the min updates below.
            this.discoveryIndex[node.index()] = number;
            this.lowPoints[node.index()] = number;
        }

        protected void onEdgeDiscovered(Edge edge, Node source, boolean discovered)
        {
            this.edgeStack.push(edge);
            if (!discovered) {
                // A self-loop gets ID -1 and is popped again, so it belongs to no block;
                // groupEdgesByBlock skips it through its block > -1 test.
                if (edge.isSelfLoop()) {
                    this.blockMap.setInt(edge, -1);
                    this.edgeStack.pop();
                    if (!Deadline.stopRequested) {
                        return;
                    }
                }

                Node target = edge.opposite(source);
                this.lowPoints[target.index()] = Math.min(this.lowPoints[target.index()], this.discoveryIndex[source.index()]);
            }

        }

        protected void onNodeStarted(Node node)
        {
            this.hasRootChild = false;
        }

        protected void onEdgeFinished(Edge edge, Node source)
        {
            Node target = edge.opposite(source);
            // When no node in the subtree under source reaches above target (low[source] >=
            // disc[target]), the edges stacked since this edge form one block. They are popped
            // down to and including this edge, and all get the current blockCount. The counter
            // advances once per block, so block IDs are 0..blockCount-1.
            if (this.lowPoints[source.index()] >= this.discoveryIndex[target.index()]) {
                // pop the edges of the finished block up to and including this edge
                while (true) {
                    if (this.edgeStack.peek() == edge) {
                        this.blockMap.setInt(this.edgeStack.pop(), this.blockCount);
                        ++this.blockCount;
                        break;
                    }

                    this.blockMap.setInt(this.edgeStack.pop(), this.blockCount);
                }

                // An empty edge stack means this block used up every edge of the traversal so far,
                // so target started it. The first such block leaves target unmarked and only sets
                // hasRootChild; any later one marks target as a cut vertex.
                if (this.edgeStack.isEmpty()) {
                    if (this.hasRootChild) {
                        this.nodeFlags.setBool(target, true);
                    }
                    else {
                        this.hasRootChild = true;
                    }
                }
                else {
                    // With edges still stacked, target also belongs to an enclosing block, so it
                    // is a cut vertex.
                    this.nodeFlags.setBool(target, true);
                }
            }

            // Passes the child's lowpoint up to its parent after the child is finished.
            this.lowPoints[target.index()] = Math.min(this.lowPoints[target.index()], this.lowPoints[source.index()]);
        }
    }

    /**
     * Determines whether the given graph is biconnected.
     * @param graph The graph.
     * @return <code>true</code>, if the given graph is biconnected
     *         <code>false</code>, otherwise
     */
    public static boolean isBiconnected(Graph graph){
        EdgeSet blocks = Maps.createIntEdgeMap(
            new int[graph.edgeCount()]
        );
        // Isolated nodes and self-loops form no block. A graph with no edges, or with a single
        // block plus isolated nodes, therefore counts as biconnected.
        return countBiconnectedComponents(graph, blocks) <= 1;
    }

    /**
     * Marks the nodes reachable from the given node
     * in a boolean array that can be later used, for instance,
     * to check if a given node (<i>targetNode</i>) is reachable
     * from <i>sourceNode</i> by following a directed path:
     *   <code><pre>
     *     markReachable(g, srcNode, true, flags);
     *     if (flags[targetNode.index()]) { ... }
     *   </pre></code>
     *
     * Note that there are variants of this method, namely
     * {@link #markReachableExcluding(Graph, Node, boolean, boolean[], boolean[])}
     * that allow to exclude certain edges from the search.
     *
     * @param graph The graph.
     * @param startNode Start for the search.
     * @param goForward Search direction
     * @param reachable A pre-allocated array that will be filled with flags
     *   to denote the reachable nodes. The ith entry of the array corresponds
     *   to the node with index i.
     *   The array may be larger than the node count.
     */
    public static void markReachable(Graph graph, Node startNode, boolean goForward, boolean[] reachable)
    {
        boolean stop = Deadline.stopRequested;

        int i;
        // The whole array is cleared, including entries past the node count. Entries are indexed
        // by node.index().
        for (i = 0; i < reachable.length; ++i) {
            reachable[i] = false;
            if (stop) {
                return;
            }
        }

        markReachableFrom(startNode, goForward, reachable, null);
    }

    /**
     * This method differs from {@link #markReachable(Graph, Node, boolean, boolean[])} in that
     * certain edges are not followed. These edges are given
     * as a boolean array indexed by the edge indices.
     * @param excludedEdges Flags indexed by the <code>edge.index()</code> numbers;
     *  edges whose flag is set are skipped.
     */
    public static void markReachableExcluding(Graph graph, Node startNode, boolean goForward, boolean[] excludedEdges, boolean[] reachable)
    {
        boolean stop = Deadline.stopRequested;

        int i;
        // excludedEdges is indexed by edge.index() and must cover every edge the search meets. The
        // start node is marked even when all of its edges are excluded.
        for (i = 0; i < reachable.length; ++i) {
            reachable[i] = false;
            if (stop) {
                return;
            }
        }

        markReachableFrom(startNode, goForward, reachable, excludedEdges);
    }

    /**
     * Returns a NodeList containing nodes that are forward reachable from <i>start_nodes</i>
     * by following edges in forward direction and are not
     * further apart from the start nodes than a certain <i>distance</i>.
     *
     * @param graph A directed graph.
     * @param start_nodes A NodeList whose nodes are used as start nodes.
     * @param distance Maximal distance from the start nodes.
     * @return A NodeList containing the resulting nodes.
     * @see #backwardNeighborhood(Graph, NodeList, int)
     * @see #neighborhood(Graph, NodeList, int)
     */
    public static NodeList forwardNeighborhood(Graph graph, NodeList start_nodes, int distance)
    {
        return expandNeighborhood(graph, start_nodes, distance, 1);
    }

    /**
     * Returns a NodeList containing nodes that are backward reachable from <i>start_nodes</i>
     * by following edges in backward direction (i.e. by reverting
     * edges) and are not further apart from the start nodes than a certain
     * <i>distance</i>.
     *
     * @param graph A directed graph.
     * @param start_nodes A NodeList whose nodes are used as start nodes.
     * @param distance Maximal distance from the start nodes.
     * @return A NodeList containing the resulting nodes.
     * @see #forwardNeighborhood(Graph, NodeList, int)
     * @see #neighborhood(Graph, NodeList, int)
     */
    public static NodeList backwardNeighborhood(Graph graph, NodeList start_nodes, int distance)
    {
        return expandNeighborhood(graph, start_nodes, distance, -1);
    }

    /**
     * Returns a NodeList containing nodes that are backward and forward reachable
     * from <i>start_nodes</i> taking into account edges in both directions
     * (i.e. by ignoring edge directions).
     *
     * @param graph A directed graph.
     * @param start_nodes A NodeList whose nodes are used as start nodes.
     * @param distance Maximal distance from the start nodes.
     * @return A NodeList containing the resulting nodes.
     * @see #backwardNeighborhood(Graph, NodeList, int)
     * @see #forwardNeighborhood(Graph, NodeList, int)
     */
    public static NodeList neighborhood(Graph graph, NodeList start_nodes, int distance)
    {
        return expandNeighborhood(graph, start_nodes, distance, 0);
    }

    private static NodeList expandNeighborhood(Graph graph, NodeList start_nodes, int distance, int direction)
    {
        boolean stop = Deadline.stopRequested;
        NodeList result = new NodeList();
        boolean[] visited = new boolean[graph.nodeCount()];
        NodeMap visitedNodes = Maps.createBoolNodeMap(visited);
        if (!graph.isEmpty() && !start_nodes.isEmpty()) {
            NodeList current = new NodeList();
            NodeCursor nnodes = start_nodes.nodes();

            while (nnodes.ok()) {
                Node nc = nnodes.node();
                // Start nodes are marked before any expansion, so no edge leads back into them. A
                // node listed twice in start_nodes enters the first layer twice; this only repeats
                // work, because that layer is never returned.
                visitedNodes.setBool(nc, true);
                current.addLast(nc);
                nnodes.next();
                if (stop) {
                    return result;
                }

                if (stop) {
                    break;
                }
            }

            boolean first = true;

            while (!current.isEmpty()) {
                // The test runs before the decrement. With distance 2, the start layer and the
                // layers at distance 1 and 2 are expanded; the start layer is dropped, so nodes at
                // distance 1 and 2 are returned. The layer at distance 3 is built but never
                // appended. A distance of 0 or less gives an empty list.
                if (distance-- < 0) {
                    break;
                }

                NodeList layer = current;
                current = new NodeList();
                NodeCursor layerCursor = layer.nodes();

                label113:
                while (true) {
                    boolean next = layerCursor.ok();

                    while (true) {
                        Node onode;
                        boolean visitedNei;
                        if (!next) {
                            break label113;
                        }

                        Node nodeToExpand = layerCursor.node();
                        if (stop) {
                            break label113;
                        }

                        Edge edge;
                        // direction 1 follows out-edges only, -1 in-edges only, and 0 both.
                        if (direction >= 0) {
                            for (edge = nodeToExpand.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                                onode = edge.target();
                                visitedNei = visitedNodes.getBool(onode);
                                if (stop) {
                                    break label113;
                                }

                                if (!visitedNei) {
                                    // Nodes are marked when queued, so each node enters at most
                                    // one layer and the result holds no duplicates.
                                    visitedNodes.setBool(onode, true);
                                    current.addLast(onode);
                                }

                                if (stop) {
                                    break;
                                }
                            }
                        }

                        if (direction <= 0) {
                            for (edge = nodeToExpand.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                                onode = edge.source();
                                visitedNei = visitedNodes.getBool(onode);
                                if (stop) {
                                    break;
                                }

                                if (!visitedNei) {
                                    visitedNodes.setBool(onode, true);
                                    current.addLast(onode);
                                }

                                if (stop) {
                                    break;
                                }
                            }
                        }

                        layerCursor.next();
                        if (stop) {
                            break label113;
                        }

                        break;
                    }
                }

                // the start nodes themselves are not part of the result
                if (first) {
                    first = false;
                    continue;
                }

                result.addAll(layer);
                if (stop) {
                    break;
                }
            }

            return result;
        }
        else {
            return result;
        }
    }

    /**
     * Performs the actual marking of nodes reachable from start node
     */
    private static void markReachableFrom(Node start_node, boolean goForward, boolean[] flags, boolean[] excludedEdges)
    {
        boolean stop = Deadline.stopRequested;
        NodeList queue = new NodeList();
        queue.push(start_node);
        // The start node is marked before the loop and every node is marked before it is pushed,
        // so each node is expanded once. Visiting order does not change which flags end up set.
        flags[start_node.index()] = true;

        while (!queue.isEmpty()) {
            Node current = queue.popNode();

            for (EdgeCursor it = goForward ? current.outEdges() : current.inEdges(); it.ok(); it.next()) {
                Edge e = it.edge();
                if (stop) {
                    break;
                }

                if (excludedEdges == null || !excludedEdges[e.index()]) {
                    // opposite() yields the far end for both out-edges and in-edges.
                    Node opposite = e.opposite(current);
                    int index = opposite.index();
                    if (!flags[index]) {
                        flags[index] = true;
                        queue.push(opposite);
                    }
                }

                if (stop) {
                    break;
                }
            }

            if (stop) {
                break;
            }
        }

    }

    public static NodeList[] stronglyConnectedComponents(Graph graph)
    {
        NodeMap componentNumbers = Maps.createIntNodeMap(
            new int[graph.nodeCount()]);
        int components = labelStrongComponents(graph, componentNumbers);
        return partitionNodes(graph, componentNumbers, components);
    }

    public static int labelStrongComponents(Graph graph, NodeMap componentNumbers)
    {
        boolean stop = Deadline.stopRequested;

        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Resets every node to -1, so any node left unlabelled by the search keeps that value.
            componentNumbers.setInt(nc.node(), -1);
            if (stop) {
                break;
            }
        }

        return strongComponentCount(graph, componentNumbers);
    }

    public static boolean isStronglyConnected(Graph graph)
    {
        int count = labelStrongComponents(graph, Maps.createIntNodeMap(
            new int[graph.nodeCount()]));
        // An empty graph gives 0 components and counts as strongly connected.
        return count <= 1;
    }

    /**
     * Labels the strongly connected components with an iterative depth first
     * search and returns their number.
     */
    private static int strongComponentCount(Graph graph, NodeMap components)
    {
        boolean stop = Deadline.stopRequested;
        boolean[] onS = new boolean[graph.nodeCount()];
        boolean[] reachableFromS = new boolean[graph.nodeCount()];
        int[] dfsIndex = new int[graph.nodeCount()];
        Edge[] currentEdge = new Edge[graph.nodeCount()];
        ObjectStack S = new ObjectStack(graph.nodeCount());
        ObjectStack stack2 = new ObjectStack(graph.nodeCount());
        ObjectStack D = new ObjectStack(graph.nodeCount());
        int count = 1;
        int componentCount = 0;
        NodeCursor nc = graph.nodes();

        label283:
        while (nc.ok()) {
            Node topNode = nc.node();
            int nccur = topNode.index();
            int startDfs = dfsIndex[nccur];
            if (stop) {
                return startDfs;
            }

            // dfsIndex 0 means unvisited, so numbering starts at count = 1. S holds the visited
            // nodes that have no component yet, stack2 holds the candidate component roots, and D
            // holds the nodes waiting for their component number.
            if (startDfs == 0) {
                dfsIndex[nccur] = count;
                ++count;
                S.push(topNode);
                onS[nccur] = true;
                stack2.push(topNode);
                D.push(topNode);
                reachableFromS[nccur] = true;

                label280:
                while (!S.isEmpty()) {
                    Object top = S.peek();

                    label277:
                    while (true) {
                        topNode = (Node)top;
                        nccur = topNode.index();
                        Edge cur;
                        // currentEdge keeps, per node, the last out-edge taken, so the iterative
                        // search resumes that node's edge scan where it left off after a child
                        // returns.
                        if (currentEdge[nccur] == null) {
                            cur = currentEdge[nccur] = topNode.firstOutEdge();
                            if (stop) {
                                cur = currentEdge[nccur].nextOutEdge();
                                currentEdge[nccur] = cur;
                            }
                        }
                        else {
                            cur = currentEdge[nccur].nextOutEdge();
                            currentEdge[nccur] = cur;
                        }

                        Node child = null;
                        int childIndex = 0;
                        int leftDfs = 0;
                        int rightDfs = 0;
                        int jump;
                        if (cur != null) {
                            child = cur.target();
                            childIndex = child.index();
                            if (dfsIndex[childIndex] == 0) {
                                dfsIndex[childIndex] = count;
                                ++count;
                                S.push(child);
                                onS[childIndex] = true;
                                D.push(child);
                                reachableFromS[childIndex] = true;
                                stack2.push(child);
                                if (!stop) {
                                    continue label280;
                                }
                            }

                            // An edge to a node still on S with an index no larger than the
                            // current node's closes a cycle. Case 1 then pops candidate roots from
                            // stack2 while they are numbered later than the child, merging them
                            // into one candidate.
                            if (onS[childIndex] && dfsIndex[childIndex] <= dfsIndex[nccur]) {
                                jump = 1;
                            }
                            else if (onS[childIndex]) {
                                // A node still on S with a larger index was already reached from
                                // here, so there is nothing to merge.
                                continue label280;
                            }
                            else {
                                leftDfs = dfsIndex[childIndex];
                                rightDfs = dfsIndex[nccur];
                                jump = 0;
                            }
                        }
                        else {
                            jump = 2;
                        }

                        while (true) {
                            switch (jump) {
                            case 0:
                                // A child off S still merges only if it was numbered earlier and
                                // its component is not yet assigned (reachableFromS is still set).
                                if (leftDfs < rightDfs && reachableFromS[childIndex]) {
                                    jump = 1;
                                    break;
                                }
                                continue label280;
                            case 1:
                                if (dfsIndex[childIndex] >= dfsIndex[((Node)stack2.peek()).index()]) {
                                    continue label280;
                                }

                                stack2.pop();
                                if (!stop) {
                                    jump = 1;
                                    break;
                                }

                                jump = 2;
                                break;
                            default:
                                Node cc = (Node)S.pop();
                                childIndex = cc.index();
                                onS[childIndex] = false;
                                // The popped node is still the top candidate root, so it closes a
                                // component. Every node on D numbered at or after it gets
                                // componentCount. Labels are therefore 0..componentCount-1, as
                                // partitionNodes requires.
                                if (cc == stack2.peek()) {
                                    top = stack2.pop();
                                    if (stop) {
                                        continue label277;
                                    }

                                    while (!D.isEmpty()) {
                                        leftDfs = dfsIndex[childIndex];
                                        rightDfs = dfsIndex[((Node)D.peek()).index()];
                                        if (leftDfs > rightDfs) {
                                            break;
                                        }

                                        Node dnc = (Node)D.pop();
                                        reachableFromS[dnc.index()] = false;
                                        components.setInt(dnc, componentCount);
                                        if (stop) {
                                            break;
                                        }
                                    }

                                    ++componentCount;
                                    if (stop) {
                                        break label283;
                                    }
                                }
                                continue label280;
                            }
                        }
                    }
                }
            }

            nc.next();
            if (stop) {
                break;
            }
        }

        return componentCount;
    }


}
