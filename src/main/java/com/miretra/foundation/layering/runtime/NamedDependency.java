package com.miretra.foundation.layering.runtime;

/**
 * This class associates a runtime dependency (EdgeDependency) with a String
 * label.
 */

public class NamedDependency {

	private EdgeDependency dependency;
	private String name;

	/**
	 * Creates an instance of this class.
	 *
	 * @param newDependency An LSR dependency.
	 * @param newName A String label.
	 */

	public NamedDependency(EdgeDependency newDependency, String newName) {
		this.dependency = newDependency;
		this.name = newName;
	}

	/**
	 * Returns the String label associated with this instance.
	 * @return String.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the runtime dependency associated with this instance.
	 * @return EdgeDependency.
	 */
	public EdgeDependency getDependency() {
		return this.dependency;
	}

}
