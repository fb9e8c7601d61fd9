/*
 * Enumerates how often a check runs; toString gives a display label such as "On demand".
 */
package com.miretra.assemblies.plugin.settings;

public enum CheckFrequency {

	ON_DEMAND("On demand"), NEVER("Never"), ALWAYS("Always");

	/**
	 * Returns a copy, so changing it cannot affect other callers.
	 */
	public static CheckFrequency[] copyValues() {
		return values().clone();
	}

	private String label;

	private CheckFrequency(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

}
