package graph.cursor;

/**
 * Values bound to the faces ({@link Bend}s) of an embedded graph. Missing values read as null,
 * false or 0. It can be registered on a graph as a data provider.
 */
public interface PropertyMap extends y.graph.DataMap {

	void setObject(Bend key, Object value);

	Object getObject(Object key);

	void setBoolean(Bend key, boolean value);

	boolean getBoolean(Object key);

	void setDouble(Bend key, double value);

	double getDouble(Object key);

	void setInt(Bend key, int value);

	int getInt(Object key);

	void clear();

	/** Same as {@link #setObject(Bend, Object)}. */
	default void set(Bend key, Object value) {
		setObject(key, value);
	}

	/** Same as {@link #getObject(Object)}. */
	default Object get(Object key) {
		return getObject(key);
	}

	/** Same as {@link #setBoolean(Bend, boolean)}. */
	default void setBool(Bend key, boolean value) {
		setBoolean(key, value);
	}

	/** Same as {@link #getBoolean(Object)}. */
	default boolean getBool(Object key) {
		return getBoolean(key);
	}
}
