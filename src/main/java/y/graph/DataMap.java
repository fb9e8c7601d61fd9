package y.graph;

/**
 * Read access to values bound to keys, usually nodes or edges: the data provider of the graph
 * model. Graphs register data maps under string keys, see {@link Graph#addDataProvider}.
 */
public interface DataMap {

	/** Returns the value bound to the given key. */
	Object get(Object key);

	/** Returns the int value bound to the given key. */
	int getInt(Object key);

	/** Returns the double value bound to the given key. */
	double getDouble(Object key);

	/** Returns the boolean value bound to the given key. */
	boolean getBool(Object key);

	/** Same as {@link #getBool(Object)}. */
	default boolean getBoolean(Object key) {
		return getBool(key);
	}

	/** Same as {@link #getBool(Object)}: whether the key is marked. */
	default boolean contains(Object key) {
		return getBool(key);
	}

	/** Same as {@link #get(Object)}. */
	default Object getValue(Object key) {
		return get(key);
	}
}
