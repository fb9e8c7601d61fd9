package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ItemWrapper;
import com.miretra.widgets.renderers.BaseTableModel;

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
   
}
