/*
 * Wraps a navigator table in a scroll pane with a white viewport and passes model and selection
 * queries straight to that table.
 */
package com.miretra.widgets.tables;

import com.miretra.foundation.navigatable.NavigatableItem;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TablePane extends JScrollPane {

    private final NavigatorTable table;

    public TablePane(NavigatorTable table) {
        super(table);
        this.table = table;

        getViewport().setBackground(Color.WHITE);
    }

    public JTable getTable() {
        return table;
    }

    public NavigatorTableModel getTableModel() {
        // The cast requires the table to hold a NavigatorTableModel.
        return (NavigatorTableModel) table.getModel();
    }

    public NavigatableItem getSelectedItem() {
        return table.getSelectedNavigatable();
    }

}
