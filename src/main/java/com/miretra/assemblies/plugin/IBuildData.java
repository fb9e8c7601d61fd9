/*
 * Supplies the diagrams, violations, actions and offenders of a build as untyped lists.
 */
package com.miretra.assemblies.plugin;

import java.util.List;

public interface IBuildData {

	List getBuildDiagrams();
	List getBuildViolations();
	List getBuildActionsList();
	List getBuildOffenders();
}
