package layout.routing;

public interface RecordableTarget {
    /**
     * The key is a string literal, so every call yields the same interned instance, and equality
     * and identity lookups both match.
     */
    public static final Object LAYER_CONSTRAINTS_MEMENTO_KEY = createMementoKey();

    public static Object createMementoKey() {
        return "y.layout.hierarchic.incremental.LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY";
    }

    public Object getState();

    public void clear();

    public IndexHolder findEntry(Object place, Object search);

    public IndexHolder findEntryAt(Object place, Object search, int index);

    public IndexHolder findEntryRange(Object place, Object search, int index, int count);

    public IndexHolder addEntry(Object place, Object add);

    public IndexHolder addEntryAt(Object place, Object add, int index);

    public IndexHolder addEntryRange(Object place, Object add, int index, int count);

    public IndexHolder putEntry(Object place, Object path);

    public IndexHolder getEntry(Object place);

    public IndexHolder removeEntry(Object place);

    public void deleteEntry(Object place);
}
