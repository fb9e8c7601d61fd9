package com.miretra.widgets.layering.actions;

/**
 * Opens and closes the cells of a layering viewer: a closed cell hides its nested grid.
 */
public class LabelHelper {

  private final LayeringViewer viewer;

  public LabelHelper(LayeringViewer viewer) {
    this.viewer = viewer;
  }

  /**
   * Expands or collapses the cell's nested grid and shows the diagram again.
   */
  public void setExpanded(LayerCell cell, boolean expanded) {
    if (cell.getModel().isExpanded() == expanded)
      return;
    cell.getModel().setExpanded(expanded);
    viewer.rebuild();
  }
}
