/*
 * Tanglicities collector for generic modules: it supplies an empty dicer array and names the
 * entity "Module".
 */
package com.miretra.assemblies.seaview.any;

import com.miretra.foundation.model.Dicer;
import com.miretra.seaview.pages.collectors.TanglicitiesCollector;

public class AnyTanglicitiesCollector extends TanglicitiesCollector {

	static final Dicer[] dicers = new Dicer[] {};

	@Override
	protected Dicer[] getDicers() {
		return dicers;
	}

	// singular name of the entity
	@Override
	protected String getSingularName() {
		return "Module";
	}

}
