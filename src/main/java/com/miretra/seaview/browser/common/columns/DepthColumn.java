/*
 * Table column showing each item's depth in the hierarchy as an integer, formatted with the
 * default locale number format and sorted ascending by default; the value comes from the item
 * through MetricColumn's extraction.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.model.Element2;
import com.miretra.widgets.renderers.NumberCellRenderer;

import java.text.NumberFormat;

public class DepthColumn extends MetricColumn {

   public DepthColumn() {
      setColumnClass(Integer.class);
      setPreferredWidth(50);
      setMaxWidth(200);
      setCellRenderer(new NumberCellRenderer(NumberFormat.getInstance()));
      getSorter().setAscending(true);
      setName("Depth");
      setToolTip("Indicates the depth of an item in the hierarchy");
   }

   public Object getValue(Element2 item) {
      return new Integer(item.getDepth());
   }

 }
