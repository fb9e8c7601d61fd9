/*
 * Stores values per geometry segment in a hash map behind the data-reader interface; only
 * app.geometry.Segment objects count as defined, and unstored keys read as null.
 */
package layout.orthogonal;

import java.util.HashMap;

import app.cursor.AbstractDataReader;

class EdgeDataMap extends AbstractDataReader
{
  private HashMap entries;

  public EdgeDataMap()
  {
    entries = new HashMap();
  }

  @Override
  public boolean isDefined(Object obj)
  {
    if(obj instanceof app.geometry.Segment)
      return true;
    else
      return false;
  }

  @Override
  public Object get(Object key)
  {
    return entries.get(key);
  }

  public void storeValue(app.geometry.Segment seg, Object obj)
  {
    this.entries.put(seg, obj);
  }
}
