/*
 * Shows a list of RuleInput exclusions in a single-column table. The constructor flag switches
 * sorting on or off and is passed to both the table and its model.
 */
package com.miretra.seaview.browser.windowlets;

import com.miretra.util.pattern.RuleInput;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.SortableTable;

import java.util.List;

public class ExcludedItemsTable extends SortableTable {

	private BaseTableModel model;

	public ExcludedItemsTable(boolean sortable) {
		super(sortable);
		model = new BaseTableModel(sortable);
		model.addColumn(new ExcludedItemColumn("Excluded item"));
		setModel(model);
	}

	public void setItems(List list) {
		model.setRows(list);
	}

	@Override
	public RuleInput getRowObject(int viewRow) {
		// Stays null when the inherited lookup finds no object for the row. Otherwise the model's
		// row object is cast to RuleInput.
		RuleInput obj=null;
		if (super.getRowObject(viewRow)!=null)
			obj = (RuleInput) model.getRowObject(viewRow);
		return obj;
	}

	class ExcludedItemColumn extends ColumnSpec {

		public ExcludedItemColumn(String name) {
			setName(name);
			setPreferredWidth(300);
			setColumnClass(String.class);
		}

		@Override
		public Object extractValue(Object o) {
			Object value = null;
			// A row that is null or not a RuleInput shows an empty cell instead of failing.
			if (o != null && o instanceof RuleInput) {
				value = ((RuleInput) o).getInput();
			}
			return value;
		}
	}

}
