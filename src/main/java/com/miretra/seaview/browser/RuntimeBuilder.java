package com.miretra.seaview.browser;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.Layer;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.model.Element2;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.browser.windowlets.codemap.CodemapView;

import java.util.Iterator;

/**
 * Builds the code map's runtime for an item: the item's hierarchy as nested cells by dependency
 * level, its first level open, each cell's pattern the language pack's pattern of its item.
 */
public class RuntimeBuilder {

	private final SeaviewApplication application;
	private Element2 root;

	public RuntimeBuilder(SeaviewApplication application) {
		this.application = application;
	}

	public void setRoot(Element2 root) {
		this.root = root;
	}

	/**
	 * Replaces the layering's runtimes with the one of the root.
	 */
	public LayeringRuntime build(RoutingConstants layering) {
		layering.clearModels(false);
		LayeringRuntime runtime = (LayeringRuntime) layering.addModel();
		runtime.setName(root.getName(true));
		CodemapView.addChildren(runtime, root, 1);
		setPatterns(runtime);
		return runtime;
	}

	/** The cells of every depth; an item the language pack gives no pattern has its full name. */
	private void setPatterns(Grid grid) {
		for (Iterator i = grid.getAllCells().iterator(); i.hasNext();) {
			Cell cell = (Cell) i.next();
			Element2 element = cell.getElement();
			String pattern = application.getPatternProvider().getPattern(element);
			cell.setPattern(new Layer(pattern != null ? pattern : element.getFullName(false), element));
		}
	}
}
