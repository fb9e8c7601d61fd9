package app.cursor;

import java.util.HashMap;

/**
 * Map with two keys.
 */
public class PairKeyedMap {
    private HashMap map;
    /**
     * A single reused key, so get and containsKey allocate nothing. Lookups from several threads
     * at once would overwrite each other's key.
     */
    private PairKey lookupKey;

    /**
     * Creates an empty map.
     */
    public PairKeyedMap() {
        map = new HashMap();
        lookupKey = new PairKey();
    }

    /**
     * Creates an empty map.
     *
     * @param initialCapacity the initial map capacity.
     */
    public PairKeyedMap(int initialCapacity) {
        map = new HashMap(initialCapacity);
        lookupKey = new PairKey();
    }

    /**
     * Registers a new (key/value) pair with the map.
     *
     * @param key1 the first key.
     * @param key2 the second key.
     * @param val  the value associated to the keys.
     */
    public void put(Object key1, Object key2, Object val) {
        // A fresh key is stored because the stored key must not change when lookupKey is reset
        // later.
        map.put(new PairKey(key1, key2), val);
    }

    /**
     * Checks whether the map contains an entry for the given keys.
     *
     * @param key1 the first key.
     * @param key2 the second key.
     * @return whether a value has been associated to the keys via
     *         {@link #put(Object, Object, Object)}.
     */
    public boolean containsKey(Object key1, Object key2) {
        lookupKey.setPair(key1, key2);
        return map.containsKey(lookupKey);
    }

    /**
     * Performs a lookup in the map.
     *
     * @param key1 the first key.
     * @param key2 the second key.
     * @return the value associated to the keys or <code>null</code> if no value
     *         has been associated via {@link #put(Object, Object, Object)}.
     */
    public Object get(Object key1, Object key2) {
        lookupKey.setPair(key1, key2);
        return map.get(lookupKey);
    }

    /**
     * Key made of two objects.
     */
    private static class PairKey {
        Object first;
        Object second;
        int hash;

        PairKey() {
        }

        PairKey(Object first, Object second) {
            setPair(first, second);
        }

        void setPair(Object first, Object second) {
            this.first = first;
            this.second = second;
            // Both parts must be non-null, since hashCode is called on each. The hash depends on
            // order: for part hashes 10 and 3, (10 >> 1) + 3 = 8, while the swapped pair gives (3
            // >> 1) + 10 = 11.
            this.hash = (this.first.hashCode() >> 1) + this.second.hashCode();
        }

        public boolean equals(Object obj) {
            final PairKey pk = (PairKey) obj;
            // Equal only when both parts match by equals, in the same order.
            return pk.first.equals(first) && pk.second.equals(second);
        }

        public int hashCode() {
            return hash;
        }
    }
}
