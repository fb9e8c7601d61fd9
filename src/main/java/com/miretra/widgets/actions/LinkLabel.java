/*
 * A label that fires to its listeners when clicked, but only while its own link flag is on. The
 * flag also sets the colour, the cursor and the underline. The Action constructor registers the
 * action as a listener and keeps the flag in step with the action's "enabled" property.
 */
package com.miretra.widgets.actions;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.event.EventListenerList;

/**
 * A label drawn as a hyperlink that fires an action event when clicked while enabled.
 */
public class LinkLabel extends JLabel {

  private static final Color LINK_COLOR = new Color(0, 0, 0xCC);

  private final EventListenerList actionListeners = new EventListenerList();

  private final String text;

  /**
   * This flag is separate from the component's own enabled state; only it gates clicks and
   * styling.
   */
  private boolean linkEnabled = true;

  public LinkLabel(String text) {
    this.text = text;
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // The flag is read at click time, so turning the link off stops later clicks with no need
        // to remove the listener.
        if (linkEnabled) fireActionPerformed();
      }
    });
    // The text is never passed to super, so without this call the label would start blank.
    updateText();
  }

  /**
   * The label shows the action's name, follows its enabled state and performs it when clicked.
   */
  public LinkLabel(final Action action) {
    this((String) action.getValue(Action.NAME));
    addActionListener(action);
    setLinkEnabled(action.isEnabled());
    action.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // Only "enabled" changes are followed; a later name change leaves the shown text as it
        // was.
        if ("enabled".equals(evt.getPropertyName())) setLinkEnabled(action.isEnabled());
      }
    });
  }

  public void addActionListener(ActionListener listener) {
    actionListeners.add(ActionListener.class, listener);
  }

  public void setLinkEnabled(boolean enabled) {
    this.linkEnabled = enabled;
    setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    updateText();
  }

  private void updateText() {
    setForeground(linkEnabled ? LINK_COLOR : Color.GRAY);
    // When enabled, "Open" is shown as "<html><u>Open</u></html>"; when disabled, it is shown
    // plain and grey.
    setText(linkEnabled ? "<html><u>" + text + "</u></html>" : text);
  }

  protected void fireActionPerformed() {
    // The event's source is the label and its command is the plain, unwrapped text.
    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, text);
    ActionListener[] listeners = actionListeners.getListeners(ActionListener.class);
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].actionPerformed(event);
    }
  }
}
