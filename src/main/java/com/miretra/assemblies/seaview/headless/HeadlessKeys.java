package com.miretra.assemblies.seaview.headless;

/**
 * Argument names that project factories read from a headless run.
 */
public interface HeadlessKeys {

	/** The project specification (the local project file). */
	String PROJECT_ARG = "local-project";
}
