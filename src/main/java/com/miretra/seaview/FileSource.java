package com.miretra.seaview;

import com.miretra.assemblies.seaview.ProjectSettings;
import com.miretra.assemblies.seaview.SeaviewProject;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.xb.XbModel;
import com.miretra.util.job.Job;

import java.io.File;

/**
 * A project given by its settings, read from a project file or made in the new-project wizard
 * (then the file is null). Its model is built by running the project's parser.
 */
public class FileSource extends ProjectSource {

	private File file;
	private ProjectSettings settings;

	public FileSource(SeaviewApplication application, File file, ProjectSettings settings) {
		super(true, application);
		this.file = file;
		this.settings = settings;
	}

	public final File getFile() {
		return file;
	}

	/** Binds the project to the file it was saved as. */
	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public ProjectSettings getSettings() {
		return settings;
	}

	public void setSettings(ProjectSettings settings) {
		this.settings = settings;
	}

	@Override
	public String getDisplayName() {
		return file != null ? file.getAbsolutePath() : "(new project)";
	}

	@Override
	public String getShortName() {
		return file != null ? file.getName() : "(new project)";
	}

	@Override
	protected XbModel loadModel(Job task) throws Exception {
		return ((SeaviewProject)settings).createExecutable().load(task);
	}

	@Override
	public Graph getGraph(Dicer dicer) throws Exception {
		return new Loader().load().graph;
	}

	@Override
	public boolean isLiteView() {
		return false;
	}

	@Override
	public ProjectProxy getProxy() {
		return ProjectProxy.fromSource(this);
	}
}
