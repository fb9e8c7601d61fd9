package com.miretra.seaview.browser;

import com.miretra.assemblies.seaview.SeaviewModuleBase;
import com.miretra.seaview.metrics.config.MetricsConfig;
import com.miretra.util.job.AbstractJobExecutor;
import com.miretra.util.recent.RecentList;
import com.miretra.widgets.perspective.Perspective;
import com.miretra.widgets.perspective.PerspectiveListener;

/**
 * What a {@link ProjectBrowser} is shown in: the main window with its language pack, its
 * perspectives and views, the job runner, the help and the recent repositories.
 */
public interface Workspace {

	SeaviewModuleBase getLanguage();

	/** @return the perspective of that name, or null */
	Perspective getPerspective(String name);

	void setPerspective(Perspective perspective);

	void addPerspectiveListener(PerspectiveListener listener);

	ViewPane getViewPane();

	AbstractJobExecutor getJobManager();

	HelpWindowlet getHelp();

	/** @return the recently used repositories */
	RecentList getTracker();

	MetricsConfig getMetricsConfig();

	/** @return the structural-analysis windowlet of the window, or null */
	Object getAnalysisWindowlet();
}
