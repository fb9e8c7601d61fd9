/*
 * Column showing how many parents a tree entry has, as an integer sorted descending by default. A
 * null marker gives null, and any other object that is not a tree entry passes through unchanged.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.seaview.browser.tree.TreeEntry;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.NullValue;
import com.miretra.widgets.renderers.NumberCellRenderer;

import java.text.NumberFormat;

public class ParentCountColumn extends ColumnSpec {

	public ParentCountColumn() {
		setName("#Parents");
		setColumnClass(Number.class);
		setPreferredWidth(100);
		setMaxWidth(150);
		setCellRenderer(new NumberCellRenderer(NumberFormat.getIntegerInstance()));
		getSorter().setAscending(false);
	}

	public Object extractValue(Object value) {
		if (value==null || !(value instanceof TreeEntry))
			return value instanceof NullValue ? null : value;
		else {
			TreeEntry item = (TreeEntry) value;
			return new Integer(item.getParentCount());
		}
	}

}
