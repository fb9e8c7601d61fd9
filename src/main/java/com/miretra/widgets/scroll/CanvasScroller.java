package com.miretra.widgets.scroll;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A canvas in a scroll pane, with room for components on its sides: 1 above, 2 below, 4 to the
 * left and 8 to the right.
 */
public class CanvasScroller extends JPanel {

  public static final int TOP = 1, BOTTOM = 2, LEFT = 4, RIGHT = 8;

  private final JScrollPane scrollPane = new JScrollPane();

  public CanvasScroller() {
    super(new BorderLayout());
    add(scrollPane, BorderLayout.CENTER);
  }

  public void setCanvas(JComponent canvas) {
    scrollPane.setViewportView(canvas);
  }

  /**
   * Adds a component on one side; a later component on the same side replaces it.
   */
  public void addSide(JComponent component, int side) {
    String where;
    switch (side) {
      case TOP:
        where = BorderLayout.NORTH;
        break;
      case BOTTOM:
        where = BorderLayout.SOUTH;
        break;
      case LEFT:
        where = BorderLayout.WEST;
        break;
      case RIGHT:
        where = BorderLayout.EAST;
        break;
      default:
        throw new IllegalArgumentException("side " + side);
    }
    Component old = ((BorderLayout) getLayout()).getLayoutComponent(where);
    if (old != null)
      remove(old);
    add(component, where);
  }
}
