package com.miretra.seaview.browser;

/**
 * Passed with an update of a model that was not rebuilt: the name of what changed in it.
 */
public class UpdateDetails {

	private final String change;

	public UpdateDetails(String change) {
		this.change = change;
	}

	@Override
	public String toString() {
		return change;
	}
}
