/*
 * Adapts a Snapshot to ISnapShotData by forwarding label, display name and timestamp to the
 * snapshot passed to the constructor.
 */
package com.miretra.assemblies.plugin.settings;

import com.miretra.seaview.Snapshot;

import java.util.Date;

public class SnapshotData implements ISnapShotData {

	private Snapshot snapshot;
	
	public SnapshotData(Snapshot snapshot) {
		this.snapshot = snapshot;
	}
	
	public String getLabel() {
		return snapshot.getLabel();
	}
	
	public String getDisplayName() {
		return snapshot.getDisplayName();
	}

	public Date getDate() {
		return snapshot.getTimestamp();
	}
	
}
