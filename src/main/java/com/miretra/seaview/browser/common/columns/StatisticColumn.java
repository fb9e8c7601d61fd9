/*
 * The statistic index picks both the column name and the number format: indexes 6 and 7 use a
 * percent format with one decimal, and every other index uses the default number format. The value
 * is read from the item's statistics for the metric, or null when it has none.
 */
package com.miretra.seaview.browser.common.columns;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ItemStatistics;
import com.miretra.foundation.metrics.Metric;
import com.miretra.widgets.renderers.NumberCellRenderer;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Column showing one statistic value of a metric, selected by index.
 */
public class StatisticColumn extends MetricColumn {

   protected final Metric metric;
   protected final int index;
   protected NumberFormat numberFormat;
   
   public StatisticColumn(Metric metric, int index) {
      this(metric, index, false);
   }

   public StatisticColumn(Metric metric, int index, boolean isDefault) {

      this.metric = metric;
      this.index = index;
      
      setColumnClass(Number.class);
      setPreferredWidth(50);
      setMaxWidth(200);      
      // isDefault sets the initial sort direction: true sorts ascending and false sorts
      // descending.
      getSorter().setAscending(isDefault);
      
      StringBuffer buf = new StringBuffer();
      String toolTip = metric.getDescription();
      
      numberFormat = NumberFormat.getInstance();
      
      switch (index) {

       case 3:
         // Example: index 3 gives the name "#Entries " with its trailing space, and index 2
         // appends the metric name to "Cumulative value ".
         buf.append("#Entries ");  break;
            
       case 2:
         buf.append("Cumulative value ").append(metric.getName());   break;

       case 4:
         buf.append("Average value");     break;

       case 5:
         buf.append("#Violations");    break;

       case 6:
         buf.append("%Violations");    
         numberFormat = DecimalFormat.getPercentInstance();
         numberFormat.setMinimumFractionDigits(1);
         numberFormat.setMaximumFractionDigits(1);
         break;
         
       case 7:
         buf.append("%Rot");       
         numberFormat = DecimalFormat.getPercentInstance();
         numberFormat.setMinimumFractionDigits(1);
         numberFormat.setMaximumFractionDigits(1);
         break;
         
       case 1:
         buf.append(metric.getName());     break;

       case 9:
         buf.append(" ");             break;

       // Indexes not listed leave the buffer empty, so the column name is an empty string.
       default:
      }
      
      setName(buf.toString());
      setCellRenderer(new NumberCellRenderer(numberFormat));
      // The tooltip is the metric description for every index.
      setToolTip(toolTip);
   }

	public Object getValue(Element2 node) {
      ItemStatistics stats = node.getStatistics(metric);
      return stats==null ? null : stats.getValue(index);
	}
	
}
