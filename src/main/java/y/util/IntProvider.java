package y.util;

import y.graph.DataMap;

/**
 * A read-only data map whose values are ints: a subclass gives {@link #getInt(Object)}, and the
 * other getters read the same number.
 */
public abstract class IntProvider implements DataMap {

    public abstract int getInt(Object key);

    public Object get(Object key) {
        return Integer.valueOf(getInt(key));
    }

    public double getDouble(Object key) {
        return getInt(key);
    }

    public boolean getBool(Object key) {
        return getInt(key) != 0;
    }
}
