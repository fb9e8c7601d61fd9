package orthogonal.general;

import java.util.ArrayList;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import app.cursor.GraphEditor;
import app.layout.LayoutGraph;
import graph.cursor.EmbeddedGraph;
import layout.tree.TreeComponentLayouter;

//=============================================================

/**
 * The NodeSplitter splits the dummy nodes at the end of edges that point into
 * them.
 *
 */
public class NodeSplitter {

    protected FlowGraph context;
    /**
     * The graph given to {@link #initialize(Graph)}.
     */
    protected Graph graph;
    /**
     * For each collected edge, the list of edges split as one; {@link #computeSplits()} splits the
     * first edge of each list.
     */
    protected EdgeSet nodeToEdges;
    /**
     * Whether {@link #computeSplits()} is running.
     */
    protected boolean running;
    /**
     * the EdgeList of the edges at the marked nodes.
     */
    private EdgeList edges;
    /**
     * The helper object to mark the nodes to be split
     */
    private GraphEditor nodeMarks;

    /**
     * The default is negative, so split adds no weighted edges until a positive spacing is set.
     */
    private double spacing = -1.0;

    /**
     * Sets the spacing used to compute the weight of the edges created by
     * splitting. If the spacing is not positive, no weights are set.
     *
     * @param spacing the spacing for the split edges.
     */
    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /**
     * Sets a pointer to the global FlowGraph object.
     *
     * @param context : the FlowGraph object
     */
    public void setContext(FlowGraph context) {
        this.context = context;
    }

    /**
     * Initializes the splitter and prepares it for splitting. Collects one
     * edge of each dummy node of the given graph and marks these nodes.
     *
     * @param    parent    The Graph that contains the nodes that may need
     *                     splitting.
     */
    public void initialize(Graph parent) {
        // If the graph has no dummy map, no node is marked and split has nothing to process.
        // initialize must run before split, which reads the edge list created here.
        DataMap dummyMap = parent.getDataMap(TreeComponentLayouter.dummyNodeKey);
        edges = new EdgeList();
        graph = parent;
        nodeToEdges = parent.createEdgeMap();
        nodeMarks = new GraphEditor(parent);
        NodeCursor nc = parent.getNodeCursor();
        while (nc.valid()) {
            Node node = nc.node();
            if (dummyMap != null && dummyMap.getBool(node)) {
                // Exactly one edge is collected per marked dummy node.
                if (node.outDegree() > 0) {
                    edges.add(node.firstOutEdge());
                } else {
                    edges.add(node.firstInEdge());
                }
                nodeMarks.mark(node);
                ArrayList list = new ArrayList();
                list.add(edges.lastEdge());
                nodeToEdges.set(edges.lastEdge(), list);
            }
            // proceed to the next node
            nc.next();
        }
    }


    /**
     * Returns, by edge index, whether the edge has a list of edges split with it.
     */
    public boolean[] getSplitFlags() {
        boolean[] flags = new boolean[graph.edgeCount()];
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (e.index() < flags.length && nodeToEdges.get(e) != null) {
                flags[e.index()] = true;
            }
        }
        return flags;
    }

    /**
     * Splits the first edge of each list of edges split as one, see {@link #split()}.
     */
    public void computeSplits() {
        running = true;
        edges = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            ArrayList list = (ArrayList) nodeToEdges.get(ec.edge());
            if (list != null && !list.isEmpty()) {
                edges.add(list.get(0));
            }
        }
        split();
    }

    /*
    * Do the real node splitting process
    */
    public void split() {
        LayoutGraph layoutGraph = (LayoutGraph) context.getLayoutGraph();
        EmbeddedGraph ebg = context.getEmbeddedGraph();
        double w = 0;
        EdgeCursor ec = edges.cursor();
        ///////////// go around all affected edges
        while (ec.valid()) {
            Edge edge = ec.edge();
            Node node1 = edge.source();
            Node node2 = edge.target();
            layoutGraph.getNodeLayout(node1);
            // handle the first incoming edge with a positive depth
            for (EdgeCursor ec2 = node2.inEdges(); ec2.valid(); ec2.next()) {
                Edge e2 = ec2.edge();
                Direction dir = context.getDirection(e2);
                int depth = context.getDepth(e2);
                if (depth > 0) {
                    // reroute the edge and replace it by its mirror edge
                    Edge e4 = ebg.getReverse(ebg.getNextEdge(e2));
                    layoutGraph.createBends(edge);
                    ebg.splice(edge, e4, null);
                    layoutGraph.changeEdge(edge, e2, (Edge) null, 1, 1);
                    Edge edge2 = ebg.getReverse(edge);
                    ebg.removeEdge(edge);
                    ebg.setInserted(edge2);
                    if (dir.isSameAs(Direction.UP)) {
                        // direction is UP
                        // set new symbols
                        context.setShape(edge, "<^");
                        // The depth is split across the pieces: the old edge keeps 1 and the
                        // rerouted edge takes the rest. For example, depth 3 gives 1 and 2.
                        context.setDepth(e2, 1);
                        context.setDepth(edge, depth - 1);
                        context.setDepth(edge2, 4);
                        // calculate space
                        w = 0.5 * layoutGraph.getWidth(node1);
                    } else if (dir.isSameAs(Direction.DOWN)) {
                        // direction is DOWN
                        // set new symbols
                        context.setShape(edge, ">_");
                        context.setDepth(e2, 1);
                        context.setDepth(edge, depth - 1);
                        context.setDepth(edge2, 4);
                        // calculate space
                        w = 0.5 * layoutGraph.getWidth(node1);
                    } else if (dir.isSameAs(Direction.RIGHT)) {
                        // direction is RIGHT
                        // set new symbols
                        context.setShape(edge, "^>");
                        context.setDepth(e2, 1);
                        context.setDepth(edge, depth - 1);
                        context.setDepth(edge2, 4);
                        // calculate space
                        w = 0.5 * layoutGraph.getHeight(node1);
                    } else if (dir.isSameAs(Direction.LEFT)) {
                        // direction is LEFT
                        // set new symbols
                        context.setShape(edge, "_<");
                        context.setDepth(e2, 1);
                        context.setDepth(edge, depth - 1);
                        context.setDepth(edge2, 4);
                        // calculate space
                        w = 0.5 * layoutGraph.getHeight(node1);
                    } else {
                        // Only the four defined directions are accepted; NONE ends up here.
                        throw new IllegalStateException("Unknown direction!");
                    }
                    context.updateReverseShape(edge);
                    break;
                }
            }
            // w is 0 until an edge has been rerouted. After that, it keeps the value from the most
            // recent reroute.
            if (spacing > 0) {
                context.addDummyNode(edge);
                // Links the source of node1's first in-edge directly to node2.
                Edge e3 = layoutGraph.createEdge(node1.firstInEdge().source(), node2);
                // set the weight of the new edge and of its mirror edge
                int weight = (int) Math.ceil(w / spacing);
                context.setWeight(e3, weight);
                // The mirror edge gets the same weight, so both directions of the connection
                // agree.
                context.setWeight(ebg.createReverse(e3), weight);
            }
            // proceed to the next edge
            ec.next();
        }
    }

}
