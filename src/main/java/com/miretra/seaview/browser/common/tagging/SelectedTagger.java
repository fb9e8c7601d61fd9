package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.Relationship;
import com.miretra.foundation.graph.Edge;

public class SelectedTagger extends DefaultTagger {
	
	/**
	 * Constructor.
	 */
	public SelectedTagger() {
		super();
	}


	@Override
	protected void tagElement(Element2 e) {
		if (e.isAssembly()) {
			tagNode(((Assembly)e).getNode());
		}
	}
	
	
	/**
	 * Tags a structural element. Does not tag children.
	 * 
	 * @param e Element to tag.
	 */
	public void tagElementOnly(Element2 e) {
		tagElement(e);
	}
	
	
	/**
	 * Tags a structural element and all of its children, recursively down to level 0.
	 * 
	 * @param e Container to tag, all its children, and all of their children (etc..).
	 */
	public void tagLeaf(Element2 e) {
		super.tagElement(e);
		
		ElementIterator it = e.childIterator();
		while (it.hasNext()) { 
			tagLeaf(it.next());
		}
	}


	/**
	 * Edges and links are ignored, so this tagger changes nodes only.
	 */
	public void tagElementalEdge(Edge e) {}

	public void tagAssociation(Link l) {}

	public void tagEdgesOf(Relationship r) {}

}
