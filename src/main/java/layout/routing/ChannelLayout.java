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

    /**
     * The run of an edge along a channel: its two ends on the channel's axis, the level it runs at
     * (its centre, across the axis) and the room it takes on either side of that level.
     */
    public static class Segment {
        /** The level of the run across the channel. */
        public double center;
        /** The room below and above the level. */
        public double lower;
        public double upper;
        /** The smaller and larger end on the channel's axis, where the edge's ports lie. */
        public double leftShift;
        public double rightShift;
        /**
         * Where the run reaches its level: a fixed end comes in on a 45 degree diagonal, so the
         * run is shorter by the diagonal at each end.
         */
        public double leftEnd;
        public double rightEnd;
        /** The lowest and highest level allowed; a limit at Double.MAX_VALUE or -Double.MAX_VALUE is none. */
        public double intervalMin = -Double.MAX_VALUE;
        public double intervalMax = Double.MAX_VALUE;
        final double first;
        final double gap;
        final boolean flagFirst;
        final boolean flagSecond;

        Segment(double first, double second, double gap, boolean flagFirst, boolean flagSecond) {
            this.first = first;
            this.leftShift = Math.min(first, second);
            this.rightShift = Math.max(first, second);
            this.gap = gap;
            this.flagFirst = flagFirst;
            this.flagSecond = flagSecond;
        }

        /**
         * 0 for a run whose ends are not flagged (it bends clockwise from its ends into the channel);
         * otherwise 2 when the first end lies before the second on the axis, and 1 when not.
         */
        public int getType() {
            if (!flagFirst && !flagSecond) {
                return 0;
            }
            return first == leftShift && leftShift < rightShift ? 2 : 1;
        }
    }

    private final java.util.LinkedHashMap segments = new java.util.LinkedHashMap();
    private double baseOffset;
    private boolean vertical;
    private double defaultCenter;

    /** A channel for edge runs, without layer outlines. */
    public ChannelLayout() {
        this(null, null);
    }

    /** The level the first runs keep their gap from. */
    public void setBaseOffset(int baseOffset) {
        this.baseOffset = baseOffset;
    }

    /**
     * A vertical channel stacks all its runs toward larger levels; a horizontal one stacks the runs
     * with both ends flagged toward smaller levels, the others toward larger ones.
     */
    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    /** The level of a run that {@link #layout()} cannot place, one whose ends coincide. */
    public void setDefault(double center) {
        this.defaultCenter = center;
    }

    /**
     * Adds the run of an edge between the ends a and b on the channel's axis and returns it. The
     * run keeps the larger of the two gaps from the base and from its neighbours, takes half the
     * thickness but at least lower and upper on either side of its level, and comes in on
     * diagonals of portSpacing when its ends are fixed.
     */
    public Segment addSegment(y.graph.Edge edge, double thickness, double gapA, double gapB, double lower, double upper,
                              double a, boolean flagA, double b, boolean flagB, boolean fixed, double portSpacing) {
        Segment segment = new Segment(a, b, Math.max(gapA, gapB), flagA, flagB);
        segment.lower = Math.max(thickness / 2, lower);
        segment.upper = Math.max(thickness / 2, upper);
        double diagonal = fixed ? Math.min(portSpacing / Math.sqrt(2.0), (segment.rightShift - segment.leftShift) / 2) : 0;
        segment.leftEnd = segment.leftShift + diagonal;
        segment.rightEnd = segment.rightShift - diagonal;
        segment.center = defaultCenter;
        segments.put(edge, segment);
        return segment;
    }

    /** Adds the run of an edge that takes only its own thickness; see {@link #addSegment}. */
    public Segment addFixedSegment(y.graph.Edge edge, double thickness, double gapA, double gapB,
                                   double a, boolean flagA, double b, boolean flagB, boolean fixed, double portSpacing) {
        return addSegment(edge, thickness, gapA, gapB, 0, 0, a, flagA, b, flagB, fixed, portSpacing);
    }

    public Segment getSegment(y.graph.Edge edge) {
        return (Segment) segments.get(edge);
    }

    /** The level of the run of the edge. */
    public double getOffset(y.graph.Edge edge) {
        return getSegment(edge).center;
    }

    /**
     * Gives every run its level: the shorter runs first, each beyond the base and beyond the runs
     * already placed that overlap it on the axis, by its gap, and within its limits. So a run
     * between two neighbours lies nearer to the layer than a run that spans them.
     */
    public void layout() {
        java.util.ArrayList order = new java.util.ArrayList(segments.values());
        java.util.Collections.sort(order, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                Segment s = (Segment) a;
                Segment t = (Segment) b;
                return Double.compare(s.rightShift - s.leftShift, t.rightShift - t.leftShift);
            }
        });
        java.util.ArrayList placed = new java.util.ArrayList();
        for (int i = 0; i < order.size(); i++) {
            Segment s = (Segment) order.get(i);
            if (s.rightShift <= s.leftShift) {
                continue;
            }
            boolean up = !vertical && s.flagFirst && s.flagSecond;
            double level = up ? baseOffset - s.gap - s.upper : baseOffset + s.gap + s.lower;
            if (up && s.intervalMax > -Double.MAX_VALUE && s.intervalMax < Double.MAX_VALUE) {
                level = Math.min(level, s.intervalMax);
            } else if (!up && s.intervalMin > -Double.MAX_VALUE && s.intervalMin < Double.MAX_VALUE) {
                level = Math.max(level, s.intervalMin);
            }
            for (int k = 0; k < placed.size(); k++) {
                Segment p = (Segment) placed.get(k);
                boolean pUp = !vertical && p.flagFirst && p.flagSecond;
                if (pUp != up || p.rightShift + s.gap <= s.leftShift || s.rightShift + s.gap <= p.leftShift) {
                    continue;
                }
                level = up ? Math.min(level, p.center - p.lower - s.gap - s.upper)
                           : Math.max(level, p.center + p.upper + s.gap + s.lower);
            }
            s.center = level;
            placed.add(s);
        }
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
