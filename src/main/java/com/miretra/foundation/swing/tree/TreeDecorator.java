package com.miretra.foundation.swing.tree;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTree;

/**
 * Keeps a tree opened out: whenever a new model is set, every row is expanded, so the items the
 * model was built for show at once.
 */
public class TreeDecorator implements PropertyChangeListener {

  /**
   * Decorates the tree and expands its current model.
   */
  public static void install(JTree tree) {
    uninstall(tree);
    tree.addPropertyChangeListener(JTree.TREE_MODEL_PROPERTY, new TreeDecorator());
    expandAll(tree);
  }

  public static void uninstall(JTree tree) {
    PropertyChangeListener[] l = tree.getPropertyChangeListeners(JTree.TREE_MODEL_PROPERTY);
    for (int i = 0; i < l.length; i++)
      if (l[i] instanceof TreeDecorator)
        tree.removePropertyChangeListener(JTree.TREE_MODEL_PROPERTY, l[i]);
  }

  public void propertyChange(PropertyChangeEvent e) {
    expandAll((JTree) e.getSource());
  }

  static void expandAll(JTree tree) {
    // rows below grow as rows above open
    for (int row = 0; row < tree.getRowCount(); row++)
      tree.expandRow(row);
  }
}
