/*
 * Builds a model whose root holds folders p, q and r with three, one and zero assemblies, then
 * checks SizeColumn and RelativeSizeColumn over them. SizeColumn gives a folder's number of
 * assemblies, and returns its argument unchanged for an element outside the tree.
 * RelativeSizeColumn gives each folder's size against the largest, 3: p gives 3/3 = 1.0, q gives
 * 1/3 and r gives 0/3 = 0.0.
 */
package com.miretra.seaview.browser.common.columns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.XBRecord;
import com.miretra.foundation.xb.XbModel;

import org.junit.jupiter.api.Test;

/**
 * The size columns of the item tables, over a model with folders p (three assemblies), q (one)
 * and r (none).
 */
class MetricColumnTest {

	private final Graph graph = new Graph();
	/**
	 * The folders are fields so that the assertions can pass the very instances that were added to
	 * the tree.
	 */
	private final Element2 p = new Element2("p", "p"), q = new Element2("q", "q"), r = new Element2("r", "r");

	/**
	 * The folders join the view's root before the assemblies join them, and each assembly wraps
	 * one new graph node.
	 */
	MetricColumnTest() {
		ModelComponent view = new ModelComponent(new XbModel(graph, null), null);
		view.root.addChild(p);
		view.root.addChild(q);
		view.root.addChild(r);
		p.addChild(new Assembly(node("a")));
		p.addChild(new Assembly(node("b")));
		p.addChild(new Assembly(node("c")));
		q.addChild(new Assembly(node("d")));
	}

	/**
	 * Adds a node to the shared graph whose record has the given key.
	 */
	private Node node(final String key) {
		return graph.addNode(new XBRecord() {
			public Object getKey() {
				return key;
			}
		});
	}

	@Test
	void sizesOfItemsAndRowObjects() {
		SizeColumn size = new SizeColumn();
		assertEquals(3, size.extractValue(p));
		assertEquals(1, size.extractValue(q));
		assertEquals(0, size.extractValue(r));
		// an element outside the model's tree is no item: the value passes through
		Element2 loose = new Element2("x", "x");
		// loose has no parent in the view's tree, so extractValue returns the same object, which
		// is checked by identity.
		assertSame(loose, size.extractValue(loose));

		RelativeSizeColumn rel = new RelativeSizeColumn();
		assertEquals(1.0, (Double) rel.extractValue(p), 1e-9);
		assertEquals(1.0 / 3, (Double) rel.extractValue(q), 1e-9);
		// r has no assemblies, so 0 over the largest size, 3, gives 0.0.
		assertEquals(0.0, (Double) rel.extractValue(r), 1e-9);
	}
}
