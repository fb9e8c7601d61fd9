/*
 * Shows rows, mostly restructuring units, in a read-only table without grid lines. Each cell is
 * coloured by its unit's state: grey or black when the unit is inactive or unenforced, red when it
 * has a cause, otherwise the table foreground. getSelectedNavigatable maps the selection back to a
 * unit's navigatable item.
 */
package com.miretra.widgets.tables;

import com.miretra.foundation.navigatable.NavigatableItem;
import com.miretra.foundation.restructuring.Unit;
import com.miretra.widgets.renderers.SortableTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class NavigatorTable extends SortableTable {

    private final boolean navigable;

    public NavigatorTable() {
        this((NavigatorTableModel)null);
    }

    public NavigatorTable(NavigatorTableModel model) {
        this(model, true);
    }

    public NavigatorTable(NavigatorTableModel model, boolean navigable) {

        super(false);

        this.navigable = navigable;

        // With a null model nothing is set here, but the renderers read rows through
        // getNavigatorModel, so the model must be a NavigatorTableModel before cells are drawn.
        if (model != null) setModel(model);

        // String columns get the colouring renderer, and Integer columns such as the index get the
        // same colouring aligned right.
        setDefaultRenderer(String.class, new ItemCellRenderer());
        setDefaultRenderer(Integer.class, new RightAlignedCellRenderer());

        setGridColor(Color.white);
        setShowVerticalLines(false);
        setShowHorizontalLines(false);
        // Several intervals can be selected, but getSelectedNavigatable only looks at the row that
        // getSelectedRow returns.
        setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    }

    /**
     * Get the navigatable item linked to the selection. If no row is selected, or the row has no navigatable item associated with it, this
     * method returns null.
     */
    public NavigatableItem getSelectedNavigatable() {
        int row = getSelectedRow();
        // getSelectedRow gives -1 when nothing is selected, and this range check turns that into a
        // null result.
        if (row >= 0 && row < getRowCount()) {
            Object unit = getRowObject(row);
            if (unit instanceof Unit) return ((Unit) unit).getNavigatable();
        }

        return null;

    }


    public NavigatorTableModel getNavigatorModel() {
        return (NavigatorTableModel) getModel();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    private class ItemCellRenderer extends DefaultTableCellRenderer {

        /**
         * Captured once when the renderer is built; each branch below sets it again because one
         * component paints every cell.
         */
        private final Font plainFont = getFont();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);


            Unit unit = getNavigatorModel().getUnitAt(row);

            if (unit != null) {


                if (!unit.isActive() || !unit.isEnforced()) {
                    setFont(plainFont);
                    // The else pairs with if (navigable), so an unselected row is grey in a
                    // navigable table and black otherwise, while a selected row keeps the
                    // selection colour.
                    if (!isSelected) if (navigable) setForeground(Color.GRAY);
                    else setForeground(Color.BLACK);
                } else if (unit.getCause() != null) {
                    setFont(plainFont);
                    if (!isSelected) setForeground(Color.RED);
                }

                else {
					setFont(plainFont);
					if (!isSelected) setForeground(table.getForeground());
				}

			} else if (!isSelected) setForeground(table.getForeground());

			return this;

		}
    }

    private class RightAlignedCellRenderer extends ItemCellRenderer {
        @Override
        public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setHorizontalAlignment(SwingConstants.RIGHT);
            return this;
        }
    }

}
