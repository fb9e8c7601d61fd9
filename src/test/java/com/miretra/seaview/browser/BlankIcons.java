package com.miretra.seaview.browser;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import com.miretra.widgets.icons.Palette;

/** Test theme: every icon is one blank pixel, so the browser's actions build without the icon files. */
public class BlankIcons implements Palette {

  public ImageIcon getIcon(String name) {
    return new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
  }

  public ImageIcon getIcon(String name, int width, int height) {
    return getIcon(name);
  }
}
