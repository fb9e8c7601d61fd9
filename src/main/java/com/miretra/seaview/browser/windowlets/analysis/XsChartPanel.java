/*
 * Shows an XS chart for a metric, taken from a ChartSource, with a title beneath it. When the
 * chart's plot is a PlotTracker this panel listens to it, and a clicked item is passed to the
 * parent BreakoutPanel as a scope, so the offenders table follows the chart. showScope does
 * nothing here, so such a click never redraws the chart.
 */
package com.miretra.seaview.browser.windowlets.analysis;

import com.miretra.seaview.metrics.analysis.ChartSource;
import com.miretra.seaview.metrics.analysis.Metric;
import com.miretra.seaview.metrics.analysis.ResetEvent;
import com.miretra.seaview.metrics.analysis.Scope;
import com.miretra.widgets.PlotTracker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * A chart panel. 
 */
public class XsChartPanel extends JPanel implements AnalysisView, PlotTracker.Listener {

	private final BreakoutPanel parent;

	private final ChartPanel chartPanel;
	private final ChartSource chartSource;

	/**
	 * Tracker of the current chart's plot, kept so clear can detach and dispose it; null when
	 * there is none.
	 */
	private PlotTracker plotTracker = null;

	public XsChartPanel(BreakoutPanel parent, ChartSource chartSource, String title) {
		super(new BorderLayout());

		this.parent = parent;
		this.chartSource = chartSource;

		chartPanel = new ChartPanel(null) {
			protected void displayPopupMenu(int x, int y) {
				// do nothing - disable popups
			}
		};
		chartPanel.setPreferredSize(new Dimension(400, 300));
		
		JLabel chartName = new JLabel("<html><small>" + title);
		chartName.setHorizontalAlignment(SwingConstants.CENTER);

		add(chartPanel, BorderLayout.CENTER);
		add(chartName, BorderLayout.SOUTH);
		
		// add a plot tracker
		new PlotTracker.Tracker(chartPanel);
	}

	public Component getComponent() {
		return this;
	}

	public void clear() {
		chartPanel.setChart(null);
		chartPanel.getChartRenderingInfo().clear();
		if (plotTracker != null) {
			plotTracker.removeListener(this);
			plotTracker.dispose();
		}
		plotTracker = null;
	}

	public void onReset(ResetEvent event) {
		clear();
	}

	public void showMetric(Metric metric) {
		// Releases the previous chart and its tracker before the new one is attached.
		clear();
		JFreeChart chart = chartSource.createChart(metric);

		if (chart.getPlot() instanceof PlotTracker) {
			plotTracker = (PlotTracker)chart.getPlot();
			plotTracker.addListener(this);
		}

		chartPanel.getChartRenderingInfo().clear();
		chartPanel.setChart(chart);
	}

	public void showScope(Metric metric, Scope scope) {
		// not implemented
	}

	/**
	 * Handler for item events in the scope breakout chart.
	 * <p>
	 * Currently this just updates the list of offending items. 
	 */
	public void onItemClicked(PlotTracker tracker, int item) {
		// The metric comes from the scope at item 0, and the clicked item gives the scope; if the
		// clicked lookup fails, showScope gets null and the table falls back to all offenders of
		// the metric.
		Scope scope = getItemAt(tracker, 0);
		if (scope != null)
			parent.showScope(scope.getMetric(), getItemAt(tracker, item));
	}

	private Scope getItemAt(PlotTracker tracker, int item) {
		try {
			return (Scope)tracker.getItem(item);
		} catch (Exception e) {
			return null;
		}
	}


}
