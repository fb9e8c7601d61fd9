package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import app.geometry.Rectangle2;

/**
 * The cell partition of the routing area: the lines through the borders of all obstacles cut the
 * area into a grid of rectangular cells. A cell lies either fully inside or fully outside each
 * obstacle. Each new cell is announced to the listeners.
 */
class CellPartition implements RouterPlugin, PathObservable {

  private final List listeners = new ArrayList();
  private Rectangle2 bounds;
  private double[] xs;
  private double[] ys;
  private RoutingNode[][] cells;
  private List obstacles;

  public void addListener(final PathListener listener) {
    listeners.add(listener);
  }

  public void removeListener(final PathListener listener) {
    listeners.remove(listener);
  }

  /** Builds the cells for the given obstacles (a list of {@link BoundsOwner}s) within the bounds. */
  public void routeEdges(final List edges, final Rectangle2 pendingEdgesBounds) {
    this.bounds = pendingEdgesBounds;
    this.obstacles = new ArrayList(edges);
    final TreeSet xSet = new TreeSet(), ySet = new TreeSet();
    xSet.add(new Double(bounds.getX()));
    xSet.add(new Double(bounds.getX() + bounds.getWidth()));
    ySet.add(new Double(bounds.getY()));
    ySet.add(new Double(bounds.getY() + bounds.getHeight()));
    for (int i = 0; i < obstacles.size(); i++) {
      final Rectangle2 r = ((BoundsOwner) obstacles.get(i)).getBounds();
      xSet.add(new Double(r.getX()));
      xSet.add(new Double(r.getX() + r.getWidth()));
      ySet.add(new Double(r.getY()));
      ySet.add(new Double(r.getY() + r.getHeight()));
    }
    xs = toArray(xSet);
    ys = toArray(ySet);
    cells = new RoutingNode[xs.length - 1][ys.length - 1];
    for (int i = 0; i + 1 < xs.length; i++) {
      for (int j = 0; j + 1 < ys.length; j++) {
        cells[i][j] = new RoutingNode(xs[i], ys[j], xs[i + 1] - xs[i], ys[j + 1] - ys[j], this);
        cells[i][j].putAttribute(CellPartition.class, new int[] {i, j});
      }
    }
    for (int i = 0; i < cells.length; i++) {
      for (int j = 0; j < cells[i].length; j++) {
        for (int k = 0; k < listeners.size(); k++) {
          ((PathListener) listeners.get(k)).onPathAdded(cells[i][j]);
        }
      }
    }
  }

  private static double[] toArray(final TreeSet set) {
    final double[] result = new double[set.size()];
    int i = 0;
    for (java.util.Iterator it = set.iterator(); it.hasNext(); ) {
      result[i++] = ((Double) it.next()).doubleValue();
    }
    return result;
  }

  /** The cells that share a border with the given cell. */
  public List getNodesOf(final RoutingNode node) {
    final int[] ij = (int[]) node.getAttribute(CellPartition.class);
    final List result = new ArrayList(4);
    if (ij == null) return result;
    final int i = ij[0], j = ij[1];
    if (i > 0) result.add(cells[i - 1][j]);
    if (i + 1 < cells.length) result.add(cells[i + 1][j]);
    if (j > 0) result.add(cells[i][j - 1]);
    if (j + 1 < cells[i].length) result.add(cells[i][j + 1]);
    return result;
  }

  /** The cells that overlap the given rectangle with some area. */
  public List getNodesIn(final Rectangle2 r) {
    final List result = new ArrayList();
    if (cells == null) return result;
    final int i0 = lower(xs, r.getX()), i1 = upper(xs, r.getX() + r.getWidth());
    final int j0 = lower(ys, r.getY()), j1 = upper(ys, r.getY() + r.getHeight());
    for (int i = i0; i < i1; i++) {
      for (int j = j0; j < j1; j++) {
        result.add(cells[i][j]);
      }
    }
    return result;
  }

  /** Index of the cell column or row that contains the value, clamped to the grid. */
  private static int lower(final double[] lines, final double value) {
    int k = Arrays.binarySearch(lines, value);
    if (k < 0) k = -k - 2;
    return Math.max(0, Math.min(lines.length - 2, k));
  }

  /** One past the index of the last cell column or row that starts before the value. */
  private static int upper(final double[] lines, final double value) {
    int k = Arrays.binarySearch(lines, value);
    if (k < 0) k = -k - 1;
    return Math.max(1, Math.min(lines.length - 1, k));
  }

  public Rectangle2 getBounds() {
    return bounds;
  }

  /** The obstacles that cover the given cell. */
  public List getEdgesOf(final RoutingNode d) {
    final List result = new ArrayList();
    final double cx = d.getMinX() + d.getWidth() / 2, cy = d.getMinY() + d.getHeight() / 2;
    for (int i = 0; i < obstacles.size(); i++) {
      final BoundsOwner o = (BoundsOwner) obstacles.get(i);
      if (o.getBounds().contains(cx, cy)) result.add(o);
    }
    return result;
  }

  /** The cells covered by the given obstacle. */
  public List getEdgesFor(final BoundsOwner d) {
    return getNodesIn(d.getBounds());
  }

  public void finish() {
    cells = null;
    obstacles = null;
  }
}
