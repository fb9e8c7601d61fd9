/*
 * A table model that can reorder its rows by a model column index.
 */
package com.miretra.widgets.renderers;

public interface Sortable {
	
	public void sortByColumn(int col);
	
}
