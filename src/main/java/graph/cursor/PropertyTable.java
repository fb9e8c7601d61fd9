/*
 * Holds per-Bend values of mixed types in one hash map. Setters require a Bend key, while getters
 * accept any object. Typed getters return false, 0.0 or 0 for absent keys.
 */
package graph.cursor;

import java.util.HashMap;

class PropertyTable implements PropertyMap {

	private HashMap values = new HashMap();

	public void setObject(Bend key, Object value) {
		values.put(key, value);
	}

	public Object getObject(Object key) {
		return values.get(key);
	}

	public void setBoolean(Bend key, boolean value) {
		// Boxes to the shared Boolean constants instead of creating new objects.
		values.put(key, (value) ? Boolean.TRUE : Boolean.FALSE);
	}

	public boolean getBoolean(Object key) {
		Object value = values.get(key);
		if (value == null) {
			return false;
		}
		// A key stored with another type throws ClassCastException, e.g. setInt followed by
		// getBoolean.
		return ((Boolean) value).booleanValue();
	}

	public void setDouble(Bend key, double value) {
		values.put(key, new Double(value));
	}

	public double getDouble(Object key) {
		Object value = values.get(key);
		if (value == null) {
			return 0.0d;
		}
		return ((Double) value).doubleValue();
	}

	public void setInt(Bend key, int value) {
		values.put(key, new Integer(value));
	}

	public int getInt(Object key) {
		Object value = values.get(key);
		if (value == null) {
			return 0;
		}
		return ((Integer) value).intValue();
	}

	public void clear() {
		values.clear();
	}

}
