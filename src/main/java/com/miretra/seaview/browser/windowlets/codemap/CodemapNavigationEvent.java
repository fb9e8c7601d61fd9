package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.model.Element2;
import com.miretra.seaview.browser.BrowserEvent;

/**
 * A navigation sent by the code map: the item moved to, with the map's runtime and selected
 * cells. Without a full update the receivers only open the item's cell.
 */
public class CodemapNavigationEvent extends BrowserEvent {

	public final LayeringRuntime runtime;
	public final LayerRule[] cells;
	/** whether the item's cell is opened as a compound level */
	public final boolean compoundLevel;
	public final boolean fullUpdate;

	public CodemapNavigationEvent(Object source, Element2 target, LayeringRuntime runtime, LayerRule[] cells, boolean compoundLevel) {
		this(source, target, runtime, cells, compoundLevel, true);
	}

	public CodemapNavigationEvent(Object source, Element2 target, LayeringRuntime runtime, LayerRule[] cells, boolean compoundLevel, boolean fullUpdate) {
		super(source, target);
		this.runtime = runtime;
		this.cells = cells;
		this.compoundLevel = compoundLevel;
		this.fullUpdate = fullUpdate;
	}
}
