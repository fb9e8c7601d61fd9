package layout.routing;

import java.util.Collection;

import y.util.Maps;
import app.geometry.Point2;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.PortConstraint2;

/**
 * Assigns ports to the ends of edges that lead from a later layer to an earlier one.
 */
class PortAssigner
{
    /**
     * Assigns port constraints to both ends of each edge whose source lies in a later
     * layer than its target, unless that end already has one.
     *
     * @param graph the graph that the layout is being calculated from.
     * @param layers the layers of the graph.
     * @param resolver gives the information stored for each edge.
     * @param layout receives the port constraints.
     * @param byflags the flags that drive port placement rules
     * @param parallels passed on to the port constraints when computing port positions.
     */
    static void assignPorts(LayoutGraph graph,
            NodeLayer layers,
            ElementResolver resolver,
            GraphOperations layout,
            byte byflags,
            int parallels)
    {
        boolean cont = Flags.stopped;
        // compute layer number for each node
        NodeMap clayers = Maps.createMap();
        for (int i = 0; i < layers.size(); ++i) {
            NodeChain chain = layers.getChain(i);
            for (NodeCursor w2 = chain.getNodes().nodes(); w2.ok();) {
                clayers.setInt(w2.node(), i);
                w2.next();
                if (cont) {
                    break;
                }
            }
            if (cont) {
                break;
            }
        }
        for (EdgeCursor w = graph.edges(); w.ok(); w.next()) {
            Edge edge = w.edge();

            if (isReversed(edge, clayers)) {
                // find out what the preferred port is, and apply policy
                LayoutContext bendInfo = resolver.getEdgeContext(edge);
                // An end is left alone when hasPortConstraint finds it already constrained.
                if (!hasPortConstraint(bendInfo, true)) {
                    ArrowEnd se = createPortSpec(bendInfo, true, graph, edge, byflags, parallels);
                    layout.setPortConstraint(edge, true, se);
                }
                if (!hasPortConstraint(bendInfo, false)) {
                    ArrowEnd wide = createPortSpec(bendInfo, false, graph, edge, byflags, parallels);
                    layout.setPortConstraint(edge, false, wide);
                }
            }
            if (cont) {
                break;
            }
        }
    }

    private static ArrowEnd createPortSpec(
            LayoutContext bendInfo,
            boolean which, LayoutGraph graph,
            Edge edge,
            byte byflags,
            int parallels)
    {
        // 2 marks the source end, 1 the target end.
        int xn = which ? 2 : 1;
        ArrowEnd endPoint = which ? bendInfo.getSourceConstraint() : bendInfo.getTargetConstraint();
        if (endPoint == null) {
            PortConstraint2 pc = firstPortOf(bendInfo, which);
            if (pc != null) {
                // A strong constraint also moves the edge end to its port position.
                if (pc.isStrong()) {
                    double x = pc.getX(byflags, parallels);
                    double y = pc.getY(byflags, parallels);
                    if (which) {
                        graph.setSourcePoint(edge, new Point2(x, y));
                        if (!Flags.stopped) {
                            return ArrowEnd.create((byte)xn, pc.isStrong());
                        }
                    }
                    graph.setTargetPoint(edge, new Point2(x, y));
                }
                return ArrowEnd.create((byte)xn, pc.isStrong());
            }
            else {
                // Without an end spec or a type-255 constraint, the end gets the default spec.
                return ArrowEnd.createDefault((byte) xn);
            }
        }
        else {
            return ArrowEnd.create((byte)xn, endPoint.isStrong());
        }
    }

    private static PortConstraint2 firstPortOf(LayoutContext bendInfo, boolean which)
    {
        Collection portList = which ? bendInfo.getSourceCandidates() : bendInfo.getTargetCandidates();
        PortConstraint2 pc = (portList == null || portList.isEmpty()) ?
            null : (PortConstraint2) portList.iterator().next();
        // Only the first constraint counts, and only when its type is 255.
        return (pc != null && pc.getType() == 255) ? pc : null;
    }

    /**
     * Can be used to detect which edge ends have port constraint information.
     */
    private static boolean hasPortConstraint(LayoutContext bendInfo, boolean which)
    {
        ArrowEnd endPoint = which ? bendInfo.getSourceConstraint() : bendInfo.getTargetConstraint();
        if (endPoint != null) {
            // An existing end spec counts unless it is weak.
            return !endPoint.isWeak();
        }
        else {
            Collection portList = which ? bendInfo.getSourceCandidates() : bendInfo.getTargetCandidates();
            if (portList == null || portList.isEmpty()) {
                return false;
            }
            // A single type-255 constraint counts as none, so createPortSpec turns it into an end
            // spec.
            if (portList.size() == 1) {
                PortConstraint2 pc = (PortConstraint2) portList.iterator().next();
                return (pc.getType() != 255);
            }
            // more than one port constraint
            return true;
        }
    }

    private static boolean isReversed(Edge edge, NodeMap vlayer)
    {
        Node source = edge.source();
        int srcLayer = vlayer.getInt(source);
        int tgtLayer = vlayer.getInt(edge.target());
        // Edges inside one layer are not reversed.
        return srcLayer > tgtLayer;
    }
}
