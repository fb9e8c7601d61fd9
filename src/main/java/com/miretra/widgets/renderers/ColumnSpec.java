package com.miretra.widgets.renderers;

import com.miretra.util.MultiKeySorter;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A column specification for a BaseTableModel
 */
public abstract class ColumnSpec implements MultiKeySorter.KeyExtractor {

    /**
     * Used to sort the cell objects
     */
    private MultiKeySorter sorter;

    /**
     * Extracts the column data from the row object into what ever form is
     * needed for this column.
     */
    public abstract Object extractValue(Object rowObject);

    private String name = null;

    private Class columnClass = null;

    /**
     * Widths are in pixels. For max and min, -1 means unset.
     */
    private int preferredWidth = 100;

    private int maxWidth = -1;

    private int minWidth = -1;

    private TableCellRenderer cellRenderer = null;

    private String toolTip = null;

    private boolean sortable;

    public ColumnSpec() {
        // The sorter uses this spec as its key extractor, so sort keys come from extractKey.
        this.sorter = new MultiKeySorter(this);
    }

    public String extractText(Object rowObject) {
        Object val = extractValue(rowObject);
        // A null value gives null text rather than the string "null".
        return val != null ? val.toString() : null;
    }


    /** Configures the supplied TableColumn. Override this to operate on the custom TableColumn. **/
    protected void configureColumn(final TableColumn tableColumn) {
        // A null renderer leaves the column to the table's default renderer for its column class.
        tableColumn.setCellRenderer(cellRenderer);

        // With an icon, the header borrows the table header's default renderer, shows only the
        // icon and blanks the text. Any other default renderer draws the header value unchanged.
        if (headerIcon != null)
            tableColumn.setHeaderRenderer(new DefaultTableCellRenderer() {
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    if (table.getTableHeader().getDefaultRenderer() instanceof DefaultTableCellRenderer) {
                        DefaultTableCellRenderer defaultRenderer = (DefaultTableCellRenderer)table.getTableHeader().getDefaultRenderer();
                        defaultRenderer.setIcon(headerIcon);
                        defaultRenderer.setText("");
                        return defaultRenderer;
                    } else {
                        return table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    }
                }
            });

        tableColumn.setPreferredWidth(getPreferredWidth());

        // A negative max or min width leaves that column limit untouched.
        if (getMaxWidth() >= 0) {
            tableColumn.setMaxWidth(getMaxWidth());
        }

        if (getMinWidth() >= 0) {
            tableColumn.setMinWidth(getMinWidth());
        }

    }


    /**
     * MultiKeySorter.KeyExtractor interface
     */
    public Comparable extractKey(Object rowObject) {
        // Keys fall back in order: null stays null, a Comparable value is used as is, an array
        // uses its first element when that is Comparable, otherwise the column value's string.
        Object val = extractValue(rowObject);

        if (val == null)
            return null;

        if (val instanceof Comparable)
            return (Comparable) val;

        if (val instanceof Object[] && ((Object[]) val)[0] instanceof Comparable)
            return (Comparable) ((Object[]) val)[0];

        // otherwise convert the column value to a string and use this
        return val.toString();
    }

    /**
     * Gets the cellRenderer attribute of the ColumnSpec object
     */
    public TableCellRenderer getCellRenderer() {
        return cellRenderer;
    }


    /**
     * Gets the columnClass attribute of the ColumnSpec object
     */
    public Class getColumnClass() {
        return columnClass;
    }


    /**
     * Returns the preferredWidth.
     *
     */
    public int getPreferredWidth() {
        return preferredWidth;
    }


    /**
     * Returns the maxWidth.
     *
     */
    public int getMaxWidth() {
        return maxWidth;
    }


    /**
     * Returns the minWidth.
     *
     */
    public int getMinWidth() {
        return minWidth;
    }


    /**
     * Gets the toolTip attribute of the ColumnSpec object
     */
    public String getToolTip() {
        return toolTip;
    }


    /**
     * Sets the cellRenderer attribute of the ColumnSpec object
     */
    public void setCellRenderer(TableCellRenderer tcr) {
        cellRenderer = tcr;
    }


    /**
     * Sets the columnClass attribute of the ColumnSpec object
     */
    public void setColumnClass(Class class1) {
        columnClass = class1;
    }

    /**
     * Gets the name attribute of the ColumnSpec object
     */
    public String getName() {
        return name;
    }


    /**
     * Sets the name attribute of the ColumnSpec object
     */
    public void setName(String s) {
        name = s;
    }


    /**
     * Sets the preferredWidth.
     *
     */
    public void setPreferredWidth(int i) {
        preferredWidth = i;
    }


    /**
     * Sets the maxWidth.
     *
     */
    public void setMaxWidth(int i) {
        maxWidth = i;
    }


    /**
     * Sets the minWidth.
     *
     */
    public void setMinWidth(int i) {
        minWidth = i;
    }


    /**
     * Sets the preferredWidth, maxWidth and minWidth to the supplied width.
     *
     */
    public void setAllWidths(int i) {
        // Equal min and max pin the column to a fixed width once configureColumn runs.
        preferredWidth = i;
        maxWidth = i;
        minWidth = i;
    }


    /**
     * Sets the toolTip attribute of the ColumnSpec object
     */
    public void setToolTip(String string) {
        toolTip = string;
    }


    /**
     * Gets the sorter attribute of the ColumnSpec object
     */
    public MultiKeySorter getSorter() {
        return sorter;
    }


    /**
     * Sets the sorter attribute of the ColumnSpec object
     */
    public void setSorter(MultiKeySorter newSorter) {
        // Replacing the sorter drops the default one built around this spec.
        sorter = newSorter;
    }


    /**
     * Gets the sortable attribute of the ColumnSpec object
     */
    public boolean getSortable() {
        return sortable;
    }


    /**
     * Sets the sortable attribute of the ColumnSpec object
     */
    public void setSortable(boolean b) {
        sortable = b;
    }


    /**
     * Takes effect only when configureColumn next runs on a column.
     */
    private ImageIcon headerIcon;

    public void setHeaderIcon(ImageIcon headerIcon) {
        this.headerIcon = headerIcon;
    }
}
