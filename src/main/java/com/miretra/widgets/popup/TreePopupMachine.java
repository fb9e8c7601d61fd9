/*
 * Resolves a tree popup to the path under the pointer, uses the path's last component as the
 * value, and sets an offset so the menu opens at the bottom of that row. A click on empty space
 * leaves the context unset. On select, the path becomes the only selection unless it is already
 * selected.
 */
package com.miretra.widgets.popup;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class TreePopupMachine extends PopupMachine {

    public TreePopupMachine(PopupMenuBuilder builder) {
        super(builder);
    }
    
    @Override
    protected final void resolveTarget(PopupContext context) {
        MouseEvent ev = context.getEvent();
        JTree tree = (JTree)ev.getComponent();
        TreePath path = tree.getPathForLocation(ev.getX(), ev.getY());
        if (path != null) {
            context.setTarget(path);
            context.setValue(getNodeValue(path));
            // The row's own bounds: a row height of 0 means each row is as high as its renderer.
            Rectangle row = tree.getPathBounds(path);
            // A row at y 40 with height 18, clicked at y 45, gives an offset of 13, so the menu
            // opens at y 58, the row's bottom edge.
            context.setOffsetY(row.y + row.height - ev.getY());
        }
    }
    
    @Override
    protected void selectTarget(PopupContext context) {
        TreePath path = (TreePath)context.getTarget();
        if (path != null) {
            JTree tree = (JTree)context.getEvent().getComponent();
            if (!tree.getSelectionModel().isPathSelected(path)) {
                tree.setSelectionPath(path);
            }
        }
    }
    
    
    /**
     * Subclasses can override this to return something other than the path's last component.
     */
    protected Object getNodeValue(TreePath path) {
        return path.getLastPathComponent();
    }

}
