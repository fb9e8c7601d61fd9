package app.cursor;

import y.graph.DataMap;

/**
 * Abstract base class for DataMap implementations that read from the map.
 */
public abstract class AbstractDataReader implements DataMap {

    /**
     * Every getter throws UnsupportedOperationException; subclasses override only the ones they
     * support.
     */
    public Object get(Object key) {
        throw new UnsupportedOperationException();
    }

    public int getInt(Object key) {
        throw new UnsupportedOperationException();
    }

    public double getDouble(Object key) {
        throw new UnsupportedOperationException();
    }

    public boolean getBoolean(Object key) {
        throw new UnsupportedOperationException();
    }

    /**
     * No key is defined unless a subclass overrides this.
     */
    public boolean isDefined(Object key) {
        return false;
    }

}
