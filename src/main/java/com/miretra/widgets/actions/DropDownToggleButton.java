package com.miretra.widgets.actions;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * A toggle button that stands for one of several entries: a click on it toggles it and runs the
 * entry shown, a press on its arrow (or the popup trigger) lists the entries, and choosing one runs
 * that one. While an entry chosen from the list runs, {@link #passThrough} is set: the button has
 * not toggled.
 */
public class DropDownToggleButton extends JToggleButton {

  private static final int ARROW_WIDTH = 10;

  private final JPopupMenu popup = new JPopupMenu();

  private MenuEntry current;

  /** Set while an entry chosen from the list runs, rather than one run by a click on the button. */
  public boolean passThrough = false;

  public DropDownToggleButton(MenuEntry entry, String toolTip) {
    setFocusable(false);
    setToolTipText(toolTip);
    setComponentPopupMenu(popup);
    applyAction(entry);
    addEntry(entry);
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        current.actionPerformed(new ActionEvent(current, ActionEvent.ACTION_PERFORMED, current.getText()));
      }
    });
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        if (isEnabled() && e.getX() >= getWidth() - ARROW_WIDTH)
          popup.show(DropDownToggleButton.this, 0, getHeight());
      }
    });
  }

  /** Lists the entry in the drop-down, its item enabled as the entry is. */
  public void addEntry(final MenuEntry entry) {
    final JMenuItem item = new JMenuItem(entry.getText(), entry.getIcon());
    item.setToolTipText(entry.getToolTip());
    item.setEnabled(entry.isEnabled());
    entry.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        item.setEnabled(entry.isEnabled());
      }
    });
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        passThrough = true;
        try {
          entry.actionPerformed(new ActionEvent(entry, ActionEvent.ACTION_PERFORMED, entry.getText()));
        } finally {
          passThrough = false;
        }
      }
    });
    popup.add(item);
  }

  /** Makes the entry the one the button shows and runs, at once. */
  public void applyAction(Action entry) {
    current = (MenuEntry) entry;
    setIcon(current.getIcon());
    setText(current.getIcon() == null ? current.getText() : null);
  }

  /** Makes the entry the one the button shows and runs, once the event being handled is done. */
  public void setActionAsync(final MenuEntry entry) {
    current = entry;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        applyAction(entry);
      }
    });
  }

  /** Clicks in the arrow's width at the right only open the list: the button keeps its state. */
  protected void fireActionPerformed(ActionEvent event) {
    java.awt.Point at = getMousePosition();
    if (at == null || at.x < getWidth() - ARROW_WIDTH)
      super.fireActionPerformed(event);
    else
      setSelected(!isSelected());
  }

  public java.awt.Dimension getPreferredSize() {
    java.awt.Dimension size = super.getPreferredSize();
    return new java.awt.Dimension(size.width + ARROW_WIDTH, size.height);
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    int x = getWidth() - ARROW_WIDTH + 2, y = getHeight() / 2 - 1;
    g.setColor(isEnabled() ? getForeground() : getBackground().darker());
    g.fillPolygon(new int[] { x, x + 6, x + 3 }, new int[] { y, y, y + 3 }, 3);
  }
}
