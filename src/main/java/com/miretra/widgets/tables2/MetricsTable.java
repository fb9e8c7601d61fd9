/*
 * Builds a table model for offender items with five columns: the name, two metrics passed as
 * OffenderMetric objects to MetricRenderer, and two counts formatted as text. Each metric and
 * count column reads its cell from the row item by an attribute name, and rows start sorted by the
 * last column. Both formatters are static and reassigned by every constructor, so all instances
 * share the ones created last.
 */
package com.miretra.widgets.tables2;

import com.miretra.foundation.navigatable.OffenderItem;
import com.miretra.foundation.navigatable.OffenderMetric;
import com.miretra.widgets.renderers.NullValue;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table model for presenting metrics of offenders
 * within an ItemTable.
 */
public class MetricsTable extends ItemTableModel {
  
  //for pretty printing
  static NumberFormat percentFormat;
  static NumberFormat numberFormat;
  
  /**
   * Constructs a new offender list model.
   * @param offenderCount true if rows point to navigatable items
   */
  public MetricsTable(boolean offenderCount) {
    
    // The flag becomes ItemTableModel's navigable flag, which makes NameColumn append the
    // double-click hint for items that have a path.
    super(offenderCount);
    
    //setup formatters
    percentFormat  = NumberFormat.getPercentInstance();
    // Fixes percentages at two decimals, so 0.1234 formats as 12.34% in an English locale.
    percentFormat.setMinimumFractionDigits(2);
    percentFormat.setMaximumFractionDigits(2);
    
    numberFormat = NumberFormat.getInstance();
        
    // add columns
    addColumn(new NameColumn("Offenders"));
    // For these two columns the title is also the attribute name looked up on each item; Fat uses
    // the plain number format, not the percent one.
    addColumn(new PercentColumn("Tangled", percentFormat));
    addColumn(new PercentColumn("Fat", numberFormat));
    addColumn(new CountColumn("Size", "Size"));
    addColumn(new CountColumn("XS", "Value"));
    
    // sort by last column
    sortByColumn(getColumnCount()-1);
  }
  
  /**
   * Cell renderer for offender metrics. Displays the formatted value and
   * greys it out if it is below the metric's secondary value.
   */ 
  private class MetricRenderer extends DefaultTableCellRenderer {

    private final NumberFormat format;

    /**
     * @param format the format for the metric values
     */
    public MetricRenderer(NumberFormat format) {
      this.format = format;
    }

    @Override
    public final Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {

      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      setHorizontalAlignment(RIGHT);
      // Text is cleared first, so a null value, as NullValue rows give, renders as an empty cell.
      setText(null);
      setIcon(null);
      
      if(value != null) {
        
        if(isSelected)
          setForeground(Color.WHITE);
        else
          setForeground(Color.BLACK);
            
        OffenderMetric metric = (OffenderMetric) value;
        setText(format.format(metric.value));
        
        // This overrides the colour chosen above, even on selected rows: a value of 0.05 with a
        // secondary of 0.10 is drawn light grey.
        if(metric.value < metric.secondary)
          setForeground(Color.LIGHT_GRAY);
      }

      return this;
    }
  }
  
  /**
   * ColumnSpec for metrics table.
   */
  public class PercentColumn extends IntegerColumn {
    
    private final String attributeName;
    
    public PercentColumn(String attributeName, NumberFormat format) {
      super(attributeName);
      
      super.setPreferredWidth(55);
      super.setMaxWidth(60);    
      super.setCellRenderer(new MetricRenderer(format));
      
      this.attributeName = attributeName;      
    }
    
    @Override
    public Object extractValue(Object item) {
      if(item instanceof NullValue)
        return null;
            
      // Returns the whole OffenderMetric, which MetricRenderer casts and compares against its
      // secondary.
      return ((OffenderItem)item).getMetric(attributeName);
    }
    
    @Override
    public String extractText(Object item) {
      if(item instanceof NullValue)
        return null;
      
      return ((OffenderItem)item).name;
    }
    
    @Override
    public Comparable extractKey(Object item) {
      if(item instanceof NullValue)
        return null;
      
      // The attribute's number must be a Double for this cast to succeed.
      return (Double) ((OffenderItem)item).getNumber(attributeName);
    }
  }
  
  /**
   * ColumnSpec for metrics table.
   */
  public class CountColumn extends IntegerColumn {
    
    private final String attributeName;
    
    public CountColumn(String title, String attributeName) {
      super(title);
      
      super.setPreferredWidth(40);
      // Keeps IntegerColumn's maximum width of 50 and sets this column's sorter to non-ascending.
      super.getSorter().setAscending(false);
      
      this.attributeName = attributeName;      
    }
    
    @Override
    public Object extractValue(Object item) {
      if(item instanceof NullValue)
        return null;
            
      // A missing number gives null; otherwise the shared numberFormat gives text such as 12,345
      // in an English locale.
      Number value = ((OffenderItem)item).getNumber(attributeName);
      
      if(value != null)
        return numberFormat.format(value);
      
      return null;
    }
    
    @Override
    public String extractText(Object item) {
      if(item instanceof NullValue)
        return null;
      
      return ((OffenderItem)item).name;
    }
    
    @Override
    public Comparable extractKey(Object item) {
      if(item instanceof NullValue)
        return null;
      
      // Here the number must be an Integer for the cast to succeed.
      return (Integer) ((OffenderItem)item).getNumber(attributeName);
    }
  }
  
}
