/*
 * Works out how far apart neighbouring nodes in a layer must stay and answers edgeDistance from
 * that table. prepare fills a per-node map through computeMinDistances. That method first resolves
 * each edge inside a run of flag-1 nodes to the real edges at the ends of the run. Then, for each
 * adjacent pair that canBundle accepts, it stores on the left node the x distance between their
 * ports at a shared source or target node. finish drops the map, so edgeDistance works only
 * between prepare and finish.
 */
package layout.routing;

import y.util.Maps;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeMap;
import app.layout.LayoutGraph;

class SpacingCalculator implements LayoutPhase
{
    private NodeMap distances;
    double coordinate;

    public SpacingCalculator()
    {
    }

    public void setCoordinate(double coordinate)
    {
        this.coordinate = coordinate;
    }

    public void prepare(
            LayoutGraph graph,
            NodeLayer layers,
            ElementResolver resolver)
    {
        // One double per node, sized to the node count of the graph.
        this.distances = Maps.createMap(new double[graph.nodeCount()]);
        computeMinDistances(graph, layers, resolver, distances);
    }

    public void finish(LayoutGraph graph, NodeLayer layers, ElementResolver resolver)
    {
        this.distances = null;
    }

    /**
     * Compute the minimum spacing requirement between each pair of adjacent nodes.
     */
    private void computeMinDistances(
            LayoutGraph graph,
            NodeLayer layers,
            ElementResolver resolver,
            NodeMap distances)
    {
        boolean cont = Flags.stopped;
        // for each edge, the edge leaving the first node of its chain of flag-1 nodes
        Edge[] outEdges = new Edge[graph.edgeCount()];
        // for each edge, the edge entering the last node of its chain of flag-1 nodes
        Edge[] inEdges = new Edge[graph.edgeCount()];
        // Each edge first resolves to itself, so edges outside flag-1 runs keep their own entries.
        for (EdgeCursor j = graph.edges(); j.ok(); j.next()) {
            Edge edge = j.edge();
            outEdges[edge.index()] = edge;
            inEdges[edge.index()] = edge;
            if (cont) {
                break;
            }
        }
        for (int i = 0; i < layers.size(); ++i) {
            NodeChain chain = layers.getChain(i);
            for (ListCell w2 = chain.getNodes().firstCell(); w2 != null; w2 = w2.next()) {
                Node node = (Node) w2.value();
                // -1 marks a node with no recorded requirement; only the pair checks below
                // overwrite it.
                distances.setDouble(node, -1);

                NodeCursor info = resolver.getInfo(node);
                if (info.getFlag() != 1) {
                    // walk back along the flag-1 nodes before each in-edge
                    for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        Node source = edge.source();
                        // Maps each edge inside the run to the in-edge of this node; the walk
                        // follows the first in-edge of each flag-1 node, so each such node needs
                        // one.
                        while (resolver.getInfo(source).getFlag() == 1) {
                            Edge inEdge = source.firstInEdge();
                            inEdges[inEdge.index()] = edge;
                            source = inEdge.source();
                        }
                    }
                    // walk forward along the flag-1 nodes after each out-edge
                    for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                        Node target = edge.target();
                        while (resolver.getInfo(target).getFlag() == 1) {
                            // Likewise maps each edge of the run ahead to the out-edge of this
                            // node, following first out-edges.
                            Edge outEdge = target.firstOutEdge();
                            outEdges[outEdge.index()] = edge;
                            target = outEdge.target();
                        }
                    }
                }
                if (cont) {
                    break;
                }
            }
        }
        for (int i = 0; i < layers.size(); ++i) {
            ListCell cell = layers.getChain(i).getNodes().firstCell();
            if (cell != null) {
                Node left = (Node) cell.value();
                NodeCursor leftInfo = resolver.getInfo(left);
                // Compares each node with its right neighbour; any result is stored on the left
                // one.
                for (ListCell next = cell.next(); next != null; next = next.next()) {
                    Node right = (Node) next.value();
                    NodeCursor rightInfo = resolver.getInfo(right);
                    if (canBundle(rightInfo, leftInfo)) {
                        boolean edgeHit = false;
                        if (right.inDegree() == 1 && left.inDegree() == 1) {
                            // both chains come from the same node: keep the distance of their ports
                            Edge edge = outEdges[left.firstInEdge().index()];
                            Edge z = outEdges[right.firstInEdge().index()];
                            if (edge.source() == z.source()) {
                                distances.setDouble(left, Math.abs(graph.getSourcePoint(edge).x - graph.getSourcePoint(z).x));
                                edgeHit = true;
                            }
                        }
                        if (right.outDegree() == 1 && left.outDegree() == 1) {
                            // both chains go to the same node: keep the distance of their ports
                            Edge edge = inEdges[left.firstOutEdge().index()];
                            Edge z = inEdges[right.firstOutEdge().index()];
                            if (edge.target() == z.target()) {
                                double w = Math.abs(graph.getTargetPoint(edge).x - graph.getTargetPoint(z).x);
                                // When both ends match, the larger distance wins: a source
                                // distance of 30 and a target distance of 45 leave 45.
                                if (edgeHit) {
                                    double minimumWidth = distances.getDouble(left);
                                    w = Math.max(w, minimumWidth);
                                    if (w > minimumWidth) {
                                        distances.setDouble(left, w);
                                        if (cont) {
                                            distances.setDouble(left, w);
                                        }
                                    }
                                } else {
                                    distances.setDouble(left, w);
                                }
                            }
                        }
                    }
                    left = right;
                    leftInfo = rightInfo;
                    if (cont) {
                        break;
                    }
                }
            }
            if (cont) {
                return;
            }
        }
    }

    /**
     * True only when both flags are among 1, 2, 3, 8 and 9.
     */
    private boolean canBundle(NodeCursor a, NodeCursor b)
    {
        int aflag = a.getFlag();
        switch (aflag) {
        case 1:
        case 2:
        case 3:
        case 8:
        case 9:
            break;
        default:
            return false;
        }
        int bflag = b.getFlag();
        switch (bflag) {
        case 1:
        case 2:
        case 3:
        case 8:
        case 9:
            return true;
        default:
            return false;
        }
    }

    public double edgeDistance(
            LayoutGraph graph,
            NodeChain chain,
            ElementResolver resolver,
            Node source,
            Node target)
    {
        // Returns the value stored on source, which is the left node of a pair, or -1 when nothing
        // was recorded; a null node on either side gives 0.
        if (source != null && target != null) {
            return distances.getDouble(source);
        } else {
            return 0;
        }
    }
}
