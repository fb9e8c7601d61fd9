/*
 * A centred table renderer that shows its own current label text, not the cell value. A second
 * centred renderer draws selected and null cells, and the TextProvider methods expose that same
 * text.
 */
package com.miretra.widgets.renderers;

import com.miretra.widgets.TextProvider;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DelegatingCellRenderer extends DefaultTableCellRenderer implements TextProvider {

    private final DefaultTableCellRenderer delegate = new DefaultTableCellRenderer();
    
    public DelegatingCellRenderer() {
        setHorizontalAlignment(CENTER);
        delegate.setHorizontalAlignment(CENTER);
    }
    
    /**
     * Unselected non-null cells get this component unchanged. Selected cells and nulls go to the
     * delegate, which gets this label's text, or null for a null value.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if(value != null && !isSelected) return this;
        else return delegate.getTableCellRendererComponent(table, value != null ? getText() : null, isSelected, hasFocus, row, column);
    }

    /*
     * TextProvider Methods 
     */
    public void configureLabel(JLabel renderer, Object value, boolean isSelected) {
    }

    public String getLabelText(Object value) {
        return value != null ? getText() : null;
    }
}
