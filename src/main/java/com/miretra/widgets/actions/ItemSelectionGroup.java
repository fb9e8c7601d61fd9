package com.miretra.widgets.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * A group of radio buttons or radio menu items, each standing for an item; choosing a button
 * selects its item and tells the listener.
 */
public class ItemSelectionGroup {

  private final SelectionListener listener;

  private final ButtonGroup group = new ButtonGroup();

  private final List buttons = new ArrayList();

  private final List items = new ArrayList();

  public ItemSelectionGroup(SelectionListener listener) {
    this.listener = listener;
  }

  /**
   * Adds the button to the group for the item.
   */
  public void register(AbstractButton button, final Object item) {
    group.add(button);
    buttons.add(button);
    items.add(item);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        listener.itemSelected(item);
      }
    });
  }

  public Object getItem(int index) {
    return items.get(index);
  }

  /**
   * Selects the item's button and tells the listener; an unknown item changes nothing.
   */
  public void setSelected(Object item) {
    int index = items.indexOf(item);
    if (index < 0) return;
    ((AbstractButton) buttons.get(index)).setSelected(true);
    listener.itemSelected(item);
  }
}
