package com.miretra.assemblies.seaview;

import com.miretra.foundation.xb.ModelSource;
import com.miretra.seaview.SeaviewApplication;

import java.io.File;

import org.jdom.Element;

/**
 * The settings of a project whose model is made by running something: a parser, a flavor's
 * runner, or a data file read as it is. The running itself comes from createExecutable().
 */
public abstract class SeaviewProject extends ProjectSettings {

	public SeaviewProject(SeaviewApplication owner) {
		super(owner);
	}

	public SeaviewProject(SeaviewProject p) {
		super(p);
	}

	public SeaviewProject(SeaviewApplication owner, Element e, File projectFile) {
		super(owner, e, projectFile);
	}

	/**
	 * @return what loads this project's model
	 */
	public abstract ModelSource createExecutable();

	@Override
	protected final boolean matchesProject(ProjectSettings psb) {
		// isEqualSettings has already checked that both are of the same class.
		return matchesProject((SeaviewProject)psb);
	}

	protected abstract boolean matchesProject(SeaviewProject prj);
}
