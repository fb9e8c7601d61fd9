package com.miretra.seaview.browser;

/**
 * What was added to a loaded model without rebuilding it, such as tags or metrics; passed to the
 * model listeners when the project is decorated.
 */
public class ModelDecoration {

	private final String name;

	public ModelDecoration(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
