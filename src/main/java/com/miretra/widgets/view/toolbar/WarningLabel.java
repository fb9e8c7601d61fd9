package com.miretra.widgets.view.toolbar;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * An icon that warns of something, with the warning as its tool tip. It is visible while it is
 * shown.
 */
public class WarningLabel extends JLabel {

  private boolean shown = false;

  public WarningLabel(Icon icon, String warning) {
    super(icon);
    setToolTipText(warning);
  }

  public boolean isShown() {
    return shown;
  }

  public void setShown(boolean shown) {
    this.shown = shown;
    updateVisibility();
  }

  /**
   * Shows the label while the warning holds.
   */
  public void updateVisibility() {
    setVisible(shown);
  }
}
