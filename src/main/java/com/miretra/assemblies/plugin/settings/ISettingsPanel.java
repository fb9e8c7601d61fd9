/*
 * Settings editor panel: it moves values between its component and UserSettings, saves and
 * restores settings by file name, and holds the list of recent repositories.
 */
package com.miretra.assemblies.plugin.settings;

import com.miretra.util.recent.RecentList;

import javax.swing.JComponent;

public interface ISettingsPanel {
	JComponent getComponent();
	void setToSettings(UserSettings settings);
	UserSettings getSettings();
	UserSettings restoreSettings(String filename) throws PluginException;
	void saveSettings(String fname) throws PluginException;
	String getErrorMessage();
	RecentList getRecentsList();
	void setRecentsList(RecentList list);
}
