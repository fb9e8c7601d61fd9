package app.layout;

import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Base of the layout stages that place nodes on a grid: the core layouter runs first, then each
 * node is moved so that its center lies on the nearest grid point. A grid size of 0 or less
 * leaves the core layouter's result as it is.
 */
public abstract class AbstractGridLayouter extends AbstractLayoutStage {

  private double gridSize = 10;
  private boolean autoSize;

  protected AbstractGridLayouter() {
  }

  protected AbstractGridLayouter(LayouterKeys coreLayouter) {
    super(coreLayouter);
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    if (gridSize <= 0) {
      return;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Point2 c = graph.getCenter(nc.node());
      graph.setCenterCoords(nc.node(), Math.round(c.getX() / gridSize) * gridSize,
          Math.round(c.getY() / gridSize) * gridSize);
    }
  }

  public double getGridSize() {
    return gridSize;
  }

  public void setGridSize(double gridSize) {
    this.gridSize = gridSize;
  }

  /** Whether group bounds take the labels into account when they are computed. */
  public boolean useAutoSize() {
    return autoSize;
  }

  public void setAutoSize(boolean autoSize) {
    this.autoSize = autoSize;
  }

  /**
   * Moves the nodes and the bend points of the edges so that the upper left corner of
   * <code>area</code> comes to lie at <code>location</code>.
   */
  protected void placeGroup(LayoutGraph graph, NodeList nodes, EdgeList edges, Point2 location,
      Rectangle2 area) {
    double dx = location.getX() - area.getX();
    double dy = location.getY() - area.getY();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      graph.translate(nc.node(), dx, dy);
    }
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      LayoutPath path = graph.getLabelLayout(ec.edge());
      for (int i = 0; i < path.getPointCount(); i++) {
        Point2 p = path.getPoint(i);
        path.setPoint(i, p.getX() + dx, p.getY() + dy);
      }
    }
  }
}
