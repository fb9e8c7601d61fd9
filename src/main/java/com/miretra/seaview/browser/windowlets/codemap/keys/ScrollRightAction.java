/*
 * Right-arrow action that scrolls the viewer horizontally by a positive scrollStep and inherits
 * the always-enabled state from ScrollLeftAction.
 */
package com.miretra.seaview.browser.windowlets.codemap.keys;

import com.miretra.widgets.layering.actions.LayeringViewer;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ScrollRightAction extends ScrollLeftAction {

	public static final KeyStroke rightKey =  KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
	public static final String scrollRightName = "ScrollUsingRight";
	
	public ScrollRightAction(LayeringViewer viewer) {
		super(viewer);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		this.viewer.scroller.scrollHorizontally(this.scrollStep);
	}
    
}
