/*
 * Checked exception that carries only a message about a failed build.
 */
package com.miretra.assemblies.plugin;

public class BuildException extends Exception {
	
	public BuildException(String msg) {
		super(msg);
	}
}
