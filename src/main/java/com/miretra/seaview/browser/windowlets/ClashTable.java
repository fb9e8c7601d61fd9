/*
 * Lists the model elements that have a name clash in a sortable three-column table. loadClashes
 * walks every node of the given model's graph, keeps each node element that is a ParsedElement
 * reporting a clash, and passes that list to the table model as its rows. Each column then takes
 * its cell from a row by casting the row back to ParsedElement.
 */
package com.miretra.seaview.browser.windowlets;

import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.foundation.xb.XbModel;
import com.miretra.foundation.xb.ParsedElement;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.SortableTable;
import com.miretra.widgets.renderers.ValueCellRenderer;

import java.util.ArrayList;
import java.util.List;

public class ClashTable extends SortableTable {

	private final BaseTableModel model = new BaseTableModel(true);

	public ClashTable() {
		super(true);
		// One column class serves both name columns, and its flag picks which of the two names it
		// reads.
		this.model.addColumn(new ClashNameColumn(true, "Real name"));
		this.model.addColumn(new ClashNameColumn(false, "Transformed name"));
		this.model.addColumn(new ClashResolvedColumn());

		setModel(model);
	}

	public void loadClashes(XbModel clashes) {
		List clashElements = new ArrayList();
		// A null model gives an empty table rather than an error, because the empty list still
		// replaces the previous rows.
		if (clashes != null) {
			NodeIterator i = clashes.graph.nodeIterator();
			while (i.hasNext()) {
				Node clashNode = i.next();
				// For example, three nodes holding a non-parsed element, a clashing ParsedElement
				// and a non-clashing one give a single row.
				if (clashNode.element instanceof ParsedElement
						&& ((ParsedElement) clashNode.element).hasClash()) {
					clashElements.add(clashNode.element);
				}
			}
		}
		this.model.setRows(clashElements);
	}

	private class ClashResolvedColumn extends ColumnSpec {
		ClashResolvedColumn() {
			super.setName("Clash resolved");
			super.setColumnClass(String.class);
			super.setMaxWidth(80);
			super.setCellRenderer(new ValueCellRenderer());
		}

		@Override
		public Object extractValue(Object dataRow) {
			// Rows only ever come from loadClashes, so each one is a ParsedElement and the cast
			// holds.
			return ((ParsedElement) dataRow).getClashResolved();
		}

	}

	public static class ClashNameColumn extends ColumnSpec {
		final boolean realName;

		public ClashNameColumn(boolean realName, String name) {
			this.realName = realName;
			setName(name);
			setPreferredWidth(300);
			setColumnClass(String.class);

		}

		@Override
		public Object extractValue(Object dataRow) {
			ParsedElement clashElement = (ParsedElement) dataRow;
			return realName ? clashElement.getRealName() : clashElement.getTransformedName();
		}

	}

}
