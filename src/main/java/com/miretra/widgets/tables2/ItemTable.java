package com.miretra.widgets.tables2;

import com.miretra.foundation.navigatable.NavigatableItem;
import com.miretra.util.Resources;
import com.miretra.widgets.icons.IconCache;
import com.miretra.widgets.renderers.SortableTable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
* A table that displays navigable items as defined in com.miretra.foundation.
* Use TableScrollPane class to wrap tables for presentation within panels.
* The table model should be a subclass of ItemTableModel.
*/
public class ItemTable extends SortableTable {

  /**
   * One icon cache, loaded from the /images/ resources, is shared by every ItemTable.
   */
  private static IconCache iconLoader = new IconCache(Resources.getResourcePath("/images/"));

  /**
  * Constructs a new ItemTable without setting a model.
  */
  public ItemTable() {
    // A null model skips setModel, so the table keeps the model the superclass set up.
    this(null);
  }

  /**
  * Constructs a new ItemTable using a specific model, if not null.
  */
  public ItemTable(ItemTableModel model) {
    super(true);

    if(model != null)
      setModel(model);

    //renderer
    setDefaultRenderer(String.class, new IconRenderer());
    // String columns get type icons. Integer columns are right-aligned and drawn without icons.
    setDefaultRenderer(Integer.class, new IntegerRenderer());
    
    // Grid lines are hidden in both directions, and the grid colour is white.
    setGridColor(Color.white);
    setShowVerticalLines(false);
    setShowHorizontalLines(false);

    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  }

  /**
   * Return the item of the selected row if it is a NavigatableItem,
   * null otherwise.
   */
  public NavigatableItem getSelectedItem() {

    // getSelectedRow returns -1 when nothing is selected. The bounds check also rejects an index
    // past the current row count.
    int row = getSelectedRow();

    if(row >= 0 && row < getRowCount()) {
      Object sel_item = getRowObject(row);

      if(sel_item instanceof NavigatableItem)
        return (NavigatableItem)sel_item;
    }

    return null;
  }

  /** Return the model as an item list */
  public ItemTableModel getItemModel() {
    return (ItemTableModel)getModel();
  }
  
  @Override
  public boolean isCellEditable(int row, int column) {
    // Cells are never editable, whatever the model says.
    return false;
  }
  
  /**
   * Right-aligned renderer for integer cells, without icons.
   */
  private class IntegerRenderer extends IconRenderer {
      
    @Override
    public final Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
        
      // The icon renderer sets an icon first, and the lines below clear it and right-align the
      // number.
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      setHorizontalAlignment(RIGHT);
      setIcon(null);
        
      if(isSelected)
        setForeground(Color.WHITE);
      else
        setForeground(Color.BLACK);

      return this;
    }
  }

  /**
   *  Renderer which shows an icon for the type of the row's item.
   */
  private class IconRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean cellHasFocus, int row, int column) {


      // The superclass sets the text, background and focus border. The foreground is then forced
      // to white on selection and black otherwise.
      super.getTableCellRendererComponent(table, value, isSelected, cellHasFocus, row, column);

      // change fg for selections
      if(isSelected)
        setForeground(Color.WHITE);
      else
        setForeground(Color.BLACK);

      //icons
      ItemTableModel model = (ItemTableModel)getModel();
      // getModel() here is the enclosing ItemTable's, not the table argument's. The cast fails
      // unless it is an ItemTableModel.
      Object item = model.getItemAt(row);

      if(item instanceof NavigatableItem) {

        // Unrecognised item types get the bundle icon. Rows whose item is not a NavigatableItem
        // get no icon.
        String type = ((NavigatableItem)item).type;

        if(type.equals("class"))
          setIcon(iconLoader.getIcon("java/class.gif"));
        else if(type.equals("method"))
          setIcon(iconLoader.getIcon("java/method.gif"));
        else if(type.equals("field"))
          setIcon(iconLoader.getIcon("java/field.gif"));
        else if(type.equals("jar"))
          setIcon(iconLoader.getIcon("java/jar.gif"));
        else if(type.equals("meta-package") || type.equals("package") || type.equals("(default)"))
          setIcon(iconLoader.getIcon("java/package.gif"));
        else if(type.equals("folder"))
          setIcon(iconLoader.getIcon("java/directory.gif"));
        else
          setIcon(iconLoader.getIcon("java/bundle.gif"));

      } else {
        setIcon(null);
      }

      return this;
    }
  }
}
