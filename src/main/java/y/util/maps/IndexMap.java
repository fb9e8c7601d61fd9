package y.util.maps;

import y.graph.DataMap;
import y.graph.DataWriter;

/**
 * An int index per key: read from one data map and written to another (often the same map), with
 * a default for keys that hold no index.
 */
public class IndexMap {

  private final DataMap reader;
  private final DataWriter writer;
  private final int defaultIndex;

  public IndexMap(DataMap reader, DataWriter writer, int defaultIndex) {
    this.reader = reader;
    this.writer = writer;
    this.defaultIndex = defaultIndex;
  }

  public int get(Object key) {
    Object value = reader.get(key);
    return value == null ? defaultIndex : ((Integer) value).intValue();
  }

  public void set(Object key, int index) {
    writer.set(key, Integer.valueOf(index));
  }
}
