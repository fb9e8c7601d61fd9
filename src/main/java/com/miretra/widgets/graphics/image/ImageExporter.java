/*
 * Paints the component into an RGB image of its current size and writes it as PNG to the given
 * stream.
 */
package com.miretra.widgets.graphics.image;

import com.miretra.widgets.export.Exporter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Exports what a component shows as a PNG image of the component's size.
 */
public class ImageExporter extends Exporter {

  private final Component view;

  public ImageExporter(Component view) {
    this.view = view;
  }

  public String getFormatName() {
    return "PNG image";
  }

  public String getExtension() {
    return "png";
  }

  public void export(OutputStream out) throws Exception {
    // A component that is not laid out yet is 0 wide or high, which BufferedImage rejects;
    // clamping turns 0x300 into 1x300.
    int w = Math.max(1, view.getWidth());
    int h = Math.max(1, view.getHeight());
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    try {
      // The image has no alpha, so a white fill keeps unpainted areas from staying black.
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, w, h);
      view.paint(g);
    } finally {
      g.dispose();
    }
    ImageIO.write(image, "png", out);
  }
}
