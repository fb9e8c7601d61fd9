/*
 * Renders the name column: SectionProperty rows in bold with a 2-pixel left inset, other rows in
 * the table font with a 10-pixel inset, so entries sit indented under their sections.
 */
package com.miretra.widgets.property;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class PropertyNameRenderer
extends DefaultTableCellRenderer {

  private Font boldFont;

  private Border lindent = BorderFactory.createEmptyBorder(0,2,0,0);

  private Border rindent = BorderFactory.createEmptyBorder(0,10,0,0);



  public Component getTableCellRendererComponent(JTable table,
      Object value, boolean isSelected, boolean hasFocus,
      int row, int column) {

    super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);

    Property property = null;
    // A failed lookup leaves property null, and the row is drawn as an ordinary entry.
    try {
      property = ((PropertyTable)table).getProperty(row);
    } catch(Exception ex) {}

    if(property instanceof SectionProperty) {
      setBorder(lindent);
      setFont(getBoldFont(table));
    } else {
      setBorder(rindent);
      setFont(table.getFont());
    }

    return this;
  }

  /**
   * Derived once from the font of the first table passed in, then reused.
   */
  protected Font getBoldFont(JTable table) {
    if(boldFont==null)
      boldFont = table.getFont().deriveFont(Font.BOLD);
    return boldFont;
  }

}
