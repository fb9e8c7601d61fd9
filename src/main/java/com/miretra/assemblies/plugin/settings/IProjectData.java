/*
 * Describes a selectable project: its display name, its architecture diagram count, and its
 * snapshots, with the most recent one available directly.
 */
package com.miretra.assemblies.plugin.settings;

import java.util.List;

public interface IProjectData {

	String getDisplayName();

	boolean isSelected();

	void setSelected(boolean sel);

	int getNumArchDiagrams();
	
	List getSnapShots();
	
	ISnapShotData getMostRecent();
}
