package com.miretra.seaview.browser;

import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.model.Element2;
import com.miretra.seaview.SeaviewApplication;
import com.miretra.seaview.browser.windowlets.codemap.CodemapView;

/**
 * Builds the code map's runtime for an item: the item's hierarchy as nested cells by dependency
 * level, its first level open.
 */
public class RuntimeBuilder {

	private Element2 root;

	public RuntimeBuilder(SeaviewApplication application) {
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
		return runtime;
	}
}
