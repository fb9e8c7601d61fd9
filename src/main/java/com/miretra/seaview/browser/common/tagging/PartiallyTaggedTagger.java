package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.NodeMarks;
import com.miretra.seaview.browser.TagSet;

public class PartiallyTaggedTagger extends AbstractTagger {
	
	/**
	 * Tags the children of partially tagged composites, starting from the first component.
	 * @param tagSet Tag set.
	 */
	@Override
	protected void tagAll(TagSet tagSet) {
		// Only the first component's element is walked. With no components nothing is tagged, and
		// the untag check never runs.
		ModelComponent[] c = tagSet.model.getComponents();
		if (c.length>0) tagPartial(c[0].root);
	}
	
	private void tagPartial(Element2 e) {
		
		// Only tag mode is supported. Untag mode throws IllegalStateException on the first element
		// visited.
		if (!super.isTagValue()) {
			throw new IllegalStateException("PartiallyTaggedTagger currently not implemented for tagMode=false");
		}
		
		// partially tagged composite
		if (e.isContainer() && tagState(e)==1) {
			// Once a matching composite is found, its whole subtree is tagged and the search does
			// not descend further.
			tagPartialChildren(e);
		} else {
			ElementIterator it = e.childIterator();
			while(it.hasNext()) {
				tagPartial(it.next());
			}
		}
		
	}
	
	private void tagPartialChildren(Element2 e) {
		super.tagElement(e);
		
		ElementIterator it = e.childIterator();
		while(it.hasNext()) {
			tagPartialChildren(it.next());
		}
	}
	
	/**
	 * How far the assemblies at and below the element are tagged.
	 * 
	 * @param e Element to look at.
	 * @return 0 when none is tagged (or there is none), 1 when some are, 2 when all are.
	 */
	private static int tagState(Element2 e) {
		int[] counts = new int[2];	// tagged, all
		countTags(e, counts);
		return counts[0]==0 ? 0 : counts[0]<counts[1] ? 1 : 2;
	}
	
	private static void countTags(Element2 e, int[] counts) {
		if (e.isAssembly()) {
			counts[1]++;
			if (((NodeMarks)((Assembly)e).getNode().element).isTagged()) {
				counts[0]++;
			}
		}
		ElementIterator it = e.childIterator();
		while(it.hasNext()) {
			countTags(it.next(), counts);
		}
	}

}
