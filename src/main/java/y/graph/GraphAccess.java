package y.graph;

import java.util.Iterator;

/**
 * Read access to a graph whose nodes and edges may be any objects: the graph that a layout graph
 * is mapped from. {@link Graph} offers it for its own nodes and edges.
 */
public interface GraphAccess {

	/** Returns an iterator over the node objects. */
	Iterator nodeObjects();

	/** Returns an iterator over the edge objects. */
	Iterator edgeObjects();

	/** Returns the source node object of an edge object. */
	Object getSource(Object edge);

	/** Returns the target node object of an edge object. */
	Object getTarget(Object edge);

	/** Returns the keys of the data maps the graph holds. */
	Object[] getDataMapKeys();

	/** Returns the data map registered under the key, or null. */
	DataMap getDataMap(Object key);
}
