package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.layering.operation.ExpandCollapseAction;

/**
 * What a double click on a cell of a diagram canvas does. A cell that offers no expand or collapse
 * (its action label is empty under the pattern provider) is left alone, as are all cells when
 * expanding is off; the others go to {@link #onCellDoubleClicked}.
 */
public abstract class DiagramCanvasBase {

  private final LayeringModel patternProvider;

  private final boolean expandable;

  public DiagramCanvasBase(LayeringModel patternProvider, boolean expandable) {
    this.patternProvider = patternProvider;
    this.expandable = expandable;
  }

  /**
   * @param toggle whether the toggle key was down (or the right button used)
   */
  public void handleCellDoubleClick(LayerCell cell, boolean toggle) {
    if (expandable && cell != null && cell.getModel() != null
        && ExpandCollapseAction.getActionLabel(cell.getModel(), patternProvider).length() > 0)
      onCellDoubleClicked(cell, toggle);
  }

  protected abstract void onCellDoubleClicked(LayerCell cell, boolean isRightClick);
}
