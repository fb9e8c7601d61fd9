package layout.routing;

/**
* The class NodeLayer
* holds the layers of a layout, each as a {@link NodeChain}.
*/

public interface NodeLayer {

 /**
  *
  * 
  * @return int
  */
  int size();

 /**
 *
 * @param i int
 * @return NodeChain
 */
  NodeChain getChain(int i);

/**
 * 
 * @param key byte
 * @param param int
 * @return NodeChain
 */
  NodeChain findChain(byte key, int param);

/**
*
* @param param int
*/
  void removeAt(int param);

/**
 * 
 * @return NodeLayer
 */
  NodeLayer copy();
}
