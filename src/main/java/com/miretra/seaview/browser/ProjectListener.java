package com.miretra.seaview.browser;

import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.Snapshot;
import com.miretra.widgets.perspective.Perspective;

/**
 * Told by the {@link ProjectBrowser} when its project is opened, loaded, updated, decorated,
 * compared, unloaded or closed, and when the perspective changes.
 */
public interface ProjectListener {

	void projectOpened(ProjectSource source);

	void projectLoaded(ProjectSource source);

	void projectUpdated(ProjectSource source);

	void projectDecorated(ProjectSource source);

	void projectCompared(ProjectSource source, Snapshot oldSnapshot);

	void projectUnloaded(ProjectSource source);

	void projectClosed(ProjectSource source);

	void projectPerspectiveChanged(Perspective perspective);
}
