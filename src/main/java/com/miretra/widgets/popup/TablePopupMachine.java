/*
 * Resolves a table popup to the clicked cell. It stores the cell and its model value in the
 * context and sets a vertical offset so the menu opens at the bottom of the row. Any failure while
 * finding the cell or reading its value leaves the value unset, so selectTarget is not called. On
 * select, the clicked row becomes the only selection unless it is already selected.
 */
package com.miretra.widgets.popup;

import com.miretra.logging.HeadwayLogger;

import java.awt.event.MouseEvent;

import javax.swing.JTable;

public class TablePopupMachine extends PopupMachine {

    public TablePopupMachine(PopupMenuBuilder builder) {
        super(builder);
    }
    
    @Override
    protected final void resolveTarget(PopupContext context) {
        try {
            // A point past the last column gives view index -1, and getColumn then throws. The
            // empty outer catch leaves the context unset.
            TableCell cell = new TableCell(context.getEvent());
            Object valueObject = cell.getValue();          
            
            // if we get here, then the value of the underlying table cell was retrieved successfully
            try {
                context.setTarget(cell);
                context.setValue(valueObject);
                // This assumes every row has the same height. With y = 37 and row height 16 the
                // offset is 11, so the menu opens at y 48, the bottom of the third row. A row
                // height of 0 throws here, and the inner catch logs it.
                context.setOffsetY(distanceToMultiple(context.getEvent().getY(), cell.table.getRowHeight()));
            }
            catch (Exception ex) {
               HeadwayLogger.info("[TablePopupMachine] Unexpected error " + ex);
            }            
            
        }
        catch (Exception ex) {
        }
    }
    
    @Override
    protected void selectTarget(PopupContext context) {
        
        TableCell cell = (TableCell)context.getTarget();
        if (cell != null) {
            cell.selectRow();
        }
    }


    public static class TableCell {
        
        final JTable table;
        final int row, column;
        
        public TableCell(MouseEvent evt) {
            
            table = (JTable)evt.getComponent();
            row = table.rowAtPoint(evt.getPoint());
            int viewIndex = table.getColumnModel().getColumnIndexAtX(evt.getX());
            // Stores the model column, so reordering columns in the view does not change which
            // value is read. The row stays a view index and is converted in getValue.
            column = table.getColumnModel().getColumn(viewIndex).getModelIndex();
        }
        
        public Object getValue() throws Exception {
            return table.getModel().getValueAt(table.convertRowIndexToModel(row), column);
        }
        
        public void selectRow() {
            try {
                // Leaves a multi-row selection alone if it already contains the clicked row.
                // Otherwise only that row is selected.
                if (!table.getSelectionModel().isSelectedIndex(row)) {
                    table.getSelectionModel().setSelectionInterval(row, row);
                }
            }
            catch (Exception ignore) {
            }
        }
    }
}
