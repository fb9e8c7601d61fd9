package app.layout.conflict;

import app.geometry.Label;
import app.geometry.Rectangle2;
import app.geometry.Segment;

/**
 * How much a label candidate covers a node box, another label or an edge segment: 0 when they
 * are apart, growing with the overlap. The placement energy and the conflict costs use it.
 */
final class LabelDistance {

    private LabelDistance() {
    }

    /** The area that two rectangles share. */
    static double overlapArea(Rectangle2 a, Rectangle2 b) {
        double w = Math.min(a.getX() + a.getWidth(), b.getX() + b.getWidth()) - Math.max(a.getX(), b.getX());
        double h = Math.min(a.getY() + a.getHeight(), b.getY() + b.getHeight()) - Math.max(a.getY(), b.getY());
        return w > 0 && h > 0 ? w * h : 0;
    }

    /** The part of the label's area that lies inside the rectangle, from 0 to 1. */
    static double distanceToRect(Label label, Rectangle2 rect) {
        Rectangle2 box = label.getBounds();
        double area = box.getWidth() * box.getHeight();
        return area > 0 ? overlapArea(box, rect) / area : 0;
    }

    /**
     * The length of the segment's part inside the label's bounds, relative to the longer side of
     * the label, from 0 to 1.
     */
    static double distanceToSegment(Label label, Segment segment) {
        Rectangle2 box = label.getBounds();
        double x0 = segment.getStart().x, y0 = segment.getStart().y;
        double dx = segment.getEnd().x - x0, dy = segment.getEnd().y - y0;
        // clip the segment to the box, parameter t from 0 to 1 along the segment
        double t0 = 0, t1 = 1;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {x0 - box.getX(), box.getX() + box.getWidth() - x0, y0 - box.getY(), box.getY() + box.getHeight() - y0};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return 0;
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
            }
        }
        double side = Math.max(box.getWidth(), box.getHeight());
        if (t1 <= t0 || side <= 0) {
            return 0;
        }
        return Math.min(1, (t1 - t0) * Math.sqrt(dx * dx + dy * dy) / side);
    }
}
