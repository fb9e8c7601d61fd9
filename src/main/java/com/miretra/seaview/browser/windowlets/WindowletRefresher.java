package com.miretra.seaview.browser.windowlets;

import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.seaview.browser.BrowserEvent;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ModelListener;
import com.miretra.seaview.browser.UpdateDetails;

/**
 * Use this refresher when 'updating' a position in an fma windowlet to get the
 * windowlet to reflect the current model. NB the model cannot be changed using
 * this refresher it can just be make to reflect the current model scope.
 */
public class WindowletRefresher implements ModelListener {

	private BrowserEvent state;

	private ModelHub host;

	/**
	 * @param state
	 *            the state to refresh to
	 * @param host
	 *            the host we are using to change the model selection
	 */
	public WindowletRefresher(BrowserEvent state, ModelHub host) {
		super();
		this.state = state;
		this.host = host;
	}

	/**
	 * Resolves the selected elements of the state in the given model and sends
	 * the resulting state to the host.
	 */
	public void activate(ModelComponent model) {
		try {
			// Elements in the stored state may belong to an earlier model, so each is re-resolved
			// in the given one.
			Element2 selectedElement = state.getTarget();
			Element2 selectedHost = state.getHostElement();
			LayeringModel layeringModel = null;
			if (host.getBrowser().getWorkspace().getLanguage().getPatternProvider() instanceof LayeringModel)
				layeringModel = host.getBrowser().getWorkspace().getLanguage().getPatternProvider();

			// Each element is looked up first by key. If that throws, it is looked up by its path
			// in the active layering model, starting from the scope root.
			try {
				if (selectedElement != null)
					selectedElement = model.findElement(selectedElement.getKey(), true);
			} catch (Exception e) {
				selectedElement = layeringModel == null ? null : model.lookup(
						layeringModel.getPath(selectedElement), model.root);
			}
			try {
				if (selectedHost != null)
					selectedHost = model.findElement(selectedHost.getKey(), true);
			} catch (Exception e) {
				selectedHost = layeringModel == null ? null
						: model.lookup(layeringModel.getPath(selectedHost), model.root);
			}
			// The state is rebuilt with the re-resolved elements; source, mode and options are
			// kept.
			state = new BrowserEvent(state
					.getSource(), selectedElement, selectedHost, state
					.getKind(), state.getOptions());
		} catch (Exception ex) {
			// keep the current state
		}
		// Runs even when resolution failed, so the host always receives a selection, possibly the
		// old state.
		host.select(state);
	}

	/**
	 * Not used, this refresher only sends a selection change in the same
	 * model.
	 */
	public void activateWith(ModelComponent model, UpdateDetails updateDetails) {
	}

	/**
	 * Not used, this refresher only sends a selection change in the same
	 * model.
	 */
	public void updateWith(ModelComponent model, UpdateDetails updateDetails) {
	}

	/**
	 * Not used, this refresher only sends a selection change in the same
	 * model.
	 */
	public void update(ModelComponent model) {
	}

	/**
	 * Not used, this refresher only sends a selection change in the same
	 * model.
	 */
	public void reload(ModelComponent model) {
	}

	/**
	 * Not used, this refresher only sends a selection change in the same
	 * model.
	 */
	public void change(ModelComponent model) {
	}

}
