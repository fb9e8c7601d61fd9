/*
 * Linear wizard over a fixed list of steps supplied by the caller. Each step's position decides
 * which step comes next and, when numbering is on, its "Step n" title. show loads the data into
 * every step before displaying. With sequential on, the user may finish early once every step
 * after the current one is complete.
 */
package com.miretra.widgets.wizard;

import java.awt.Component;
import java.util.List;

public class StepSequence extends WizardDialog {

  protected final List steps;
  private boolean numbered = false;
  private boolean sequential = false;

  public StepSequence(Component parent, List steps) {
    this(parent, steps, false);
  }

  public StepSequence(Component parent, List steps, boolean sequential) {
    super(parent);
    this.steps = steps;
    this.sequential = sequential;
    for (int i = 0; i < steps.size(); i++) {
      ((WizardPage) steps.get(i)).dialog = this;
    }
    fitDescriptions(steps);
  }

  /**
   * Loads the data into every step and then shows this dialog.
   */
  public void show(Object data) {
    this.data = data;
    for (int i = 0; i < steps.size(); i++) {
      ((WizardPage) steps.get(i)).loadData(data);
    }
    super.show(data);
  }


  protected WizardPage firstPage() {
    return (WizardPage) steps.get(0);
  }

  protected boolean hasNextPage() {
    return steps.indexOf(getCurrentPage()) < steps.size() - 1;
  }

  /**
   * Precondition: hasNextPage is true, else the index runs past the end.
   */
  protected WizardPage nextPage() {
    int idx = steps.indexOf(getCurrentPage());
    return (WizardPage) steps.get(idx + 1);
  }

  /**
   * On the last step the loop is empty, so a sequential sequence may finish there.
   */
  protected boolean canFinishEarly() {
    if (sequential) {
      for (int i = steps.indexOf(getCurrentPage()) + 1; i < steps.size(); i++) {
        if (!((WizardPage) steps.get(i)).isComplete()) {
          return false;
        }
      }
      return true;
    }
    return false;
  }


  /**
   * Numbered by the current page's index; e.g. index 0 gives "Step 1 - " followed by the title.
   */
  protected String getPageTitle(WizardPage wp) {
    if (numbered) {
      int idx = steps.indexOf(getCurrentPage());
      return "Step " + (idx + 1) + " - " + wp.getTitle();
    }
    return wp.getTitle();
  }

  public boolean isNumbered() {
    return numbered;
  }

  public void setNumbered(boolean numbered) {
    this.numbered = numbered;
  }

  public boolean isSequential() {
    return sequential;
  }

  public void setSequential(boolean sequential) {
    this.sequential = sequential;
  }
}
