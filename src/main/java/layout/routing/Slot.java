package layout.routing;

/**
 * Holds one integer; check hasValue before reading getValue.
 */
public interface Slot {

    /**
     * Assigns a new value to the receiver slot.
     */
    public void setValue(final int value);

    /**
     * Returns the current value held by this slot.
     */
    public int getValue();

    /**
     * Queries whether this slot can currently provide a value.
     */
    public boolean hasValue();

}
