package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.model.Element2;

import javax.swing.JComponent;

/**
 * Cells selected in a diagram view of the code map, sent with the view's runtime.
 */
public class DiagramSelectionEvent extends CellSelectionEvent {

	public final LayeringRuntime runtime;

	public DiagramSelectionEvent(JComponent view, Element2 target, LayeringRuntime runtime, LayerRule[] cells) {
		super(view, target, cells);
		this.runtime = runtime;
	}
}
