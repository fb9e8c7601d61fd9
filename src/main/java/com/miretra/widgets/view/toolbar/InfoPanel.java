package com.miretra.widgets.view.toolbar;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The status parts of a diagram window: a status line at the bottom and a column at the right
 * side, both empty until a toolbar writes to them.
 */
public class InfoPanel {

  private final JLabel status = new JLabel(" ");

  private final JPanel south = new JPanel(new BorderLayout());

  private final JPanel east = new JPanel(new BorderLayout());

  public InfoPanel() {
    status.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
    south.add(status, BorderLayout.CENTER);
  }

  public JComponent getSouthComponent() {
    return south;
  }

  public JComponent getEastComponent() {
    return east;
  }

  public void setText(String text) {
    status.setText(text == null || text.length() == 0 ? " " : text);
  }

  public String getText() {
    return status.getText();
  }
}
