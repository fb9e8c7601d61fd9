package app.geometry;

/**
 * Insets with double precision: the space kept free on the top, left, bottom and right side of a
 * box, for example inside a group node.
 */
public class Insets
{
    public final double top;
    public final double left;
    public final double bottom;
    public final double right;

    public Insets(final double top, final double left, final double bottom, final double right)
    {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public Insets(final java.awt.Insets insets)
    {
        this(insets.top, insets.left, insets.bottom, insets.right);
    }

    /**
     * Converts a value read from a data provider: an Insets is returned as it is, a
     * java.awt.Insets is converted, and anything else, null included, gives null.
     */
    public static Insets of(final Object o)
    {
        if (o instanceof Insets)
        {
            return (Insets) o;
        }
        if (o instanceof java.awt.Insets)
        {
            return new Insets((java.awt.Insets) o);
        }
        return null;
    }

    public boolean equals(final Object o)
    {
        if (!(o instanceof Insets))
        {
            return false;
        }
        final Insets i = (Insets) o;
        return i.top == top && i.left == left && i.bottom == bottom && i.right == right;
    }

    public int hashCode()
    {
        final long bits = Double.doubleToLongBits(top) ^ (Double.doubleToLongBits(left) * 31)
                ^ (Double.doubleToLongBits(bottom) * 961) ^ (Double.doubleToLongBits(right) * 29791);
        return (int) (bits ^ (bits >>> 32));
    }

    public String toString()
    {
        return "Insets[top=" + top + ",left=" + left + ",bottom=" + bottom + ",right=" + right + "]";
    }
}
