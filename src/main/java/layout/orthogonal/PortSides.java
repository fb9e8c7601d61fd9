/*
 * Static geometric helpers that classify where points, segments and neighbouring nodes lie
 * relative to a node, using the side codes from the class comment. getPointSide classifies a
 * point, and getRestrictedSide builds on it to place an adjacent node. getSideBounds and
 * collectNodesNear work on the space beside a node. getMajorityDirection and getDominantSide vote
 * over a list of edges; getDominantSide also weighs port constraints and the spread measured by
 * isVerticallySpread. None of the methods changes the graph.
 */
package layout.orthogonal;

import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Iterator;

import app.geometry.Point2;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import app.layout.PortConstraint2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Side codes used here: 1 above, 2 below, 4 right of and 8 left of a node; 15 stands for all sides.
 */
class PortSides {

	 private static final byte ALL_SIDES = 15;

	 /**
	  * Horizontal tests come first, so a point both left of and above the node gives 8. For a node
	  * at (0,0) sized 10 by 10, point (-5,-5) yields 8; points inside or on the border give 15.
	  */
	 public static byte getPointSide(LayoutGraph graph, Node node, Point2 location) {

		 MutableBounds bounds = graph.getNodeLayout(node);
		 double x = bounds.getX();
		 double y = bounds.getY();
		 double right = x + bounds.getWidth();
		 double bottom = y + bounds.getHeight();

		 // Left and right of the node first
		 if (location.x < x) return 8;
		 if (location.x > right) return 4;

		 // Then above and below
		 if (location.y < y) return 1;
		 if (location.y > bottom) return 2;

		 return ALL_SIDES;
	 }

	 public static byte getRestrictedSide(LayoutGraph graph, Node node, Point2 point, Node adjacentNode) {

		 MutableBounds nodeBounds = graph.getNodeLayout(adjacentNode);
		 double left = nodeBounds.getX();
		 double top = nodeBounds.getY();
		 double right = left + nodeBounds.getWidth();
		 double bottom = top + nodeBounds.getHeight();

		 // The side is found for the point against node, but the tests below compare the point
		 // with adjacentNode's box and return the side of the point that the box lies on. Example:
		 // node (0,0) sized 10 by 10 and point (5,-5) give side 1; an adjacent box spanning x 20
		 // to 30 lies wholly right of 5, so 4 is returned.
		 byte pointSide = PortSides.getPointSide(graph, node, point);

		 // Cases fall through when no side matches
		 switch (pointSide) {
		 case 1:
			 if (left < point.x && right < point.x) {
				 return 8;
			 }
			 if (left > point.x && right > point.x) {
				 return 4;
			 }
			 if (bottom < point.y) {
				 return 1;
			 }
			 if (top > point.y) {
				 return 2;
			 }

		 case 2:
			 if (left < point.x && right < point.x) {
				 return 8;
			 }
			 if (left > point.x && right > point.x) {
				 return 4;
			 }
			 if (bottom < point.y) {
				 return 1;
			 }
			 if (top > point.y) {
				 return 2;
			 }

		 case 8:
			 if (top < point.y && bottom < point.y) {
				 return 1;
			 }
			 if (top > point.y && bottom > point.y) {
				 return 2;
			 }
			 if (right < point.x) {
				 return 8;
			 }
			 if (left > point.x) {
				 return 4;
			 }

		 case 4:
			 if (top < point.y && bottom < point.y) {
				 return 1;
			 }
			 if (top > point.y && bottom > point.y) {
				 return 2;
			 }
			 if (right < point.x) {
				 return 8;
			 }
			 if (left > point.x) {
				 return 4;
			 }
		 }
		 // Reached when pointSide is 15 or when no test matches, which means adjacentNode's box
		 // contains the point.
		 return ALL_SIDES;
	 }

	 public static Rectangle2D getSideBounds(LayoutGraph graph, Node node, NodeList referenceNodes, byte side) {
		 // Returns the strip between node and the bounding box of referenceNodes on the given
		 // side, spanning both along the other axis. It assumes the references lie on that side;
		 // otherwise the width or height is negative. For side 1, a node at (0,100) sized 10 by 10
		 // and a reference box at (20,0) sized 30 by 40 give x 0, y 40, width 50 and height 60.
		 // Any other side code returns an empty rectangle.
		 Rectangle2D refBounds = EdgeRouteUtils.nodesBounds(graph, referenceNodes.nodes());
		 Rectangle2D.Double sideBounds = new Rectangle2D.Double();

		 switch (side) {
		 case 1: {
			 double x = Math.min(graph.getX(node), refBounds.getX());
			 double y = refBounds.getY() + refBounds.getHeight();
			 double width = Math.max(graph.getX(node) + graph.getWidth(node), refBounds.getX() + refBounds.getWidth()) - x;
			 double height = graph.getY(node) - y;
			 sideBounds.setFrame(x, y, width, height);
			 break;
		 }
		 case 2: {
			 double x = Math.min(graph.getX(node), refBounds.getX());
			 double y = graph.getY(node) + graph.getHeight(node);
			 double width = Math.max(graph.getX(node) + graph.getWidth(node), refBounds.getX() + refBounds.getWidth()) - x;
			 double height = refBounds.getY() - y;
			 sideBounds.setFrame(x, y, width, height);
			 break;
		 }
		 case 4: {
			 double x = graph.getX(node) + graph.getWidth(node);
			 double y = Math.min(refBounds.getY(), graph.getY(node));
			 double width = refBounds.getX() - x;
			 double height = Math.max(graph.getY(node) + graph.getHeight(node), refBounds.getY() + refBounds.getHeight()) - y;
			 sideBounds.setFrame(x, y, width, height);
			 break;
		 }
		 case 8: {
			 double x = refBounds.getX() + refBounds.getWidth();
			 double y = Math.min(refBounds.getY(), graph.getY(node));
			 double width = graph.getX(node) - (refBounds.getX() + refBounds.getWidth());
			 double height = Math.max(graph.getY(node) + graph.getHeight(node), refBounds.getY() + refBounds.getHeight()) - y;
			 sideBounds.setFrame(x, y, width, height);
			 break;
		 }
		 }
		 return sideBounds;
	 }

	 public static NodeList collectNodesNear(LayoutGraph graph, Node reference, NodeList nodes, byte side, double maxDistance) {
		 MutableBounds refBounds = graph.getNodeLayout(reference);
		 double left = refBounds.getX();
		 double top = refBounds.getY();
		 double right = left + refBounds.getWidth();
		 double bottom = top + refBounds.getHeight();

		 // A node is kept only if it lies wholly beyond that side of reference by at least
		 // maxDistance. For side 1, reference top 100 and maxDistance 20, a node qualifies if its
		 // bottom is at 80 or less. Unknown side codes keep nothing, and input order is preserved.
		 NodeList result = new NodeList();
		 NodeCursor cursor = nodes.nodes();

		 while (cursor.ok()) {
			 Node node = cursor.node();
			 MutableBounds nodeBounds = graph.getNodeLayout(node);

			 switch (side) {
			 case 1:
				 if (top - maxDistance >= nodeBounds.getY() + nodeBounds.getHeight()) {
					 result.add(node);
				 }
				 break;
			 case 2:
				 if (bottom + maxDistance <= nodeBounds.getY()) {
					 result.add(node);
				 }
				 break;
			 case 8:
				 if (left - maxDistance >= nodeBounds.getX() + nodeBounds.getWidth()) {
					 result.add(node);
				 }
				 break;
			 case 4:
				 if (right + maxDistance <= nodeBounds.getX()) {
					 result.add(node);
				 }
				 break;
			 }
			 cursor.next();
		 }
		 return result;
	 }

	 public static byte getMajorityDirection(LayoutGraph graph, Node node, EdgeList edges, boolean checkSource) {
		 MutableBounds nodeBounds = graph.getNodeLayout(node);
		 double left = nodeBounds.getX();
		 double top = nodeBounds.getY();
		 double right = left + nodeBounds.getWidth();
		 double bottom = top + nodeBounds.getHeight();

		 double northCount = 0.0;
		 double southCount = 0.0;
		 double westCount = 0.0;
		 double eastCount = 0.0;

		 EdgeCursor cursor = edges.edges();
		 while (cursor.ok()) {
			 Edge edge = cursor.edge();
			 // checkSource picks which end is measured. An end lying diagonally counts for two
			 // directions, and one overlapping the node's extent on both axes counts for none.
			 Node otherNode = checkSource ? edge.source() : edge.target();
			 MutableBounds otherBounds = graph.getNodeLayout(otherNode);

			 if (otherBounds.getY() + otherBounds.getHeight() < top) {
				 northCount++;
			 }
			 if (otherBounds.getY() > bottom) {
				 southCount++;
			 }
			 if (otherBounds.getX() + otherBounds.getWidth() < left) {
				 westCount++;
			 }
			 if (otherBounds.getX() > right) {
				 eastCount++;
			 }
			 cursor.next();
		 }

		 // Ties keep the earlier of 1, 2, 8, 4, so an empty list gives 1.
		 double max = northCount;
		 byte side = 1;

		 if (southCount > max) {
			 max = southCount;
			 side = 2;
		 }
		 if (westCount > max) {
			 max = westCount;
			 side = 8;
		 }
		 if (eastCount > max) {
			 max = eastCount;
			 side = 4;
		 }

		 return side;
	 }

	 private static PortConstraint2 findPortConstraint(Edge edge, boolean isSource, Graph graph) {
		 DataMap constraintMap = graph.getDataProvider(isSource ? PortConstraint2.SOURCE_CANDIDATES_KEY : PortConstraint2.TARGET_CANDIDATES_KEY);
		 // Returns null when the candidate map, the edge's entry or its collection is missing or
		 // empty.
		 if (constraintMap != null && constraintMap.get(edge) != null) {
			 Collection constraints = (Collection)constraintMap.get(edge);

			 if (constraints.isEmpty()) {
				 return null;
			 }

			 // First entry that is not fixed, else the first one
			 PortConstraint2 bestConstraint = null;
			 for (Iterator it = constraints.iterator(); it.hasNext();) {
				 PortConstraint2 constraint = (PortConstraint2)it.next();
				 if (bestConstraint == null) {
					 bestConstraint = constraint;
				 }
				 if (!constraint.isFixed()) {
					 bestConstraint = constraint;
					 break;
				 }
			 }
			 return bestConstraint;
		 } else {
			 return null;
		 }
	 }

	 /**
	  * Constraints that allow all four sides are left out of the voting.
	  */
	 private static boolean allowsAllSides(PortConstraint2 constraint) {
		 return constraint.isInDirection(4) &&
				 constraint.isInDirection(8) &&
				 constraint.isInDirection(1) &&
				 constraint.isInDirection(2);
	 }

	 public static byte getDominantSide(LayoutGraph graph, Node node, EdgeList edges) {
		 MutableBounds nodeBounds = graph.getNodeLayout(node);
		 double left = nodeBounds.getX();
		 double top = nodeBounds.getY();
		 double right = left + nodeBounds.getWidth();
		 double bottom = top + nodeBounds.getHeight();

		 double northCount = 0.0;
		 double southCount = 0.0;
		 double westCount = 0.0;
		 double eastCount = 0.0;

		 // The first edge's target constraint votes once for each side it allows.
		 PortConstraint2 portConstraint = findPortConstraint(edges.firstEdge(), false, graph);

		 if (portConstraint != null && !allowsAllSides(portConstraint)) {
			 if (portConstraint.isInDirection(1)) {
				 northCount += 1.0;
			 }
			 if (portConstraint.isInDirection(2)) {
				 southCount += 1.0;
			 }
			 if (portConstraint.isInDirection(8)) {
				 westCount += 1.0;
			 }
			 if (portConstraint.isInDirection(4)) {
				 eastCount += 1.0;
			 }
		 }

		 // Process edges
		 EdgeCursor cursor = edges.edges();
		 while (cursor.ok()) {
			 Edge edge = cursor.edge();

			 PortConstraint2 constraint = findPortConstraint(edge, true, graph);

			 if (constraint != null && !allowsAllSides(constraint)) {
				 // Source constraints vote in mirror: direction 2 adds to north, 1 to south, 4 to
				 // west and 8 to east.
				 if (constraint.isInDirection(2)) {
					 northCount += 1.0;
				 }
				 if (constraint.isInDirection(1)) {
					 southCount += 1.0;
				 }
				 if (constraint.isInDirection(4)) {
					 westCount += 1.0;
				 }
				 if (constraint.isInDirection(8)) {
					 eastCount += 1.0;
				 }
			 }

			 // Check position of other node
			 MutableBounds otherBounds = graph.getNodeLayout(edge.source());

			 if (otherBounds.getY() + otherBounds.getHeight() < top) {
				 northCount += 1.0;
			 }
			 if (otherBounds.getY() > bottom) {
				 southCount += 1.0;
			 }
			 if (otherBounds.getX() + otherBounds.getWidth() < left) {
				 westCount += 1.0;
			 }
			 if (otherBounds.getX() > right) {
				 eastCount += 1.0;
			 }

			 cursor.next();
		 }

		 // The half-point tie-breaker favours the axis across which the sources spread more.
		 // Example: node (0,0) sized 10 by 10, with unconstrained sources sized 10 by 10 at
		 // (-50,0) and (-50,40), gives west 2 and south 1. Because the sources spread vertically,
		 // west reaches 2.5, and 8 wins.
		 if (isVerticallySpread(graph, edges)) {
			 westCount += 0.5;
			 eastCount += 0.5;
		 } else {
			 northCount += 0.5;
			 southCount += 0.5;
		 }

		 // Determine most significant direction
		 double max = northCount;
		 byte side = 1;

		 if (southCount > max) {
			 max = southCount;
			 side = 2;
		 }
		 if (westCount > max) {
			 max = westCount;
			 side = 8;
		 }
		 if (eastCount > max) {
			 max = eastCount;
			 side = 4;
		 }

		 return side;
	 }

	 static boolean isVerticallySpread(LayoutGraph graph, EdgeList edges) {
		 // Sums the squared deviations of source centers from their mean on each axis and reports
		 // whether y varies more. An empty list leaves both sums at zero and returns false.
		 double centerX = 0.0;
		 double centerY = 0.0;

		 EdgeCursor cursor = edges.edges();
		 while (cursor.ok()) {
			 Edge edge = cursor.edge();
			 centerX += graph.getCenterX(edge.source());
			 centerY += graph.getCenterY(edge.source());
			 cursor.next();
		 }
		 centerX /= edges.size();
		 centerY /= edges.size();

		 double varianceX = 0.0;
		 double varianceY = 0.0;

		 cursor = edges.edges();
		 while (cursor.ok()) {
			 double dx = centerX - graph.getCenterX(cursor.edge().source());
			 varianceX += dx * dx;
			 double dy = centerY - graph.getCenterY(cursor.edge().source());
			 varianceY += dy * dy;
			 cursor.next();
		 }

		 return varianceY > varianceX;
	 }

	 public static byte opposite(byte side) {
		 switch (side) {
		 case 1: return 2;
		 case 2: return 1;
		 case 4: return 8;
		 case 8: return 4;
		 }
		 // Non-axis codes, 15 included, map to 15.
		 return ALL_SIDES;
	 }

	 public static boolean hasSameX(Point2 point1, Point2 point2) {
		 // Compares exactly, with no tolerance.
		 return point1.x == point2.x;
	 }

	 public static boolean hasSameY(Point2 point1, Point2 point2) {
		 return point1.y == point2.y;
	 }

	 public static byte getSegmentSide(LayoutGraph graph, Node node, Config segment) {
		 // Only the first two points are read. A segment with equal x is treated as vertical and
		 // gives 1 or 2 by whether its start lies above the node's center; any other segment gives
		 // 8 or 4 by the start's x. A start exactly on the center line gives 2 or 4.
		 Point2 start = (Point2)segment.elementAt(0);
		 Point2 end = (Point2)segment.elementAt(1);

		 if (start.x == end.x) {
			 if (start.y < graph.getCenterY(node)) {
				 return 1;
			 } else {
				 return 2;
			 }
		 } else {
			 if (start.x < graph.getCenterX(node)) {
				 return 8;
			 } else {
				 return 4;
			 }
		 }
	 }
}
