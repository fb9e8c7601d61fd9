package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ItemWrapper;
import com.miretra.widgets.renderers.BaseTableModel;
import com.miretra.widgets.renderers.ColumnSpec;

/**
 * Table model that maps a row back to its model item.
 */
public class RowItemLookup extends BaseTableModel {
   
   public RowItemLookup() {
      super(false);      
   }
   
   public Element2 getItemAt(int row) {
      Object o = super.getRowObject(row);
      // Rows that do not hold an ItemWrapper yield null.
      return o instanceof ItemWrapper ? ((ItemWrapper) o).getItem() : null;
   }
   

   private boolean sortEnabled = false;
   private int sortColumn = -1;
   private boolean ascending = true;

   /** Replaces the rows with the items. */
   public void setItems(java.util.List items) {
      setRows(items);
   }

   public void clear() {
      setRows(null);
   }

   /** Whether clicks on the column headers sort the rows. */
   public void setSortEnabled(boolean sortEnabled) {
      this.sortEnabled = sortEnabled;
   }

   /** Sorts the rows by the column, in its sorter's own direction. */
   public void setSortColumn(int column) {
      sortByColumn(getColumnSpec(column).getSorter().isAscending(), column);
   }

   /**
    * A header click, while sorting is enabled: the same column again reverses the order, another
    * column sorts in its sorter's own direction.
    */
   public void sortByColumn(int column) {
      ColumnSpec spec = getColumnSpec(column);
      if (!sortEnabled || !spec.getSortable() || spec.getSorter() == null)
         return;
      sortByColumn(column == sortColumn ? !ascending : spec.getSorter().isAscending(), column);
   }

   public void sortByColumn(boolean ascending, int column) {
      this.sortColumn = column;
      this.ascending = ascending;
      super.sortByColumn(ascending, column);
   }
}
