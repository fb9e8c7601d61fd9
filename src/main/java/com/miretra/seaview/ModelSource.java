/*
 * Wraps an XbModel that was already built so that it can act as a project source. Loading returns
 * the stored model, and the lite flag is read from the model's options. Asking for a graph,
 * settings or a proxy throws UnsupportedOperationException.
 */
package com.miretra.seaview;

import com.miretra.assemblies.seaview.ProjectSettings;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.xb.XbModel;
import com.miretra.util.ClassNames;
import com.miretra.util.job.Job;

public class ModelSource extends ProjectSource {

	private final XbModel model;
	
	public ModelSource(SeaviewApplication application,XbModel model) {
		super(false, application);
		this.model = model;
	}

	@Override
	public String getDisplayName() {
		return ClassNames.shortName(this);
	}

	@Override
	public String getShortName() {
		return getDisplayName();
	}

	@Override
	protected XbModel loadModel(Job task) throws Exception {
		// The Job is ignored and no work is done, so every call returns the same model instance.
		return model;
	}

	@Override
	public Graph getGraph(Dicer dicer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ProjectSettings getSettings() throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isLiteView() {
		return model.options.isLite();
	}

	@Override
	public ProjectProxy getProxy() {
		throw new UnsupportedOperationException();
	}

}
