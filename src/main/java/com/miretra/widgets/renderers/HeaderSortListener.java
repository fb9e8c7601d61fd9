/*
 * Turns single clicks on a table header into a column sort on the table's model, when that model
 * implements Sortable. Subclasses can hook in before and after each sort.
 */
package com.miretra.widgets.renderers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Implements basic sorting capabilities on the column headers of a user interface.
 */
public class HeaderSortListener extends MouseAdapter {

	private final JTable table;

	public HeaderSortListener(JTable t) {
		table = t;
		table.getTableHeader().addMouseListener(this);
	}

	public final void mouseClicked(MouseEvent me) {
		if (me.getClickCount() != 1)
			return;

		TableModel model = table.getModel();
		if (model instanceof Sortable) {
			TableColumnModel cm = table.getColumnModel();
			int cidx = cm.getColumnIndexAtX(me.getX());
			if (cidx == -1)
				return;
			// The header index is in view order, but sortByColumn needs the model index, and the
			// two differ once columns are moved.
			cidx = table.convertColumnIndexToModel(cidx);			
			beforeColumnSort(table);
			try {
			    ((Sortable) model).sortByColumn(cidx);
			} finally {
			    afterColumnSort(table);
			}
		}
	}
	
	protected void beforeColumnSort(JTable t) { }
	protected void afterColumnSort(JTable t) { }
	
}
