package com.miretra.seaview.browser.windowlets.codemap.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.restructuring.Action;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.seaview.browser.BrowserContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Requests a restructuring of the code based on the layering that has been performed.
 *
 */
public class Restructure extends SelectionAction {
	
	Restructure(BrowserContext window, Collection selection) {
		super(window, selection);		
	}

	/**
	 * Creates a restructuring of the given elements according to the current layers.
	 */
	@Override
	protected Action createChange(List elements) {
		// Layers are read from the layering view at the moment the change is created.
		List layers = new ArrayList();
		for (Iterator i = window.getLayeringModel().getModel(0).getAllCells().iterator(); i.hasNext();)
			layers.add(((Cell) i.next()).getElement());
		return Chain.createRestructure(
				elements,
				layers);					
	}
	
	@Override
	public boolean isCommitted() {
		// Always reports committed.
		return true;
	}

}
