package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.xb.NodeMarks;
import com.miretra.seaview.browser.TagSet;

/**
 * Base for taggers. apply() runs the subclass's tagAll on the tag set, and tagValue chooses
 * between tagging and untagging.
 */
public abstract class AbstractTagger {
	
	/**
	 * Whether tag operations set (true) or clear (false) tags.
	 */
	private boolean tagValue = true;
	
	/**
	 * Tag set that {@link #apply()} works on.
	 */
	private TagSet tagSet;
	
	/**
	 * True if tags were changed on any nodes during the last call to {@link #apply()}.
	 */
	protected boolean nodesChanged = false;
	
	/**
	 * True if tags were changed on any edges during the last call to {@link #apply()}.
	 */
	protected boolean edgesChanged = false;
	
	
	/**
	 * Constructor.
	 */
	public AbstractTagger() {
		super();
	}

	
	/**
	 * NB For toggle operations. Tells whether this set op should tag or untag.
	 *
	 * @return Boolean whether to set (true) or unset (false) tags.
	 */
	public boolean isTagValue() {
		return this.tagValue;
	}
	
	/**
	 * NB For toggle operations. Sets whether this set op will tag or untag.
	 * 
	 * @param value Boolean whether to set (true) or unset (false) tags.
	 */
	public void setTagValue(boolean value) {
		this.tagValue = value;
	}
	
	
	/**
	 * Sub-class must override this method to apply its tagging policy to the tag set.
	 */
	protected abstract void tagAll(TagSet tagSet);

	
	/**
	 * Applies a set of tags. Should not be overridden. To implement a particular tagging
	 * policy, override the {@link #tagAll(TagSet)} method.
	 * 
	 * @return True if tags were changed on any nodes.
	 */
	public final boolean apply() {
		// A tag set must be provided first. TagToolbarHandler sets it to null when the project
		// closes.
		if (this.tagSet==null) {
			throw new IllegalStateException("TagSet not set!");
		}
		
		this.nodesChanged = false;
		this.edgesChanged = false;
		tagAll(this.tagSet);
		
		// Only node changes flag the components and make apply return true. An edge-only change
		// returns false, though hasChanges still reports it.
		if (this.nodesChanged) {	// need to go tell all of the components that the project has changed
			ModelComponent[] components = this.tagSet.model.getComponents();
			for (int i=0; i<components.length; i++) {
				components[i].root.fireChanged();
			}
			
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Returns the {@link TagSet} provided to {@link #setTagSet(TagSet)}.
	 * 
	 * @return Returns the {@link TagSet} currently in use.
	 */
	public final TagSet getTagSet() {
		return this.tagSet;
	}
	
	/**
	 * Provides a {@link TagSet} to be tagged.
	 * 
	 * @param tagSet Tag set to apply the tag set in {@link #apply()}.
	 */
	public final void setTagSet(TagSet tagSet) {
		this.tagSet = tagSet;
	}
	
	
	/**
	 * Boolean test for whether any changes have been flagged by an earlier execution.
	 *
	 * @return True if there are any changes 'pending' from an operation as recent as the
	 * previous call to apply(). False means everything is as unchanged as it was 
	 * before that operation.
	 */
	public final boolean hasChanges() {
		return this.nodesChanged || this.edgesChanged;
	}
	
	
	/**
	 * Tags a single model element (node), and its partner if that is composite.
	 * Dependencies are not tagged. Leaf elements are ignored.
	 * 
	 * @param e Element to tag.
	 */
	protected void tagElement(Element2 e) {
		
		// Non-leaf elements are assumed to be Assembly instances.
		if (!e.isLeaf()) {
			Assembly assembly = (Assembly)e;
			tagNode(assembly.getNode());
			
			if (assembly.hasPartner() && assembly.getPartner().isComposite()) {
				tagNode(((Assembly)assembly.getPartner()).getNode());
			}
		}
		
	}
	
	
	/**
	 * Sets this node's tag to the tag value, if it differs.
	 * 
	 * @param node Node to tag.
	 */
	protected void tagNode(Node node) {
		NodeMarks nodeMarks = (NodeMarks)node.element;
		// Only a real change sets nodesChanged, so tagging an already tagged node reports no
		// change.
		if (nodeMarks.isTagged()!=tagValue) {
			nodeMarks.setTagged(tagValue);
			nodesChanged = true;
		}
	}
	
	
	/**
	 * Sets this edge's tag flag to the tag value, if it differs.
	 * 
	 * @param e Edge to tag.
	 */
	protected void tagEdge(Edge e) {
		// 268435456 is the edge tag flag
		if (e.hasFlag(268435456)!=this.tagValue) {
			e.setFlag(268435456, this.tagValue);
			edgesChanged = true;
		}
	}

}
