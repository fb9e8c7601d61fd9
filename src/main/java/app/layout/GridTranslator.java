/*
 * Runs the child layout on the whole graph, then splits the graph into connected components and
 * measures a box for each. The boxes are then packed left to right in rows. The row width is the
 * square root of the total padded area of the boxes, so the result is roughly square. The spacing
 * and label settings only affect this packing, which runs after the child layout.
 */
package app.layout;

import app.geometry.Point2;
import app.geometry.Rectangle2;
import graph.algorithms.Connectivity;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Layout stage that runs its child on the whole graph and then sets the connected components out
 * in a grid of rows, left to right, the given spacings apart.
 */
public class GridTranslator extends AbstractLayoutStage {

  private double horizontalSpacing = 20;
  private double verticalSpacing = 20;
  private boolean considerLabels;

  public void setHorizontalSpacing(double horizontalSpacing) {
    this.horizontalSpacing = horizontalSpacing;
  }

  public void setVerticalSpacing(double verticalSpacing) {
    this.verticalSpacing = verticalSpacing;
  }

  /** Whether the labels count to the box of a component. */
  public void setConsiderLabels(boolean considerLabels) {
    this.considerLabels = considerLabels;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    NodeList[] components = Connectivity.connectedComponents(graph);
    // With zero or one component there is nothing to arrange, so the child's coordinates stay as
    // they are.
    if (components.length < 2) {
      return;
    }
    double[][] boxes = new double[components.length][];
    double area = 0;
    for (int c = 0; c < components.length; c++) {
      boxes[c] = box(graph, components[c]);
      // Each box is grown by one spacing in each direction; for example, a box of 80 by 40 with
      // both spacings 20 adds 100 * 60 = 6000.
      area += (boxes[c][2] - boxes[c][0] + horizontalSpacing) * (boxes[c][3] - boxes[c][1] + verticalSpacing);
    }
    // Two such boxes give an area of 12000, so rowWidth is about 109.5.
    double rowWidth = Math.sqrt(area);
    double x = 0;
    double y = 0;
    double rowHeight = 0;
    for (int c = 0; c < components.length; c++) {
      double w = boxes[c][2] - boxes[c][0];
      double h = boxes[c][3] - boxes[c][1];
      // The x > 0 test places the first component of a row even if it is wider than rowWidth. In
      // the example, the first box goes to x = 0, and x becomes 100; 100 + 80 > 109.5, so the
      // second box starts a new row at y = 40 + 20 = 60.
      if (x > 0 && x + w > rowWidth) {
        x = 0;
        y += rowHeight + verticalSpacing;
        rowHeight = 0;
      }
      // Shifts the component so that its box's min corner lands on (x, y).
      move(graph, components[c], x - boxes[c][0], y - boxes[c][1]);
      x += w + horizontalSpacing;
      rowHeight = Math.max(rowHeight, h);
    }
  }

  /** minX, minY, maxX, maxY of the nodes, bends and (when considered) labels of a component. */
  private double[] box(LayoutGraph graph, NodeList nodes) {
    // Starts at inverted extremes so that the first added rectangle sets all four bounds.
    double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      add(b, graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v));
      for (int k = 0; considerLabels && k < graph.getNodeLabels(v).length; k++) {
        add(b, graph.getNodeLabels(v)[k].getBounds());
      }
      // Only out-edges are visited, so each edge is counted once, from its source node.
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        for (java.util.Iterator it = graph.getEdgePoints(ec.edge()).iterator(); it.hasNext();) {
          Point2 p = (Point2) it.next();
          add(b, p.getX(), p.getY(), 0, 0);
        }
        for (int k = 0; considerLabels && k < graph.getEdgeLabels(ec.edge()).length; k++) {
          add(b, graph.getEdgeLabels(ec.edge())[k].getBounds());
        }
      }
    }
    return b;
  }

  private static void add(double[] b, Rectangle2 r) {
    add(b, r.getX(), r.getY(), r.width(), r.height());
  }

  private static void add(double[] b, double x, double y, double w, double h) {
    b[0] = Math.min(b[0], x);
    b[1] = Math.min(b[1], y);
    b[2] = Math.max(b[2], x + w);
    b[3] = Math.max(b[3], y + h);
  }

  /** Moves the nodes of a component and the bends of their edges. */
  private static void move(LayoutGraph graph, NodeList nodes, double dx, double dy) {
    EdgeList edges = new EdgeList();
    // New bend lists are stored by edge index, so the array needs room for every edge of the
    // graph.
    Config[] bends = new Config[graph.edgeCount()];
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Config moved = new Config();
        // All shifted bend positions are collected before any node is translated, and they are
        // written back after the nodes have moved.
        for (java.util.Iterator it = graph.getLabelCollection(e).iterator(); it.hasNext();) {
          Point2 p = (Point2) it.next();
          moved.add(new Point2(p.getX() + dx, p.getY() + dy));
        }
        edges.add(e);
        bends[e.index()] = moved;
      }
    }
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      graph.translate(nc.node(), dx, dy);
    }
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      graph.setBendsFromList(ec.edge(), bends[ec.edge().index()]);
    }
  }
}
