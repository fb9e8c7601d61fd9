/*
 * Keyboard action that collapses cells in the layering viewer. In mode 0 it collapses the first
 * selected cell, or every expanded cell when nothing is selected; in the Ctrl mode it always
 * collapses every expanded cell. The space bar and Ctrl+space keystrokes and their action names
 * are public constants for binding. After each action, focus is returned to the viewer on the
 * event dispatch thread.
 */
package com.miretra.seaview.browser.windowlets.codemap.keys;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.widgets.layering.actions.LabelHelper;
import com.miretra.widgets.layering.actions.LayerCell;
import com.miretra.widgets.layering.actions.LayeredNode;
import com.miretra.widgets.layering.actions.LayeringViewer;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class CollapseAction extends LayeringAction {

	public static final KeyStroke collapseCtrlKey =  KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK);
    public static final KeyStroke collapseKey =  KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
	public static final String collapseName = "CollapseUsingSpaceBar";
    public static final String collapseCtrlName = "CollapseUsingSpaceBar_CTRL";
	public static final int ctrlMask = InputEvent.CTRL_DOWN_MASK;
    
    /**
     * 0 and ctrlMask select a behaviour; any other value makes actionPerformed only restore focus.
     */
    private int mode = 0;
	
	public CollapseAction(LabelHelper owner, LayeringViewer viewer, int mode) {
		super(owner, viewer);
		this.mode = mode;
		this.setEnabled(true);
	}
	
	public void actionPerformed(ActionEvent e) {

		switch (this.mode) {
            case 0: 
                this.collapseSelected(e);
                break;

            case ctrlMask:                
                this.collapseAll(e);
                break;
                
            default:
                break;
		}

        // invokeLater runs tasks in posting order, so this focus request runs after the collapses
        // already queued by collapseAll.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                viewer.requestFocus();
            }
        });

	}

	private void collapseSelected(ActionEvent e) {

        List l = this.viewer.selection.getSelected();
		// Only the first selected item is collapsed, and only when it is a LayerRule whose viewer
		// node is a LayerCell. With no owner nothing happens, and a null or empty selection falls
		// through to collapseAll.
		if (l != null && l.size() > 0 && this.owner != null) {
            
            if (l.get(0) instanceof LayerRule) {
                LayeredNode s = this.viewer.selection.nodeForRule((LayerRule)l.get(0));
                if (s instanceof LayerCell) {
                    LayerCell f = (LayerCell) s;
                    this.owner.setExpanded(f, false);
                }
            }
            
		} else if (l == null || l.size() < 1) {
			this.collapseAll(e);
		}
	}
	
	private void collapseAll(ActionEvent e) {

        // Each expanded cell is collapsed in its own posted task, so the collapses run on the
        // event dispatch thread after this loop has finished.
        Collection cells = this.viewer.getModel().getCells(true);
        
        for (Iterator i = cells.iterator(); i.hasNext();) {
            Cell c = (Cell) i.next();
            if (c.isExpanded()) {
                LayeredNode s = this.viewer.selection.nodeForCell(c);
                if (s instanceof LayerCell) {
                    final LayerCell f = (LayerCell) s;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            owner.setExpanded(f, false);
                        }
                    });
                }
            }

        }
	}
    
}
