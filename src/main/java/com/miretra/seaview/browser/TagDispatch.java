package com.miretra.seaview.browser;

import com.miretra.foundation.analysis.MetricSource;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.Relationship;

import java.util.Iterator;

/**
 * Hands each item of a tag set to the visitor method for its kind.
 */
public final class TagDispatch {

	private TagDispatch() {
	}

	public static void dispatch(TagSet tagSet, TagVisitor visitor) {
		for (Iterator it = tagSet.getItems().iterator(); it.hasNext();) {
			dispatch(it.next(), visitor);
		}
	}

	// a group is checked before an element, since a group may be an element too
	private static void dispatch(Object item, TagVisitor visitor) {
		if (item instanceof MetricSource) {
			visitor.tagMember((MetricSource)item);
		} else if (item instanceof Element2) {
			visitor.tagLeaf((Element2)item);
		} else if (item instanceof Edge) {
			visitor.tagElementalEdge((Edge)item);
		} else if (item instanceof Link) {
			visitor.tagAssociation((Link)item);
		} else if (item instanceof Relationship) {
			visitor.tagEdgesOf((Relationship)item);
		} else if (item instanceof RuntimeCell) {
			visitor.tagCell((RuntimeCell)item);
		} else if (item instanceof CellDependency) {
			visitor.tagDependency((CellDependency)item);
		} else {
			visitor.tagUnknown(item);
		}
	}
}
