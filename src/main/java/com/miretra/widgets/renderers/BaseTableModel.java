package com.miretra.widgets.renderers;

import com.miretra.util.MultiKeySorter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model whose columns are {@link ColumnSpec}s and whose rows are plain objects: each cell is
 * the column's value extracted from the row object. Rows can be sorted by a column's sorter.
 */
public class BaseTableModel extends AbstractTableModel implements Sortable {

    /** Whether clicks on the column headers sort the rows. */
    private final boolean sortable;

    private final List columns = new ArrayList();

    private List rows = new ArrayList();

    private int sortColumn = -1;

    private boolean ascending = true;

    public BaseTableModel(boolean sortable) {
        this.sortable = sortable;
    }

    public void addColumn(ColumnSpec spec) {
        columns.add(spec);
        fireTableStructureChanged();
    }

    public ColumnSpec getColumnSpec(int column) {
        return (ColumnSpec) columns.get(column);
    }

    public int getColumnSpecCount() {
        return columns.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int column) {
        return getColumnSpec(column).getName();
    }

    public Class getColumnClass(int column) {
        Class c = getColumnSpec(column).getColumnClass();
        return c != null ? c : Object.class;
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValueAt(int row, int column) {
        return getColumnSpec(column).extractValue(rows.get(row));
    }

    public Object getRowObject(int row) {
        return rows.get(row);
    }

    /**
     * @return the row of the object, or -1.
     */
    public int rowIndexOf(Object rowObject) {
        return rows.indexOf(rowObject);
    }

    /**
     * Replaces the rows (the list is copied) and sorts them again by the last sort column.
     */
    public void setRows(List newRows) {
        rows = newRows == null ? new ArrayList() : new ArrayList(newRows);
        if (sortColumn >= 0) sortRows();
        fireTableDataChanged();
    }

    /**
     * A header click: the same column again reverses the order, another column sorts in its
     * sorter's own direction. Ignored if the model or the column is not sortable.
     */
    public void sortByColumn(int column) {
        if (!sortable || !getColumnSpec(column).getSortable() || getColumnSpec(column).getSorter() == null) return;
        boolean asc = column == sortColumn ? !ascending : getColumnSpec(column).getSorter().isAscending();
        sortByColumn(asc, column);
    }

    /**
     * Sorts the rows by the column in the given direction; a column without a sorter leaves the
     * order as it is.
     */
    public void sortByColumn(boolean ascending, int column) {
        this.sortColumn = column;
        this.ascending = ascending;
        sortRows();
        fireTableDataChanged();
    }

    private void sortRows() {
        MultiKeySorter sorter = getColumnSpec(sortColumn).getSorter();
        if (sorter == null) return;
        boolean own = sorter.isAscending();
        sorter.setAscending(ascending);
        rows = new ArrayList(sorter.sort(rows));
        sorter.setAscending(own);
    }
}
