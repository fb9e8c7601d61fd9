package com.miretra.widgets.layout;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JButton;

/**
 * Lays buttons out in bars.
 */
public class ButtonBars {

  private ButtonBars() {
  }

  /**
   * Stacks the buttons top to bottom, all as wide as the widest, with a small gap between them. A
   * null entry becomes a glue that takes up the spare height.
   */
  public static Box createVertical(JButton[] buttons) {
    Box box = Box.createVerticalBox();
    int width = 0;
    for (int i = 0; i < buttons.length; i++) {
      if (buttons[i] != null) width = Math.max(width, buttons[i].getPreferredSize().width);
    }
    for (int i = 0; i < buttons.length; i++) {
      if (i > 0) box.add(Box.createVerticalStrut(4));
      if (buttons[i] == null) {
        box.add(Box.createVerticalGlue());
      } else {
        buttons[i].setAlignmentX(Component.CENTER_ALIGNMENT);
        buttons[i].setMaximumSize(new Dimension(width, buttons[i].getPreferredSize().height));
        box.add(buttons[i]);
      }
    }
    return box;
  }
}
