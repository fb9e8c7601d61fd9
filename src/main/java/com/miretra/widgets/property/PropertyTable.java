/*
 * Two-column JTable over a PropertyTableModel, with names in column 0 and values in column 1. Each
 * row's Property supplies its cell editor and can be edited only once its value is set. Boolean
 * properties are toggled instead by a left double-click that writes through the model, so its
 * change listeners fire. A table-wide editable flag turns off both paths and grays the values.
 */
package com.miretra.widgets.property;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

public class PropertyTable
extends JTable {

  /**
   * Stays null until a PropertyTableModel is passed to setModel; JTable's own default model does
   * not set it.
   */
  private PropertyTableModel model;

  private boolean editable = true;



  public PropertyTable() {
    setRowHeight(getRowHeight()+5);
    getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The column classes from PropertyTableModel make these the name and value renderers.
    setDefaultRenderer(String.class,new PropertyNameRenderer());
    setDefaultRenderer(Object.class,new PropertyCellRenderer());
    addMouseListener(new ToggleClickListener());
  }


  public PropertyTableModel getPropertyModel() {
    return model;
  }

  public Property getProperty(int row) {
    return model==null ? null : model.getProperty(row);
  }


  public boolean isEditable() {
    return editable;
  }

  public void setEditable(boolean editable) {
    if(this.editable!=editable) {
      this.editable = editable;
      repaint();
    }
  }


  public void setModel(TableModel  model) {
    if(model instanceof PropertyTableModel)
      this.model = (PropertyTableModel)model;
    super.setModel(model);
  }


  /**
   * The column is editable if the table and the selected property are
   * editable and if the property has a value that has already been set.<br/>
   * Boolean properties are toggled by double-click instead.
   */
  public boolean isCellEditable(int row, int column) {
    boolean editable = false;
    // The column here is the view index, so only the second displayed column can be edited.
    if(this.editable && column==1) {
      Property property = getProperty(row);
      if(property instanceof BooleanProperty)
        editable = false;
      else
        if(property!=null && property.isValueSet()&&property.isEditable())
          editable = true;
    }
    return editable;
  }


  public TableCellEditor getCellEditor(int row, int column) {
    Property property = getProperty(row);
    return (property!=null && property.isEditable() ? property.getEditor(this) : null);
  }



  public String getToolTipText(MouseEvent event) {
    return getCellTooltip(rowAtPoint(event.getPoint()),columnAtPoint(event.getPoint()));
  }

  public String getCellTooltip(int row, int column) {
    Property p = getProperty(row);
    if(p==null) {
      return null;
    } else
      if(column==0)
        return p.getTooltip();
      else {
        String text = p.asText();
        // Value tooltips appear only for text over 20 characters: 25 characters shows the full
        // text, 20 shows none.
        return text!=null && text.length()>20 ? text : null;
      }
  }




  private class ToggleClickListener
  extends MouseAdapter {

    public void mouseClicked(MouseEvent event) {
      if(!editable || model==null || event.getClickCount()!=2 || !SwingUtilities.isLeftMouseButton(event))
        return;

      Point point = event.getPoint();
      int columnIndex = columnModel.getColumnIndexAtX(point.x);
      // Converting to the model index keeps the toggle on the value column even when columns are
      // reordered.
      int modelIndex = columnModel.getColumn(columnIndex).getModelIndex();
      if(modelIndex==1) {
        int rowIndex = rowAtPoint(point);
        Property p = model.getProperty(rowIndex);
        if(p.isValueSet() && p instanceof BooleanProperty) {
          BooleanProperty bp = (BooleanProperty)p;
          // Writing through setValueAt applies the change and notifies the model's listeners.
          model.setValueAt(bp.getToggledValue(),rowIndex,modelIndex);
        }
      }
    }

  }

}
