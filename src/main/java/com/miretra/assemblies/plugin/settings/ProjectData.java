/*
 * Captures a Depot's name, diagram count and snapshots at construction so they can be listed and
 * selected. Each depot snapshot is wrapped as SnapshotData, and a RecentSnapshotData entry
 * representing the depot's current state goes first. Only the selected flag changes afterwards
 * through the setter.
 */
package com.miretra.assemblies.plugin.settings;

import com.miretra.seaview.Depot;

import java.util.ArrayList;
import java.util.List;

public class ProjectData implements IProjectData {

	private boolean selected = false;

	private List snapShots = new ArrayList();

	final ISnapShotData mostRecent;
	private final String displayName;
	private final int numArchDiagrams;

	public ProjectData(Depot depot) {

		int numSnapshots = depot.getNumSnapshots();
		for (int i = 0; i < numSnapshots; i++)
			snapShots.add(new SnapshotData(depot.getSnapshotAt(i)));

		mostRecent = new RecentSnapshotData(depot);
		// Inserted after the loop, so the list holds numSnapshots + 1 entries with the recent
		// entry first; e.g. 3 snapshots give [recent, s0, s1, s2].
		snapShots.add(0, mostRecent);
		
		displayName = depot.getName();
		numArchDiagrams = depot.getNumberOfDiagrams();
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	
	public int getNumArchDiagrams() {
		return numArchDiagrams;
	}

	/**
	 * Returns the live list, so callers see and can change the same entries.
	 */
	public List getSnapShots() {
		return snapShots;
	}
	
	public ISnapShotData getMostRecent() {
		return mostRecent;
	}

}
