package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.Grid;
import com.miretra.widgets.layering.LayerItem;

import edu.umd.cs.piccolo.PNode;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of one grid on the layered diagram: for each row of the owner cell's nested grid, its
 * cells with a gap node before, between and after them. Lays the rows out one under another.
 */
public class LayoutContext {

  static final int INNER_GAP = 8, OUTER_GAP = 4, ROW_GAP = 4;

  final DiagramCanvas canvas;

  final CellWidget registry;

  /** Depth given to the nodes of this grid. */
  final int childDepth;

  private final LayerCell owner;

  /** One list of nodes (LayerItems) per row. */
  private final List rows = new ArrayList();

  /**
   * Builds the nodes of the owner's nested grid under parent. With no owner the context holds no
   * nodes; it then serves a top-level cell.
   */
  public LayoutContext(DiagramCanvas canvas, CellWidget registry, LayerCell owner,
      int childDepth, PNode parent) {
    this(canvas, registry, owner, owner != null ? owner.getModel().getNestedGrid() : null,
        childDepth, parent);
  }

  /**
   * Builds the nodes of a diagram's top grid under parent.
   */
  public LayoutContext(DiagramCanvas canvas, CellWidget registry, Grid grid, int childDepth,
      PNode parent) {
    this(canvas, registry, null, grid, childDepth, parent);
  }

  private LayoutContext(DiagramCanvas canvas, CellWidget registry, LayerCell owner, Grid grid,
      int childDepth, PNode parent) {
    this.canvas = canvas;
    this.registry = registry;
    this.owner = owner;
    this.childDepth = childDepth;
    if (grid != null)
      build(grid, parent);
  }

  private void build(Grid grid, PNode parent) {
    for (int r = 0; r < grid.getRowCount(); r++) {
      CellGroup group = grid.getRow(r);
      List row = new ArrayList();
      Cell previous = null;
      for (int c = 0; c < group.getCellCount(); c++) {
        Cell cell = group.getCell(c);
        row.add(new BetweenCellsNode(this, previous, cell, parent));
        row.add(new LayerCell(this, cell, false, parent, true));
        previous = cell;
      }
      row.add(new BetweenCellsNode(this, previous, null, parent));
      rows.add(row);
    }
  }

  public LayerItem getOwner() {
    return owner;
  }

  public List getRows() {
    return rows;
  }

  /**
   * Places the rows from the top-left corner (x, bounds.y); each item gets its own width and the
   * height of its row.
   */
  public void layout(int x, Rectangle bounds) {
    int y = bounds.y;
    for (int r = 0; r < rows.size(); r++) {
      List row = (List) rows.get(r);
      int h = rowHeight(row);
      int cx = x;
      for (int i = 0; i < row.size(); i++) {
        LayerItem item = (LayerItem) row.get(i);
        int w = item.getColumn();
        item.applyBounds(new Rectangle(cx, y, w, h));
        cx += w;
      }
      y += h + ROW_GAP;
    }
  }

  private int rowHeight(List row) {
    int h = getRowHeight();
    for (int i = 0; i < row.size(); i++) {
      int ih = ((LayerItem) row.get(i)).getRow();
      if (ih > h)
        h = ih;
    }
    return h;
  }

  /**
   * The height of all rows with the gaps between them.
   */
  public int getLabelHeight() {
    int h = 0;
    for (int r = 0; r < rows.size(); r++)
      h += rowHeight((List) rows.get(r)) + ROW_GAP;
    return h;
  }

  /**
   * The width of the widest row.
   */
  public int getLabelWidth() {
    int w = 0;
    for (int r = 0; r < rows.size(); r++) {
      List row = (List) rows.get(r);
      int rw = 0;
      for (int i = 0; i < row.size(); i++)
        rw += ((LayerItem) row.get(i)).getColumn();
      if (rw > w)
        w = rw;
    }
    return w;
  }

  /**
   * The height of an empty row, and of the gap nodes.
   */
  public int getRowHeight() {
    return LayerCell.DEFAULT_HEIGHT;
  }

  public int getInnerGapWidth() {
    return INNER_GAP;
  }

  public int getOuterGapWidth() {
    return OUTER_GAP;
  }
}
