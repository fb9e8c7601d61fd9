/*
 * Column labelled "Item" that shows row objects unchanged with a default Swing renderer. It sorts
 * tree entries by their index, descending by default; other objects use the base column's key.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.seaview.browser.tree.TreeEntry;
import com.miretra.widgets.renderers.ColumnSpec;

import javax.swing.table.DefaultTableCellRenderer;

public class ItemLabelColumn extends ColumnSpec {

	public ItemLabelColumn() {
		setName("Item");
		setPreferredWidth(300);
		setCellRenderer(new DefaultTableCellRenderer());
		getSorter().setAscending(false);
	}

	public final Object extractValue(Object value) {
		return value==null ? null : value;
	}
	
	public Comparable extractKey(Object value) {		
		if (value==null || !(value instanceof TreeEntry)) {
			return super.extractKey(value);
			
		} else {
			TreeEntry item = (TreeEntry) value;
			return new Integer(item.getIndex());
		}
	}

}
