/*
 * Left-arrow action that scrolls the viewer horizontally by minus scrollStep and reports itself
 * enabled whatever setEnabled stored. ScrollRightAction extends it with the sign flipped.
 */
package com.miretra.seaview.browser.windowlets.codemap.keys;

import com.miretra.widgets.layering.actions.LayeringViewer;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ScrollLeftAction extends LayeringAction {

  
	public static final KeyStroke leftKey =  KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
	public static final String scrollLeftName = "ScrollUsingLeft";
	
	public ScrollLeftAction(LayeringViewer viewer) {
		super(null, viewer);
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		this.viewer.scroller.scrollHorizontally(-scrollStep);
	}
    
}
