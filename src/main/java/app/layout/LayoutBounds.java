/*
 * Stores per-object layout data in three hash maps: node boxes, paths, and edge arrays. It answers
 * LayoutDataProvider lookups from those maps, and any getter returns null for a key never set.
 * getBounds folds every stored node box and every path point into one integer rectangle.
 */
package app.layout;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.geometry.Point2;

public class LayoutBounds implements LayoutDataProvider {
    Map nodeBoxes = new HashMap();
    Map labelBoxes = new HashMap();
    /**
     * Shared by setEdgePath and setPorts, so a later call for the same key replaces whatever
     * either one stored earlier. Each getter expects the array type that its matching setter
     * stored.
     */
    Map edgeData = new HashMap();

    public void setNodeBox(Object obj, MutableBounds mutableBounds) {
        this.nodeBoxes.put(obj, mutableBounds);
    }

    public void setLabelBox(Object obj, LayoutPath layoutPath) {
        this.labelBoxes.put(obj, layoutPath);
    }

    @Override // app.layout.LayoutDataProvider
    public LayoutPath getEdgeLayout(Object obj) {
        // Reads the map filled by setLabelBox.
        return (LayoutPath) this.labelBoxes.get(obj);
    }

    @Override // app.layout.LayoutDataProvider
    public MutableBounds getNodeLayout(Object obj) {
        return (MutableBounds) this.nodeBoxes.get(obj);
    }

    public void setEdgePath(Object obj, PortSource[] portSourceArr) {
        this.edgeData.put(obj, portSourceArr);
    }

    public PortSource[] getLabelLayouts(Object obj) {
        return (PortSource[]) this.edgeData.get(obj);
    }

    public void setPorts(Object obj, PortLayoutSpec[] portLayoutSpecArr) {
        this.edgeData.put(obj, portLayoutSpecArr);
    }

    @Override // app.layout.LayoutDataProvider
    public PortLayoutSpec[] getBendLayouts(Object obj) {
        return (PortLayoutSpec[]) this.edgeData.get(obj);
    }

    /**
     * Returns the smallest integer rectangle covering all node boxes and path points. The result
     * is (0, 0, -1, -1) when both maps are empty.
     */
    public Rectangle getBounds() {
        boolean z = LayoutGraph.enabled;
        // Minimums start at Double.MAX_VALUE and maximums at the most negative double, so the
        // first value seen replaces each of them.
        double d = Double.MAX_VALUE;
        double d2 = Double.MAX_VALUE;
        double d3 = -1.7976931348623157E308d;
        double d4 = -1.7976931348623157E308d;
        Iterator it = this.nodeBoxes.values().iterator();
        while (it.hasNext()) {
            MutableBounds mutableBounds = (MutableBounds) it.next();
            double x = mutableBounds.getX();
            double y = mutableBounds.getY();
            double width = mutableBounds.getWidth();
            double height = mutableBounds.getHeight();
            d = Math.min(x, d);
            d2 = Math.min(y, d2);
            // A node contributes its far corner (x + width, y + height), while path points below
            // contribute only themselves.
            d3 = Math.max(x + width, d3);
            d4 = Math.max(y + height, d4);
            if (z) {
                break;
            }
        }
        Iterator it2 = this.labelBoxes.values().iterator();
        while (it2.hasNext()) {
            LayoutPath layoutPath = (LayoutPath) it2.next();
            // Every point of every path is included, not just its ends.
            for (int i = 0; i < layoutPath.getPointCount(); i++) {
                Point2 point = layoutPath.getPoint(i);
                d = Math.min(point.getX(), d);
                d2 = Math.min(point.getY(), d2);
                d3 = Math.max(point.getX(), d3);
                d4 = Math.max(point.getY(), d4);
                if (z) {
                    break;
                }
            }
            if (z) {
                break;
            }
        }
        // nothing was added: empty rectangle
        if (d == Double.MAX_VALUE && d2 == Double.MAX_VALUE) {
            return new Rectangle(0, 0, -1, -1);
        }
        // Rounding outward keeps fractional extents covered. Example: min x 1.5 and max x 10.2
        // give x = 1 and width 11 - 1 = 10.
        d = Math.floor(d);
        d2 = Math.floor(d2);
        d3 = Math.ceil(d3);
        d4 = Math.ceil(d4);
        return new Rectangle((int) d, (int) d2, (int) (d3 - d), (int) (d4 - d2));
    }
}
