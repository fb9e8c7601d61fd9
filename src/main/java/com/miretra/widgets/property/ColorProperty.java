/*
 * Color property edited through a ColorCellEditor; PropertyCellRenderer paints its value as the
 * cell's background.
 */
package com.miretra.widgets.property;

import com.miretra.widgets.renderers.ColorCellEditor;

import java.awt.Color;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ColorProperty
extends Property {

  private Color c = null;



  public ColorProperty(String name) {
    super(name);
  }


  public Object getValue() {
    return c;
  }

  /**
   * A Color is stored and null clears it; other types are ignored, yet true is still returned.
   */
  public boolean assignValue(Object value, boolean fromTable) {
    if(value instanceof Color)
      c = (Color)value;
    else
    if(value==null)
      c = null;

    return true; // is always valid
  }

  public boolean isValid() {
    return true;
  }

  /**
   * A new editor is created on every call.
   */
  public TableCellEditor getEditor(JTable table) {
    return new ColorCellEditor(table);
  }




}
