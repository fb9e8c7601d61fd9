package com.miretra.seaview.browser;

/**
 * The browser's code map: the view it is drawn in, once a windowlet has shown one, and the
 * {@link CodemapHolder} with its state.
 */
public class CodemapBrowser {

	private final ProjectBrowser browser;
	private final CodemapHolder holder;
	private CollaborationView codemapView;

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
}
