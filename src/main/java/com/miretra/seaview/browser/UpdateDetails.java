package com.miretra.seaview.browser;

/**
 * Passed with an update of a model that was not rebuilt: the name of what changed in it.
 */
public class UpdateDetails {

	private final String change;
	private boolean structureChanged = false;
	private boolean major = false;

	public UpdateDetails(String change) {
		this.change = change;
	}

	/**
	 * @param structureChanged whether items were added, removed or moved
	 * @param major whether the views must be built again rather than refreshed
	 */
	public UpdateDetails(String change, boolean structureChanged, boolean major) {
		this.change = change;
		this.structureChanged = structureChanged;
		this.major = major;
	}

	public boolean isStructureChanged() {
		return structureChanged;
	}

	public boolean isMajor() {
		return major;
	}

	@Override
	public String toString() {
		return change;
	}
}
