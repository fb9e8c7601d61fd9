package com.miretra.assemblies.seaview.cli;

import com.miretra.assemblies.seaview.any.AnyLanguagePack;
import com.miretra.foundation.xb.XBHandler;
import com.miretra.runner.NodeXBHandler;

/**
 * The language pack of the command-line tools and the servlets: the generic pack, run without
 * a browser. Models are read with the flavors that are loaded, or with none.
 */
public class NLanguagePack extends AnyLanguagePack {

	@Override
	public XBHandler getXBReaderWriter() {
		return new NodeXBHandler(getFlavors(), null);
	}
}
