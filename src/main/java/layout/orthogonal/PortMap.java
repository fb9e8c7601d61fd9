package layout.orthogonal;

import java.util.HashMap;

import app.cursor.AbstractDataReader;
import y.graph.Config;

/**
 * Maps ports to segments. isDefined checks only the type, so it is true for any Config, registered
 * or not.
 */
class PortMap extends AbstractDataReader
{

  private HashMap map;

  public PortMap()
  {
    map = new HashMap();
  }

  /**
   * @return <code>true</code> if the given object is a port, <code>false</code> otherwise.
   */
  public boolean isDefined(Object object)
  {
    if (object instanceof Config)
    {
      return true;
    }
    return false;
  }





  /**
   * @return the object registered for the given port.
   */
  public Object get(Object edge)
  {
    return map.get(edge);
  }


  /**
   * Registers the given object for the given port.
   */
  public void register( Config port, Object segment) {
    // Registering a port again replaces its earlier segment.
    map.put( port, segment);
  }
}
