package com.miretra.seaview.browser;

/**
 * A view of the main window that has a {@link ModelHub}: the hub that the browser hands the
 * model to while the view is active.
 */
public interface ModelHubView {

	ModelHub getModelHub();
}
