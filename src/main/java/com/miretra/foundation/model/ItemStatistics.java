package com.miretra.foundation.model;

import com.miretra.foundation.metrics.Metric;

/**
 * The statistics of a metric over an item and the items it contains, read by index: 1 the item's
 * own value, 2 the cumulative value of the contained items, 3 the number of contained items with a
 * value (entries), 4 their average value, 5 the number of violations (entries with a value above
 * zero), 6 the violations as a fraction of the entries, 7 the cumulative value as a fraction of
 * the cumulative value under the root.
 */
public class ItemStatistics {

  private final Number[] values = new Number[10];

  private ItemStatistics() {
  }

  /**
   * The statistics of the metric for the item, or null when neither the item nor any item it
   * contains has a value for the metric.
   */
  public static ItemStatistics compute(Element2 item, Metric metric) {
    Number own = metric.valueOf(item);
    double[] sums = sums(item, metric);
    if (own == null && sums[1] == 0)
      return null;
    ItemStatistics s = new ItemStatistics();
    int entries = (int) sums[1];
    int violations = (int) sums[2];
    s.values[1] = own;
    s.values[2] = new Double(sums[0]);
    s.values[3] = new Integer(entries);
    s.values[4] = new Double(entries == 0 ? 0 : sums[0] / entries);
    s.values[5] = new Integer(violations);
    s.values[6] = new Double(entries == 0 ? 0 : (double) violations / entries);
    double total = item.isRoot() ? sums[0] : sums(item.getRoot(), metric)[0];
    s.values[7] = new Double(total == 0 ? 0 : sums[0] / total);
    return s;
  }

  /** The sum of the values, the number of entries and of violations, below the item. */
  private static double[] sums(Element2 item, Metric metric) {
    double[] sums = new double[3];
    for (ElementIterator it = item.descendants(); it.hasNext();) {
      Number v = metric.valueOf(it.next());
      if (v != null) {
        sums[0] += v.doubleValue();
        sums[1]++;
        if (v.doubleValue() > 0)
          sums[2]++;
      }
    }
    return sums;
  }

  /** The item's own value, or null. */
  public Number getValue() {
    return values[1];
  }

  /** The value at the index, or null. */
  public Number getValue(int index) {
    return index >= 0 && index < values.length ? values[index] : null;
  }
}
