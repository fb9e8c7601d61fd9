package com.miretra.seaview.browser;

import com.miretra.foundation.hierarchy.composition.Composition;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.restructuring.history.RestructureSets;

/**
 * Holds the state of the browser's code map for the code map windowlets.
 */
public class CodemapHolder {

	private final ProjectBrowser browser;
	private final ViewSettings viewSettings = new ViewSettings();
	private ModelComponent model;

	/**
	 * The code map's settings kept across models: the composition last chosen, if any.
	 */
	public static class ViewSettings {
		private Composition composition;

		public boolean hasComposition() {
			return composition != null;
		}

		public Composition getComposition() {
			return composition;
		}

		public void setComposition(Composition composition) {
			this.composition = composition;
		}

		/** The settings are kept across the models the browser opens. */
		public boolean isPersistent() {
			return true;
		}
	}

	public CodemapHolder(ProjectBrowser browser) {
		this.browser = browser;
	}

	/**
	 * @return the restructuring actions of the open project, or null when none is open
	 */
	public RestructureSets getRestructureSets() {
		try {
			return browser.getModel() == null ? null : browser.getModel().getSettings().getRestructuring();
		} catch (Exception ex) {
			return null;
		}
	}

	public ProjectBrowser getBrowser() {
		return browser;
	}

	public ViewSettings getViewSettings() {
		return viewSettings;
	}

	/** @return the model the code map shows, or null */
	public ModelComponent getModel() {
		return model;
	}

	/** Holds the model; the code map's runtimes, built for the model held before, are dropped. */
	public void setModel(ModelComponent model) {
		if (model != this.model)
			browser.getCodemapBrowser().getLayering().clearModels(false);
		this.model = model;
	}
}
