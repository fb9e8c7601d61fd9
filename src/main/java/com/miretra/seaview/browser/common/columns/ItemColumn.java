/*
 * Column whose cell value is the item itself. The label provider's renderer draws it as text, and
 * it sorts with an item sorter from ItemSorterFactory. The provider's isWide flag picks a
 * preferred width of 400 instead of 150.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ItemSorterFactory;
import com.miretra.seaview.browser.common.NodeLabelProvider;
import com.miretra.widgets.TextProviderRenderer;
import com.miretra.widgets.renderers.NullValue;

/**
 * Item column, shows the item itself using the given label provider.
 */
public class ItemColumn extends MetricColumn {

   /**
    * Taken from the label provider; selects the wider preferred width.
    */
   private final boolean wide;
   private final NodeLabelProvider view;
   
	/**
	 * Uses the standard name "Item".
	 */
	public ItemColumn(NodeLabelProvider view) {
      this("Item", view);
	}
   
   public ItemColumn(String name, NodeLabelProvider view) {
      
      this.wide = view.isWide();
      this.view = view;
    
      super.setName(name);
      super.setColumnClass(Element2.class);
      super.setPreferredWidth(wide ? 400 : 150);
      
      super.setCellRenderer(new TextProviderRenderer(view));
      super.setSorter(ItemSorterFactory.createSorter(true, true));
   }
   
   public Object getValue(Element2 node) {
      return node;
   }
   
   /**
    * The sort value comes from the item's own sort key, not from its label text.
    */
   public Object getSortValue(Element2 node) {
      return node.getSortKey(true);
   }
   
   public String extractText(Object value) {
      return String.valueOf(value);
   }
	
   /**
    * Rows holding a null marker show the marker's string form here, where MetricColumn's default
    * shows null.
    */
   public Object getRowLabel(NullValue nullValue) {
      return nullValue.toString();
   }
   
   public NodeLabelProvider getModel() {
      return view;
   }
					
}
