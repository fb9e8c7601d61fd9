package com.miretra.seaview.browser;

import com.miretra.foundation.restructuring.history.RestructureSets;

/**
 * Holds the state of the browser's code map for the code map windowlets.
 */
public class CodemapHolder {

	private final ProjectBrowser browser;

	public CodemapHolder(ProjectBrowser browser) {
		this.browser = browser;
	}

	/**
	 * @return the restructuring actions of the open project, or null when none is open
	 */
	public RestructureSets getRestructureSets() {
		try {
			return browser.getModel() == null ? null : browser.getModel().getSettings().getRestructuring();
		} catch (Exception ex) {
			return null;
		}
	}

	public ProjectBrowser getBrowser() {
		return browser;
	}
}
