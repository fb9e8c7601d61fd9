package app.cursor;

import y.graph.DataMap;

/**
 * Abstract base class for DataMap implementations that read from the map.
 */
public abstract class AbstractDataReader implements DataMap {

    /** A switch that the library's cursor helpers read; it stays 0. */
    public static int checkFlag = 0;

    /** Reads the value through {@link #getBoolean(Object)}. */
    public boolean getBool(Object key) {
        return getBoolean(key);
    }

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
