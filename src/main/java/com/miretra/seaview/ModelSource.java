package com.miretra.seaview;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.xb.GraphOptions;
import com.miretra.foundation.xb.Model;
import com.miretra.util.ClassNames;
import com.miretra.util.progress.ProgressMonitor;

/**
 * Wraps a Model that is already built. Loading returns it as is. Graph, settings and proxy
 * requests throw UnsupportedOperationException, so code that records recent projects via getProxy
 * cannot take this source.
 */
public class ModelSource extends ProjectSource {

	private final Model model;
	
	public ModelSource(SeaviewApplication application,Model model) {
		super(false, application);
		this.model = model;
	}

	@Override
	public String getDisplayName() {
		// The display and short names are the short class name, the same for every model.
		return ClassNames.shortName(this);
	}

	@Override
	public String getShortName() {
		return getDisplayName();
	}

	@Override
	protected Model loadModel(ProgressMonitor task) throws Exception {
		return model;
	}

	@Override
	public Graph getGraph(GraphOptions options) {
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
		// RecentProjects.addRepositoryProxy calls this, so adding a ModelSource to recents throws.
		throw new UnsupportedOperationException();
	}

}
