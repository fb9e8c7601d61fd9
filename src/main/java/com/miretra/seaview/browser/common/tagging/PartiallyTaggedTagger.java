package com.miretra.seaview.browser.common.tagging;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.ModelComponent;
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
		if (c.length>0) tagPartial(c[0].element);
	}
	
	private void tagPartial(Element2 e) {
		
		// Only tag mode is supported. Untag mode throws IllegalStateException on the first element
		// visited.
		if (!super.isTagValue()) {
			throw new IllegalStateException("PartiallyTaggedTagger currently not implemented for tagMode=false");
		}
		
		// partially tagged composite
		if (e.isComposite() && e.attribute(2)==1) {
			// Once a matching composite is found, its whole subtree is tagged and the search does
			// not descend further.
			tagPartialChildren(e);
		} else {
			ElementIterator it = e.elementIterator();
			while(it.hasNext()) {
				tagPartial(it.next());
			}
		}
		
	}
	
	private void tagPartialChildren(Element2 e) {
		super.tagElement(e);
		
		ElementIterator it = e.elementIterator();
		while(it.hasNext()) {
			tagPartialChildren(it.next());
		}
	}

}
