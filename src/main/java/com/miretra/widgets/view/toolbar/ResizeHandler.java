package com.miretra.widgets.view.toolbar;

import edu.umd.cs.piccolo.PCanvas;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Keeps a diagram fitted to its window while the window is resized, and has the window repaint.
 */
public class ResizeHandler extends ComponentAdapter {

  /**
   * The window that holds the canvas.
   */
  public interface Target {
    void repaintAll();
  }

  private final PCanvas canvas;

  private final Target target;

  private final ZoomControl zoom;

  public ResizeHandler(PCanvas canvas, Target target, ZoomControl zoom) {
    this.canvas = canvas;
    this.target = target;
    this.zoom = zoom;
  }

  public void componentResized(ComponentEvent e) {
    if (zoom != null)
      zoom.refit();
    target.repaintAll();
  }
}
