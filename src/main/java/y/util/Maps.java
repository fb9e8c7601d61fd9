package y.util;

import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeMap;

/**
 * Makes node and edge maps that live outside a graph: hashed ones, and ones backed by an array
 * indexed by node or edge index. An array map's array must be as long as the graph has nodes or
 * edges, and the indices must not change while it is used.
 */
public final class Maps {

    private Maps() {
    }

    /** Returns a node map kept in a hash map. */
    public static NodeMap createHashedNodeMap() {
        return new HashedMap();
    }

    /** Returns an edge map kept in a hash map. */
    public static EdgeSet createHashedEdgeMap() {
        return new HashedMap();
    }

    /** Same as {@link #createHashedNodeMap()}. */
    public static NodeMap createNodeMap() {
        return new HashedMap();
    }

    /** Same as {@link #createHashedEdgeMap()}. */
    public static EdgeSet createEdgeMap() {
        return new HashedMap();
    }

    /** Same as {@link #createHashedEdgeMap()}. */
    public static EdgeSet createEdgeSet() {
        return new HashedMap();
    }

    /** Returns a map for nodes, edges or any other keys, kept in a hash map. */
    public static HashedMap createMap() {
        return new HashedMap();
    }

    /** Returns a node and edge map backed by the array. */
    public static ArrayMap createMap(Object[] values) {
        return new ArrayMap(values);
    }

    /** Returns a node and edge map backed by the array. */
    public static ArrayMap createMap(int[] values) {
        return new ArrayMap(values);
    }

    /** Returns a node and edge map backed by the array. */
    public static ArrayMap createMap(double[] values) {
        return new ArrayMap(values);
    }

    /** Returns a node and edge map backed by the array. */
    public static ArrayMap createMap(boolean[] values) {
        return new ArrayMap(values);
    }

    /** Returns a node map backed by the array. */
    public static NodeMap createNodeMap(Object[] values) {
        return new ArrayMap(values);
    }

    /** Returns a node map backed by the array. */
    public static NodeMap createIntNodeMap(int[] values) {
        return new ArrayMap(values);
    }

    /** Returns a node map backed by the array. */
    public static NodeMap createDoubleNodeMap(double[] values) {
        return new ArrayMap(values);
    }

    /** Returns a node map backed by the array. */
    public static NodeMap createBoolNodeMap(boolean[] values) {
        return new ArrayMap(values);
    }

    /** Returns an edge map backed by the array. */
    public static EdgeSet createEdgeMap(Object[] values) {
        return new ArrayMap(values);
    }

    /** Returns an edge map backed by the array. */
    public static EdgeSet createIntEdgeMap(int[] values) {
        return new ArrayMap(values);
    }

    /** Returns an edge map backed by the array. */
    public static EdgeSet createDoubleEdgeMap(double[] values) {
        return new ArrayMap(values);
    }

    /** Returns an edge map backed by the array. */
    public static EdgeSet createBoolEdgeMap(boolean[] values) {
        return new ArrayMap(values);
    }

    /** Returns the index of a node or an edge. */
    static int elementIndex(Object key) {
        return key instanceof Node ? ((Node) key).index() : ((Edge) key).index();
    }

    /** A node and edge map kept in a hash map. */
    public static final class HashedMap implements NodeMap, EdgeSet {
        private final java.util.HashMap values = new java.util.HashMap();

        public Object get(Object key) {
            return values.get(key);
        }

        public int getInt(Object key) {
            Object v = values.get(key);
            return v == null ? 0 : ((Number) v).intValue();
        }

        public double getDouble(Object key) {
            Object v = values.get(key);
            return v == null ? 0.0 : ((Number) v).doubleValue();
        }

        public boolean getBool(Object key) {
            Object v = values.get(key);
            return v != null && ((Boolean) v).booleanValue();
        }

        public void set(Object key, Object value) {
            values.put(key, value);
        }

        public void setInt(Object key, int value) {
            values.put(key, Integer.valueOf(value));
        }

        public void setDouble(Object key, double value) {
            values.put(key, Double.valueOf(value));
        }

        public void setBool(Object key, boolean value) {
            values.put(key, Boolean.valueOf(value));
        }
    }

    /** A node and edge map backed by an array of objects, ints, doubles or booleans. */
    public static final class ArrayMap implements NodeMap, EdgeSet {
        private Object[] objects;
        private int[] ints;
        private double[] doubles;
        private boolean[] bools;

        ArrayMap(Object[] a) {
            objects = a;
        }

        ArrayMap(int[] a) {
            ints = a;
        }

        ArrayMap(double[] a) {
            doubles = a;
        }

        ArrayMap(boolean[] a) {
            bools = a;
        }

        public Object get(Object key) {
            int i = elementIndex(key);
            if (objects != null) {
                return objects[i];
            }
            if (ints != null) {
                return Integer.valueOf(ints[i]);
            }
            if (doubles != null) {
                return Double.valueOf(doubles[i]);
            }
            return Boolean.valueOf(bools[i]);
        }

        public int getInt(Object key) {
            int i = elementIndex(key);
            if (ints != null) {
                return ints[i];
            }
            if (doubles != null) {
                return (int) doubles[i];
            }
            if (objects != null) {
                return objects[i] == null ? 0 : ((Number) objects[i]).intValue();
            }
            throw new UnsupportedOperationException("boolean map");
        }

        public double getDouble(Object key) {
            int i = elementIndex(key);
            if (doubles != null) {
                return doubles[i];
            }
            if (ints != null) {
                return ints[i];
            }
            if (objects != null) {
                return objects[i] == null ? 0.0 : ((Number) objects[i]).doubleValue();
            }
            throw new UnsupportedOperationException("boolean map");
        }

        public boolean getBool(Object key) {
            int i = elementIndex(key);
            if (bools != null) {
                return bools[i];
            }
            if (objects != null) {
                return objects[i] != null && ((Boolean) objects[i]).booleanValue();
            }
            throw new UnsupportedOperationException("number map");
        }

        public void set(Object key, Object value) {
            int i = elementIndex(key);
            if (objects != null) {
                objects[i] = value;
            } else if (ints != null) {
                ints[i] = ((Number) value).intValue();
            } else if (doubles != null) {
                doubles[i] = ((Number) value).doubleValue();
            } else {
                bools[i] = ((Boolean) value).booleanValue();
            }
        }

        public void setInt(Object key, int value) {
            int i = elementIndex(key);
            if (ints != null) {
                ints[i] = value;
            } else if (doubles != null) {
                doubles[i] = value;
            } else if (objects != null) {
                objects[i] = Integer.valueOf(value);
            } else {
                throw new UnsupportedOperationException("boolean map");
            }
        }

        public void setDouble(Object key, double value) {
            int i = elementIndex(key);
            if (doubles != null) {
                doubles[i] = value;
            } else if (objects != null) {
                objects[i] = Double.valueOf(value);
            } else if (ints != null) {
                ints[i] = (int) value;
            } else {
                throw new UnsupportedOperationException("boolean map");
            }
        }

        public void setBool(Object key, boolean value) {
            int i = elementIndex(key);
            if (bools != null) {
                bools[i] = value;
            } else if (objects != null) {
                objects[i] = Boolean.valueOf(value);
            } else {
                throw new UnsupportedOperationException("number map");
            }
        }
    }
}
