/*
 * Builds a graph a -> b -> c in which a and b are assemblies in folder p and c is an assembly in
 * q, then runs taggers over TagSets. Each tagger is given a set and a tag value, and apply returns
 * whether any tag changed. Selected and contents taggers set or clear the tags of a folder's
 * nodes. The dependency tagger follows edges in the direction chosen by its byte argument,
 * directly or transitively. A node's tag is read from its element cast to NodeMarks.
 */
package com.miretra.seaview.browser.common.tagging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.NodeMarks;
import com.miretra.foundation.xb.XBRecord;
import com.miretra.foundation.xb.XbModel;
import com.miretra.seaview.ModelSource;
import com.miretra.seaview.browser.TagSet;

import org.junit.jupiter.api.Test;

/**
 * Tagging of a model a -> b -> c, with a and b in folder p and c in folder q.
 */
class TaggingTest {

	private final Graph graph = new Graph();
	private final Node a = node("a"), b = node("b"), c = node("c");
	private final ModelComponent view;
	private final Element2 p = new Element2("p", "p"), q = new Element2("q", "q");
	private final Assembly ea, eb, ec;

	/**
	 * The edges are made before the model and the view wrap the graph, and each assembly is kept
	 * in a field so it can be passed as a selection.
	 */
	TaggingTest() {
		a.connectTo(b);
		b.connectTo(c);
		XbModel model = new XbModel(graph, null);
		view = new ModelComponent(model, null);
		view.root.addChild(p);
		view.root.addChild(q);
		p.addChild(ea = new Assembly(a));
		p.addChild(eb = new Assembly(b));
		q.addChild(ec = new Assembly(c));
	}

	private Node node(final String key) {
		return graph.addNode(new XBRecord() {
			public Object getKey() {
				return key;
			}
		});
	}

	private static boolean tagged(Node n) {
		return ((NodeMarks)n.element).isTagged();
	}

	/**
	 * A fresh set over a ModelSource of the view's model, holding only item, so no selection
	 * carries over from an earlier call.
	 */
	private TagSet tagSet(Object item) {
		TagSet set = new TagSet(new ModelSource(null, view.model));
		set.add(item);
		return set;
	}

	/**
	 * Sets the set and the value, then applies; the result tells whether any tag changed.
	 */
	private static boolean apply(AbstractTagger tagger, TagSet set, boolean tagValue) {
		tagger.setTagSet(set);
		tagger.setTagValue(tagValue);
		return tagger.apply();
	}

	@Test
	void tagsSelectedFolderAndUntagsAgain() {
		TagSet set = tagSet(p);
		// Nothing is tagged yet, so p can be tagged but not untagged.
		assertTrue(set.canTag());
		assertFalse(set.canUntag());

		assertTrue(apply(new SelectedTagger(), set, true));
		assertTrue(tagged(a) && tagged(b));
		assertFalse(tagged(c));
		// nothing left to change
		assertFalse(apply(new SelectedTagger(), set, true));
		// nor for a tagger that changed tags the time before
		AbstractTagger again = new SelectedTagger();
		// The reused tagger tags c the first time and finds nothing to change the second time.
		// hasChanges then reports false, so it reflects only the last apply.
		assertTrue(apply(again, tagSet(q), true));
		assertFalse(apply(again, tagSet(q), true));
		assertFalse(again.hasChanges());
		AbstractTagger contents = new ContentsTagger();
		// Untagging q's contents clears the tag that the earlier run put on c, and a second untag
		// finds nothing left to change.
		assertTrue(apply(contents, tagSet(q), false));
		assertFalse(apply(contents, tagSet(q), false));

		// Untagging p clears a and b, while c is already clear.
		assertTrue(apply(new SelectedTagger(), set, false));
		assertFalse(tagged(a) || tagged(b));
	}

	@Test
	void tagsDependencies() {
		// 'uses selected', directly: b uses c
		apply(new DependencyTagger((byte) 1, false), tagSet(ec), true);
		// With direction 1 and no transitivity, only b, the direct user of c, is tagged.
		assertTrue(tagged(b));
		assertFalse(tagged(a) || tagged(c));

		// 'uses selected', indirectly: a and b reach c
		apply(new DependencyTagger((byte) 1, true), tagSet(ec), true);
		// The transitive run adds a, which reaches c through b; c itself, the selection, stays
		// untagged.
		assertTrue(tagged(a) && tagged(b));
		assertFalse(tagged(c));

		// 'used by selected', directly, untagging: a uses b
		apply(new DependencyTagger((byte) 0, false), tagSet(ea), false);
		// Direction 0 from a reaches b, which a uses directly, and clears b's tag; a keeps the tag
		// from the run before.
		assertFalse(tagged(b));
		assertTrue(tagged(a));
	}
}
