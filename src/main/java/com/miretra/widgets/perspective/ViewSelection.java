package com.miretra.widgets.perspective;

/**
 * A selection made in a view; its source is the view or item it was made in.
 */
public class ViewSelection implements Selection {

  private final Object source;

  public ViewSelection(Object source) {
    this.source = source;
  }

  public Object getSource() {
    return source;
  }
}
