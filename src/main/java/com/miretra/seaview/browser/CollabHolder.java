package com.miretra.seaview.browser;

import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.seaview.ProjectSource;
import com.miretra.widgets.SwingUtils;

import java.awt.Component;

/**
 * Holds the browser's collaboration view, once a windowlet has shown one.
 */
public class CollabHolder {

	private final ProjectBrowser browser;
	private CollaborationView collaborationView;

	public CollabHolder(ProjectBrowser browser) {
		this.browser = browser;
	}

	/** @return the collaboration view, or null while none is shown */
	public CollaborationView getCollaborationView() {
		return collaborationView;
	}

	public void setCollaborationView(CollaborationView view) {
		this.collaborationView = view;
	}

	/**
	 * @return the architecture diagrams of the loaded project (its layering runtime), or null
	 *         when no project is loaded or it has none
	 */
	public MutableRuntime getRuntime() {
		try {
			ProjectSource model = browser.getModel();
			LayeringSystem layering = model == null ? null : model.getSettings().getLayering();
			return layering instanceof MutableRuntime ? (MutableRuntime)layering : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Redraws the collaboration view on the GUI thread after its data changed.
	 *
	 * @param source what changed the data
	 */
	public void refreshCollaboration(Object source) {
		refresh(collaborationView);
	}

	static void refresh(final CollaborationView view) {
		if (view instanceof Component) {
			SwingUtils.invokeLater(new Runnable() {
				public void run() {
					((Component)view).repaint();
				}
			});
		}
	}
}
