package com.miretra.assemblies.seaview.headless;

import com.miretra.brands.Branding;
import com.miretra.logging.HeadwayLogger;
import com.miretra.seaview.FileSource;
import com.miretra.seaview.Project;

/**
 * A headless command that publishes results about a project of a repository.
 */
public abstract class HeadlessPublisher extends HeadlessCommand {

	protected HeadlessPublisher(String appName) {
		super(appName);
	}

	/**
	 * Lets the brand check the arguments, and tells what is published from where.
	 */
	protected void preparePublisher(HeadlessArguments args, Project project, String projectName, FileSource spec) {
		Branding.getBrand().checkHeadlessArguments(args.getArguments());
		HeadwayLogger.info(getToolName() + ": project " + projectName + " of repository " + project + ", local project "
				+ spec.getDisplayName());
	}
}
