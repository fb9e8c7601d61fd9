/*
 * Builds the layout of a node and its children. applyLayout gives each child a direction, and
 * createCell builds one combined shape from the node's primary cell and its children's secondary
 * cells. createCell splits the outgoing edges into four lists by index and routes each list
 * against anchor points taken from the primary cell and a shared RoutingBound. It merges each
 * routed cell into the node's shape, then calls finishRoute to set the bounds of the edge from the
 * node's parent. The inherited graph field is set only while applyLayout runs and is cleared on
 * every exit.
 */
package layout.tree;

import java.util.Comparator;

import app.geometry.Point2;
import app.geometry.Point3;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSink;
import y.graph.Node;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;

public class CenterAligner extends AbstractAligner {

public CenterAligner() {
	super(Matrix.identity);
	}

public CenterAligner(AbstractAligner.Matrix matrix) {
	super(matrix);
	}

public Comparator createComparator() {
	return null;
	}

/**
 * Throws unconditionally, so any caller that reaches this method fails with IllegalStateException.
 */
protected byte computeSide(Node root) {
	throw new IllegalStateException("Should not reach");
	}

/**
 * halfIndex is outDegree/2: with five children it is 2, so the first two edges visited get
 * mapDirection(2) and the other three get mapDirection(0).
 */
public void applyLayout(Node root, EdgeSink changeListener) {
	boolean trapFlag=AbstractAligner.trapFlag;
	int index = 0;
	int halfIndex = root.outDegree()/2;
	// The graph field must be set before the loop runs and is reset to null on the normal path and
	// in the catch block, so it never outlives the call.
	graph = (LayoutGraph) root.getGraph();
	try  {
		for (Edge edge = root.firstEdge(); edge != null; edge = edge.nextEdge()) {
			Node childNode = edge.target();
			if (trapFlag) return;
			// the first half of the children gets side 2, the rest side 0
			byte side = (byte) (index < halfIndex ? 2 : 0);
			if (trapFlag) side = 0;
			changeListener.put(childNode, mapDirection(side));
			index++;
			if (trapFlag) break;
			}
		}
	catch (Throwable e) {
		graph = null;
		throw e;
		}
	graph = null;
	}


/**
 * Returns the primary cell of parent, grown by the union of every child's routed cell. A node with
 * no children skips the placement steps and goes straight to finishRoute.
 */
protected TransformableShape createCell(Node parent, byte side) {
	boolean trapFlag=AbstractAligner.trapFlag;
	// The port of a node's edge from its parent lies on the side where its subtree's connector
	// leaves. On side 2 finishRoute leads the connector without a port side up from the node and
	// around the subtree, so it starts at the top of the node, not at the bottom it would cross.
	byte type = resolveSide(parent).getType();
	if (side == 2 && type != 2 && type != 4 && type != 8)
		((EdgeData.EdgeDataInfo) primaryMapper.get(parent)).setPort(mapDirection((byte) 0));
	TransformableShape el = createPrimaryCell(parent);
	if (parent.outDegree() == 0) {
		finishRoute(parent, side, el);
		return el;
		}

	// Each of these anchors is built from the primary cell's extent: p5 and p6 sit half a spacing
	// either side of its X, and p2 lies two spacings past its max X.
	Point3 p1 = new Point3(el.getMaxX());
	Point3 p2 = new Point3((el.getMaxX() + spacing) + spacing);
	Point3 p3 = new Point3(el.getWidth());
	Point3 p4 = new Point3(el.getMaxY());
	Point3 p5 = new Point3(el.getX() - spacing / 2d);
	Point3 p6 = new Point3(el.getX() + spacing / 2d);


	ArrowEnd arrow = resolveSide(parent);
	// For east or west arrows p3 is pushed one spacing further out, and for south arrows p4 is
	// shifted back by one spacing.
	if (arrow.isEast() || arrow.isWest())
		p3.shiftX(spacing);

	if (arrow.isSouth())
		p4.shiftX(-spacing);


	// Every child's routing gets this same bound, which spans from the cell's X to one spacing
	// past its max X.
	RoutingBase.RoutingBound bound = new RoutingBase.RoutingBound(new Point2(el.getX(), el.getMaxX() + spacing));

	// Example with outDegree 7: rightSize 3, bottomSize 4, bot 1, rig 2. Index 0 goes to right, 1
	// and 2 to bottom, 3 and 4 to left, and 5 and 6 to top.
	int rightSize  = parent.outDegree()/2,
	    bottomSize = parent.outDegree() - rightSize;

	int childIndex = 0;
	int bot = rightSize / 2,
	    rig = bottomSize / 2;

	EdgeList right   = new EdgeList(),
	         bottom  = new EdgeList(),
	         left    = new EdgeList(),
	         top     = new EdgeList();

	// distribute the child edges over the four lists by their position
	EdgeCursor childCursor = parent.outEdges();
	while (childCursor.hasNext()) {
		Edge edge = childCursor.edge();
		// With trapFlag unset, each "break assign" skips the later checks, so each edge lands in
		// exactly one list.
		assign: {
			if (childIndex < rightSize) {
				if (childIndex < bot) {
					right.add(edge);
					if (!trapFlag) break assign;
					}

				bottom.add(edge);
				if (!trapFlag) break assign;
				}

			if (childIndex < rightSize + rig) {
				left.add(edge);
				if (trapFlag) top.add(edge);
				}
			else top.add(edge);
			}

		childIndex++;
		childCursor.next();
		if (trapFlag) break;
		}

	// These hold the last cell placed in a run so that the two runs can be compared after both
	// finish.
	TransformableShape edgeList1 = null;
	TransformableShape edgeList2 = null;
	childCursor = bottom.cursor();
	// Bottom children are placed before right children, and both are anchored at p1 and aligned to
	// their routing's right point.
	firstHalf: {
		while (childCursor.hasNext()) {
			Edge edge          = childCursor.edge();
			TransformableShape routeList = createSecondaryCell(edge.target());
			RoutingBase.EndpointRouting lr = createNodeContext(edge, routeList);
			lr.addBound(bound);

			routeList.anchorTopEdge(p1);
			routeList.alignBottomRight(lr.getRightPoint(1));
			routeList.anchorRight(p3, spacing);
			routeList.projectToBottom(p3);

			lr.moveUpperBound(1);
			lr.moveLowerBound(0);
			lr.appendTargetPoints();

			edgeList1 = routeList;
			routeList.normalize();
			el.unionWith(routeList);

			childCursor.next();
			if (trapFlag) break firstHalf;
			}

		childCursor = right.cursor();
		rightRun: {
			while (childCursor.hasNext()) {
				Edge edge = childCursor.edge();
				TransformableShape routeList = createSecondaryCell(edge.target());
				RoutingBase.EndpointRouting lr = createNodeContext(edge, routeList);
				lr.addBound(bound);

				routeList.anchorTopEdge(p1);
				routeList.alignBottomRight(lr.getRightPoint(1));
				routeList.anchorBottom(p4, spacing);
				routeList.projectToRight(p4);

				lr.moveUpperBound(1);
				lr.moveLowerBound(0);
				lr.appendTargetPoints();

				edgeList2 = routeList;

				routeList.normalize();
				el.unionWith(routeList);
				childCursor.next();
				if (trapFlag) break rightRun;
				}

			// The check needs two distinct cells. When the right cell's width is below the bottom
			// cell's max Y, el is top-aligned at a point built from both values and p1's X plus
			// spacing.
			if ((edgeList1 != null) && (edgeList2 != null) && (edgeList2 != edgeList1)) {
				double d1 = edgeList2.getWidth(),
				       d2 = edgeList1.getMaxY();
				if (d1 < d2)
					el.alignTop(new Point3(d1, d2, p1.getX() + spacing));
				}
			}

		// Resetting edgeList1 means the top/left check compares only cells placed in that later
		// pass.
		edgeList1 = null;
		childCursor = top.cursor();
		}

	// Top children are anchored at p2 and aligned to the left routing point, and they are bounded
	// by p5 rather than p3.
	while (childCursor.hasNext()) {
		Edge edge          = childCursor.edge();
		TransformableShape routeList = createSecondaryCell(edge.target());
		RoutingBase.EndpointRouting lr = createNodeContext(edge, routeList);
		lr.addBound(bound);

		routeList.anchorLeftEdge(p2);
		routeList.alignBottomRight(lr.getLeftPoint(1));
		routeList.anchorRight(p5, spacing);
		routeList.projectToBottom(p5);

		lr.moveRightBound(1);
		lr.moveLowerBound(0);
		lr.appendTargetPoints();

		edgeList1 = routeList;

		routeList.normalize();
		el.unionWith(routeList);

		childCursor.next();
		if (trapFlag) break;
		}

	edgeList2 = null;
	childCursor = left.cursor();
	// Left children use the same anchoring as top children, but are bounded at the bottom by p6.
	while (childCursor.hasNext()) {
		Edge edge = childCursor.edge();
		TransformableShape routeList = createSecondaryCell(edge.target());
		RoutingBase.EndpointRouting lr = createNodeContext(edge, routeList);
		lr.addBound(bound);

		routeList.anchorLeftEdge(p2);
		routeList.alignBottomRight(lr.getLeftPoint(1));
		routeList.anchorBottom(p6, spacing);
		routeList.projectToRight(p6);

		lr.moveRightBound(1);
		lr.moveLowerBound(0);
		lr.appendTargetPoints();

		edgeList2 = routeList;
		routeList.normalize();
		el.unionWith(routeList);

		childIndex--;
		childCursor.next();
		if (trapFlag) return el;
		}

	// This repeats the alignment check for the last top cell and the last left cell.
	if ((edgeList1 != null) && (edgeList2 != null) && (edgeList2 != edgeList1)) {
		double d1 = edgeList2.getWidth(),
		       d2 = edgeList1.getMaxY();
		if (d1 < d2)
			el.alignTop(new Point3(d1, d2, p1.getX() + spacing));
		}

	finishRoute(parent, side, el);
	return el;
	}


/**
 * Creates the edge context, normalizes el, and returns early when root has no incoming edge.
 * Otherwise it moves the bounds by side and arrow type, then normalizes again.
 */
private void finishRoute(Node root, byte side, TransformableShape el) {
	boolean trapFlag=AbstractAligner.trapFlag;
	RoutingBase.EdgeBoundsPair er = createEdgeContext(root, el);
	// Normalizing before the data check means el is normalized even when the node has no parent edge.
	el.normalize();

	if (root.firstInEdge() == null) return;

	ArrowEnd arrow = resolveSide(root);
	// With trapFlag unset, every inner branch and side case ends in a break, so only one pair
	// runs. For example, side 2 with arrow type 4 moves the left bound 0 with margin, the right
	// bound 1, the left bound 1, and then the upper bound 1.
	switch (side) {
		case 0:
			switch (arrow.getType()) {
				// For side 0, arrow types other than 2, 4 and 8 add no margin move before the
				// right bound is set.
				default:
					if (!trapFlag) break;
				case 4:
					er.moveLeftBoundWithMargin(0, true);
					if (!trapFlag) break;
				case 8:
					er.moveLowerBoundWithMargin(0, true);
					if (!trapFlag) break;
				case 2:
					er.moveUpperBoundWithMargin(0, true);
					er.moveLeftBoundWithMargin(0, true);
				}

			er.moveRightBound(1);
			if (!trapFlag) break;
		case 1:
			switch (arrow.getType()) {
				default:
					er.moveRightBoundWithMargin(1, true);
					if (!trapFlag) break;
				case 2:
					er.moveUpperBoundWithMargin(0, true);
					er.moveLeftBoundWithMargin(0, true);
					er.moveRightBoundWithMargin(1, true);
					if (!trapFlag) break;
				case 4:
					er.moveLeftBoundWithMargin(0, true);
					er.moveRightBoundWithMargin(1, true);
					if (!trapFlag) break;
				case 8:
					er.moveLowerBoundWithMargin(0, true);
					er.moveRightBoundWithMargin(1, true);
				}
			er.moveLeftBound(1);
			if (!trapFlag) break;
		case 2:
			switch (arrow.getType()) {
				default:
					er.moveRightBoundWithMargin(1, true);
					er.moveLowerBoundWithMargin(1, true);
					if (!trapFlag) break;
				case 4:
					er.moveLeftBoundWithMargin(0, true);
					er.moveRightBoundWithMargin(1, true);
					er.moveLeftBoundWithMargin(1, true);
					if (!trapFlag) break;
				case 2:
					er.moveUpperBoundWithMargin(0, true);
					er.moveLeftBoundWithMargin(0, true);
					er.moveRightBoundWithMargin(1, true);
					er.moveLeftBoundWithMargin(1, true);
					if (!trapFlag) break;
				case 8:
					er.moveLowerBoundWithMargin(0, true);
					er.moveRightBoundWithMargin(1, true);
					er.moveLowerBoundWithMargin(1, true);
				}

			er.moveUpperBound(1);
			if (!trapFlag) break;
		case 3:
			switch (arrow.getType()) {
				default:
					er.moveRightBoundWithMargin(1, true);
					if (!trapFlag) break;
				case 4:
					er.moveLeftBoundWithMargin(0, true);
					er.moveRightBoundWithMargin(1, true);
					if (!trapFlag) break;
				case 2:
					er.moveUpperBoundWithMargin(0, true);
					er.moveLeftBoundWithMargin(0, true);
					er.moveRightBoundWithMargin(1, true);
					if (!trapFlag) break;
				case 8:
					er.moveLowerBoundWithMargin(0, true);
					er.moveRightBoundWithMargin(1, true);
				}

			er.moveLowerBound(1);
			break;
		// A side value outside 0 to 3 skips every bound move, and el still gets the final
		// normalize.
		default:
			break;
			}

	el.normalize();
	}
}
