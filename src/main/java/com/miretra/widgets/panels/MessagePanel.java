package com.miretra.widgets.panels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A layered pane that shows a message, such as "Loading..." with an optional progress bar, above
 * its content until {@link #refresh()} is called. Every child fills the whole pane.
 */
public class MessagePanel extends JLayeredPane {

  private final JPanel messagePanel = new JPanel(new BorderLayout());

  private final JLabel messageLabel = new JLabel("Loading...", SwingConstants.CENTER);

  /**
   * @param showProgress whether an indeterminate progress bar is shown under the message
   */
  public MessagePanel(boolean showProgress) {
    messagePanel.add(messageLabel, BorderLayout.CENTER);
    if (showProgress) {
      JProgressBar bar = new JProgressBar();
      bar.setIndeterminate(true);
      messagePanel.add(bar, BorderLayout.SOUTH);
    }
    add(messagePanel, JLayeredPane.MODAL_LAYER);
  }

  /**
   * Shows the message above the content; null takes the message away.
   */
  public void setText(String message) {
    messageLabel.setText(message);
    if (message == null) remove(messagePanel);
    else if (messagePanel.getParent() != this) add(messagePanel, JLayeredPane.MODAL_LAYER);
    revalidate();
    repaint();
  }

  /**
   * Takes the message away, showing the content; safe to call from any thread.
   */
  public void refresh() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        setText(null);
      }
    });
  }

  public Dimension getPreferredSize() {
    Dimension d = new Dimension(0, 0);
    Component[] children = getComponents();
    for (int i = 0; i < children.length; i++) {
      Dimension p = children[i].getPreferredSize();
      d.width = Math.max(d.width, p.width);
      d.height = Math.max(d.height, p.height);
    }
    return d;
  }

  public void doLayout() {
    Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
    Component[] children = getComponents();
    for (int i = 0; i < children.length; i++) {
      children[i].setBounds(r);
    }
  }
}
