/*
 * Extends the entries column with offense frequency. The value pairs the relative entry count with
 * that count scaled by statistic index 6, drawn as a blue and red bar. The text adds the offender
 * count and frequency from statistic indexes 5 and 6. The constructor resets the name, renderer
 * and defaults set by EntriesColumn.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.metrics.Metric;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ItemStatistics;
import com.miretra.widgets.renderers.ColorBarRenderer;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class OffenseFrequencyColumn extends EntriesColumn {

   private final NumberFormat countFormat, percentFormat;
   
   public OffenseFrequencyColumn(Metric metric) {
      super(metric);
     
      setColumnClass(Number.class);
      setPreferredWidth(200);
      getSorter().setAscending(false);
      setName("Frequency of offense");
      setToolTip(
"Number of items contained by this item that have a valid value "+
"for this metric (measured relative to the siblings of this item)"
      );
      setCellRenderer(new ColorBarRenderer(Color.BLUE, Color.RED));
      
      countFormat = NumberFormat.getInstance();
      percentFormat = DecimalFormat.getPercentInstance();
      percentFormat.setMinimumFractionDigits(1);
      percentFormat.setMaximumFractionDigits(1);
   }
   
   public Object getValue(Element2 item) {
      Double n = (Double) super.getValue(item);
      // A positive value means the statistics exist, since countEntries gives zero when they are
      // missing. Example: 0.5 relative with frequency 0.2 gives {0.5, 0.1}. A zero value returns
      // the plain Double instead of a pair.
      if (n > 0) {
         ItemStatistics s = item.getStatistics(metric);
         double n2 = n * s.getValue(6).doubleValue();
         return new Double[] {n, new Double(n2)};
      } else {
         return n;
      }
   }

   public String extractText(Object o) {
      StringBuffer buf = new StringBuffer(super.extractText(o));
      Element2 node = (Element2) o;
      ItemStatistics s = node.getStatistics(metric);
      if (s!=null) {
         buf.append(" #Offenders ");
         buf.append(" = ");
         buf.append(countFormat.format(s.getValue(5)));
         buf.append(" Frequency = ");
         buf.append(percentFormat.format(s.getValue(6)));
      }
      return buf.toString();
   }

}
