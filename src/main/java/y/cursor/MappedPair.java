package y.cursor;

import y.graph.DataMap;

/**
 * A read-only data map over two maps: a key takes its value from the first map, or from the
 * second where the first has none.
 */
public class MappedPair implements DataMap {
	private final DataMap first;
	private final DataMap second;

	public MappedPair(DataMap first, DataMap second) {
		this.first = first;
		this.second = second;
	}

	public Object get(Object key) {
		Object value = first.get(key);
		return value != null || second == null ? value : second.get(key);
	}

	public int getInt(Object key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public double getDouble(Object key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).doubleValue() : 0d;
	}

	public boolean getBool(Object key) {
		return Boolean.TRUE.equals(get(key));
	}
}
