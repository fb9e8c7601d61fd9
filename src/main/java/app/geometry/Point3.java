package app.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * The outline of one side of a shape: a border line. Along a range of positions it gives a value,
 * for example the x coordinate of the left side of a subtree for each y. It is made of pieces; a
 * piece covers the positions from its start to its end and runs linearly from its first to its
 * second value. Positions that no piece covers have no value.
 *
 * <p>The merge operations keep, at each position, the larger (extend, insertMax) or the smaller
 * (insertMin) of both values, and add the positions that only the other side covers.</p>
 */
public class Point3
{
    /** Pieces sorted by position, each {start, end, startValue, endValue}; they do not overlap. */
    private List pieces = new ArrayList();

    /**
     * A line with the given value at every position.
     */
    public Point3(final double value)
    {
        this(-Double.MAX_VALUE, Double.MAX_VALUE, value);
    }

    /**
     * A line with the given value from start to end.
     */
    public Point3(final double start, final double end, final double value)
    {
        this(start, end, value, value);
    }

    /**
     * A line running from startValue at start to endValue at end.
     */
    public Point3(final double start, final double end, final double startValue, final double endValue)
    {
        reset(start, end, startValue, endValue);
    }

    private static double valueAt(final double[] p, final double pos)
    {
        if (p[2] == p[3] || p[1] == p[0])
        {
            return p[2];
        }
        return p[2] + (p[3] - p[2]) * ((pos - p[0]) / (p[1] - p[0]));
    }

    // ----------------------------------------------------
    // setting
    // ----------------------------------------------------

    /**
     * Replaces the line by one piece running from startValue at start to endValue at end.
     */
    public void reset(final double start, final double end, final double startValue, final double endValue)
    {
        pieces.clear();
        if (start <= end)
        {
            pieces.add(new double[]{start, end, startValue, endValue});
        }
    }

    /** Same as {@link #reset(double, double, double, double)}. */
    public void setRange(final double start, final double end, final double startValue, final double endValue)
    {
        reset(start, end, startValue, endValue);
    }

    /** Replaces the line by one piece with the given value from start to end. */
    public void reset(final double start, final double end, final double value)
    {
        reset(start, end, value, value);
    }

    /** Same as {@link #reset(double, double, double)}. */
    public void set(final double start, final double end, final double value)
    {
        reset(start, end, value, value);
    }

    /** Same as {@link #insertMin(double, double, double)}. */
    public void setCoords(final double start, final double end, final double value)
    {
        insertMin(start, end, value);
    }

    /**
     * Makes this line a copy of the other one.
     */
    public void copyFrom(final Point3 other)
    {
        pieces.clear();
        for (int i = 0; i < other.pieces.size(); i++)
        {
            pieces.add(((double[]) other.pieces.get(i)).clone());
        }
    }

    /** Same as {@link #copyFrom(Point3)}. */
    public void set(final Point3 other)
    {
        copyFrom(other);
    }

    /** Same as {@link #copyFrom(Point3)}. */
    public void setLocation(final Point3 other)
    {
        copyFrom(other);
    }

    // ----------------------------------------------------
    // merging
    // ----------------------------------------------------

    /**
     * Keeps at each position the larger value of this line and the other one.
     */
    public void extend(final Point3 other)
    {
        merge(other, true);
    }

    /** Same as {@link #extend(Point3)}. */
    public void include(final Point3 other)
    {
        merge(other, true);
    }

    /** Same as {@link #extend(Point3)}. */
    public void addColumn(final Point3 other)
    {
        merge(other, true);
    }

    /**
     * Keeps at each position the smaller value of this line and the other one.
     */
    public void addRow(final Point3 other)
    {
        merge(other, false);
    }

    /** Merges the piece with the given value from start to end, keeping the larger values. */
    public void insertMax(final double start, final double end, final double value)
    {
        merge(new Point3(start, end, value), true);
    }

    /** Same as {@link #insertMax(double, double, double)}. */
    public void extend(final double start, final double end, final double value)
    {
        insertMax(start, end, value);
    }

    /** Same as {@link #insertMax(double, double, double)}. */
    public void update(final double start, final double end, final double value)
    {
        insertMax(start, end, value);
    }

    /** Same as {@link #insertMax(double, double, double)}. */
    public void addColumnBox(final double start, final double end, final double value)
    {
        insertMax(start, end, value);
    }

    /** Merges the piece with the given value from start to end, keeping the smaller values. */
    public void insertMin(final double start, final double end, final double value)
    {
        merge(new Point3(start, end, value), false);
    }

    /** Same as {@link #insertMin(double, double, double)}. */
    public void addRowBox(final double start, final double end, final double value)
    {
        insertMin(start, end, value);
    }

    private double[] pieceAt(final double pos)
    {
        for (int i = 0; i < pieces.size(); i++)
        {
            final double[] p = (double[]) pieces.get(i);
            if (p[0] <= pos && pos <= p[1])
            {
                return p;
            }
        }
        return null;
    }

    private void merge(final Point3 other, final boolean max)
    {
        // all piece ends of both lines, sorted; between two of them each line is linear or empty
        final java.util.TreeSet cuts = new java.util.TreeSet();
        for (int k = 0; k < 2; k++)
        {
            final List ps = k == 0 ? pieces : other.pieces;
            for (int i = 0; i < ps.size(); i++)
            {
                final double[] p = (double[]) ps.get(i);
                cuts.add(Double.valueOf(p[0]));
                cuts.add(Double.valueOf(p[1]));
            }
        }
        final List result = new ArrayList();
        Double prev = null;
        boolean prevCovered = false;
        for (java.util.Iterator it = cuts.iterator(); it.hasNext(); )
        {
            final Double cur = (Double) it.next();
            if (prev != null)
            {
                final int before = result.size();
                final double a = prev.doubleValue(), b = cur.doubleValue();
                final double mid = a / 2 + b / 2;
                final double[] p = pieceAt(mid), q = other.pieceAt(mid);
                if (p == null && q != null)
                {
                    result.add(new double[]{a, b, valueAt(q, a), valueAt(q, b)});
                }
                else if (p != null && q == null)
                {
                    result.add(new double[]{a, b, valueAt(p, a), valueAt(p, b)});
                }
                else if (p != null)
                {
                    final double pa = valueAt(p, a), pb = valueAt(p, b), qa = valueAt(q, a), qb = valueAt(q, b);
                    final double da = pa - qa, db = pb - qb;
                    if (da * db < 0)
                    {
                        // the lines cross inside: split there
                        final double t = da / (da - db);
                        final double x = a + (b - a) * t;
                        final double vx = pa + (pb - pa) * t;
                        result.add(new double[]{a, x, pick(pa, qa, max), vx});
                        result.add(new double[]{x, b, vx, pick(pb, qb, max)});
                    }
                    else
                    {
                        final boolean takeP = max ? (da + db >= 0) : (da + db <= 0);
                        result.add(takeP ? new double[]{a, b, pa, pb} : new double[]{a, b, qa, qb});
                    }
                }
                final boolean added = result.size() > before;
                if (!added && !prevCovered)
                {
                    addPoint(result, other, a, max);
                }
                prevCovered = added;
            }
            prev = cur;
        }
        if (prev != null && !prevCovered)
        {
            addPoint(result, other, prev.doubleValue(), max);
        }
        pieces = result;
    }

    private void addPoint(final List result, final Point3 other, final double pos, final boolean max)
    {
        final double[] p = pieceAt(pos), q = other.pieceAt(pos);
        if (p != null || q != null)
        {
            final double v = p == null ? valueAt(q, pos)
                    : q == null ? valueAt(p, pos) : pick(valueAt(p, pos), valueAt(q, pos), max);
            result.add(new double[]{pos, pos, v, v});
        }
    }

    private static double pick(final double a, final double b, final boolean max)
    {
        return max ? Math.max(a, b) : Math.min(a, b);
    }

    // ----------------------------------------------------
    // moving
    // ----------------------------------------------------

    /**
     * Adds delta to every value.
     */
    public void shiftX(final double delta)
    {
        for (int i = 0; i < pieces.size(); i++)
        {
            final double[] p = (double[]) pieces.get(i);
            p[2] += delta;
            p[3] += delta;
        }
    }

    /**
     * Moves every piece by delta along the positions. Open ends at plus or minus
     * Double.MAX_VALUE stay where they are.
     */
    public void shiftY(final double delta)
    {
        for (int i = 0; i < pieces.size(); i++)
        {
            final double[] p = (double[]) pieces.get(i);
            if (Math.abs(p[0]) != Double.MAX_VALUE)
            {
                p[0] += delta;
            }
            if (Math.abs(p[1]) != Double.MAX_VALUE)
            {
                p[1] += delta;
            }
        }
    }

    // ----------------------------------------------------
    // reading
    // ----------------------------------------------------

    /**
     * The smallest value of the line, or Double.MAX_VALUE for an empty line.
     */
    public double getX()
    {
        return getMin(-Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /**
     * The largest value of the line, or -Double.MAX_VALUE for an empty line.
     */
    public double getMax()
    {
        return getMax(-Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /** Same as {@link #getMax()}. */
    public double getZ()
    {
        return getMax();
    }

    /** Same as {@link #getMax()}. */
    public double getLeftX()
    {
        return getMax();
    }

    /**
     * The smallest value between the two positions, or Double.MAX_VALUE if the line has none
     * there.
     */
    public double getMin(final double from, final double to)
    {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < pieces.size(); i++)
        {
            final double[] p = (double[]) pieces.get(i);
            final double a = Math.max(p[0], from), b = Math.min(p[1], to);
            if (a <= b)
            {
                min = Math.min(min, Math.min(valueAt(p, a), valueAt(p, b)));
            }
        }
        return min;
    }

    /**
     * The largest value between the two positions, or -Double.MAX_VALUE if the line has none
     * there.
     */
    public double getMax(final double from, final double to)
    {
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < pieces.size(); i++)
        {
            final double[] p = (double[]) pieces.get(i);
            final double a = Math.max(p[0], from), b = Math.min(p[1], to);
            if (a <= b)
            {
                max = Math.max(max, Math.max(valueAt(p, a), valueAt(p, b)));
            }
        }
        return max;
    }

    /**
     * The smallest difference of the other line's value minus this line's value over the positions
     * both cover, or Double.MAX_VALUE if they share none.
     */
    public double minDistance(final Point3 other)
    {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < pieces.size(); i++)
        {
            final double[] p = (double[]) pieces.get(i);
            for (int j = 0; j < other.pieces.size(); j++)
            {
                final double[] q = (double[]) other.pieces.get(j);
                final double a = Math.max(p[0], q[0]), b = Math.min(p[1], q[1]);
                if (a <= b)
                {
                    // the difference is linear in between, so its minimum lies at an end
                    min = Math.min(min, Math.min(valueAt(q, a) - valueAt(p, a), valueAt(q, b) - valueAt(p, b)));
                }
            }
        }
        return min;
    }

    /** Same as {@link #minDistance(Point3)}. */
    public double distanceTo(final Point3 other)
    {
        return minDistance(other);
    }

    /** Same as {@link #minDistance(Point3)}. */
    public double gapTo(final Point3 other)
    {
        return minDistance(other);
    }

    public String toString()
    {
        final StringBuffer sb = new StringBuffer("Point3[");
        for (int i = 0; i < pieces.size(); i++)
        {
            final double[] p = (double[]) pieces.get(i);
            sb.append(i == 0 ? "" : ", ").append('[').append(p[0]).append(',').append(p[1]).append("]:")
                    .append(p[2]).append("..").append(p[3]);
        }
        return sb.append(']').toString();
    }
}
