package com.miretra.widgets.layering.actions;

import edu.umd.cs.piccolo.event.PInputEvent;

import java.awt.geom.Point2D;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * What the mouse handler of a diagram canvas works on: the canvas's nodes under the pointer
 * (points in canvas coordinates), its selection and hover, and the path drawn from a cell while
 * in path mode.
 */
public class DiagramView {

  /**
   * Shows or hides what a visibility marker stands for.
   */
  public interface VisibilityHandler {
    /** @param all whether the toggle key was down */
    void toggleVisibility(VisibilityMarkerNode marker, boolean all);
  }

  public final DiagramCanvas canvas;

  /** Set while a path is drawn from {@link #pathStart}. */
  public boolean pathMode = false;

  public LayeredNode pathStart;

  public VisibilityHandler visibilityHandler;

  private Point2D pathPoint;

  public DiagramView(DiagramCanvas canvas) {
    this.canvas = canvas;
  }

  public JComponent getComponent() {
    return canvas;
  }

  /**
   * @param p a point in canvas coordinates
   * @return the innermost node there, or null
   */
  public LayeredNode findNodeAt(Point2D p) {
    return canvas.findNodeAt(canvas.getCamera().localToView((Point2D) p.clone()));
  }

  public LayeredNode itemAt(int x, int y) {
    return findNodeAt(new Point2D.Double(x, y));
  }

  /** A double click: the listeners are told of the node under the pointer. */
  public void activate(Object event) {
    PInputEvent e = (PInputEvent) event;
    LayeredNode node = findNodeAt(e.getCanvasPosition());
    if (node != null)
      canvas.fireDoubleClicked(node, e.isControlDown() || e.isMetaDown());
  }

  /** A slow second click on a selected cell renames it. */
  public void renameItem(Object event) {
    LayeredNode node = findNodeAt(((PInputEvent) event).getCanvasPosition());
    if (node instanceof LayerCell && node.isSelected())
      canvas.fireRename(node);
  }

  public void setHovered(LayeredNode node) {
    canvas.setHovered(node);
  }

  /** Highlights the nodes together, such as a marker and its item; the first is hovered. */
  public void highlightNodes(LayeredNode[] nodes) {
    canvas.setHovered(nodes.length > 0 ? nodes[0] : null,
        nodes.length > 1 ? Arrays.copyOfRange(nodes, 1, nodes.length) : new LayeredNode[0]);
  }

  /**
   * @param extend whether the shift key extends the selection (kept for the callers; replace
   *          decides it)
   */
  public void selectNode(LayeredNode node, boolean select, boolean replace, boolean extend,
      boolean notify) {
    selectNodes(node != null ? new LayeredNode[] { node } : new LayeredNode[0], select, replace,
        extend, notify);
  }

  public void selectNodes(LayeredNode[] nodes, boolean select, boolean replace, boolean extend,
      boolean notify) {
    canvas.selectNodes(nodes, select, replace, notify);
  }

  public void setPathStart(LayeredNode node) {
    pathStart = node;
  }

  public void setPathPoint(Point2D p) {
    pathPoint = p;
  }
}
