package y.graph;

/**
 * A data map that can be read and written.
 */
public interface EdgeSink extends DataMap, DataWriter {

	/** Same as {@link #set(Object, Object)}. */
	/** Same as {@link #set(Object, Object)}. */
	default void accept(Object key, Object value) {
		set(key, value);
	}

	/** Stores a small number, read back with getInt. */
	default void accept(Object key, byte value) {
		setInt(key, value);
	}

	/** Same as {@link #accept(Object, byte)}. */
	default void setByte(Object key, byte value) {
		setInt(key, value);
	}

	/** Same as {@link #setInt(Object, int)}. */
	default void add(Object key, int value) {
		setInt(key, value);
	}

	default void put(Object key, Object value) {
		set(key, value);
	}

	/** Same as {@link #setInt(Object, int)}. */
	default void put(Object key, int value) {
		setInt(key, value);
	}

	/** Same as {@link #setDouble(Object, double)}. */
	default void put(Object key, double value) {
		setDouble(key, value);
	}

	/** Same as {@link #setBool(Object, boolean)}. */
	default void put(Object key, boolean value) {
		setBool(key, value);
	}

	/** Same as {@link #setBool(Object, boolean)}. */
	default void add(Object key, boolean value) {
		setBool(key, value);
	}

	/** Same as {@link #setBool(Object, boolean)}. */
	default void setBoolean(Object key, boolean value) {
		setBool(key, value);
	}

	/** Same as {@link #getInt(Object)}. */
	default int indexOf(Object key) {
		return getInt(key);
	}

	/** Same as {@link #getInt(Object)}. */
	default int getIndex(Object key) {
		return getInt(key);
	}

	/** Same as {@link #setInt(Object, int)}. */
	default void setIndex(Object key, int value) {
		setInt(key, value);
	}

	/** Same as {@link #setInt(Object, int)}. */
	default void setValue(Object key, int value) {
		setInt(key, value);
	}
}
