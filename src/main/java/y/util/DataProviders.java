package y.util;

import java.util.Map;

import y.graph.DataMap;
import y.graph.NodeMap;

/**
 * Makes data maps: read-only ones giving one value for every key or the values of a
 * java.util.Map, and ones kept in an array indexed by node or edge index.
 */
public final class DataProviders {

    private DataProviders() {
    }

    /** Returns a data map that gives the same value for every key. */
    public static DataMap constant(final Object value) {
        return new Reader() {
            public Object get(Object key) {
                return value;
            }
        };
    }

    /** Returns a data map that reads the values of the given map. */
    public static DataMap fromMap(final Map map) {
        return new Reader() {
            public Object get(Object key) {
                return map.get(key);
            }
        };
    }

    /** Returns the given map seen as a read-only data map. */
    public static DataMap fromMap(DataMap map) {
        return map;
    }

    /** Returns a node map kept in the array, read and written at the index of a node or an edge. */
    public static NodeMap fromIntArray(int[] values) {
        return Maps.createIntNodeMap(values);
    }

    /** Returns a data map that reads the array at the index of a node or an edge. */
    public static DataMap fromArray(Object[] values) {
        return Maps.createNodeMap(values);
    }

    /** Reads typed values through get; a missing value reads as 0 or false. */
    abstract static class Reader implements DataMap {
        public int getInt(Object key) {
            Object v = get(key);
            return v == null ? 0 : ((Number) v).intValue();
        }

        public double getDouble(Object key) {
            Object v = get(key);
            return v == null ? 0.0 : ((Number) v).doubleValue();
        }

        public boolean getBool(Object key) {
            Object v = get(key);
            return v != null && ((Boolean) v).booleanValue();
        }
    }
}
