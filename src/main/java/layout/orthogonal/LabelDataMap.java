/*
 * Holds values keyed by OrthogonalSegment in a hash map behind the data-reader interface;
 * isDefined accepts only OrthogonalSegment instances, and get returns null for unstored keys.
 */
package layout.orthogonal;

import java.util.HashMap;

import app.cursor.AbstractDataReader;

class LabelDataMap extends AbstractDataReader
{
	private HashMap entries;

	public LabelDataMap()
	{
		entries = new HashMap();
	}

	@Override
	public boolean isDefined(Object obj)
	{
		if (obj instanceof OrthogonalSegment)
			return true;
		else
			return false;
	}

	@Override
	public Object get(Object key)
	{
		return entries.get(key);
	}

	public void storeValue(OrthogonalSegment offset, Object obj)
	{
		this.entries.put(offset, obj);
	}
}
