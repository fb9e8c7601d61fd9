/*
 * Adds Expand and Collapse items for the selected path of the JTree the popup was opened on. At
 * most one of them is enabled, and neither is when no path is selected, when the target's
 * highlighted selection is null or empty, or when the selected node is a leaf.
 */
package com.miretra.seaview.browser.common.popup;

import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.SelectionTarget;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Adds Expand and Collapse for the selected item of the tree the popup menu was opened on.
 */
public class TreePopupContributor implements PopupContributor {

  private final SelectionTarget target;

  public TreePopupContributor(ModelHub host, SelectionTarget target) {
    this.target = target;
  }

  public void addItems(JPopupMenu menu, PopupContext context) {
    // Popups that arrive without an event, or that were opened on any component other than a tree,
    // get no items.
    if (context.getEvent() == null || !(context.getEvent().getComponent() instanceof JTree))
      return;
    final JTree tree = (JTree) context.getEvent().getComponent();
    final TreePath path = tree.getSelectionPath();
    boolean on = path != null && target.getHiSelection() != null && !target.getHiSelection().isEmpty()
        && !tree.getModel().isLeaf(path.getLastPathComponent());
    menu.add(new AbstractAction("Expand") {
      public void actionPerformed(ActionEvent e) {
        tree.expandPath(path);
      }
    }).setEnabled(on && !tree.isExpanded(path));
    menu.add(new AbstractAction("Collapse") {
      public void actionPerformed(ActionEvent e) {
        tree.collapsePath(path);
      }
    }).setEnabled(on && tree.isExpanded(path));
  }
}
