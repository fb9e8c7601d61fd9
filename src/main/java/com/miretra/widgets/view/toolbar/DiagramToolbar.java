package com.miretra.widgets.view.toolbar;

import edu.umd.cs.piccolo.PCanvas;

/**
 * A toolbar that shows the state of a diagram canvas and is told when the diagram changes.
 */
public interface DiagramToolbar {

  /**
   * Shows the current state of the canvas.
   */
  void update(PCanvas canvas);
}
