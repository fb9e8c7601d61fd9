/*
 * Renders the value column of a PropertyTable. Color properties appear as a filled swatch. Other
 * values appear as text: dark red when invalid, gray when the table or the property is not
 * editable.
 */
package com.miretra.widgets.property;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PropertyCellRenderer
extends DefaultTableCellRenderer {

  private Color errorColor = new Color(178,0,0);

  private Color disabledColor = Color.GRAY;


  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

    // Forcing this off hides the selection highlight and makes the foreground rules below always
    // apply.
    isSelected = false;

    PropertyTable pTable = null;
    Object renderer = null;
    Property property = null;

    // A table that is not a PropertyTable, or a row the model lacks, leaves property null and the
    // value drawn plainly.
    try {
      pTable = (PropertyTable)table;
      property = pTable.getPropertyModel().getProperty(row);
    } catch(Exception ex) {}

    // A set, null-valued property that is not flagged optional shows the "(required)" label
    // instead.
    if(property!=null && property.isValueSet() && property.getValue()==null && !property.isOptional())
      value = property.getRequiredLabel();

    // The swatch shows no text; opacity must be on for the background color to be painted.
    if(property instanceof ColorProperty) {
      ColorProperty cp = (ColorProperty)property;
      setOpaque(true);
      setBackground((Color)cp.getValue());
      setText(null);
    } else {
      setOpaque(false);
      setBackground(Color.WHITE);
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      if(!isSelected)
        if(property!=null && !property.isValid())
          setForeground(errorColor);
        else if( (pTable!=null&&!pTable.isEditable()) || (property!=null&&!property.isEditable()))
          setForeground(disabledColor);
        else
          setForeground(table.getForeground());
    }

    return this;
  }


}
