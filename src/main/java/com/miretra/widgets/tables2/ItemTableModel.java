package com.miretra.widgets.tables2;

import com.miretra.foundation.navigatable.NavigatableItem;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;
import com.miretra.widgets.renderers.NullValue;

/**
 * The navigable flag only decides whether names carry the double-click hint.
 */
public class ItemTableModel extends BaseTableModel {

  private final boolean navigable;
  
  /**
   * Constructs a new table model for a navigatable item table
   * @param navigable true if cells point to a navigatable item
   */
  public ItemTableModel(boolean navigable) {
    super(true);
    this.navigable = navigable;
  }
     
  /**
   * Return the item of the specified row, or null if it is not a NavigatableItem
   * @param row the row number
   */
  public NavigatableItem getItemAt(int row) {
    // Rows holding anything other than a NavigatableItem yield null.
    if(getRowObject(row) instanceof NavigatableItem)
      return (NavigatableItem)getRowObject(row); 
    
    return null;
  }

  public boolean isEditableCell(int row, int column) {
    return false;
  }
   
  /**
   * ColumnSpec for a navigatable item list.
   */
  public class NameColumn extends ColumnSpec {
    
    public NameColumn(String title) {
      super.setName(title);
      super.setColumnClass(String.class);
      super.setPreferredWidth(500);
    }
    
    @Override
    public Object extractValue(Object item) {
      if(item instanceof NullValue) 
        return ((NullValue)item).toString();
      
      if(!(item instanceof NavigatableItem))
        return String.valueOf(item);
      
      // The hint is appended only when the model is navigable and the item has a path.
      if(!navigable || !(item instanceof NavigatableItem) || !((NavigatableItem)item).hasPath())
        return ((NavigatableItem)item).name;
      
      return ((NavigatableItem)item).name + " [Double-click to navigate]";
    }
  }
  
  /**
   * ColumnSpec for a navigatable item list.
   */
  public class IntegerColumn extends ColumnSpec {
    
    public IntegerColumn(String title) {
      super.setName(title);
      super.setColumnClass(Integer.class);
      // Preferred width 25 and maximum width 50.
      super.setPreferredWidth(25);
      super.setMaxWidth(50);
    }
    
    @Override
    public Object extractValue(Object item) {
      if(item instanceof NullValue)
        return null;
      
      // By default the cell shows the item's index in the model. Subclasses override this to show
      // a metric.
      return ItemTableModel.this.rowIndexOf(item);
    }
  }
}
