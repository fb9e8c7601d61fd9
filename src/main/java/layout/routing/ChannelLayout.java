package layout.routing;

import java.util.HashMap;

import app.geometry.Point3;

/**
 * The gap between two neighbouring layers as the drawer sees it: the bottom outline of the upper
 * layer (first border), the top outline of the lower layer (second border), and the group borders
 * that run through the gap, each with its horizontal span and its vertical coordinate.
 */
public class ChannelLayout {

    /** The horizontal extent of a group border in the channel and its coordinate. */
    public static class Span {
        public double start;
        public double end;
        double coordinate;
        /** True when the border belongs to the lower layer (a group's first layer). */
        boolean lower;

        Span(double start, double end, double coordinate, boolean lower) {
            this.start = start;
            this.end = end;
            this.coordinate = coordinate;
            this.lower = lower;
        }
    }

    private final Point3 firstBorder;
    private final Point3 secondBorder;
    private final HashMap spans = new HashMap();

    /** A channel between the given bottom outline of the upper layer and top outline of the lower. */
    public ChannelLayout(Point3 firstBorder, Point3 secondBorder) {
        this.firstBorder = firstBorder;
        this.secondBorder = secondBorder;
    }

    public Point3 getFirstBorder() {
        return firstBorder;
    }

    public Point3 getSecondBorder() {
        return secondBorder;
    }

    /** Records the border of a group that runs from start to end at the given coordinate. */
    void addGroup(LayoutNode group, double start, double end, double coordinate, boolean lower) {
        spans.put(group, new Span(start, end, coordinate, lower));
    }

    public boolean contains(LayoutNode group) {
        return spans.containsKey(group);
    }

    public double getCoordinate(LayoutNode group) {
        return ((Span) spans.get(group)).coordinate;
    }

    public Span getSpan(LayoutNode group) {
        return (Span) spans.get(group);
    }

    /** Widens the channel by moving the lower layer's outline and its group borders down by delta. */
    public void grow(double delta) {
        if (secondBorder != null) {
            secondBorder.shiftX(delta);
        }
        for (Object o : spans.values()) {
            Span span = (Span) o;
            if (span.lower) {
                span.coordinate += delta;
            }
        }
    }
}
