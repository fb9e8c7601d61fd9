package app.cursor;

import y.graph.DataWriter;

/**
 * Abstract base class for DataWriter implementations; all setters are unsupported by default.
 */
public abstract class AbstractDataWriter implements DataWriter {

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
