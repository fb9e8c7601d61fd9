/*
 * Relative-size column paired with one scope metric. The value is the cached relative size
 * together with that size scaled by statistic index 7 of the scope's statistics, drawn as a blue
 * and red bar. The text adds the scope's total (index 2) and percentage (index 7).
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.metrics.Metric;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ItemStatistics;
import com.miretra.widgets.renderers.ColorBarRenderer;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SizeAndTotalColumn extends RelativeSizeColumn {

   private final Metric scope;
   private final NumberFormat countFormat, percentFormat;
   
   public SizeAndTotalColumn(Metric scope) {
      this.scope = scope;
      setName("Size and "+scope.getName());
      setToolTip(getName());
      setCellRenderer(new ColorBarRenderer(Color.BLUE, Color.RED));
      
      countFormat = NumberFormat.getInstance();
      percentFormat = DecimalFormat.getPercentInstance();
      percentFormat.setMinimumFractionDigits(1);
      percentFormat.setMaximumFractionDigits(1);
   }

   public Object getValue(Element2 item) {
      ItemStatistics s = item.getStatistics(scope);
      if (s!=null) {
         Double n2 = (Double) s.getValue(7);
         // The relative size is read from the property cached under this subclass's name, kept
         // separate from plain RelativeSizeColumn's entry.
         Double n1 = (Double) super.getValue(item);
         double n = n1 * n2;
         return new Double[] {n1, new Double(n)};
      } else {
         // Items without scope statistics give null even when their size is known.
         return null;
      }
   }

   public String extractText(Object o) {
      StringBuffer buf = new StringBuffer(super.extractText(o));      
      Element2 node = (Element2) o;
      ItemStatistics s = node.getStatistics(scope);
      if (s!=null) {
         buf.append(" Total ");
         buf.append(scope.getName());
         buf.append(" = ");
         buf.append(countFormat.format(s.getValue(2)));
         buf.append(" (");
         buf.append(percentFormat.format(s.getValue(7)));
         buf.append(")");
      }
      return buf.toString();
   }

}
