package com.miretra.seaview.browser;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.ViewBuilder;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.Snapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * The host of the windowlets of one view of the main window. It takes from the browser's model
 * the component built by its view builder and hands it to its {@link ModelListener}s. The
 * browser tells every hub of the model's changes; a hub in mode 0 is told nothing. A hub is in
 * mode 0 until it is handed a model, and again once that model is unloaded, so that its view is
 * handed the model anew when it is shown.
 */
public class ModelHub {

	private final ProjectBrowser browser;
	private final ViewBuilder viewBuilder;
	private final List listeners = new ArrayList();
	private final List views = new ArrayList();
	private final List eventHandlers = new ArrayList();
	private ModelComponent model = null;
	private int mode = 0;
	/** The last plain navigation sent to the windowlets, shown again when a model is loaded anew. */
	private BrowserEvent selection = null;

	/**
	 * @param viewBuilder the builder of the component shown here; null for the model's first
	 */
	public ModelHub(ProjectBrowser browser, ViewBuilder viewBuilder) {
		this.browser = browser;
		this.viewBuilder = viewBuilder;
		browser.addModelListener(this);
	}

	public ProjectBrowser getBrowser() {
		return browser;
	}

	public void addModelListener(ModelListener listener) {
		listeners.add(listener);
	}

	public void addView(BrowserView view) {
		views.add(view);
	}

	/** Adds a view that takes part in the browser's navigation. */
	public void addBrowserEventHandler(BrowserEventHandler handler) {
		eventHandlers.add(handler);
	}

	public List getViews() {
		return views;
	}

	/** @return the model component shown here, or null */
	public ModelComponent getModel() {
		return model;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Takes this hub's component from the loaded model, hands it to the listeners and shows it.
	 */
	public void setModel(ProjectSource source) {
		model = componentOf(source);
		mode = model == null ? 0 : 1;
		for (int i = 0; i < listeners.size(); i++)
			((ModelListener)listeners.get(i)).update(model);
		refresh();
		if (model != null && selection != null)
			new com.miretra.seaview.browser.windowlets.WindowletRefresher(selection, this).activate(model);
	}

	/** @return the component of the source built by this hub's view builder, or null */
	private ModelComponent componentOf(ProjectSource source) {
		ModelComponent[] components = source == null ? null : source.getComponents();
		for (int i = 0; components != null && i < components.length; i++) {
			if (viewBuilder == null || components[i].view == viewBuilder)
				return components[i];
		}
		return null;
	}

	public void componentChanged(ModelComponent component) {
		if (component != model)
			return;
		for (int i = 0; i < listeners.size(); i++)
			((ModelListener)listeners.get(i)).change(component);
	}

	public void modelDecorated(ProjectSource source, ModelDecoration decoration) {
		UpdateDetails details = new UpdateDetails(String.valueOf(decoration));
		for (int i = 0; i < listeners.size(); i++)
			((ModelListener)listeners.get(i)).updateWith(model, details);
	}

	public void modelCompared(ProjectSource source, Snapshot snapshot) {
		for (int i = 0; i < listeners.size(); i++)
			((ModelListener)listeners.get(i)).reload(model);
	}

	/**
	 * @param keepMax keep the listeners' extents: the model comes back at once
	 */
	public void modelUnloaded(ProjectSource source, boolean keepMax) {
		mode = 0;
		if (!keepMax)
			reset();
	}

	/**
	 * Shows the model again in every listener after a browser event, such as the module icons
	 * being switched on.
	 */
	public void handleEvent(BrowserEvent event) {
		refresh();
	}

	/**
	 * Sends a navigation, such as a selection in a diagram, to every windowlet of this hub.
	 */
	public void select(BrowserEvent event) {
		// a view's own kind of event holds parts of the old model, which the refresher drops
		if (event != null && event.getClass() == BrowserEvent.class)
			selection = event;
		for (int i = 0; i < views.size(); i++)
			if (views.get(i) instanceof com.miretra.seaview.browser.windowlets.AbstractWindowlet)
				((com.miretra.seaview.browser.windowlets.AbstractWindowlet)views.get(i)).navigated(event);
	}

	/** Forgets the model. */
	public void reset() {
		model = null;
	}

	/**
	 * Shows the current model, or none, in every listener; after a reset the model is taken again
	 * from the browser's loaded model.
	 */
	public void refresh() {
		if (model == null)
			model = componentOf(browser.getModel());
		for (int i = 0; i < listeners.size(); i++)
			((ModelListener)listeners.get(i)).activate(model);
	}
}
