package app.cursor;

import y.graph.DataWriter;

/**
 * Abstract base class for DataWriter implementations; all setters are unsupported by default.
 */
public abstract class AbstractDataWriter implements DataWriter {

    /** Writes the value through {@link #setValue(Object, Object)}. */
    public void set(Object key, Object value) {
        setValue(key, value);
    }

    /** Writes the value through {@link #setIntValue(Object, int)}. */
    public void setInt(Object key, int value) {
        setIntValue(key, value);
    }

    /** Writes the value through {@link #setDoubleValue(Object, double)}. */
    public void setDouble(Object key, double value) {
        setDoubleValue(key, value);
    }

    /** Writes the value through {@link #setBooleanValue(Object, boolean)}. */
    public void setBool(Object key, boolean value) {
        setBooleanValue(key, value);
    }

    /**
     * Subclasses override only the setters they support; every other setter throws
     * UnsupportedOperationException.
     */
    public void setValue(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    public void setIntValue(Object key, int value) {
        throw new UnsupportedOperationException();
    }

    public void setDoubleValue(Object key, double value) {
        throw new UnsupportedOperationException();
    }

    public void setBooleanValue(Object key, boolean value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns <code>false</code> by default.
     */
    public boolean isDefined(Object key) {
        // No key counts as defined unless a subclass overrides this.
        return false;
    }

}
