package com.miretra.widgets.model;

import java.awt.Component;

/**
 * One widget of a window, found by the names of the widgets it lies in.
 */
public class WidgetNode {

  private final Component component;

  public WidgetNode(Component component) {
    this.component = component;
  }

  public Component getComponent() {
    return component;
  }

  public String getName() {
    return component.getName();
  }
}
