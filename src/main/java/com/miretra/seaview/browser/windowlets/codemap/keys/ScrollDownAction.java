/*
 * Down-arrow action that scrolls the viewer vertically by a positive scrollStep. It inherits the
 * always-true isEnabled from ScrollUpAction and only reverses the direction.
 */
package com.miretra.seaview.browser.windowlets.codemap.keys;

import com.miretra.widgets.layering.actions.LayeringViewer;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ScrollDownAction extends ScrollUpAction {

	public static final KeyStroke downKey =  KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
    public static final String scrollDownName = "ScrollUsingDown";
	
	public ScrollDownAction(LayeringViewer viewer) {
		super(viewer);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.viewer.scroller.scrollVertically(this.scrollStep);
	}
    
}
