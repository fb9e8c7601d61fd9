/*
 * An operation whose type, title and description getters all return null.
 */
package com.miretra.tools.build;

public class BlankOperation extends AbstractBuildOperation {

	public String getType() {
		return null;
	}

	public String getTitle() {
		return null;
	}

	public String getDescription() {
		return null;
	}

}
