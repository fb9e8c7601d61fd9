/*
 * Minimal Swing Action base for the code map's key bindings, holding the label helper and viewer
 * that subclasses act on. It keeps no property values: getValue always returns null and putValue
 * discards its arguments. The enabled flag starts false, and setEnabled only stores it.
 */
package com.miretra.seaview.browser.windowlets.codemap.keys;

import com.miretra.widgets.layering.actions.LabelHelper;
import com.miretra.widgets.layering.actions.LayeringViewer;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public abstract class LayeringAction implements Action {

	/**
	 * Amount handed to the viewer's scroller by each scroll action, negated for up and left.
	 */
	public static final int scrollStep = 10;
	
	protected LabelHelper owner;
	protected LayeringViewer viewer;
	
	/**
	 * Holds the listeners added and removed through the Action interface.
	 */
	private List listeners = new ArrayList();
	private boolean enabled = false;
	
	public LayeringAction(LabelHelper owner, LayeringViewer viewer) {
		this.owner = owner;
		this.viewer = viewer;
	}

	public Object getValue(String key) {
		return null;
	}
	
	public void putValue(String key, Object value) {
		//no go
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
	}

	public boolean isEnabled() {
		return this.enabled;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.listeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.listeners.remove(listener);
	}
	
}
