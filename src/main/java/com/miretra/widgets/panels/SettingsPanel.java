package com.miretra.widgets.panels;

import com.miretra.widgets.wizard.WizardPage;

/**
 * A page that edits part of a project's settings, shown in the project wizard or on its own.
 */
public abstract class SettingsPanel extends WizardPage {

  public SettingsPanel(boolean complete) {
    super(complete);
  }
}
