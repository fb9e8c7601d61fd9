package layout.orthogonal;

import java.util.HashMap;

import app.cursor.AbstractDataReader;
import y.graph.Node;

/**
 * Node-keyed data reader backed by a HashMap; entries are only added or overwritten, never
 * removed.
 */
class NodeDataMap extends AbstractDataReader {

  /** Contained data */
  private HashMap map;
  
  public NodeDataMap() {
    map = new HashMap();
  }
  /**
   * Specifies whether or not this DataProvider covers the given domain.
   * @param dataHolder the Node dataHolder to be queried
   * @return <code>true</code> if the specified object is a Node type
   */
	public boolean isDefined(Object dataHolder) {
    // Every Node counts as covered even without a stored value, in which case get returns null.
    if (dataHolder instanceof Node) return true;
	 	else return false;
  }
  
	public Object get(Object node) {
    return map.get(node);
  }
  
  /**
   * Adds a key value association to the map.
   */
  public void put(Node node, Object value) {
      map.put(node,value);
  }
	
}
