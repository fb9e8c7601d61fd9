package com.miretra.seaview.browser;

import com.miretra.assemblies.seaview.SeaviewModuleBase;

/**
 * What a browser application is made of: its language pack, and the resource in the application
 * folder that lays out its window.
 */
public class BrowserApp {

	private final SeaviewModuleBase languagePack;
	private final String layout;

	public BrowserApp(SeaviewModuleBase languagePack, String layout) {
		this.languagePack = languagePack;
		this.layout = layout;
	}

	public SeaviewModuleBase getLanguagePack() {
		return languagePack;
	}

	/** @return the path of the window layout XML in the application folder */
	public String getLayout() {
		return layout;
	}
}
