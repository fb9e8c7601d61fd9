package layout.routing;

import java.util.ArrayList;
import java.util.Iterator;

import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import app.geometry.Point3;
import app.layout.LabelBox;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.MutableBounds;
import app.layout.NodeHalo;

/**
 * Reserves space for node labels and edge thicknesses in the side profiles of
 * the node information.
 */
class EdgeLabelLayouter {
    /**
     * The minimum spacing added around each edge thickness reservation.
     */
    private double spacing;


    /**
     * Creates an instance.
     */
    public EdgeLabelLayouter() {
        // The default spacing is 1. A reservation's own offset is used instead when it is larger.
        this.spacing = 1;
    }


    /**
     * Returns the minimum spacing added around each edge thickness
     * reservation.
     */
    public double getSpacing() {
        return this.spacing;
    }


    /**
     * Sets the minimum spacing added around each edge thickness reservation.
     *
     * @param spacing the spacing
     */
    public void setSpacing(final double spacing) {
        this.spacing = spacing;
    }


    /**
     * Calls {@link #placeLabel(LayoutGraph, Node, ElementResolver)} for every
     * node whose connector has the given mode, or, if <code>fix</code> is
     * set, has no connector.
     *
     * @param graph the graph whose nodes to handle
     * @param context the resolver for the node information
     * @param mode the mode the connector must have
     * @param fix <code>true</code> to also handle nodes without a connector
     */
    public void placeLabels(
            final LayoutGraph graph,
            final ElementResolver context,
            final byte mode,
            final boolean fix) {
        final boolean isD = Flags.debug;
        SpacingConfig mapping;
        Node node;
        final NodeCursor ec = graph.nodes();

        while(ec.ok()) {
            node = ec.node();
            mapping = context.getInfo(node).getLayerList();

            // Nodes without a connector are handled only when fix is set. Otherwise the
            // connector's mode must equal the given mode.
            if(mapping == null ? fix : mapping.getMode() == mode) {
                placeLabel(graph, node, context);
            }

            ec.next();
            if(isD) {
                break;
            }
        }
    }


    /**
     * Reserves the space of the node labels and edge thicknesses of a single
     * node in the side profiles of its information. The location of the node
     * is restored afterwards.
     *
     * @param graph the graph containing the node
     * @param node the node to handle
     * @param callback the resolver for the node information
     */
    public void placeLabel(
            final LayoutGraph graph,
            final Node node,
            final ElementResolver callback) {
        final boolean isD = Flags.debug;
        layout.routing.NodeCursor context = callback.getInfo(node);

        // Only information of type 0 carries side profiles. Other nodes are left untouched and not
        // moved.
        if(context.getType() != 0) {
            return;
        }

        NodeHalo src;
        NodeSpacing res;
        MutableBounds dst = graph.getNodeLayout(node);

        final double ox = dst.getX();
        final double oy = dst.getY();
        final double h = dst.getHeight();
        // Label coordinates are relative to the node center. With width 40, a label at x -10
        // starts at 20 - 10 = 10 in node-local coordinates.
        final double cy = h * 0.5;
        final double cx = dst.getWidth() * 0.5;

        // The node is moved to the origin so that profiles are built in node-local coordinates.
        // Both normal exits restore the original location.
        dst.setLocation(0d, 0d);

        final LabelBox[] labels = getLabels(graph, node);

        if(labels != null && labels.length > 0) {
            LabelBox label;

            for(int i = 0; i < labels.length; i++) {
                label = labels[i];

                // Passing true creates any missing profiles from the node bounds.
                setBounds(context, dst, cx + label.getX(), cy + label.getY(), label.getWidth(), label.getHeight(), true);
                if(isD) {
                    return;
                }

            }
        }

        // get the edge thicknesses at this node
        ArrayList mappings = NodeSpacing.collect(node, callback, graph);

        if(mappings == null || mappings.isEmpty()) {
            dst.setLocation(ox, oy);
            return;
        }

        Point3 src0;
        Point3 src1;
        double posx;
        double posa;
        double posb;
        double posy;

        // handle all thicknesses independently
        for(final Iterator adjacents = mappings.iterator(); adjacents.hasNext();) {
            res = (NodeSpacing) adjacents.next();
            final NodeSpacing.Reservation reservation = res.getReservation();
            if(isD) {
                return;
            }
            src0 = reservation.isRight() ? context.getNodeAt(0, dst) : context.getNodeAt(2, dst);

            // A reservation covers [position + cx - right extent, position + cx + left extent].
            // Position 0, cx 20, right 3 and left 5 give [17, 25]. Empty or inverted intervals are
            // skipped.
            posx = (reservation.getPosition() + cx) - res.getRightExtent();
            posa = (reservation.getPosition() + cx) + res.getLeftExtent();

            if(posx >= posa) {
                continue;
            }

            src1 = context.getNodeAt(3, dst);

            final Point3 dst0 = context.getNodeAt(1, dst);

            src = NodeHalo.getHalo(graph, node);
            final double gap = Math.max(this.spacing, res.getOffset());

            if(reservation.isRight()) {
                // The band is placed above the smaller of the node box top and the profile minimum
                // over the interval. With posb -4, height 2 and gap 1, posy is -7.
                posb = Math.min(-src.top, src0.getMin(posx, posa));
                posy = (posb - res.getHeight()) - gap;

                src0.insertMin(posx, posa, posy);
                // The stored position is the band center relative to the node center.
                res.setCachedStart((posy + (res.getHeight() * 0.5)) - cy);
                // The two crossing profiles are widened to cover the reserved band, so later
                // reservations see it.
                src1.insertMin(posy, posb, posx);
                dst0.insertMax(posy, posb, posa);

                if(!isD) {
                    continue;
                }
            }

            // Reservations on the other side are placed below the larger of the node box bottom
            // and the profile maximum.
            posb = Math.max(h + src.bottom, src0.getMax(posx, posa));
            posy = (posb + res.getHeight()) + gap;

            src0.insertMax(posx, posa, posy);
            res.setCachedStart((posy - (res.getHeight() * 0.5)) - cy);
            src1.insertMin(posb, posy, posx);
            dst0.insertMax(posb, posy, posa);
            if(isD) {
                break;
            }
        }

        dst.setLocation(ox, oy);
    }


    /**
     * Gets the label boxes of the given node.
     *
     * @return the label boxes or <code>null</code> if the graph provides none
     */
    protected LabelBox[] getLabels(final LayoutGraph graph, final Node node) {
        // This returns null when the graph has no label map, and may return null for a single
        // node.
        final DataMap dmap = graph.getDataMap(LayoutKeys.nodeLabelLayoutKey);
        if(dmap != null) {
            return (LabelBox[]) dmap.get(node);
        } else {
            return null;
        }
    }


    public void setBounds(
            final layout.routing.NodeCursor context,
            final MutableBounds bounds,
            final double centerX,
            final double centerY,
            final double width,
            final double height,
            final boolean reset) {
        Point3 xxx;

        xxx = reset ? context.getNodeAt(0, bounds) : context.getNodeAt(0);
        // With reset false, only profiles that already exist are extended; missing ones are
        // skipped.
        if(xxx != null) {
            xxx.insertMin(centerX, centerX + width, centerY);
        }

        xxx = reset ? context.getNodeAt(1, bounds) : context.getNodeAt(1);
        if(xxx != null) {
            xxx.insertMax(centerY, centerY + height, centerX + width);
        }

        xxx = reset ? context.getNodeAt(2, bounds) : context.getNodeAt(2);
        if(xxx != null) {
            xxx.insertMax(centerX, centerX + width, centerY + height);
        }

        xxx = reset ? context.getNodeAt(3, bounds) : context.getNodeAt(3);
        if(xxx != null) {
            xxx.insertMin(centerY, centerY + height, centerX);
        }
    }
}
