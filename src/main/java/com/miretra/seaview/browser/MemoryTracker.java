package com.miretra.seaview.browser;

import com.miretra.seaview.ProjectSource;

/**
 * Set on a {@link ProjectBrowser} to watch the memory that a project gives back: told just before
 * the old project is destroyed and again once it is.
 */
public interface MemoryTracker {

	void onProjectClosing(ProjectSource project);

	void onProjectClosed();
}
