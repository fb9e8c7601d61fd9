package com.miretra.seaview.browser;

/**
 * A part of the GUI that belongs to a {@link ProjectBrowser}.
 */
public interface BrowserView {

	ProjectBrowser getBrowser();
}
