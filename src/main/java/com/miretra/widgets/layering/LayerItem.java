/*
 * Handle on one cell as placed in the view. It gives the cell's grid row and column, model cell,
 * parent item, renderer and bounds, and the selection, highlight, collapse and visibility state
 * that LayerCellLabel reads when styling.
 */
package com.miretra.widgets.layering;

import com.miretra.foundation.layering.Cell;

import edu.umd.cs.piccolo.util.PBounds;

import java.awt.Rectangle;

/**
 * A way of referencing layout items on the view.
 */
public interface LayerItem {

  public abstract void applyBounds(Rectangle bds);

  public abstract int getRow();
  public abstract int getColumn();

  /**
   * LayerCellLabel reads the name, pattern, expansion, nesting and colours from this cell.
   */
  public abstract Cell getModel();
  public abstract boolean isSelected();
  public abstract boolean isCollapsed();
  public abstract boolean isVisible();
  public abstract LayerItem getParentItem();

  public abstract CellRenderer getRenderer();
  public abstract boolean isHighlighted();

  public abstract void addDependent(EditContext context);
  public abstract PBounds getBounds();

}
