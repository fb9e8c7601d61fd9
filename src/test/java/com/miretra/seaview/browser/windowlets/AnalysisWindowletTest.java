package com.miretra.seaview.browser.windowlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.MetricSet;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.XBRecord;
import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.browser.common.columns.StatisticColumn;
import com.miretra.seaview.metrics.analysis.Metric;
import com.miretra.seaview.metrics.analysis.ResetEvent;
import com.miretra.seaview.metrics.analysis.Scope;
import com.miretra.seaview.metrics.analysis.XsChartSource;
import com.miretra.seaview.metrics.config.MetricsConfig;
import com.miretra.widgets.PlotTracker;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * Structural analysis of a model with folder p (a and b in a tangle, and c) and folder q (d), with
 * the thresholds fat 2 and tangles 0.
 */
class AnalysisWindowletTest {

	private final Graph graph = new Graph();
	private final Node a = node("a"), b = node("b"), c = node("c"), d = node("d");
	private final ModelComponent view = new ModelComponent(new XbModel(graph, null), null);
	private final Element2 p = new Element2("p", "p"), q = new Element2("q", "q");

	AnalysisWindowletTest() {
		a.connectTo(b);
		b.connectTo(a);
		c.connectTo(d);
		view.root.addChild(p);
		view.root.addChild(q);
		p.addChild(new Assembly(a));
		p.addChild(new Assembly(b));
		p.addChild(new Assembly(c));
		q.addChild(new Assembly(d));
	}

	private Node node(final String key) {
		return graph.addNode(new XBRecord() {
			public Object getKey() {
				return key;
			}
		});
	}

	private static MetricsConfig config() {
		Element conf = new Element("configuration").setAttribute("name", "Test");
		conf.addContent(new Element("metric").setAttribute("name", "fat").setAttribute("threshold", "2"));
		conf.addContent(new Element("metric").setAttribute("name", "tangles").setAttribute("threshold", "0"));
		return new MetricsConfig(new Element("metrics").addContent(conf));
	}

	@Test
	void offendersScopesChartAndTotals() {
		MetricSet set = AnalysisWindowlet.createMetricSet(config());
		Metric xs = AnalysisWindowlet.analyse(view, set, new ResetEvent(this, view));

		// p is one item too fat and holds one tangle; q and the leaves are within the thresholds
		assertEquals(Arrays.asList(p), xs.getOffenders());
		assertEquals(2, xs.getScopes().size());
		Scope fat = (Scope) xs.getScopes().get(0), tangled = (Scope) xs.getScopes().get(1);
		assertEquals("Fat", fat.toString());
		assertEquals("Tangled", tangled.toString());
		assertEquals(Arrays.asList(p), fat.getOffenders());
		assertEquals(1, tangled.getCount());

		// the total XS column: p's own value, and nothing for an item without a value below it
		StatisticColumn total = new StatisticColumn(set, 1);
		assertEquals(2.0, ((Number) total.extractValue(p)).doubleValue(), 1e-9);
		assertEquals(0.0, ((Number) total.extractValue(q)).doubleValue(), 1e-9);
		assertEquals(2.0, ((Number) new StatisticColumn(set, 2).extractValue(view.root)).doubleValue(), 1e-9);
		assertNull(p.getStatistics(set.getMetric(0)).getValue(8));

		// the chart's sections are the scopes, and a click on one reports it
		PlotTracker plot = (PlotTracker) new XsChartSource().createChart(xs).getPlot();
		assertSame(tangled, plot.getItem(1));
		final int[] clicked = { -1 };
		plot.addListener(new PlotTracker.Listener() {
			public void onItemClicked(PlotTracker tracker, int item) {
				clicked[0] = item;
			}
		});
		plot.itemClicked(1);
		assertEquals(1, clicked[0]);
	}
}
