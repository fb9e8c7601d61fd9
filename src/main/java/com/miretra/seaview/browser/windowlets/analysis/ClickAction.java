package com.miretra.seaview.browser.windowlets.analysis;

import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.ProjectProxy;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.browser.BrowserActions;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.repository.RecentProjects;
import com.miretra.widgets.actions.MenuEntry;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;

/**
 * What a click on a link of an HTML page does, on the Swing event thread: the
 * <code>command_project_new</code> and <code>command_project_open</code> links run the browser's
 * New and Open actions, a <code>recent_</code> link opens that recent project, and any other link
 * opens in the desktop's web browser. The browser is the one in {@link BrowserHolder}.
 */
public class ClickAction {

	/**
	 * @param target the link clicked: its address
	 */
	public void handle(String target) {
		ProjectBrowser browser = BrowserHolder.getBrowser();
		if (target == null)
			return;
		int command = target.indexOf("command_");
		int recent = target.indexOf("recent_");
		try {
			if (command >= 0 && browser != null) {
				String id = target.contains("command_project_new") ? BrowserActions.NEW
						: target.contains("command_project_open") ? BrowserActions.OPEN : null;
				MenuEntry entry = id == null ? null : browser.getBrowser().getAction(id);
				if (entry != null)
					entry.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, id));
			} else if (recent >= 0 && browser != null) {
				String proj = target.substring(recent + 7);
				RecentProjects set = browser.getProjectActions().getRecentProjects();
				for (int i = 0; i < set.size(); i++) {
					if (set.get(i).toString().equals(proj)) {
						browser.loadModel((ProjectSource) null);
						browser.openLink((ProjectProxy) set.get(i));
						break;
					}
				}
			} else if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(new URI(target));
			}
		} catch (Exception e) {
			HeadwayLogger.warning("Link " + target + " could not be followed: " + e);
		}
	}
}
