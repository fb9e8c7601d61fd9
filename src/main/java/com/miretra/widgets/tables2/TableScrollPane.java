package com.miretra.widgets.tables2;

import com.miretra.foundation.navigatable.NavigatableItem;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * ScrollPane wrapper for an ItemTable with a white viewport.
 */
public class TableScrollPane extends JScrollPane {

  private final ItemTable table;

  /**
   * The table becomes the viewport view. The white viewport background fills the area below the
   * last row.
   */
  public TableScrollPane(ItemTable table) {
    super(table);
    this.table = table;
    getViewport().setBackground(Color.WHITE);
  }

  /**
   * Returns the ItemTable component contained in this scroll pane.
   */
  public JTable getTable() {
    return table;
  }

  /**
   * Return the list table model.
   * This acts as a shortcut for casting
   * getTable().getModel() to ItemTableModel.
   */
  public ItemTableModel getModel() {
    // Throws ClassCastException when the table's model is not an ItemTableModel.
    return (ItemTableModel)table.getModel();
  }

  public NavigatableItem getSelectedItem() {
    return table.getSelectedItem();
  }
}
