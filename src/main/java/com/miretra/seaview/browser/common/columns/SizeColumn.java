/*
 * Column showing an item's integer size, or zero when the item has no size, sorted descending; the
 * no-argument constructor passes alignment 4 to the number renderer.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.model.Element2;
import com.miretra.widgets.renderers.NumberCellRenderer;

import java.text.NumberFormat;

public class SizeColumn extends MetricColumn {

	public SizeColumn() {
		this(4);
	}

	public SizeColumn(int align) {
		setPreferredWidth(50);
		setMaxWidth(200);
		setColumnClass(Integer.class);
		setCellRenderer(new NumberCellRenderer(NumberFormat.getInstance(), align));
		getSorter().setAscending(false);
		setName("Size");
		setToolTip("Size");
	}

	public Object getValue(Element2 item) {
		return item.hasSize() ? new Integer(item.getSize()) : 0;
	}

}
