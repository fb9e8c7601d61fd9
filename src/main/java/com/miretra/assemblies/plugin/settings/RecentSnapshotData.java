/*
 * Presents a depot's current state as a snapshot entry by building a Snapshot labelled "(most
 * recent)" and delegating label, date and display name to it.
 */
package com.miretra.assemblies.plugin.settings;

import com.miretra.seaview.Depot;
import com.miretra.seaview.Snapshot;

import java.util.Date;

public class RecentSnapshotData implements ISnapShotData {

	private final Snapshot snapshot;
	
	public RecentSnapshotData(Depot depot) {
		snapshot = new Snapshot(depot,"(most recent)");
	}

	public String getLabel() {
		return snapshot.getLabel();
	}

	public Date getDate() {
		return snapshot.getTimestamp();
	}
	
	public String getDisplayName() {
		return snapshot.getDisplayName();
	}	

	
}
