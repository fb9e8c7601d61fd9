package com.miretra.widgets.view.toolbar;

import edu.umd.cs.piccolo.PCamera;
import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.util.PBounds;

/**
 * Zooms the camera of a canvas in steps, or fits the whole diagram into the window. While fitting
 * is on, every resize fits the diagram again.
 */
public class ZoomControl {

  static final double STEP = 1.25, MIN = 0.1, MAX = 8;

  private final PCanvas canvas;

  private boolean fitting = false;

  private ZoomControl(PCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * The zoom control of a canvas; every caller shares the one kept on the canvas.
   */
  public static ZoomControl of(PCanvas canvas) {
    ZoomControl zoom = (ZoomControl) canvas.getClientProperty(ZoomControl.class);
    if (zoom == null) {
      zoom = new ZoomControl(canvas);
      canvas.putClientProperty(ZoomControl.class, zoom);
    }
    return zoom;
  }

  public double getScale() {
    return canvas.getCamera().getViewScale();
  }

  public void zoomIn() {
    setScale(getScale() * STEP);
  }

  public void zoomOut() {
    setScale(getScale() / STEP);
  }

  /**
   * Sets the scale, kept between MIN and MAX, around the centre of the view; fitting ends.
   */
  public void setScale(double scale) {
    fitting = false;
    scale = Math.max(MIN, Math.min(MAX, scale));
    PCamera camera = canvas.getCamera();
    PBounds view = camera.getViewBounds();
    camera.scaleViewAboutPoint(scale / camera.getViewScale(), view.getCenterX(), view.getCenterY());
  }

  /**
   * Shows the whole diagram, and keeps doing so on resizes.
   */
  public void fit() {
    fitting = true;
    refit();
  }

  /**
   * Fits the diagram again if fitting is on.
   */
  public void refit() {
    if (!fitting)
      return;
    PBounds content = canvas.getLayer().getFullBoundsReference();
    if (content.isEmpty() || canvas.getWidth() <= 0 || canvas.getHeight() <= 0)
      return;
    canvas.getCamera().setViewBounds(content);
  }
}
