/*
 * A JTable with a flat look and optional header-click sorting. When its model is a BaseTableModel,
 * each column is configured from its ColumnSpec, cell tooltips show the spec's extracted text, and
 * header tooltips show the spec's tool tip. Row objects can also be fetched by row or by mouse
 * position. Any other model falls back to plain JTable behaviour.
 */
package com.miretra.widgets.renderers;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SortableTable extends JTable {
	
	/**
	 * Constructor for the SortableTable object
	 *
	 * @param sortable  Specifies whether the headers should be sortable
	 */
	public SortableTable(boolean sortable) {
		setGridColor(Color.white);
		setShowVerticalLines(false);
		setShowHorizontalLines(false);
		setRowHeight(getRowHeight() + 1);
		// The listener registers itself on the header, so the instance does not need to be kept.
		if (sortable)
			new HeaderSortListener(this);
	}

	/**
	 * Sets the model attribute of the SortableTable object
	 *
	 * @param model  The new model value
	 */
	public void setModel(TableModel model) {

		super.setModel(model);

		BaseTableModel dataModel = getDataModel();
		if (dataModel != null) {
			TableColumnModel cm = getColumnModel();
			// Pairs view column i with spec i, which holds while the columns are still in model
			// order, as they are right after being rebuilt.
			for (int i=0; i<cm.getColumnCount(); i++) {
				TableColumn col = cm.getColumn(i);
				dataModel.getColumnSpec(i).configureColumn(col);
			}
		}

	}

	/** * Over-ridden to use a custom header that supports tool-tips **/
	protected JTableHeader createDefaultTableHeader() {
		return new ColumnHeader(columnModel);
	}

	/** Overridden to support custom tool-tips **/
	public String getToolTipText(MouseEvent e) {

		if (getDataModel() != null) {
			// A point outside every column makes getColumn throw, and the standard tooltip is used
			// instead. A point below the last row reaches getCellText, which returns null.
			try {
				Point point = e.getPoint();
				int index = columnModel.getColumnIndexAtX(point.x);
				int modelIndex = columnModel.getColumn(index).getModelIndex();

				return getCellText(rowAtPoint(e.getPoint()), modelIndex);
			} catch (Exception ex) {
			}
		}
		return super.getToolTipText(e);
	}
	
	public String getCellText(int row, int column) {

		BaseTableModel dataModel = getDataModel();
		
		if (dataModel != null) {

			try {
				ColumnSpec spec = dataModel.getColumnSpec(column);
				if (spec == null)
					return null;

				return spec.extractText(dataModel.getRowObject(row));

			} catch (Exception ex) {
				return null;
			}
		}

		return null;
	}

	private BaseTableModel getDataModel() {
		return (getModel() instanceof BaseTableModel ? (BaseTableModel) getModel() : null);
	}

	private ColumnSpec getColumnAt(MouseEvent e) {

		BaseTableModel dataModel = getDataModel();
		if (dataModel != null) {

			Point point = e.getPoint();
			int index = columnModel.getColumnIndexAtX(point.x);
			if (index < 0)
				return null;
			int modelIndex = columnModel.getColumn(index).getModelIndex();

			return dataModel.getColumnSpec(modelIndex);
		}

		return null;
	}
	

	public Object getRowObjectAt(MouseEvent e) {
		// Divides y by the fixed row height, so y 45 with height 17 gives row 2. Rows of differing
		// heights would map wrongly.
		return getRowObject(e.getY() / getRowHeight());
	}
	
	public Object getRowObject(int row) {
		
		BaseTableModel dataModel = getDataModel();
		if (dataModel == null || row >= dataModel.getRowCount())
			return null;		

		Object obj = dataModel.getRowObject(row);
		// A NullValue in row 0 is reported as null; in any other row it is returned as it stands.
		return (row == 0 && obj instanceof NullValue) ? null : dataModel.getRowObject(row);
	}
	
	/**
	 * Return the row objects at the given row locations 
	 */
	public List getRowObjects(int[] rows) {
	    
	    List objects = new ArrayList(rows.length);
		for(int i = 0; i < rows.length; i++) {
		    
		    Object row = getRowObject(rows[i]);
		    // Rows that resolve to null are dropped, so the list can be shorter than the array.
		    if(row != null) objects.add(row);
		}
		
	    return objects;
	}

	/**
	 * Creates a new JScrollPane containing this table, and sets standard
	 * display parameters
	 *
	 * @return   The scrollPane value
	 */
	public JScrollPane createScrollPane() {
		JScrollPane sp = new JScrollPane(this);
		sp.getViewport().setBackground(Color.WHITE);
		sp.setBorder(BorderFactory.createEmptyBorder());
		return sp;
	}

	/**
	 * This is a customized header that implements tool-tips.
	 */
	private class ColumnHeader extends JTableHeader {

		ColumnHeader(TableColumnModel tcm) {
			super(tcm);
			// Header drags cannot reorder columns, which keeps the view-to-spec pairing made in
			// setModel.
			setReorderingAllowed(false);
			ToolTipManager.sharedInstance().registerComponent(this);
		}


		public String getToolTipText(MouseEvent e) {

			if (getDataModel() != null) {

				ColumnSpec spec = getColumnAt(e);
				return spec == null ? null : spec.getToolTip();
			}

			return super.getToolTipText(e);
		}

	}

}
