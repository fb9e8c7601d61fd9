package com.miretra.widgets.model;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTabbedPane;

/**
 * The widgets of a window as a tree of named components. A path is the names of the widgets from
 * the top down, separated by '/'; unnamed widgets in between are passed over.
 */
public class WidgetModel {

  private final Component top;

  public WidgetModel(Component top) {
    this.top = top;
  }

  public WidgetNode getTopNode() {
    return new WidgetNode(top);
  }

  /**
   * @return the widget at the path, or null
   */
  public WidgetNode findNode(String path) {
    Component c = top;
    String[] names = path.split("/");
    for (int i = 0; i < names.length && c != null; i++) {
      if (names[i].length() > 0)
        c = find(c, names[i]);
    }
    return c == null ? null : new WidgetNode(c);
  }

  private static Component find(Component c, String name) {
    if (!(c instanceof Container))
      return null;
    Component[] children = ((Container) c).getComponents();
    for (int i = 0; i < children.length; i++) {
      if (name.equals(children[i].getName()))
        return children[i];
    }
    for (int i = 0; i < children.length; i++) {
      if (children[i].getName() == null) {
        Component found = find(children[i], name);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /**
   * Brings the widget to the front: selects the tabs it lies in and gives it the focus.
   */
  public void select(WidgetNode node) {
    Component c = node.getComponent();
    for (Component child = c; child != null && child != top; child = child.getParent()) {
      if (child.getParent() instanceof JTabbedPane)
        ((JTabbedPane) child.getParent()).setSelectedComponent(child);
    }
    c.requestFocusInWindow();
  }
}
