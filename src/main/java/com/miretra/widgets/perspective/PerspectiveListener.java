package com.miretra.widgets.perspective;

/**
 * Hears when the perspective shown changes and when the selection in it changes.
 */
public interface PerspectiveListener {

  public void perspectiveChanged(Perspective oldPerspective, Perspective newPerspective);

  public void selectionChanged(Selection selection);
}
