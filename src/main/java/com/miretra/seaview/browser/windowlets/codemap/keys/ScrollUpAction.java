/*
 * Up-arrow action that scrolls the viewer vertically by minus scrollStep and is enabled whatever
 * setEnabled stored. ScrollDownAction extends it and only reverses the direction.
 */
package com.miretra.seaview.browser.windowlets.codemap.keys;

import com.miretra.widgets.layering.actions.LayeringViewer;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ScrollUpAction extends LayeringAction {

  
	public static final KeyStroke upKey =  KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
	public static final String scrollUpName = "ScrollUsingUP";
	
	public ScrollUpAction(LayeringViewer viewer) {
		super(null, viewer);
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		this.viewer.scroller.scrollVertically(-scrollStep);
	}
    
}
