/*
 * Wizard page offering exactly two choices as HTML radio buttons in one ButtonGroup, with the
 * first one selected at start and an optional notice label below. Every button action and every
 * programmatic change refreshes the page. getError is always null, so this page never disables the
 * dialog's OK.
 */
package com.miretra.widgets.wizard;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public abstract class RadioChoicePanel extends WizardPage implements ActionListener {

  private final JRadioButton[] radioButtons = new JRadioButton[2];
  protected Box optionBox;

  public RadioChoicePanel(String title1, String desc1, String title2, String desc2, String notice) {
    super(true);
    setLayout(new BorderLayout());
    radioButtons[0] = new HtmlRadioButton(title1, desc1);
    radioButtons[1] = new HtmlRadioButton(title2, desc2);
    ButtonGroup bg = new ButtonGroup();

    optionBox = Box.createVerticalBox();
    for (int i = 0; i < 2; i++) {
      bg.add(radioButtons[i]);

      // A 10-pixel strut is added only before the second button, separating the two choices.
      if (i==1) {
        optionBox.add(Box.createVerticalStrut(10));
      }
      optionBox.add(radioButtons[i]);

      radioButtons[i].addActionListener(this);
    }
    radioButtons[0].setSelected(true);

    add(optionBox, BorderLayout.NORTH);
    if (notice != null) {
      add(new JLabel(notice), BorderLayout.SOUTH);
    }
    refresh();
  }

  public boolean isFirstSelected() {
    return radioButtons[0].isSelected();
  }

  public void setFirstSelected(boolean value) {
    // Acts only on a real change. Selecting the other button in the group deselects the current
    // one; e.g. passing false selects index 1.
    if (value != isFirstSelected()) {
      radioButtons[value ? 0 : 1].setSelected(true);
      refresh();
    }
  }

  public String getError() {
    return null;
  }

  public void onChange() {

  }

  public void actionPerformed(ActionEvent e) {
    refresh();
  }

  public static class HtmlRadioButton extends JRadioButton {

    public HtmlRadioButton(String title, String desc) {
      super("<html>" + title + "<br>" + desc);
      setVerticalTextPosition(JRadioButton.TOP);
    }

    /**
     * Always reports no focus, so any painting that checks hasFocus draws the button as unfocused.
     */
    public boolean hasFocus() {
      return false;
    }
  }


}
