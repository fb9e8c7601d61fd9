package app.layout;

import app.geometry.Rectangle2;
import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * How far the labels of a node reach out of its box on each side. The label boxes are the ones
 * under {@link LayoutKeys#nodeLabelLayoutKey}, relative to the node's upper left corner.
 */
public class LabelInsets {
  public double top;
  public double left;
  public double bottom;
  public double right;

  public LabelInsets(double top, double left, double bottom, double right) {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  /**
   * The insets of the node's labels; all four are 0 for a node without labels.
   */
  public static LabelInsets getInsets(LayoutGraph graph, Node node) {
    LabelInsets insets = new LabelInsets(0, 0, 0, 0);
    DataMap labels = graph.getDataProvider(LayoutKeys.nodeLabelLayoutKey);
    LabelBox[] boxes = labels == null ? null : (LabelBox[]) labels.get(node);
    if (boxes != null) {
      double w = graph.getWidth(node), h = graph.getHeight(node);
      for (int i = 0; i < boxes.length; i++) {
        LabelBox b = boxes[i];
        insets.left = Math.max(insets.left, -b.getX());
        insets.top = Math.max(insets.top, -b.getY());
        insets.right = Math.max(insets.right, b.getX() + b.getWidth() - w);
        insets.bottom = Math.max(insets.bottom, b.getY() + b.getHeight() - h);
      }
    }
    return insets;
  }

  /** Same as {@link #getInsets(LayoutGraph, Node)}. */
  public static LabelInsets getLabelInsets(LayoutGraph graph, Node node) {
    return getInsets(graph, node);
  }

  /** The node's box grown by the insets of its labels. */
  public static Rectangle2 getLabelBox(LayoutGraph graph, Node node) {
    LabelInsets insets = getInsets(graph, node);
    return new Rectangle2(graph.getX(node) - insets.left, graph.getY(node) - insets.top,
        graph.getWidth(node) + insets.left + insets.right, graph.getHeight(node) + insets.top + insets.bottom);
  }

  /** Whether any node of the graph has labels. */
  public static boolean hasLabels(LayoutGraph graph) {
    DataMap labels = graph.getDataProvider(LayoutKeys.nodeLabelLayoutKey);
    if (labels != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        LabelBox[] boxes = (LabelBox[]) labels.get(nc.node());
        if (boxes != null && boxes.length > 0) {
          return true;
        }
      }
    }
    return false;
  }
}
