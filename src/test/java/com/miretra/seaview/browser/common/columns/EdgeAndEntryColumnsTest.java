package com.miretra.seaview.browser.common.columns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.metrics.Metric;
import com.miretra.foundation.metrics.MetricFunction;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.XBRecord;
import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.browser.common.NodeLabelProvider;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The edge, item and entry columns, over folders p (a, b, c) and Q (d), with a -> d, and a metric
 * that gives each assembly its name's length minus one.
 */
class EdgeAndEntryColumnsTest {

	private final Graph graph = new Graph();
	private final Node a = node("a"), b = node("bb"), c = node("ccc"), d = node("d");
	private final Element2 p = new Element2("p", "p"), q = new Element2("Q", "Q");
	private final Assembly ea = new Assembly(a), ed = new Assembly(d);
	private final Metric metric = new Metric("len", null, new MetricFunction() {
		public Number measure(Element2 e) {
			return e.isAssembly() ? new Integer(e.getName().length() - 1) : null;
		}
	});

	EdgeAndEntryColumnsTest() {
		ModelComponent view = new ModelComponent(new XbModel(graph, null), null);
		view.root.addChild(p);
		view.root.addChild(q);
		p.addChild(ea);
		p.addChild(new Assembly(b));
		p.addChild(new Assembly(c));
		q.addChild(ed);
	}

	private Node node(final String key) {
		return graph.addNode(new XBRecord() {
			public Object getKey() {
				return key;
			}

			public String toString() {
				return key;
			}
		});
	}

	@Test
	void edgeEndsItemsAndEntries() {
		Edge edge = a.connectTo(d);
		NodeLabelProvider labels = new NodeLabelProvider(null, true, false);
		EdgeEndColumn from = new EdgeEndColumn(labels, (byte) 0), to = new EdgeEndColumn(labels, (byte) 1);
		Link link = new Link(edge, ea, ed);
		assertSame(ea, from.extractValue(link));
		assertSame(ed, to.extractValue(link));
		// a graph edge gives the elements its nodes stand for
		assertSame(a.element, from.extractValue(edge));
		assertEquals("p.a", labels.getLabelText(ea));

		// items sort by name regardless of case
		ItemColumn item = new ItemColumn(labels);
		assertEquals(Arrays.asList(p, q), item.getSorter().sort(Arrays.asList(q, p)));

		// p holds three entries (values 0, 1 and 2, two above zero), Q one: p is the largest
		EntriesColumn entries = new EntriesColumn(metric);
		assertEquals(1.0, (Double) entries.extractValue(p), 1e-9);
		assertEquals(1.0 / 3, (Double) entries.extractValue(q), 1e-9);
		assertEquals("#Entries = 3", entries.extractText(p));
		assertArrayEquals(new Double[] { 1.0, 2.0 / 3 }, (Double[]) new OffenseFrequencyColumn(metric).extractValue(p));
		// an item with no entries gives a single zero, not a pair
		assertEquals(0.0, (Double) new OffenseFrequencyColumn(metric).extractValue(ea), 1e-9);
	}
}
