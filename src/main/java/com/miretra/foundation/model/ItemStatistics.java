package com.miretra.foundation.model;

import com.miretra.foundation.metrics.Metric;

/**
 * The statistics of a metric over an item and the items it contains, read by index: 1 the item's
 * own value, 2 the cumulative value of the contained items, 3 the number of contained items with a
 * value (entries), 4 their average value, 5 the number of violations (entries with a value above
 * zero), 6 the violations as a fraction of the entries, 7 the cumulative value as a fraction of
 * the cumulative value under the root. All but the own value are computed when first read.
 */
public class ItemStatistics {

  private final Element2 item;
  private final Metric metric;
  private final Number own;
  /** The sum of the values, the number of entries and of violations below the item, or null. */
  private double[] sums;

  private ItemStatistics(Element2 item, Metric metric, Number own, double[] sums) {
    this.item = item;
    this.metric = metric;
    this.own = own;
    this.sums = sums;
  }

  /**
   * The statistics of the metric for the item, or null when neither the item nor any item it
   * contains has a value for the metric.
   */
  public static ItemStatistics compute(Element2 item, Metric metric) {
    Number own = metric.valueOf(item);
    double[] sums = null;
    if (own == null) {
      sums = sums(item, metric);
      if (sums[1] == 0)
        return null;
    }
    return new ItemStatistics(item, metric, own, sums);
  }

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
    return own;
  }

  /** The value at the index, or null. */
  public Number getValue(int index) {
    if (index == 1)
      return own;
    if (index < 2 || index > 7)
      return null;
    if (sums == null)
      sums = sums(item, metric);
    double entries = sums[1];
    switch (index) {
    case 2:
      return new Double(sums[0]);
    case 3:
      return new Integer((int) entries);
    case 4:
      return new Double(entries == 0 ? 0 : sums[0] / entries);
    case 5:
      return new Integer((int) sums[2]);
    case 6:
      return new Double(entries == 0 ? 0 : sums[2] / entries);
    default:
      double total = item.isRoot() ? sums[0] : sums(item.getRoot(), metric)[0];
      return new Double(total == 0 ? 0 : sums[0] / total);
    }
  }
}
