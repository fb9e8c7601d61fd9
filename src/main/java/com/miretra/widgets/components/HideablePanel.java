package com.miretra.widgets.components;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * A panel around one component that can be hidden and shown again; while hidden it takes no room.
 */
public class HideablePanel extends JPanel {

  private final Component content;

  public HideablePanel(Component content) {
    super(new BorderLayout());
    this.content = content;
    add(content, BorderLayout.CENTER);
  }

  public void setHidden(boolean hidden) {
    setVisible(!hidden);
    content.setVisible(!hidden);
    if (getParent() != null) getParent().validate();
  }
}
