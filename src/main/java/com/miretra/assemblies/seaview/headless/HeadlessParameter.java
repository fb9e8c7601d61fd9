package com.miretra.assemblies.seaview.headless;

/**
 * One named value of a headless run: an <code>&lt;argument name="..." value="..."/&gt;</code> of
 * the configuration or a <code>name=value</code> of the command line.
 */
public class HeadlessParameter {

	public final String name;
	public final String value;

	public HeadlessParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @return true if the value reads as true (any case), as an on/off choice is written
	 */
	public boolean isSelected() {
		return Boolean.valueOf(value).booleanValue();
	}

	public String toString() {
		return name + "=" + value;
	}
}
