/*
 * Choice property whose value is the current selection of a combo box inside its cell editor, so
 * table selection and assigned values act on the same box. asText and assignValue cast entries to
 * OptionItem and identify them by getId.
 */
package com.miretra.widgets.property;

import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ComboProperty
extends Property {


  private DefaultCellEditor editor = null;



  public ComboProperty(String name, List items) {
    super(name);
    setOptions(items);
  }

  public void setOptions(List items) {
    JComboBox box = new JComboBox();
    // A null or empty list still gets one entry, OptionItem 0 "None", so index 0 always exists for
    // a null assignment.
    if(items==null || items.size()==0)
      box.addItem(new OptionItem(0,"None"));
    else
      for(int i=0; i<items.size(); i++)
        box.addItem(items.get(i));
    editor = new DefaultCellEditor(box);
  }


  public TableCellEditor getEditor(JTable table) {
    return editor;
  }


  public Object getValue() {
    return editor.getCellEditorValue();
  }

  public String asText() {
    return (getValue()==null ? null : ((OptionItem)getValue()).getId() +"");
  }

  public boolean assignValue(Object value, boolean fromTable) {
    if(value==null)
      ((JComboBox)editor.getComponent()).setSelectedIndex(0);
    else
      if(!(value instanceof OptionItem)) {
        // Values that are not OptionItem objects are matched by text against each item's id; for
        // example, Integer 3 or "3" selects the item whose id is 3.
        JComboBox c = (JComboBox)editor.getComponent();
        for(int i=0; i<c.getItemCount(); i++)
          if(value.toString().equals(((OptionItem)c.getItemAt(i)).getId() +"")) {
            c.setSelectedIndex(i);
            return true;
          }

        // no matching item: still reported as success
        return true;
      } else {
        ((JComboBox)editor.getComponent()).setSelectedItem(value);
      }

    return true;
  }

}
