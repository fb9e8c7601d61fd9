package com.miretra.widgets.resources;

import com.miretra.foundation.model.Relationship;
import com.miretra.widgets.icons.Palette;

import javax.swing.Icon;

/**
 * Finds the icons of a palette that stand for model objects: a relation shows whether it carries
 * any dependency.
 */
public class PathFinder {

  private final Palette palette;

  private PathFinder(Palette palette) {
    this.palette = palette;
  }

  public static PathFinder forPalette(Palette palette) {
    return new PathFinder(palette);
  }

  /**
   * The icon of a relation, or null without a palette.
   */
  public Icon iconFor(Relationship relation) {
    if (palette == null || relation == null)
      return null;
    return palette.getIcon(relation.getLinkCount() > 0 ? "all-dependencies.gif"
        : "dependencies-none.gif");
  }
}
