package layout.routing;

import app.geometry.Point3;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;

/**
 * Computes the minimum horizontal distance between two neighbouring nodes
 * of a layer from their outlines and the spacing of their layer lists.
 */
class MinDistanceCalculator implements LayoutPhase {

    /**
     * Returns the minimum horizontal distance between the right border of
     * <code>v</code> and the left border of <code>w2</code>.
     * Either node may be <code>null</code> at the ends of a layer.
     *
     * @param w a <code>LayoutGraph</code> value
     * @param p a <code>NodeChain</code> value
     * @param c a <code>ElementResolver</code> value
     * @param v the left node
     * @param w2 the right node
     * @return the minimum horizontal distance between the node boundaries.
     */
    public double edgeDistance(LayoutGraph w, NodeChain p, ElementResolver c, y.graph.Node v, y.graph.Node w2) {

        double horiz = 0.0;
        MutableBounds rbox;

        // At a layer end only the node that is present counts: its layer list spacing and its own
        // outline.
        if(v == null || w2 == null) {
            if(w2 != null) {
                NodeCursor c2 = c.getInfo(w2);
                rbox = w.getNodeLayout(w2);
                Point3 pr = c2.getNodeAt(3);
                if(c2.getLayerList() != null) {
                    horiz = Math.max(horiz, c2.getLayerList().getSpacing(3));
                }
                if(pr != null) {
                    // A negative x of the right node's outline counts as distance needed.
                    horiz = Math.max(horiz, -pr.getX());
                }
            }
            if(v != null) {
                NodeCursor c1 = c.getInfo(v);
                rbox = w.getNodeLayout(v);
                Point3 pl = c1.getNodeAt(1);
                if(c1.getLayerList() != null) {
                    horiz = Math.max(horiz, c1.getLayerList().getSpacing(1));
                }
                if(pl != null) {
                    // Counts how far the left outline's getLeftX reaches past the box width.
                    horiz = Math.max(horiz, pl.getLeftX() - rbox.getWidth());
                }
            }
            return horiz;
        }

        NodeCursor c2 = c.getInfo(w2);
        MutableBounds lbox = w.getNodeLayout(w2);
        NodeCursor c1 = c.getInfo(v);
        rbox = w.getNodeLayout(v);
        Point3 pr = c2.getNodeAt(3);
        Point3 pl = c1.getNodeAt(1);

        if(pr != null) {
            double prShiftY = lbox.getY();
            double prShiftX = lbox.getX();
            horiz = Math.max(horiz, -pr.getX());
            if(pl == null) {
                // This return comes before any shift, so nothing needs restoring.
                return horiz;
            }
            // move both outlines to graph coordinates to measure the gap between them
            pr.shiftY(prShiftY);
            // Shifts change pr and pl in place. Both are shifted back below, so the stored
            // outlines stay relative to their nodes.
            pr.shiftX(prShiftX);
            double plShiftX = rbox.getX();
            double plShiftY = rbox.getY();
            horiz = Math.max(horiz, pl.getLeftX() - rbox.getWidth());
            pl.shiftY(plShiftY);
            pl.shiftX(plShiftX);
            double gap = pl.minDistance(pr);
            // Double.MAX_VALUE means no distance was measured. Subtracting it would give a huge
            // negative bound.
            if(gap != Double.MAX_VALUE) {
                // Box gap minus outline gap: lbox x 100, rbox x 40, width 30, gap 10 give 100 - 70
                // - 10 = 20.
                horiz = Math.max(horiz, lbox.getX() - (rbox.getX() + rbox.getWidth()) - gap);
            }
            // move the outlines back
            pl.shiftX(-plShiftX);
            pl.shiftY(-plShiftY);
            pr.shiftX(-prShiftX);
            pr.shiftY(-prShiftY);
            return horiz;
        }

        // Between two nodes, layer list spacing is not considered, unlike at a layer end.
        if(pl != null) {
            horiz = Math.max(horiz, pl.getLeftX() - rbox.getWidth());
        }

        return horiz;
    }

    public void prepare(LayoutGraph w, NodeLayer layerLayout, ElementResolver elementMap) {
        //does nothing in this class
    }

    public void finish(LayoutGraph rg, NodeLayer layerLayout, ElementResolver elementMap) {
        //does nothing in this class
    }
}
