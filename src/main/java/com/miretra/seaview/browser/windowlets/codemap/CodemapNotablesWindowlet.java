package com.miretra.seaview.browser.windowlets.codemap;

import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.windowlets.AbstractWindowlet;

import org.jdom.Element;

/**
 * A windowlet that lists notable items of the code map, such as tangles and fat items; the code
 * map reveals an item navigated to from one of them.
 */
public abstract class CodemapNotablesWindowlet extends AbstractWindowlet {

	public CodemapNotablesWindowlet(ModelHub host, Element element) {
		super(host, element);
	}
}
