/*
 * Reuses the Flatten apply flow, which gathers the selected elements, counts their descendants,
 * may ask for confirmation and then runs one action per container. Here each action is built by
 * Chain.createAutoLevelize, and the prompt uses its own key and thresholds. Only createAction,
 * promptKey and promptText differ, so selection gathering, the confirmation dialog and error
 * reporting all come from Flatten.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.restructuring.Action;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.seaview.browser.BrowserContext;

import java.util.List;

/**
 * Similar to Flatten but restructures the selected elements with the automatic structuring action.
 * 
 */
public class AutoStructure extends Flatten {

	public AutoStructure(BrowserContext window, List selection,
			LayerCollection filteredLayerCollection, boolean force) {
		super(window, selection, filteredLayerCollection, force);
	}

	// ---------------------------------------------------------------------------------------------------------------
    @Override
    protected String promptKey() {
        // Flatten.apply looks this key up in the "prompts" preferences section, so this prompt can
        // be silenced without silencing the flatten one.
        return "prompt-before-autostructure";
    }

	// ---------------------------------------------------------------------------------------------------------------
    @Override
    protected String promptText(int count) {
    	// Thresholds apply to the descendant count that Flatten computes. Under 3000 returns null
    	// and no dialog is shown, 3000 to 5999 gives the shorter text, and 6000 or more gives the
    	// longer one; for example, 4500 gets the coffee text.
    	if (count < 3000) {
    		return null;
    	} else if (count < 6000) { 
    		return "Looks like your codebase is not too big but you're asking for some serious analysis.\n" +
			"Go grab a coffee and when you come back we should be done.\n" +
			"Sure you want to continue?"; 
    	} else {
    		return "Looks like you have a pretty chunky codebase on your hands so we suggest you take a \n" +
    		"leisurely lunch or kick us off before you head home for the evening.\n" + 
    		"We will show you the results when you get back.\n" + 
    		"Sure you want to continue?";
    	}
    }

	// ---------------------------------------------------------------------------------------------------------------
	@Override
	protected Action createAction(Element2 element) {
		// The force flag set in the constructor through Flatten is passed straight to the factory,
		// together with 0.
		return Chain.createAutoLevelize(
						element, 0, force);
	}
	
}
