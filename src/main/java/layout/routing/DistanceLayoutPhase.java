/*
 * Computes the distance to keep between two neighbouring nodes, reading the source's right side
 * and the target's left side. edgeDistance returns a halo when a neighbour is missing, and defers
 * to adjacentDistance when BpmnEdgeLayouter.needsSpacing asks for it; adjacentDistance measures
 * edge end point extents through maxExtent and minExtent. Otherwise each node's cursor flag is
 * sorted into a small class code, and the pair of codes picks the rule: group insets or minimum
 * bounds, layer label spacing, one of the gaps, or bend and loop spacing added to halo sides. The
 * gap fields and allowBackEdges are the only state, and prepare and finish do nothing.
 */
package layout.routing;

import app.geometry.Insets;
import app.geometry.NodeSize;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import app.layout.LayoutGraph;
import app.layout.NodeHalo;
import layout.grouping.GroupingKeys;
import layout.routing.ElementResolver;
import layout.routing.LayoutContext;
import layout.routing.LayoutPhase;
import layout.routing.LayoutSettings;
import layout.routing.NodeChain;
import layout.routing.NodeCursor;
import layout.routing.SpacingConfig;

/**
 * Phase that calculates distances between nodes in the layout.
 */
public class DistanceLayoutPhase implements LayoutPhase {

    /**
     * Gap used when a plain node meets a plain node, a class 2 node or a class 5 group side, and
     * between two grouped sides when no group insets map exists.
     */
    private double nodeGap = 30;
    /**
     * Base gap in adjacentDistance and for mixed classes that end in the bend spacing rule; also
     * the gap between a class 6 side and a plain node.
     */
    private double edgeGap = 15;
    /**
     * Smaller gap used when both sides are class 1, when both flags are 1 in adjacentDistance, and
     * between a class 6 side and anything other than a plain node.
     */
    private double portGap = 10;

    /**
     * Returned only when both sides fall into class 3 (flag 11).
     */
    private double cornerGap = 15;

    /**
     * Passed unchanged to BpmnEdgeLayouter.needsSpacing, so it only affects whether
     * adjacentDistance is chosen.
     */
    private boolean allowBackEdges;

    /**
     * Finds the maximum extent of the edge end points at the node.
     *
     * @param node  the node to calculate an extent for
     * @param graph the graph we're operating on
     * @param in    true to use incoming edges, otherwise outgoing edges
     * @return the maximum extent, at least 0
     */
    private static double maxExtent(Node node, LayoutGraph graph, boolean in) {
        // Starting at 0 makes the result never negative, so a node without matching edges yields
        // 0.
        double result = 0;
        EdgeCursor edgeCursor;
        if (in) {
            edgeCursor = node.inEdges();
            while (edgeCursor.valid()) {
                Edge edge = edgeCursor.edge();
                result = Math.max(result, graph.getTargetPoint(edge).getX());
                edgeCursor.next();
            }
        } else {
            edgeCursor = node.outEdges();
            while (edgeCursor.valid()) {
                Edge edge = edgeCursor.edge();
                result = Math.max(result, graph.getSourcePoint(edge).getX());
                edgeCursor.next();
            }
        }
        return result;
    }

    /**
     * Finds the minimum extent of the edge end points at the node.
     *
     * @param node  the node to calculate an extent for
     * @param graph the graph we're operating on
     * @param in    true to use outgoing edges, otherwise incoming edges
     * @return the minimum extent, at most 0
     */
    private static double minExtent(Node node, LayoutGraph graph, boolean in) {
        // Starting at 0 makes the result never positive; with no matching edges it stays 0.
        double result = 0;
        EdgeCursor edgeCursor;
        if (in) {
            edgeCursor = node.outEdges();
            while (edgeCursor.valid()) {
                Edge edge = edgeCursor.edge();
                result = Math.min(result, graph.getSourcePoint(edge).getX());
                edgeCursor.next();
            }
        } else {
            edgeCursor = node.inEdges();
            while (edgeCursor.valid()) {
                Edge edge = edgeCursor.edge();
                result = Math.min(result, graph.getTargetPoint(edge).getX());
                edgeCursor.next();
            }
        }
        return result;
    }

    /**
     * Returns the distance between two nodes that need extra spacing,
     * taking the extents of their edge end points into account.
     *
     * @param source    the first node
     * @param target    the second node
     * @param graph     the graph we're operating on
     * @param resolver  the element resolver
     * @return the distance between the nodes
     */
    private double adjacentDistance(Node source, Node target, LayoutGraph graph, ElementResolver resolver) {
        // the order of the nodes decides which extents are used
        boolean in = graph.getX(source) < graph.getX(target);
        // With in true, the source's incoming target points are paired with the target's outgoing
        // source points; with in false, the source's outgoing and the target's incoming points are
        // paired.
        double d1 = maxExtent(source, graph, in);
        double d2 = minExtent(target, graph, in);
        // Both flags equal to 1 switch the base from edgeGap to portGap.
        double result = edgeGap;
        NodeCursor sd = resolver.getInfo(source);
        NodeCursor td = resolver.getInfo(target);
        if (sd.getFlag() == 1 && td.getFlag() == 1)
            result = portGap;
        // Each term is the end point reach beyond that node's half width; e.g. source width 40
        // with d1 = 10 gives -10, target width 30 with d2 = -5 gives -10, so 15 - 10 = 5 with the
        // default edgeGap.
        result += Math.max(-graph.getWidth(target) / 2 - d2, -graph.getWidth(source) / 2 + d1);
        return result;
    }

    /**
     * Returns the spacing between source and target; either may be null, which stands for the
     * layer's end on that side.
     */
    public double edgeDistance(LayoutGraph graph, NodeChain chain, ElementResolver resolver, Node source, Node target) {
        if (source == null && target == null)
            return 0;
        // Only the target's left halo counts when there is nothing on its left.
        if (source == null)
            return NodeHalo.getHalo(graph, target).left;
        if (target == null)
            return NodeHalo.getHalo(graph, source).right;
        // This check runs before any flag is read, so adjacentDistance overrides every class rule
        // below.
        if (BpmnEdgeLayouter.needsSpacing(graph, resolver, source, target, allowBackEdges))
            return adjacentDistance(source, target, graph, resolver);

        NodeCursor sd = resolver.getInfo(source);
        NodeCursor td = resolver.getInfo(target);
        // The two switches map the raw flags to class codes 0 to 6; note the source maps 12 to 4
        // and 13 to 5, while the target maps them the other way round.
        byte sas = sd.getFlag();
        byte tas = td.getFlag();
        double sside = 0;
        double tside = 0;
        double loopSpacing = 0;
        int spacing = 0, tpacing = 0;
        Edge sedge = null;
        LayoutSettings ls;

        // classify both sides by the flag of their node cursor
        switch (sas) {
            // Class 1 sides remember their represented edge so its bend spacing can widen the gap
            // later.
            case 1:
            case 8:
            case 9:
            case 10:
                spacing = 1;
                sedge = sd.getRepresentedEdge();
                break;
            case 12:
                spacing = 4;
                break;
            // Class 5 sides take their halo from the group rather than from the node itself.
            case 13:
                sside = NodeHalo.getHalo(graph, sd.getGroup()).right;
                spacing = 5;
                break;
            case 15:
                spacing = 6;
                break;
            case 11:
                spacing = 3;
                break;
            // Flag 3 is class 1 as well, but may also set loopSpacing when the cursor's source
            // edge value is the target node and the edge has a layout state.
            case 3:
                Edge te = sd.getRepresentedEdge();
                ls = resolver.getEdgeContext(te).getLayoutState();
                if (ls != null && sd.getSourceEdge() == target) {
                    // The XOR picks node spacing when exactly one of the two tests holds; e.g. an
                    // undirected edge whose target is the target node gives true ^ false, so node
                    // spacing.
                    if (te.target() == target ^
                            resolver.getEdgeContext(te).isDirected())
                        loopSpacing = ls.getNodeSpacing();
                    else
                        loopSpacing = ls.getEdgeSpacing();
                }
                spacing = 1;
                sedge = sd.getRepresentedEdge();
                break;
            case 4:
                spacing = 2;
                break;
            case 6:
            case 7:
                spacing = 1;
                break;
            case 2:
                spacing = 1;
                sedge = sd.getRepresentedEdge();
                if (sd.getSourceEdge() == target) {
                    ls = resolver.getEdgeContext(sedge).getLayoutState();
                    if (ls != null) {
                        // Here the degree test of the source node replaces the edge end test used
                        // for flag 3.
                        if (source.degree() == 0 ^
                                resolver.getEdgeContext(sedge).isDirected())
                            loopSpacing = ls.getNodeSpacing();
                        else
                            loopSpacing = ls.getEdgeSpacing();
                    }
                }
                break;
            // Any other flag is a plain node, class 0, whose own right halo becomes the source
            // side.
            default:
                spacing = 0;
                sside = NodeHalo.getHalo(graph, source).right;
        }

        Edge tedge = null;
        // Mirrors the source switch, but the target side reads left halos, and any loopSpacing it
        // assigns replaces the one set by the source switch.
        switch (tas) {
            case 1:
            case 8:
            case 9:
            case 10:
                tpacing = 1;
                tedge = td.getRepresentedEdge();
                break;
            case 13:
                tpacing = 4;
                break;
            case 12:
                tside = NodeHalo.getHalo(graph, td.getGroup()).left;
                tpacing = 5;
                break;
            case 15:
                tpacing = 6;
                break;
            case 11:
                tpacing = 3;
                break;
            case 3:
                Edge te = td.getRepresentedEdge();
                ls = resolver.getEdgeContext(te).getLayoutState();
                if (ls != null && td.getSourceEdge() == source) {
                    if (te.target() == source ^
                            resolver.getEdgeContext(te).isDirected())
                        loopSpacing = ls.getNodeSpacing();
                    else
                        loopSpacing = ls.getEdgeSpacing();
                }
                tedge = td.getRepresentedEdge();
                tpacing = 1;
                break;
            case 4:
                tpacing = 2;
                break;
            case 6:
            case 7:
                tpacing = 1;
                break;
            case 2:
                tpacing = 1;
                tedge = td.getRepresentedEdge();
                if (td.getSourceEdge() == source) {
                    ls = resolver.getEdgeContext(tedge).getLayoutState();
                    if (ls != null) {
                        if (target.degree() == 0 ^
                                resolver.getEdgeContext(tedge).isDirected()) {
                            loopSpacing = ls.getNodeSpacing();
                        } else
                            loopSpacing = ls.getEdgeSpacing();
                    }
                }
                break;
            default:
                tpacing = 0;
                tside = NodeHalo.getHalo(graph, target).left;
        }

        // Both sides grouped in class 4: the larger of the source group's minimum height and its
        // vertical insets wins, e.g. height 50 against insets 10 + 10 gives 50; without an insets
        // map nodeGap replaces the insets.
        if (spacing == 4 && tpacing == 4) {
            DataMap ep = graph.getDataMap(GroupingKeys.minimumBoundsKey);
            DataMap nip = graph.getDataMap(GroupingKeys.groupNodeInsetsKey);
            NodeSize ns = null;
            if (ep != null) {
                ns = (NodeSize) ep.get(sd.getGroup());
            }
            Insets margins = null;
            if (nip != null) {
                margins = Insets.of(nip.get(sd.getGroup()));
            }
            double sp = ns != null ? ns.height : 0;
            double np = margins != null ? (margins.top + margins.bottom) : nodeGap;
            return Math.max(sp, np);
        }

        // if only one side uses group node insets, add that side's insets
        if (spacing == 4 || tpacing == 4) {
            // When the insets map is absent this block returns nothing and the later rules decide.
            DataMap nip = graph.getDataMap(GroupingKeys.groupNodeInsetsKey);
            if (nip != null) {
                if (spacing == 4) {
                    Insets margins = Insets.of(nip.get(sd.getGroup()));
                    // A grouped source adds its group's top inset to the target's side; a grouped
                    // target adds its group's bottom inset to the source's side.
                    return tside + (margins == null ? 0 : margins.top);
                } else if (tpacing == 4) {
                    Insets margins = Insets.of(nip.get(td.getGroup()));
                    return sside + (margins == null ? 0 : margins.bottom);
                }
            }
        }

        // A class 5 side uses label spacing from its group's layer list, index 1 for a source
        // group and 3 for a target group, and 0 when no list exists.
        if (spacing == 5 || tpacing == 5) {

            SpacingConfig cfg = spacing == 5 ? resolver.getInfo(sd.getGroup()).getLayerList() :
                    resolver.getInfo(td.getGroup()).getLayerList();
            double labelSpacing = 0;
            if (cfg != null)
                labelSpacing = cfg.getSpacing(spacing == 5 ? 1 : 3);

            // Because one side is class 5, these tests look at the other side: class 1 uses
            // edgeGap as the floor, classes 0 and 2 use nodeGap; any other class falls through to
            // the rules below.
            if ((tpacing == 1) || (spacing == 1))
                return sside + tside + Math.max(edgeGap, labelSpacing);
            if ((tpacing == 2) || (spacing == 2) || (tpacing == 0) || (spacing == 0))
                return sside + tside + Math.max(nodeGap, labelSpacing);
        }

        // A class 6 side yields edgeGap next to a plain node and portGap otherwise, including when
        // the other side is class 5.
        if (spacing == 6 || tpacing == 6)
            if ((spacing == 0) || (tpacing == 0))
                return edgeGap;
            else
                return portGap;

        // When both classes are equal, the result is decided here, but for class 3, which takes the
        // corner gap below. Two plain nodes with right and left extents of 20 give 20 + 20 + 30 = 70.
        if (spacing == tpacing) {
            switch (spacing) {
                // Two class 1 sides start from portGap, widen it to the larger bend spacing of
                // either represented edge, then take the loop spacing if that is larger.
                case 1: {
                    double ge = portGap;
                    if (sedge != null) {
                        LayoutContext sitem = resolver.getEdgeContext(sedge);
                        if (sitem != null) {
                            LayoutSettings sls = sitem.getLayoutState();
                            if (sls != null)
                                ge = Math.max(ge, sls.getBendSpacing());
                        }
                    }
                    if (tedge != null) {
                        LayoutContext titem = resolver.getEdgeContext(tedge);
                        if (titem != null) {
                            LayoutSettings tls = titem.getLayoutState();
                            if (tls != null)
                                ge = Math.max(ge, tls.getBendSpacing());
                        }
                    }
                    return Math.max(loopSpacing, ge);
                }
                // Two class 2 sides are placed with no gap at all.
                case 2:
                    return 0;
                case 3:
                    break;
                // Reached for two plain nodes or two class 5 group sides, since other equal pairs
                // already returned.
                default:
                    return sside + tside + nodeGap;
            }
        }
        if ((spacing == 3) && (tpacing == 3))
            return cornerGap;
        // A class 2 side next to any different class also gets no gap.
        if ((spacing == 2) || (tpacing == 2))
            return 0;
        // Mixed classes use the same bend spacing rule as two class 1 sides but start from
        // edgeGap; e.g. class 1 next to a plain node with left halo 5 and bend spacing 20 gives 0
        // + 5 + max(0, 20) = 25.
        double ge = edgeGap;
        if (sedge != null) {
            LayoutContext sitem = resolver.getEdgeContext(sedge);
            if (sitem != null) {
                LayoutSettings sls = sitem.getLayoutState();
                if (sls != null)
                    ge = Math.max(ge, sls.getBendSpacing());
            }
        }
        if (tedge != null) {
            LayoutContext titem = resolver.getEdgeContext(tedge);
            if (titem != null) {
                LayoutSettings tls = titem.getLayoutState();
                if (tls != null)
                    ge = Math.max(ge, tls.getBendSpacing());
            }
        }
        return sside + tside + Math.max(loopSpacing, ge);
    }

    public boolean isAllowBackEdges() {
        return allowBackEdges;
    }

    public void setAllowBackEdges(boolean allowBackEdges) {
        this.allowBackEdges = allowBackEdges;
    }

    public double getNodeGap() {
        return nodeGap;
    }

    public void setNodeGap(double nodeGap) {
        this.nodeGap = nodeGap;
    }

    public double getEdgeGap() {
        return edgeGap;
    }

    public void setEdgeGap(double edgeGap) {
        this.edgeGap = edgeGap;
    }

    public double getPortGap() {
        return portGap;
    }

    public void setPortGap(double portGap) {
        this.portGap = portGap;
    }

    /**
     * Nothing is released after the layer is processed.
     */
    public void finish(LayoutGraph graph, NodeLayer layer, ElementResolver resolver) {
    }

    /**
     * Nothing is set up before the layer is processed, so edgeDistance relies only on the fields
     * and its arguments.
     */
    public void prepare(LayoutGraph graph, NodeLayer layer, ElementResolver resolver) {
    }

    /**
     * cornerGap only affects pairs where both sides are class 3.
     */
    public double getCornerGap() {
        return cornerGap;
    }

    public void setCornerGap(double cornerGap) {
        this.cornerGap = cornerGap;
    }
}
