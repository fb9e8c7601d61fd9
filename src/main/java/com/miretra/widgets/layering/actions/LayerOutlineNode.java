/*
 * Draws a black connector from the owner widget's outline target cell to a one-pixel point. The
 * line is solid when unscaled and fine-dashed when scaled. showOutline, outlineTarget and
 * outlinePoint are read from the owning CellWidget on each call, and painting and path updates
 * happen only while all three allow it.
 */
package com.miretra.widgets.layering.actions;

import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/*
 * LayerOutlineNode:
 * outlines target item within the canvas coordinate system
 */
public class LayerOutlineNode extends ConnectorNode {
  final CellWidget owner;
  
  public LayerOutlineNode(CellWidget owner) {
    super(owner.settings);
    this.owner = owner;
  }
  
  @Override
  public void paint(PPaintContext renderContext) {
    
    // Painting is skipped when the outline flag is off or either end is missing.
    if (canDrawOutline())
      super.paint(renderContext);
  }
  
  @Override
  protected void applyStyle(Graphics2D g2, boolean scaled) {
    g2.setPaint(Color.BLACK);
    if (!scaled)
      g2.setStroke(plainStrokes[0]);
    else
      g2.setStroke(fineDashStrokes[0]);
    
  }
  
  @Override
  public void updatePath() {
    // The path is recomputed and invalidated only while the outline can be drawn. Otherwise the
    // previous path is left untouched.
    if (canDrawOutline()) {
      super.updatePath();
      invalidateFullBounds();
      invalidateLayout();
      invalidatePaint();
      repaint();
    }

  }
  
  @Override
  protected Rectangle getStartBounds() {
    // The target must be a LayerCell, and its integer bounding rectangle serves as the start.
    if (owner.showOutline && owner.outlineTarget != null)
      return ((LayerCell) owner.outlineTarget).getBounds().getBounds();
    else
      return null;
  }
  
  @Override
  protected Rectangle getEndBounds() {
    // The point is truncated to ints as a 1x1 rectangle, so (10.7, 4.2) becomes Rectangle(10, 4,
    // 1, 1).
    if (owner.showOutline && owner.outlinePoint != null)
      return new Rectangle((int) owner.outlinePoint.getX(), (int) owner.outlinePoint.getY(), 1,
          1);
    else
      return null;
  }
  
  private boolean canDrawOutline() {
    if (owner.showOutline && owner.outlineTarget != null && owner.outlinePoint != null)
      return true;

    return false;
  }
}
