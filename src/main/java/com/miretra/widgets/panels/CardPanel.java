package com.miretra.widgets.panels;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * A panel that shows one of its components at a time; showing a component adds it if needed.
 */
public class CardPanel extends JPanel {

  private final CardLayout cards = new CardLayout();

  public CardPanel() {
    setLayout(cards);
  }

  public void show(Component component) {
    if (component.getParent() != this) add(component, Integer.toHexString(System.identityHashCode(component)));
    cards.show(this, Integer.toHexString(System.identityHashCode(component)));
  }
}
