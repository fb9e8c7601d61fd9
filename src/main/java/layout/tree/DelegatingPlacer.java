/*
 * Splits a tree node's children into a left and a right group and gives each group its own placer.
 * createRoute returns an EdgeContext. Its visit adds two helper nodes with the node's bounds,
 * assigns leftPlacer and rightPlacer to them through the sink, and moves the children's edges onto
 * them. Its finish moves those edges back and deletes the helpers, so visit must run before
 * finish. layoutNodes instead merges the children's cells around the node's own cell. Both paths
 * take their groups from getLeftNodes and getRightNodes, which read DELEGATING_DPKEY when the
 * graph supplies it and otherwise split the out-edges in half.
 */
package layout.tree;

import java.util.ArrayList;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSink;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import app.layout.MutableBounds;
import app.layout.LayoutGraph;

public class DelegatingPlacer extends AbstractAligner {

    public static final byte MODE_LEFT = 0;
    public static final byte MODE_RIGHT = 1;

    /**
     * Data provider key whose boolean per child node picks its group: true sends it to the left
     * list, false to the right list.
     */
    public static final Object DELEGATING_DPKEY = "y.layout.tree.DelegatingNodePlacer.LEFT_RIGHT_DPKEY";

    private final LayoutStrategy leftPlacer;
    private final LayoutStrategy rightPlacer;
    /**
     * Left unset, this is 0, so MODE_LEFT is the default.
     */
    private byte mode;

    public DelegatingPlacer(final Matrix m, final LayoutStrategy leftPlacer, final LayoutStrategy rightPlacer) {
        super(m);
        this.leftPlacer = leftPlacer;
        this.rightPlacer = rightPlacer;
    }

    /**
     * The data argument is ignored; the returned stage does the whole split on the given graph and
     * node.
     */
    public PlacementStage createRoute(EdgeData data, LayoutGraph graph, Node node) {
        return new EdgeContext(graph, node);
    }

    /**
     * Does nothing; children are placed through createRoute and layoutNodes.
     */
    public void applyLayout(Node root, EdgeSink sink) {
    }

    public EdgeData.EdgeDataInfo layoutNodes(DataMap primaryMapper, DataMap secondaryMapper,
                                             LayoutGraph graph, Node node, byte side) {
        // A leaf has nothing to merge, so the info already stored for it in primaryMapper is
        // returned as is.
        if (node.outDegree() == 0) {
            return (EdgeData.EdgeDataInfo) primaryMapper.get(node);
        }
        // The mappers and graph are stored before the first createPrimaryCell call, and the cells
        // list is reset on every call.
        this.primaryMapper = primaryMapper;
        this.secondaryMapper = secondaryMapper;
        this.graph = graph;
        cells = new ArrayList();
        TransformableShape result = createPrimaryCell(node);
        // The node's metrics are captured before the loops because result.unionWith changes
        // result, and every child offset must stay relative to the node's own cell.
        double maxY = result.getMaxY();
        double height = result.getHeight();
        double width = result.getWidth();
        double centerX = result.getCenterX();
        double maxX = result.getMaxX();
        double centerY = result.getCenterY();

        NodeList nl = getLeftNodes(node, graph);
        NodeList nr = getRightNodes(node, graph);
        TransformableShape c, e;
        Node n;
        // layout left neighbors
        for (int i = 0, max = nl.size(); i < max; i++) {
            n = (Node) nl.get(i);
            c = createSecondaryCell(n);
            e = createPrimaryCell(n);

            // Each branch shifts the child's subtree cell by the gap between a node metric and the
            // matching metric of the child's primary cell; for example, a node value of 50 and a
            // child value of 30 move the cell by 50 - 30 = 20.
            if (mode == MODE_LEFT) {
                c.moveHorizontally(-e.getMaxY() + maxY);
                c.moveVertically(-e.getCenterY() + centerY);
            } else {
                c.moveHorizontally(-e.getMaxX() + maxX);
                c.moveVertically(-e.getHeight() + height);
            }
            result.unionWith(c);
        }

        // layout right neighbors
        for (int i = 0, max = nr.size(); i < max; i++) {
            n = (Node) nr.get(i);
            c = createSecondaryCell(n);
            e = createPrimaryCell(n);
            if (mode == MODE_LEFT) {
                c.moveHorizontally(-e.getWidth() + width);
                c.moveVertically(-e.getCenterY() + centerY);
            } else {
                c.moveHorizontally(-e.getMaxX() + maxX);
                c.moveVertically(-e.getCenterX() + centerX);
            }
            result.unionWith(c);
        }
        // The merged shape is only returned after applyModification has been called on it.
        result.applyModification();
        return result.getOriginalShape();
    }

    protected NodeList getRightNodes(final Node node, final LayoutGraph graph) {
        NodeList result = new NodeList();
        DataMap sideProvider = graph.getDataProvider(DELEGATING_DPKEY);
        if (sideProvider == null) {
            // The right half takes the ceiling of half the out-degree, counted back from the last
            // out-edge; with 5 out-edges c is 2 and counter is 3, so the last three targets are
            // added, last first.
            int c = node.outDegree() / 2;
            int counter = node.outDegree() - c;
            int i = 0;
            for (Edge e = node.lastOutEdge(); e != null && i < counter; e = e.prevOutEdge(), i++) {
                result.add(e.target());
            }
        } else {
            // addFirst reverses edge order, so the right list runs last to first just as the
            // fallback branch does.
            for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
                Edge ce = ec.edge();
                if (!sideProvider.getBool(ce.target())) {
                    result.addFirst(ce.target());
                }
            }
        }
        return result;
    }


    protected NodeList getLeftNodes(final Node node, final LayoutGraph graph) {
        NodeList result = new NodeList();
        DataMap sideProvider = graph.getDataProvider(DELEGATING_DPKEY);
        if (sideProvider == null) {
            int c = node.outDegree() / 2;
            int counter = 0;
            // The left half takes the first floor(outDegree / 2) targets in edge order, so with no
            // provider every child lands in exactly one of the two lists.
            for (Edge e = node.firstOutEdge(); e != null && counter < c; e = e.nextOutEdge(), counter++) {
                result.add(e.target());
            }
        } else {
            for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
                Edge ce = ec.edge();
                if (sideProvider.getBool(ce.target())) {
                    result.add(ce.target());
                }
            }
        }
        return result;
    }


    /**
     * Any call throws; this placer never builds cells per side.
     */
    protected byte computeSide(final Node n) {
        throw new IllegalArgumentException("Should not reach");
    }

    protected TransformableShape createCell(final Node root, final byte side) {
        throw new IllegalArgumentException("Should not reach");
    }

    /**
     * Holds the two helper nodes between visit and finish; both fields stay null until visit runs.
     */
    private class EdgeContext implements PlacementStage {

        private Node root;
        private Node leftRoot;
        private Node rightRoot;
        private LayoutGraph graphHelper;

        EdgeContext(final LayoutGraph graphHelper, final Node rootNode) {
            this.graphHelper = graphHelper;
            this.root = rootNode;
        }

        public void visit(final EdgeSink sold, final EdgeSink sadded,
                          final EdgeSink sremoved) {
            MutableBounds r = graphHelper.getNodeLayout(root);

            // Each helper gets the root's size and position, so its placer starts from the root's
            // geometry.
            leftRoot = graphHelper.createNode();
            MutableBounds b =
                    graphHelper.getNodeLayout(leftRoot);
            b.setSize(r.getWidth(), r.getHeight());
            b.setLocation(r.getX(), r.getY());
            sold.set(leftRoot, leftPlacer);

            rightRoot = graphHelper.createNode();
            b = graphHelper.getNodeLayout(rightRoot);
            b.setSize(r.getWidth(), r.getHeight());
            b.setLocation(r.getX(), r.getY());
            sold.set(rightRoot, rightPlacer);


            // The halves are taken while the root still owns all child edges; the root-to-helper
            // edges are only created at the end so they are not counted among the children.
            NodeList l1 = getLeftNodes(root, graphHelper);
            NodeList l2 = getRightNodes(root, graphHelper);

            NodeCursor nc = l1.nodes();
            Edge na;
            while (nc.ok()) {
                Node c = nc.node();
                // Each child's edge is found again through getEdgeTo and moved so that its source
                // becomes the helper, keeping the same target.
                na = root.getEdgeTo(c);
                graphHelper.changeEdge(na, leftRoot, na.target());
                nc.next();
            }

            nc = l2.nodes();
            while (nc.ok()) {
                Node c = nc.node();
                na = root.getEdgeTo(c);
                graphHelper.changeEdge(na, rightRoot, na.target());
                nc.next();
            }
            graphHelper.createEdge(root, leftRoot);
            graphHelper.createEdge(root, rightRoot);
        }

        /**
         * Gives the root back every edge its helpers hold, then deletes the helpers.
         */
        public void finish() {
            Edge nc;
            nc = leftRoot.firstOutEdge();
            Edge ec = nc;
            while (ec != null) {
                // The next edge is read before changeEdge, since moving an edge takes it out of
                // leftRoot's out-edge list.
                Edge succ = ec.nextOutEdge();
                graphHelper.changeEdge(ec, root, ec.target());
                ec = succ;
            }
            graphHelper.removeNode(leftRoot);

            nc = rightRoot.firstOutEdge();
            ec = nc;
            while (ec != null) {
                Edge succ = ec.nextOutEdge();
                graphHelper.changeEdge(ec, root, ec.target());
                ec = succ;
            }
            graphHelper.removeNode(rightRoot);
        }
    }

    /**
     * Picks which pair of metrics layoutNodes aligns children by; any value other than MODE_LEFT
     * takes the second branch.
     */
    public void setMode(final byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return mode;
    }

    public LayoutStrategy getRightPlacer() {
        return rightPlacer;
    }

    public LayoutStrategy getLeftPlacer() {
        return leftPlacer;
    }
}
