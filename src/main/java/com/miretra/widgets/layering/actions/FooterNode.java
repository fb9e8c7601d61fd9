package com.miretra.widgets.layering.actions;

import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JLabel;

/**
 * The footer of a cell: the number of cells nested in it, drawn at its right edge while counts
 * are shown.
 */
public class FooterNode extends LayeredNode {

  private DiagramCanvas owner;

  LayerCell item;

  JLabel label = null;

  @Override
  void release() {
    owner = null;
    item = null;
  }

  public FooterNode(DiagramCanvas canvas, CellWidget registry, LayerCell item, int order) {
    this.owner = canvas;
    this.item = item;
    this.order = order;
    if (item.getModel().hasNestedGrid() && registry.settings.isShowCounts()) {
      label = new JLabel("(" + item.getModel().getNestedGrid().getCells(false).size() + ")");
      label.setSize(label.getPreferredSize());
    }
  }

  @Override
  public Object getModelObject() {
    return null;
  }

  /**
   * The width the footer adds to its cell.
   */
  public int getContentWidth() {
    return label != null ? label.getPreferredSize().width + 4 : 0;
  }

  /**
   * Places the footer at the right edge of the cell bounds.
   */
  public void positionIn(Rectangle cellBounds) {
    if (label == null)
      return;
    Dimension size = label.getPreferredSize();
    updateBounds(new Rectangle(cellBounds.x + cellBounds.width - size.width - 2, cellBounds.y
        + (cellBounds.height - size.height) / 2, size.width, size.height));
  }

  public void paint(PPaintContext paintCtx) {
    if (owner == null || label == null)
      return;
    label.setForeground(item.view.getForegroundFor(item));
    owner.rendererPane.paintComponent(paintCtx.getGraphics(), label, owner, (int) getX(),
        (int) getY(), (int) getWidth(), (int) getHeight(), true);
  }
}
