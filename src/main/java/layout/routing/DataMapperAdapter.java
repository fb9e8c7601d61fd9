package layout.routing;

import y.graph.DataMap;
import y.graph.DataWriter;
import y.graph.EdgeSet;
import y.graph.EdgeSink;
import y.graph.NodeMap;

/**
 * Wraps a reading and a writing map and exposes their integer values through
 * a {@link Slot} that is bound to the key passed to {@link #get(Object)}.
 */
public class DataMapperAdapter implements DataMap {

    private BoundSlot slot;
    private DataWriter setter;
    private DataMap getter;

    /**
     * The same object serves as both the reading and the writing map.
     */
    public DataMapperAdapter(final EdgeSink sink) {
        this(sink, sink);
    }

    public DataMapperAdapter(final NodeMap map) {
        this(map, map);
    }

    public DataMapperAdapter(final EdgeSet set) {
        this(set, set);
    }

    public DataMapperAdapter(final DataWriter setter, final DataMap getter) {
        slot = new BoundSlot();
        this.getter = getter;
        this.setter = setter;
    }
    
    /**
     * The typed getters always return fixed defaults; values are reached only through the slot
     * returned by get.
     */
    public boolean getBool(Object item) {
    	return false;
    }
    
    /**
     * Returns the shared slot bound to <code>key</code>.
     * @param key the key the slot reads and writes.
     * @return the bound slot.
     * @see Slot
     */
    public Object get(final Object key) {
        // Every call returns the same slot and rebinds it, so a slot obtained earlier now reads
        // and writes this key instead.
        slot.key = key;
        return slot;
    }

    public double getDouble(final Object key) {
        return 0.0D;
    }

    public int getInt(final Object key) {
        return 0;
    }

    /**
     * Reads and writes the integer value of the bound key.
     * @see DataMapperAdapter
     */
    final class BoundSlot implements Slot {

        Object key;

        public int getValue() {
            // Throws IllegalStateException if no key is bound, as after get(null), or if there is
            // no reading map.
            if ((key == null) || (getter == null)) {
                throw new IllegalStateException();
            }
            return getter.getInt(key);
        }

        public void setValue(int value) {
            // Throws IllegalStateException if no key is bound or there is no writing map.
            if ((key == null) || (setter == null)) {
                throw new IllegalStateException();
            }
            setter.setInt(key, value);
        }

        /** 
         * Returns <code>true</code> if a key is bound and a reading
         * map is present.
         */
        public boolean hasValue() {
            return ((key != null) && (getter != null));
        }
    
    }

}
