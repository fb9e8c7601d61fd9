package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.Relationship;
import com.miretra.foundation.graph.Edge;
import com.miretra.seaview.browser.TagSet;

/**
 * Hands leaves to a SelectedTagger and edges and links to an ElementalEdgesTagger, then merges
 * their change flags into its own.
 */
public class ContentsTagger extends DefaultTagger {
	
	private final ElementalEdgesTagger edgeTagger = new ElementalEdgesTagger();
	private final SelectedTagger nodeTagger = new SelectedTagger();
	
	
	/**
	 * Extracts the content from a tag context and tags it.
	 */
	public ContentsTagger() {
		super();
	}
	
	/**
	 * Creates a content tagger with a toggle mode (true for tag, false for untag).
	 *
	 * @param tagMode Toggle the tag mode of everything in the context.
	 */
	public ContentsTagger(boolean tagMode) {
		setTagValue(tagMode);
	}
	
	
	@Override
	protected void tagAll(TagSet context) {
		// The delegates must take this tagger's mode before the dispatch, because their own
		// default is tag.
		this.nodeTagger.setTagValue(isTagValue());
		this.edgeTagger.setTagValue(isTagValue());
		this.nodeTagger.nodesChanged = this.nodeTagger.edgesChanged = false;
		this.edgeTagger.nodesChanged = this.edgeTagger.edgesChanged = false;
		
		super.tagAll(context);
		
		// The change flags come only from the delegates, since this tagger's own tagNode and
		// tagEdge are never reached.
		this.nodesChanged = this.edgeTagger.nodesChanged || this.nodeTagger.nodesChanged;
		this.edgesChanged = this.edgeTagger.edgesChanged || this.nodeTagger.edgesChanged;
	}
	
	public void tagLeaf(Element2 leaf) {
		this.nodeTagger.tagLeaf(leaf);
	}
	
	public void tagElementalEdge(Edge e) {
		this.edgeTagger.tagElementalEdge(e);
	}
	
	public void tagAssociation(Link l) {
		this.edgeTagger.tagAssociation(l);
	}
	
	public void tagEdgesOf(Relationship r) {
		this.edgeTagger.tagEdgesOf(r);
	}
	

}
