package com.miretra.widgets.graphview;

/**
 * A selection made in a view, together with the column it originated
 * from, the path finder it belongs to and a direction flag.
 */
public class Selection {

  /**
   * Immutable. column may be null, and ViewOptions.propagateSelection accepts that.
   */
  private final ViewListener column;
  private final PathFinder row;
  private final boolean ascending;

  public Selection(ViewListener column, PathFinder row, boolean ascending) {
    this.column = column;
    this.row = row;
    this.ascending = ascending;
  }

  /**
   * Gets the column where this selection was originated.
   */
  public ViewListener getColumn() {
    return column;
  }

  /**
   * Gets the selected graph context that this selection is for.
   */
  public PathFinder getRow() {
    return row;
  }

  /**
   * Returns the direction flag of this selection.
   */
  public boolean isAscending() {
    return ascending;
  }
}
