package com.miretra.widgets.canvas.tools;

import edu.umd.cs.piccolo.PCanvas;

import java.awt.Image;

/**
 * Takes the picture of what a Piccolo canvas shows, for copying to the clipboard.
 */
public class CanvasHighlighter {

  private final PCanvas canvas;

  public CanvasHighlighter(PCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * @return the picture of the canvas's whole layer, or null when it is empty
   */
  public Image toImage() {
    if (canvas.getLayer().getFullBoundsReference().isEmpty())
      return null;
    return canvas.getLayer().toImage();
  }
}
