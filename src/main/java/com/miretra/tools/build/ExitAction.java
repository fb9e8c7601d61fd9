/*
 * Minimal Swing Action behind the Exit menu item. Performing it ends the JVM with status 0.
 * getValue answers only the "name" key, matched without regard to case, with "Exit". It always
 * reports enabled and ignores values and listeners.
 */
package com.miretra.tools.build;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public class ExitAction implements Action {

	@Override
	public void actionPerformed(ActionEvent arg0) {
		System.exit(0);
	}

	@Override
	public Object getValue(String arg0) {
		if (arg0.equalsIgnoreCase("name")) {
			return "Exit";
		} else {
			return null;
		}

	}

	@Override
	public void putValue(String arg0, Object arg1) {
	}

	@Override
	public void setEnabled(boolean arg0) {

	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener arg0) {

	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener arg0) {

	}

}
