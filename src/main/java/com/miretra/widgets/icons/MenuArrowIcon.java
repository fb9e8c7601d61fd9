package com.miretra.widgets.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small downward triangle, drawn beside a menu's text to show that it drops down.
 */
public class MenuArrowIcon implements Icon {

  private final Color color;

  public MenuArrowIcon() {
    this(Color.DARK_GRAY);
  }

  public MenuArrowIcon(Color color) {
    this.color = color;
  }

  public int getIconWidth() {
    return 9;
  }

  public int getIconHeight() {
    return 5;
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    g.setColor(color);
    g.fillPolygon(new int[] {x, x + 8, x + 4}, new int[] {y, y, y + 4}, 3);
  }
}
