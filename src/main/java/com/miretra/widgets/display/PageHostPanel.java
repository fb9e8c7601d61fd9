package com.miretra.widgets.display;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * A panel that shows one page at a time; setting new content replaces the old.
 */
public class PageHostPanel extends JPanel {

  public PageHostPanel() {
    super(new BorderLayout());
  }

  public void setContent(Component page) {
    removeAll();
    if (page != null) add(page, BorderLayout.CENTER);
    revalidate();
    repaint();
  }
}
