/*
 * Table model with one row per Property in insertion order. Column 0 gives the name and column 1
 * the value, or null while the value is unset. Edits go through each property's trySet. When
 * accepted, they fire a cell update and notify each registered PropertyListener with the value
 * from before the edit.
 */
package com.miretra.widgets.property;

import com.miretra.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class PropertyTableModel
extends AbstractTableModel {

  private final List properties = new ArrayList();

  private final List listeners = new ArrayList();


  public void addProperty(Property property) {
    // No table event is fired here.
    properties.add(property);
  }

  public void removeProperty(Property property) {
    properties.remove(property);
  }

  public int getPropertyCount() {
    return properties.size();
  }

  public Property getProperty(int index) {
    return (Property)properties.get(index);
  }


  public int getColumnCount() {
    return 2;
  }

  public Class getColumnClass(int column) {
    return (column==0 ? String.class : Object.class);
  }

  public String getColumnName(int column) {
    return (column==0 ? "Property name" : "Property value");
  }


  public int getRowCount() {
    return properties.size();
  }


  public Object getValueAt(int row, int column) {
    Property p = getProperty(row);
    if(column==0)
      return p.name;
    else
      if(!p.isValueSet())
        return null;
      else {
        return p.getValue();
      }
  }


  public void setValueAt(Object value, int row, int column) {
    Property p = getProperty(row);
    // an unchanged value is not assigned and fires no update
    Object oldValue = p.getValue();
    if(ObjectUtil.areEqual(value,oldValue))
      return;

    // Unlike Property.setValue, this path does not mark the property as set; a false result leaves
    // the table and listeners untouched.
    if(p.trySet(value)) {
      fireTableCellUpdated(row,column);
      for(int i=0; i<listeners.size(); i++)
        ((PropertyListener)listeners.get(i)).onPropertyChanged(p,oldValue);
    }

  }





  public void addChangeListener(PropertyListener l) {
    listeners.add(l);
  }

  public void removeChangeListener(PropertyListener l) {
    listeners.remove(l);
  }



}
