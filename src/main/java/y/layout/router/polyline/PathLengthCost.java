package y.layout.router.polyline;

import app.geometry.Rectangle2;

/**
 * The criterion that makes routes short: a step costs the rectilinear distance between the middles
 * of the borders it crosses, and the estimate of the rest is the rectilinear distance to the
 * target cells, which never exceeds the true rest.
 */
class PathLengthCost extends RouterBase {

  protected double computeSegmentCost(final PathStep path, final RoutingNode edgeInfo, final CellBorder adjacency,
                                      final EdgeRouteState adjcostInfo, final double cost) {
    final double x, y;
    if (path.getBorder() != null) {
      x = middleX(path.getBorder());
      y = middleY(path.getBorder());
    } else {
      x = path.getNode().getMinX() + path.getNode().getWidth() / 2;
      y = path.getNode().getMinY() + path.getNode().getHeight() / 2;
    }
    return Math.abs(middleX(adjacency) - x) + Math.abs(middleY(adjacency) - y);
  }

  protected double computeMinimum(final PathStep current) {
    if (current.getBorder() == null || getLayout() == null) return 0;
    final Rectangle2 target = getLayout().getMinOutgoing().getBounds();
    final double x = middleX(current.getBorder()), y = middleY(current.getBorder());
    final double dx = Math.max(0, Math.max(target.getX() - x, x - target.getX() - target.getWidth()));
    final double dy = Math.max(0, Math.max(target.getY() - y, y - target.getY() - target.getHeight()));
    return dx + dy;
  }

  private static double middleX(final CellBorder b) {
    return b.isVertical() ? b.getCoordinate() : b.getInterval().center();
  }

  private static double middleY(final CellBorder b) {
    return b.isVertical() ? b.getInterval().center() : b.getCoordinate();
  }
}
