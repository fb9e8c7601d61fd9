/*
 * Holds five independent alignment settings (head, tail, middle, inner and outer), each restricted
 * to one of the three mode constants. Every setter checks its argument with isValid and throws
 * IllegalArgumentException for any other byte, so a field can only ever hold 0, 1 or 2.
 */
package layout.routing;

public class Alignment
{
    public static final byte MODE_START = 0;
    public static final byte MODE_END = 1;
    public static final byte MODE_CENTER = 2;
    private byte head;
    private byte tail;
    private byte middle;
    private byte inner;
    private byte outer;

    /**
     * Starts all five settings at the same mode; an invalid mode fails in the first setter call,
     * so the constructor throws and no instance is created.
     */
    public Alignment(final byte mode)
    {
        setHead(mode);
        setTail(mode);
        setMiddle(mode);
        setOuter(mode);
        setInner(mode);
    }

    public byte getTail()
    {
        return tail;
    }

    private boolean isValid(final byte mode)
    {
        return mode == 1 || mode == 0 || mode == 2;
    }

    public void setTail(final byte mode)
    {
        if (!isValid(mode))
        {
            throw new IllegalArgumentException();
        }
        tail = mode;
    }

    public byte getInner()
    {
        return inner;
    }

    public void setInner(final byte mode)
    {
        if (!isValid(mode))
        {
            throw new IllegalArgumentException();
        }
        inner = mode;
    }

    public byte getMiddle()
    {
        return middle;
    }

    public void setMiddle(final byte mode)
    {
        if (!isValid(mode))
        {
            throw new IllegalArgumentException();
        }
        middle = mode;
    }

    public byte getOuter()
    {
        return outer;
    }

    public void setOuter(final byte mode)
    {
        if (!isValid(mode))
        {
            throw new IllegalArgumentException();
        }
        outer = mode;
    }

    public byte getHead()
    {
        return head;
    }

    public void setHead(final byte mode)
    {
        if (!isValid(mode))
        {
            throw new IllegalArgumentException();
        }
        head = mode;
    }
}
