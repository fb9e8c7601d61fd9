package com.miretra.seaview.browser;

import com.miretra.foundation.layering.EditContext;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.job.Job;

/**
 * The browser's code map: the view it is drawn in, once a windowlet has shown one, and the
 * {@link CodemapHolder} with its state.
 */
public class CodemapBrowser {

	private final ProjectBrowser browser;
	private final CodemapHolder holder;
	private CollaborationView codemapView;
	private RoutingConstants layering;

	public CodemapBrowser(ProjectBrowser browser, CodemapHolder holder) {
		this.browser = browser;
		this.holder = holder;
	}

	/** @return the code map view, or null while none is shown */
	public CollaborationView getCodemapView() {
		return codemapView;
	}

	public void setCodemapView(CollaborationView view) {
		this.codemapView = view;
	}

	/**
	 * Redraws the code map view on the GUI thread after its data changed.
	 *
	 * @param source what changed the data
	 */
	public void refreshCodemap(Object source) {
		CollabHolder.refresh(codemapView);
	}

	/** @return the code map's layering, made on first use with the separator '.' */
	public RoutingConstants getLayering() {
		if (layering == null)
			layering = new RoutingConstants('.');
		return layering;
	}

	/** Runs the job on a thread of its own, through the workspace's job manager. */
	public void runTask(final Job job) {
		Thread thread = new Thread(job.getName()) {
			public void run() {
				try {
					browser.getWorkspace().getJobManager().run(job);
				} catch (Exception ex) {
					HeadwayLogger.warning(job.getName() + " failed: " + ex);
				}
			}
		};
		thread.start();
	}

	/** Performs the edit on the code map's layering, which tells its listeners. */
	public void execute(EditContext edit) {
		getLayering().performEdit(edit);
	}
}
