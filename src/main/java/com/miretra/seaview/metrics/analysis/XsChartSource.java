package com.miretra.seaview.metrics.analysis;

import com.miretra.widgets.PlotTracker;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Makes the pie chart of a structural-analysis metric's breakout: one section per scope, as large
 * as its number of offenders. A click on a section reports that scope.
 */
public class XsChartSource implements ChartSource {

	public JFreeChart createChart(Metric metric) {
		DefaultPieDataset data = new DefaultPieDataset();
		List scopes = metric.getScopes();
		for (int i = 0; i < scopes.size(); i++) {
			Scope scope = (Scope) scopes.get(i);
			data.setValue(scope.toString(), scope.getCount());
		}
		return new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, new ScopePlot(data, scopes), false);
	}

	/**
	 * A pie plot whose sections are the scopes, in order.
	 */
	private static class ScopePlot extends PiePlot implements PlotTracker {

		private final List scopes;

		private final List listeners = new ArrayList();

		ScopePlot(DefaultPieDataset data, List scopes) {
			super(data);
			this.scopes = scopes;
		}

		public void addListener(Listener listener) {
			listeners.add(listener);
		}

		public void removeListener(Listener listener) {
			listeners.remove(listener);
		}

		public void itemClicked(int item) {
			for (int i = 0; i < listeners.size(); i++)
				((Listener) listeners.get(i)).onItemClicked(this, item);
		}

		public Object getItem(int item) {
			return scopes.get(item);
		}

		public void dispose() {
			listeners.clear();
		}
	}
}
