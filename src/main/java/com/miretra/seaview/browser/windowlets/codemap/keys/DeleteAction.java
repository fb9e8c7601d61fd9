/*
 * Delete-key action that submits a SelectionAction for the viewer's selected cells as an edit of
 * the viewer model's layering system. It is enabled only while the selection is non-empty. It does
 * nothing when the viewer, its model or the layering system is missing.
 */
package com.miretra.seaview.browser.windowlets.codemap.keys;

import com.miretra.seaview.browser.windowlets.codemap.actions.SelectionAction;
import com.miretra.seaview.browser.BrowserContext;
import com.miretra.widgets.layering.actions.LayeringViewer;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class DeleteAction extends LayeringAction {

	public static final KeyStroke deleteKey =  KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    public static final KeyStroke backspaceKey =  KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
	public static final String deleteName = "DelUsingDelete";
	
    private BrowserContext browser;
    
	public DeleteAction(LayeringViewer viewer, BrowserContext browser) {
		super(null, viewer);
        this.browser = browser;
	}
	
	@Override
	public boolean isEnabled() {
		// Computed from the live selection on each call instead of the stored flag, so setEnabled
		// has no effect on this action.
		if (this.viewer.selection.getSelected() != null
		  && this.viewer.selection.getSelected().size() > 0) return true;
		return false;
	}

	public void actionPerformed(ActionEvent e) {
        if (this.viewer != null && this.viewer.getModel() != null
          && this.viewer.getModel().getLayeringSystem() != null) {
            this.viewer.getModel().getLayeringSystem().performEdit(
              new SelectionAction(this.browser, this.viewer.getSelectedCells()));
        }
	}
    
}
