package y.graph;

/**
 * Write access to values bound to keys, usually nodes or edges: the data acceptor of the graph
 * model.
 */
public interface DataWriter {

	/** Binds the given value to the key. */
	void set(Object key, Object value);

	/** Binds the given int value to the key. */
	void setInt(Object key, int value);

	/** Binds the given double value to the key. */
	void setDouble(Object key, double value);

	/** Binds the given boolean value to the key. */
	void setBool(Object key, boolean value);
}
