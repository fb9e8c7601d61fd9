package com.miretra.widgets.renderers;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows a value's text and repeats it as the cell's tool-tip, so a
 * clipped value can still be read in full.
 */
public class ValueCellRenderer extends DefaultTableCellRenderer {

    public void setValue(Object value) {
        super.setValue(value);
        String text = getText();
        setToolTipText(text == null || text.length() == 0 ? null : text);
    }
}
