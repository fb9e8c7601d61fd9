package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.analysis.ElementalEdge;
import com.miretra.foundation.analysis.InferredEdge;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.Relationship;
import com.miretra.foundation.graph.Edge;
import com.miretra.logging.HeadwayLogger;
import com.miretra.widgets.relations.RelationBuilder;

import java.util.List;

/**
 * Class that tags edges and other relationships wherever possible.
 * Inferred and elemental edges, and edges between two model elements, are
 * resolved into their underlying links, whose graph edges are tagged.
 */
public class ElementalEdgesTagger extends DefaultTagger {
	
	/**
	 * Edge types are checked in this order: InferredEdge, then ElementalEdge, then any edge whose
	 * two ends are Element2. Any other edge is only logged and tags nothing.
	 */
	public final void tagElementalEdge(Edge edge) {
		
		RelationBuilder builder = null;
		
		if (edge instanceof InferredEdge) {
			builder = 
				new RelationBuilder((InferredEdge)edge);
		} else if (edge instanceof ElementalEdge) {
			builder = 
				new RelationBuilder((ElementalEdge)edge);
		} else if (edge.from.element instanceof Element2 && edge.to.element instanceof Element2) {
			builder = 
				new RelationBuilder((Element2)edge.from.element, (Element2)edge.to.element);
		}
		
		if (builder!=null) {
			tagEdgesOf(builder.toRelation());
		} else {
			HeadwayLogger.info("[Warning] ElementalEdgesTagger can't processEdge because the edge is not an inferred or elemental edge");
		}

	}
	
	public final void tagEdgesOf(Relationship r) {
		// The links are assumed to all be Link objects; any other entry throws ClassCastException.
		for (Link l: (List<Link>) r.getLinks()) {
			tagAssociation(l);
		}
	}
	
	public final void tagAssociation(Link l) {
		tagGraphEdge(l.getEdge());
	}
	
	/**
	 * Leaves are ignored. The method is final, so subclasses cannot add node tagging here.
	 */
	public final void tagLeaf(Element2 leaf) {
		// nothing to tag at this level
	}
	
	/**
	 * Tags the graph edge underlying a link; subclasses may tag something else instead.
	 */
	protected void tagGraphEdge(Edge edge) {
		this.tagEdge(edge);
	}

}
