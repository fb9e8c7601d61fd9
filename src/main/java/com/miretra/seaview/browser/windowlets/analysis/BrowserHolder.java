/*
 * Shares one ProjectBrowser through a static field; getBrowser returns null until setBrowser has
 * been called.
 */
package com.miretra.seaview.browser.windowlets.analysis;

import com.miretra.seaview.browser.ProjectBrowser;

public class BrowserHolder {	
	private static ProjectBrowser browser;
	
	public static void setBrowser(ProjectBrowser browser) {
		BrowserHolder.browser = browser;
	}
	
	public static ProjectBrowser getBrowser() {
		return browser;
	}

}
