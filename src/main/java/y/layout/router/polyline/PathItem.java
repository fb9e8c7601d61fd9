package y.layout.router.polyline;

import app.layout.PortSide;
import y.graph.Edge;

/**
 * A route segment inside one cell of the partition.
 */
public class PathItem extends AbstractPathEdge {

  private final RoutingNode node;

  public PathItem(final Edge edge, final int index, final PortSide side, final Interval interval, final Interval range,
                  final Interval bounds, final RoutingNode node) {
    super(edge, index, side, interval, range, bounds);
    this.node = node;
  }

  /** The cell that holds this segment. */
  public RoutingNode getNode() {
    return node;
  }
}
