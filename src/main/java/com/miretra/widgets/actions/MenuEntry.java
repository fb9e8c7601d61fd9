package com.miretra.widgets.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * A Swing action that describes one menu item or tool button (its text, icon and tool-tip) and
 * hands the work to its {@link EntryHandler}. It can carry a data object for the handler.
 */
public class MenuEntry extends AbstractAction {

  private EntryHandler handler;

  private Object data;

  public MenuEntry(String text) {
    super(text);
  }

  public MenuEntry(String text, Icon icon) {
    super(text, icon);
  }

  /**
   * Calls the handler with this entry; without a handler nothing happens.
   */
  public void actionPerformed(ActionEvent e) {
    if (handler != null) handler.perform(this);
  }

  /**
   * Runs the entry as a click on it does, when it is enabled.
   */
  public void execute() {
    if (isEnabled()) actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText()));
  }

  /**
   * Lets the key run this entry while the window that holds the component has the focus.
   */
  public void bindKey(KeyStroke key, JComponent component) {
    component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, this);
    component.getActionMap().put(this, this);
  }

  public EntryHandler getHandler() {
    return handler;
  }

  public void setHandler(EntryHandler handler) {
    this.handler = handler;
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }

  public String getText() {
    return (String) getValue(NAME);
  }

  public void setText(String text) {
    putValue(NAME, text);
  }

  public Icon getIcon() {
    return (Icon) getValue(SMALL_ICON);
  }

  public void setIcon(Icon icon) {
    putValue(SMALL_ICON, icon);
  }

  public String getToolTip() {
    return (String) getValue(SHORT_DESCRIPTION);
  }

  public void setToolTip(String text) {
    putValue(SHORT_DESCRIPTION, text);
  }
}
