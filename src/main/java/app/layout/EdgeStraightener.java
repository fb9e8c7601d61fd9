/*
 * Runs an optional child layouter, then moves each edge end that has a PortConstraint2 to the
 * point where the constraint meets the line of that end's segment. An end is skipped when the flag
 * map holds an active ArrowEnd for it, when its segment is almost zero length, when intersect
 * finds nothing, or when the new point is within tolerance of the old one. If the new point is off
 * the old segment's line, the old end point stays as a bend.
 */
package app.layout;

import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;

/**
 * Runs the child layouter, then moves the end points of edges that have port
 * constraints onto those constraints. Where the new end point does not lie on
 * the end segment, the old end point is kept as a bend.
 *
 * @see      #canLayout(LayoutGraph)
 * @see      #doLayout(LayoutGraph)
 */
public class EdgeStraightener extends AbstractLayoutStage implements ChainedLayouter {
	/**
	 * Largest per-axis gap at which isClose treats two points as equal; both coordinates must
	 * differ by less than this.
	 */
	protected double tolerance = 0.2D;

	/**
	 * Creates an instance without a child.
	 */
	public EdgeStraightener() {
		super((LayouterKeys) null);
	}

	public EdgeStraightener(LayouterKeys child) {
		super(child);
	}

	public boolean canLayout(LayoutGraph graph) {
		return graph != null && (this.getChild() == null || this.getChild().canLayout(graph));
	}

	/**
	 * The child runs first, so the ends adjusted below belong to its finished routes.
	 */
	public void doLayout(LayoutGraph graph) {
		LayouterKeys child = this.getChild();
		if (child != null) {
			child.doLayout(graph);
		}

		this.straightenEdges(graph);
	}

	protected void straightenEdges(LayoutGraph graph) {
		boolean stop = LayoutGraph.stopAfterFirst;
		// A missing data map gives null, which turns off that end for every edge.
		DataMap sourceConstraints = graph.getDataMap(PortConstraint2.SOURCE_KEY);
		DataMap targetConstraints = graph.getDataMap(PortConstraint2.TARGET_KEY);
		DataMap sourceFlags = graph.getDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		DataMap targetFlags = graph.getDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		EdgeCursor edges = graph.edges();

		while (true) {
			if (edges.valid()) {
				Edge edge = edges.edge();
				LayoutPath path = graph.getLayoutPath(edge);
				PortConstraint2 sourceConstraint = null;
				Point2 point;
				if (sourceConstraints != null && !this.hasRoutingFlag(sourceFlags, edge)) {
					sourceConstraint = (PortConstraint2) sourceConstraints.get(edge);
				}

				if (sourceConstraint != null) {
					Node source = edge.source();
					Point2 next;
					if (path.getPointCount() > 0) {
						next = path.getPoint(0);
						if (stop) {
							next = graph.getTargetPoint(edge);
						}
					}
					else {
						next = graph.getTargetPoint(edge);
					}

					point = graph.getSourcePoint(edge);
					double x = point.x;
					double y = point.y;
					double dx = x - next.x;
					double dy = y - next.y;
					double length = Math.sqrt(dx * dx + dy * dy);
					if (length > 0.001D) {
						dx /= length;
						dy /= length;
						Point2 center = graph.getCenter(source);
						// intersect gets the node size, the end point relative to the node center
						// and the unit direction away from the neighbouring point, and returns an
						// offset from the center or null.
						Point2 port = sourceConstraint.intersect(graph.getSize(source), x - center.x, y - center.y, dx, dy);
						if (port != null && !this.isClose(center.x + port.x, center.y + port.y, x, y)) {
							// Cross product of the unit direction with the vector to the new port,
							// which is the port's distance from the old segment's line; with
							// direction (1, 0) and the port 3 above the line it is 3.
							double distance = Math.abs(dy * (center.x + port.x - next.x) - (center.y + port.y - next.y) * dx);
							if (distance > 0.001D) {
								// append the old end point, then shift all points so it becomes the first one
								path.setPosition(point.x, point.y);
								// Points are copied one slot up from the back, so each is read
								// before it is overwritten; bends A, B with P appended become A,
								// A, B and then P, A, B.
								int index = path.getPointCount() - 1;
								while (true) {
									if (index > 0) {
										Point2 previous = path.getPoint(index - 1);
										path.setPoint(index, previous.x, previous.y);
										index--;
										if (stop) {
											break;
										}

										if (!stop) {
											continue;
										}
									}

									path.setPoint(0, point.x, point.y);
									break;
								}
							}

							// The offset is set even when no bend was added, because the port then
							// lies on the old line.
							graph.setSourceOffset(edge, port);
						}
					}
				}

				PortConstraint2 targetConstraint = null;
				if (targetConstraints != null && !this.hasRoutingFlag(targetFlags, edge)) {
					targetConstraint = (PortConstraint2) targetConstraints.get(edge);
				}

				if (targetConstraint != null) {
					if (path.getPointCount() > 0) {
						point = path.getPoint(path.getPointCount() - 1);
						if (stop) {
							point = graph.getSourcePoint(edge);
						}
					}
					else {
						point = graph.getSourcePoint(edge);
					}

					Point2 end = graph.getTargetPoint(edge);
					double x = end.x;
					double y = end.y;
					double dx = x - point.x;
					double dy = y - point.y;
					double length = Math.sqrt(dx * dx + dy * dy);
					if (length > 0.001D) {
						dx /= length;
						dy /= length;
						Node target = edge.target();
						Point2 center = graph.getCenter(target);
						Point2 port = targetConstraint.intersect(graph.getSize(target), x - center.x, y - center.y, dx, dy);
						if (port != null && !this.isClose(center.x + port.x, center.y + port.y, x, y)) {
							double distance = Math.abs(dy * (center.x + port.x - point.x) - (center.y + port.y - point.y) * dx);
							if (distance > 0.001D) {
								// At the target the appended old end point is already the last
								// bend, so no shifting is needed.
								path.setPosition(end.x, end.y);
							}

							graph.setTargetOffset(edge, port);
						}
					}
				}

				edges.next();
				if (!stop) {
					continue;
				}
			}

			return;
		}
	}

	protected boolean isClose(double x1, double y1, double x2, double y2) {
		return Math.abs(x1 - x2) < this.tolerance && Math.abs(y1 - y2) < this.tolerance;
	}

	/**
	 * True only when the map holds an ArrowEnd for the edge and it reports itself active; a null
	 * map or any other value gives false.
	 */
	boolean hasRoutingFlag(DataMap flags, Edge edge) {
		if (flags != null && flags.get(edge) instanceof ArrowEnd) {
			return ((ArrowEnd) flags.get(edge)).isActive();
		}
		else {
			return false;
		}
	}
}
