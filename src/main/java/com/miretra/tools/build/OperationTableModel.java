/*
 * Two-column table over a list of BuildOperation: column 0 is the enabled flag, which can be
 * edited, and column 1 is the title. The list is held by reference, so edits reach the operations
 * directly.
 */
package com.miretra.tools.build;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class OperationTableModel extends AbstractTableModel {

	List rows;
	
	public OperationTableModel(List operations) {
		rows = operations;
	}
	
	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return 2;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0 :
			return (((BuildOperation) rows.get(rowIndex)).isEnabled());
		case 1:
			return (((BuildOperation) rows.get(rowIndex)).getTitle());
		default : 
			return null;
		}
	}
	
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// Only Boolean values are applied, and the column is not checked here; isCellEditable
		// limits edits to column 0.
		if (value instanceof Boolean) {
			((BuildOperation) rows.get(rowIndex)).setEnabled((Boolean) value);
		}
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		 
		if (columnIndex == 0) {
			return true;
		} else {
			return false;
		}
		
	}
	
	@Override
	public Class getColumnClass(int columnIndex) {
		// The column class is taken from row 0's value, for example Boolean for column 0, which
		// lets JTable draw that column as checkboxes.
		return getValueAt(0, columnIndex).getClass();
	}


	

}
