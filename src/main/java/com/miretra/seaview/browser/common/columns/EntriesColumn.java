/*
 * Column showing how many entries an item has for one metric, as a fraction of the largest count
 * among the item and its siblings. It is drawn as a blue bar and sorted descending by default.
 * Counts come from statistic index 3 of the item's statistics, and the text form shows the
 * absolute count.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.metrics.Metric;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.ItemStatistics;
import com.miretra.widgets.renderers.ColorBarRenderer;

import java.awt.Color;
import java.text.NumberFormat;

public class EntriesColumn extends MetricColumn {

   final Metric metric;

   public EntriesColumn(Metric metric) {
      this.metric = metric;
      setColumnClass(Number.class);
      setPreferredWidth(200);
      getSorter().setAscending(false);
      setName("#Entries");
      setToolTip(
         "Number of items contained by this item that have a valid value " +
         "for this metric (measured relative to the siblings of this item)");
      setCellRenderer(new ColorBarRenderer(Color.BLUE));
   }

   private int countEntries(Element2 node) {
      ItemStatistics s = node.getStatistics(metric);
      // Items without statistics for the metric count as zero.
      return s == null ? 0 : s.getValue(3).intValue();
   }

   public Object getValue(Element2 node) {
      // Example: a count of 4 with sibling counts 2 and 8 gives a max of 8 and a value of 0.5. A
      // root item with no parent is compared only with itself, so it gets 1.0 when its count is
      // non-zero.
      int size = countEntries(node);
      int max = size;
      if (node.getParent() != null) {
         ElementIterator it = node.getParent().childIterator();
         while (it.hasNext()) {
            int s = countEntries(it.next());
            if (s > max) {
               max = s;
            }
         }
      }
      // count relative to the largest sibling; zero if all counts are zero
      double val = max == 0 ? 0 : (double) size / max;
      return new Double(val);
   }

   public String extractText(Object o) {
      int size = countEntries((Element2) o);
      return "#Entries = " + NumberFormat.getInstance().format(size);
   }

}
