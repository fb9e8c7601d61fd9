package com.miretra.seaview.metrics.analysis;

import org.jfree.chart.JFreeChart;

/**
 * Makes the chart that shows a {@link Metric}, for a chart panel of the analysis windowlet.
 */
public interface ChartSource {

	JFreeChart createChart(Metric metric);
}
