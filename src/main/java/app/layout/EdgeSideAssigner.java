/*
 * Classifies, for each edge, which side of its source node and of its target node the edge's end
 * segment crosses, and stores the result as an ArrowEnd in one edge map per end. computeSide does
 * the geometry for one end, and assignSidesFor walks an edge cursor and calls it once for each
 * end.
 */
package app.layout;

import app.geometry.GeometryUtils;
import app.geometry.Point2;
import app.geometry.PointPath;
import app.geometry.Segment;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;

/**
 * Determines on which side of its end node the first or last segment of an edge lies.
 */
public class EdgeSideAssigner {

	public ArrowEnd computeSide(LayoutGraph graph, Edge edge, boolean atSource, boolean strong) {
		Node node = atSource ? edge.source() : edge.target();
		// The node box grows by 2 on every side, so a segment that ends right on the border still
		// crosses it; a node at x 10 with width 30 gives left 8 and right 42.
		double left = graph.getX(node) - 2.0D;
		double top = graph.getY(node) - 2.0D;
		double right = left + graph.getWidth(node) + 4.0D;
		double bottom = top + graph.getHeight(node) + 4.0D;
		PointPath path = graph.getEdgePath(edge);
		Segment segment;
		if (atSource) {
			segment = path.segmentAt(0);
			if (LayoutGraph.stopAfterFirst) {
				segment = path.segmentAt(path.size() - 2);
			}
		}
		else {
			segment = path.segmentAt(path.size() - 2);
		}

		Point2 start = segment.start();
		Point2 end = segment.end();
		// test the enlarged node box side by side: left, top, bottom, right
		if (GeometryUtils.segmentsIntersect(left, top, left, bottom, start.x, start.y, end.x, end.y)) {
			// A segment through a corner crosses two sides, and the earlier test wins, so west
			// beats north and south beats east.
			return ArrowEnd.create(ArrowEnd.WEST, strong);
		}
		else if (GeometryUtils.segmentsIntersect(left, top, right, top, start.x, start.y, end.x, end.y)) {
			return ArrowEnd.create(ArrowEnd.NORTH, strong);
		}
		else if (GeometryUtils.segmentsIntersect(right, bottom, left, bottom, start.x, start.y, end.x, end.y)) {
			return ArrowEnd.create(ArrowEnd.SOUTH, strong);
		}
		else {
			// ANY comes back when the segment crosses no side, for example when it lies wholly
			// inside the box.
			return GeometryUtils.segmentsIntersect(right, bottom, right, top, start.x, start.y, end.x, end.y) ? ArrowEnd.create(ArrowEnd.EAST, strong) : ArrowEnd.create(ArrowEnd.ANY, strong);
		}
	}

	public void assignSides(LayoutGraph graph, EdgeSet sourceSides, EdgeSet targetSides) {
		this.assignSidesFor(graph, graph.edges(), sourceSides, false, targetSides, false);
	}

	/**
	 * The cursor is moved past its last edge and is not reset here.
	 */
	public void assignSidesFor(LayoutGraph graph, EdgeCursor edges, EdgeSet sourceSides, boolean sourceStrong, EdgeSet targetSides, boolean targetStrong) {
		boolean stop = LayoutGraph.stopAfterFirst;
		while (true) {
			if (edges.valid()) {
				Edge edge = edges.edge();
				sourceSides.set(edge, this.computeSide(graph, edge, true, sourceStrong));
				targetSides.set(edge, this.computeSide(graph, edge, false, targetStrong));
				edges.next();
				if (!stop) {
					continue;
				}
			}

			return;
		}
	}
}
