package com.miretra.seaview.browser;

import com.miretra.foundation.analysis.MetricSource;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.Relationship;

/**
 * Visits the items of a {@link TagSet}; {@link TagDispatch} calls the method that fits each item.
 */
public interface TagVisitor {

	void tagLeaf(Element2 leaf);

	void tagMember(MetricSource member);

	void tagElementalEdge(Edge edge);

	void tagAssociation(Link link);

	void tagEdgesOf(Relationship r);

	void tagCell(RuntimeCell cell);

	void tagDependency(CellDependency dep);

	void tagUnknown(Object item);
}
