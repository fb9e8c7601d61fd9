package com.miretra.widgets.graphview;

import com.miretra.foundation.model.MetricSource;

import java.awt.Color;

import javax.swing.JTable;

/**
 * Colors shared by the graph views.
 */
public class Palette {

  /**
   * Read from a throwaway JTable when the class loads, so it follows the look and feel active at
   * that moment.
   */
  public static final Color selectionBackground = new JTable().getSelectionBackground();

  /**
   * Each pair is {normal, selected}.
   */
  public static final Color[] highlightColors = {new Color(128, 0, 0), new Color(255,128,128)};
  public static final Color[] grayColors = {Color.LIGHT_GRAY, new Color(235,235,235)};
  public static final Color[] orangeColors = {new Color(255,148,84), new Color(255,214,158)};
  public static final Color[] purpleColors = {new Color(128, 0, 128), Color.LIGHT_GRAY};
  public static final Color[] darkColors = {Color.DARK_GRAY, Color.LIGHT_GRAY};


  // quick access for various metric colors
  public static final Color[][] colorTable = new Color[5][2];
  static {
    // Rows are indexed by metric index. Row 0 stays {null, null}, metrics 2 and 3 share the grays,
    // and purple and dark are not in the table.
    colorTable[1] = highlightColors;
    colorTable[2] = grayColors;
    colorTable[3] = grayColors;
    colorTable[4] = orangeColors;
  }

  /**
   * Gets the color for a metric.
   */
  public static Color getColorFor(MetricSource ms, boolean selected) {
    return getColor(ms.getMetricIndex(), selected);
  }

  /**
   * Gets the color for a metric with the specified index.
   */
  public static Color getColor(int metric, boolean selected) {
    int selectedColorIndex = selected ? 1 : 0;
    // Metric 0 yields null, and an index above 4 throws ArrayIndexOutOfBoundsException.
    return colorTable[metric][selectedColorIndex];
  }
}
