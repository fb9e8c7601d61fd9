package app.tree.view;

import app.geometry.Point2;
import app.geometry.PointIterator;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Node;
import app.layout.LayoutGraph;
import app.tree.model.TreeNodeWrapper;
import app.tree.model.NodeMapper;
import app.tree.model.NodeTraversal;
import app.tree.model.NodeVisitor;
import app.tree.model.TreeNode;
import org.routing.LayoutEngine;

/**
 * Configures edges to be drawn with routing points according to how the
 * routing engine has defined them. The node hierarchy is walked to size and
 * place the inner nodes around the bends of their edges, then the bend points
 * of the routes are transferred to the list of edges to be drawn.
 *
 * @see EdgeList
 * @see HierarchicLayouter
 */
public class EdgeRouter {

    /** Layering engine. */
    private LayoutEngine layering;

    /** Graph being laid out. */
    private LayoutGraph graph;

    /** Node information used to recurse, relationship builder. */
    private NodeMapper nodeInfo;

    /** List of edges to be drawn */
    private EdgeList edges;

    /** Constructor for the EdgeRouter
     *  @param engine layout instance used to get routed edges from
     *  @param edges List of edges to be drawn */
    public EdgeRouter(LayoutEngine engine, EdgeList edges) {
        this.layering = engine;
        // The engine's graph is assumed to be a LayoutGraph, and the cast fails otherwise.
        this.graph = layering.getGraph();
        this.nodeInfo = layering.getNodeInfo();
        this.edges = edges;
    }

    /**
     * Performs static edge routing onto a graph, using the parameters
     * specified.
     *
     * @param engine layout instance used to get routed edges from.
     * @param edges List of edges to be drawn.
     */
    public static void route(LayoutEngine engine, EdgeList edges) {
        EdgeRouter instance = new EdgeRouter(engine, edges);
        instance.execute();
    }

    public void execute() {
        visitNodes();
        assignBends();
    }

    /** Takes all the bend points and assigns them to the proper edges */
    private void assignBends() {
        int flag = EdgeBender.debugFlag;

        EdgeCursor edgeIter = edges.edgeCursor();
        while(edgeIter.valid()) {
            EdgeList routeNodes = new EdgeList();
            Config bends = null;
            Edge edge = edgeIter.edge();

            // Collect routes
            EdgeList route = layering.getRoute(edge);
            // For a routed edge, the points of the first and last segments are joined, so both
            // halves around the dummy node end up on the one drawn edge.
            if (route!=null) {
                bends = buildBendPath(route.firstEdge());
                bends.addAll(buildBendPath(route.lastEdge()));
            } else
                bends = buildBendPath(edge);
            // The first and last points become the path's end points
            graph.setEdgePoints(edge, bends);

            edgeIter.next();
            if(flag !=0) {
                break;
            }
        }
    }

    /**
     * Returns a list of points representing a point path between
     * two nodes in the graph.
     *
     * @param edge layout edge to be presented as a bend path.
     * @return list of edge points representing the path.
     */
    private Config buildBendPath(Edge edge) {
        int flag = EdgeBender.debugFlag;
        Config bends = new Config();

        // Collect the edgelist
        EdgeList edgeList = null;
        Edge originalEdge = layering.getOriginalEdge(edge);
        EdgeCursor edges;
        // When the edge is a segment of an original edge, all of that original's segments are
        // used, and the engine's dummy segments are dropped.
        if(originalEdge != null) {
            edgeList = layering.getSegments(originalEdge);
            edges = edgeList.edgeCursor();
            while(edges.valid()) {
                Edge cEdge = edges.edge();
                if(layering.isDummy(cEdge))
                    edgeList.remove(cEdge);
                edges.next();
            }
        } else
            edgeList = layering.getSegments(edge);

        // An edge with no segment list is treated as a route of itself alone.
        if(edgeList==null)
            edgeList = new EdgeList(edge);

        edges = edgeList.edgeCursor();
        edges.toFirst();
        // The path is the first segment's start point, then each segment's bends in order, then
        // the last segment's end point.
        bends.add(graph.getSourcePoint(edges.edge()));
        while(edges.valid()) {
            Edge pointPath = edges.edge();
            bends.addAll(graph.getLabelCollection(pointPath));
            edges.next();
            if(flag !=0) {
                return bends;
            }
        }
        edges.toLast();
        bends.addLast(graph.getTargetPoint(edges.edge()));

        return bends;
    }

    /** Sets routing for a set of nodes, using the node info structure. */
    private void visitNodes() {
        BendVisitor visitor = new BendVisitor();
        NodeTraversal.traverseBreadthFirstFromEdge(visitor, nodeInfo);
    }



    /** Helper class that is walked through the hierarchy structure
     *  for a given problem */
    private class BendVisitor implements NodeVisitor {

        /** Sizes and places the node so that it spans the bends of its
         * edges. */
        public void visit(TreeNode node) {
            int flag = EdgeBender.debugFlag;
            // The root is not adjusted
            if(node.isRoot())
                return;
            // Do not modify leaves
            if(node.isLeaf())
                return;
            // Pull the nodes
            Node realNode = ((TreeNodeWrapper)node).getKey();
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            // Collect direct edges
            EdgeList edges = layering.getNodeEdges(realNode);
            EdgeCursor edgesIter = edges.edgeCursor();
            while(edgesIter.valid()) {
                Edge edge = edgesIter.edge();
                PointIterator bends = graph.getEdgePath(edge).pointIterator();
                while(bends.valid()) {
                    double x = bends.currentPoint().x();
                    double y = bends.currentPoint().y();
                    if(x < minX)
                        minX = x;
                    if(x > maxX)
                        maxX = x;
                    if(y < minY)
                        minY = y;
                    if(y > maxY)
                        maxY = y;
                    bends.next();
                    if(flag !=0) {
                        break;
                    }
                }
                edgesIter.next();
            }

            // A node without direct edge points keeps its current size and location.
            if(minX > maxX || minY > maxY)
                return;
            // The node becomes the bounding box of its edges' path points. For example, bends at
            // (10,5) and (40,25) give size 30x20 with bounds at (10,5).
            graph.setSize(realNode, maxX-minX, maxY-minY);
            graph.setLocationCoords(realNode, minX, minY);
        }
    }

}
