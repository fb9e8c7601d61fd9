/*
 * Acts only on activated hyperlinks. A command link containing the new-project command runs the
 * analysis windowlet's new command, and a recent link opens the recent project whose string form
 * matches the rest of the link.
 */
package com.miretra.seaview.browser.windowlets.analysis;

import com.miretra.seaview.ProjectProxy;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.windowlets.AnalysisWindowlet;
import com.miretra.seaview.repository.RecentProjects;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HyperlinkHandler implements HyperlinkListener {
	/** The browser. */
	private final ProjectBrowser browser;
	AnalysisWindowlet analysisWindowlet;
	
	public static final String COMMAND_NEW_PROJECT = "command_project_new";
	public static final String COMMAND_OPEN_PROJECT = "command_project_open";
	/**
     * Creates a new hyperlink handler.
     *
     * @param b the browser.
     *
     */
	public HyperlinkHandler(ProjectBrowser b) {
		this.browser = b;
		// Looked up once here, so the workspace must already provide the analysis windowlet when
		// the handler is built.
		analysisWindowlet = (AnalysisWindowlet)(browser.getWorkspace().getAnalysisWindowlet());
	}
	/** Handles the hyperlink event.
	 * 
	 * @param e Hyperlink event.
	 */	
	public void hyperlinkUpdate(HyperlinkEvent e) {
		String url = null;
		if (e.getURL() != null)
			url = e.getURL().toString();
		// Links that are not valid URLs have no URL object, so the raw description text is used
		// instead.
		if (url == null)
			url = e.getDescription();
		if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
			if (url.startsWith("command_")) {
				if (url.contains(COMMAND_NEW_PROJECT)) {
					analysisWindowlet.getCommand("new").execute();
				}				
			} else if (url.startsWith("recent_")) {
				// Skips the seven characters of the recent_ prefix.
				String proj = url.substring(7, url.length());
				RecentProjects set = browser.getProjectActions().getRecentProjects();
				for (int i = 0; i < set.size(); i++) {
					if (set.get(i).toString().equals(proj)) {
						// Only the first matching entry is opened, after loading a null source.
						browser.loadModel((ProjectSource)null);
						browser.openLink((ProjectProxy)set.get(i));
						break;
					}
				}				
			}
			
		}
	}

}
