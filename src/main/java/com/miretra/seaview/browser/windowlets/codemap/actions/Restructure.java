package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.restructuring.Restructurings;
import com.miretra.foundation.restructuring.StructureChange;
import com.miretra.seaview.browser.BrowserWindow;

import java.util.Collection;
import java.util.List;

/**
 * Requests a restructuring of the code based on the layering that has been performed.
 *
 */
public class Restructure extends SelectionAction {
	
	Restructure(BrowserWindow window, Collection selection) {
		super(window, selection);		
	}

	/**
	 * Creates a restructuring of the given elements according to the current layers.
	 */
	@Override
	protected StructureChange createChange(List elements) {
		// Layers are read from the layering view at the moment the change is created.
		return Restructurings.createRestructure(
				elements,
				window.getApplication().getLayeringView().getLayering().getLayerModel().getLayers());					
	}
	
	@Override
	public boolean isCommitted() {
		// Always reports committed.
		return true;
	}

}
