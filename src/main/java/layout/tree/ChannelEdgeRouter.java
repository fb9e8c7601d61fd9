/*
 * Builds the shape for a node and the subtrees below it, then fixes its port orientation. A leaf
 * keeps its own cell. Otherwise the first child is anchored and routed, and the remaining children
 * are placed in pairs. Each child cell adds its x to a running min and max, moves the cursor and
 * top points through its projections, and is merged into one secondary cell. The alignment in
 * pathType is then applied, the primary cell is aligned at (min, max, baseZ) and merged with the
 * secondary cell, and applyPortStyle orients the result by the node's type and side.
 */
package layout.tree;

import app.geometry.Point3;
import y.graph.Edge;
import y.graph.Node;
import app.layout.ArrowEnd;

public class ChannelEdgeRouter extends AbstractAligner {
	/**
	 * Applied to all cells in createCell after the children are placed; defaults to CENTER.
	 */
	private Alignment pathType;

	public ChannelEdgeRouter() {
		this(Matrix.identity);
	}

	public ChannelEdgeRouter(final Matrix matrix) {
		super(matrix);
		this.pathType = Alignment.CENTER;
	}

	@Override
	protected byte computeSide(final Node node) {
		// Every node gets side 0, whatever its position.
		return 0;
	}

	@Override
	protected TransformableShape createCell(final Node node, final byte type) {
		final boolean trapped = AbstractAligner.trapFlag;
		final TransformableShape primaryCell = this.createPrimaryCell(node);
		// A leaf only gets port styling; without this return, edge below would be null and
		// edge.target() would throw.
		if (node.outDegree() == 0) {
			this.applyPortStyle(node, type, primaryCell);
			return primaryCell;
		}
		final Point3 origin = new Point3(0.0);
		final Point3 cursor = new Point3(0.0);
		final Point3 top = new Point3(origin.getX());
		primaryCell.anchorTop(origin, this.spacing);
		primaryCell.applyModification();
		// Extreme starting values, since -1.797...E308 is -Double.MAX_VALUE, so the first child's
		// x replaces both min and max.
		double min = Double.MAX_VALUE;
		double max = -1.7976931348623157E308;
		Edge edge = node.firstOutEdge();
		final TransformableShape secondaryCell = this.createSecondaryCell(edge.target());
		secondaryCell.normalize();
		secondaryCell.anchorLeft(origin, this.spacing / 2.0);
		secondaryCell.anchorRight(cursor, this.spacing / 2.0);
		final RoutingBase.EndpointRouting firstRouting = this.createNodeContext(edge, secondaryCell);
		firstRouting.setIndex(0);
		firstRouting.appendTargetPoints();
		min = Math.min(min, secondaryCell.getX());
		max = Math.max(max, secondaryCell.getX());
		// Taken from the first child's routing point and used as the third coordinate when the
		// primary cell is aligned at the end.
		final double baseZ = firstRouting.getPoint().getY();
		secondaryCell.normalize();
		secondaryCell.projectToBottom(cursor);
		secondaryCell.projectToTop(top);
		TransformableShape previousCell = secondaryCell;
		// Reset to the first edge so the loop reads its successor; the first child's cell is not
		// built again.
		edge = node.firstOutEdge();
		// the children after the first one are handled two at a time
		while (true) {
			if (edge != null) {
				// With children A, B, C, D the loop takes (B, C) with edge then set to C, then (D,
				// none) with edge set to null, and then stops.
				final Edge currentEdge = edge.nextOutEdge();
				if (trapped) {
					break;
				}
				if (currentEdge != null) {
					final Edge nextEdge = currentEdge.nextOutEdge();
					final TransformableShape currentCell = this.createSecondaryCell(currentEdge.target());
					TransformableShape nextCell = null;
					if (nextEdge != null) {
						nextCell = this.createSecondaryCell(nextEdge.target());
					}
					Point3 offset;
					// The current cell is offset past the previous cell's right edge, or past the
					// larger right edge of the previous and next cells when a next cell exists.
					if (nextCell == null) {
						offset = new Point3(previousCell.getMaxX());
					} else {
						nextCell.anchorLeft(origin, this.spacing / 2.0);
						offset = new Point3(Math.max(previousCell.getMaxX(), nextCell.getMaxX()));
						if (trapped) {
							offset = new Point3(previousCell.getMaxX());
						}
					}
					currentCell.anchorLeft(offset, this.spacing / 2.0);
					// The shift is the smaller of two distances from the cursor, to corner 3 of
					// the cell and to the point at the offset, minus half the spacing.
					currentCell.moveLeft(Math.min(cursor.distanceTo(currentCell.getPoint(3)),
							cursor.distanceTo(new Point3(origin.getX(), offset.getX(), currentCell.getX())))
							- this.spacing / 2.0);
					// The cursor moves to the current cell, so the next cell is anchored to its
					// right.
					cursor.set(origin.getX(), offset.getX(), currentCell.getX());
					if (nextCell != null) {
						nextCell.anchorRight(cursor, this.spacing / 2.0);
						final RoutingBase.EndpointRouting nextRouting = this.createNodeContext(nextEdge, nextCell);
						nextRouting.setIndex(0);
						nextRouting.appendTargetPoints();
						min = Math.min(min, nextCell.getX());
						max = Math.max(max, nextCell.getX());
						nextCell.normalize();
						nextCell.projectToBottom(cursor);
						nextCell.projectToTop(top);
						// secondaryCell collects every child cell and is merged into the primary
						// cell after the loop.
						secondaryCell.unionWith(nextCell);
					}
					final RoutingBase.EndpointRouting currentRouting = this.createNodeContext(currentEdge, currentCell);
					currentRouting.setIndex(0);
					currentRouting.appendTargetPoints();
					min = Math.min(min, currentCell.getX());
					max = Math.max(max, currentCell.getX());
					currentCell.normalize();
					currentCell.projectToTop(top);
					currentCell.projectToBottom(cursor);
					secondaryCell.unionWith(currentCell);
					edge = nextEdge;
					// This is null only when there was no next edge, and then edge is null too, so
					// it is never read.
					previousCell = nextCell;
					if (!trapped) {
						continue;
					}
				}
			}
			// Before the final alignment, min also takes the primary cell's max y and max also
			// takes its width.
			this.pathType.alignAll(primaryCell, this.cells, this.spacing / 2.0);
			min = Math.min(min, primaryCell.getMaxY());
			max = Math.max(max, primaryCell.getWidth());
			break;
		}
		primaryCell.alignLeft(new Point3(min, max, baseZ));
		primaryCell.unionWith(secondaryCell);
		this.applyPortStyle(node, type, primaryCell);
		return primaryCell;
	}

	/**
	 * Normalizes the shape, then applies a transform chosen by type (0 to 3) and side direction,
	 * and ends with a centered, leading, trailing or opposite commit.
	 */
	private void applyPortStyle(final Node node, final byte type, final TransformableShape transformableShape) {
		final boolean trapped = AbstractAligner.trapFlag;
		final RoutingBase.EdgeBoundsPair edgeContext = this.createEdgeContext(node, transformableShape);
		transformableShape.normalize();
		// A node with no incoming edge keeps only the first normalization and gets no port
		// transform.
		if (node.firstInEdge() == null) {
			return;
		}
		final ArrowEnd side = this.resolveSide(node);
		// With trapFlag unset, each case runs only its own steps; a type-0 node with a direction
		// other than 2, 4 or 8 goes straight to commitCentered.
		switch (type) {
		case 0:
			switch (side.getDirection()) {
			default:
				if (!trapped) {
					break;
				}
			case 4:
				edgeContext.rotateClockwise(0, true);
				if (!trapped) {
					break;
				}
			case 8:
				edgeContext.rotateCounterClockwise(0, true);
				if (!trapped) {
					break;
				}
			case 2:
				edgeContext.mirror(0, true);
				edgeContext.rotateClockwise(0, true);
			}
			edgeContext.commitCentered(1);
			if (!trapped) {
				break;
			}
		case 1:
			switch (side.getDirection()) {
			default:
				edgeContext.swapAxes(0, true);
				if (!trapped) {
					break;
				}
			case 2:
				edgeContext.mirror(0, true);
				edgeContext.rotateClockwise(0, true);
				edgeContext.swapAxes(0, true);
				if (!trapped) {
					break;
				}
			case 4:
				edgeContext.rotateClockwise(0, true);
				edgeContext.swapAxes(0, true);
				if (!trapped) {
					break;
				}
			case 8:
				edgeContext.rotateCounterClockwise(0, true);
				edgeContext.swapAxes(0, true);
			}
			edgeContext.commitLeading(1);
			if (!trapped) {
				break;
			}
		case 2:
			switch (side.getDirection()) {
			default:
				edgeContext.swapAxes(0, true);
				edgeContext.rotateCounterClockwise(1, true);
				if (!trapped) {
					break;
				}
			case 4:
				edgeContext.rotateClockwise(0, true);
				edgeContext.swapAxes(0, true);
				edgeContext.rotateClockwise(1, true);
				if (!trapped) {
					break;
				}
			case 2:
				edgeContext.mirror(0, true);
				edgeContext.rotateClockwise(0, true);
				edgeContext.swapAxes(0, true);
				edgeContext.rotateClockwise(1, true);
				if (!trapped) {
					break;
				}
			case 8:
				edgeContext.rotateCounterClockwise(0, true);
				edgeContext.swapAxes(0, true);
				edgeContext.rotateCounterClockwise(1, true);
			}
			edgeContext.commitTrailing(1);
			if (!trapped) {
				break;
			}
		case 3:
			// Unlike the other types, direction 1 has its own case here, and direction 8 falls to
			// the default.
			switch (side.getDirection()) {
			case 1:
				edgeContext.swapAxes(0, true);
				if (!trapped) {
					break;
				}
			case 4:
				edgeContext.rotateClockwise(0, true);
				edgeContext.swapAxes(0, true);
				if (!trapped) {
					break;
				}
			case 2:
				edgeContext.mirror(0, true);
				edgeContext.rotateCounterClockwise(0, true);
				edgeContext.swapAxes(0, true);
				if (!trapped) {
					break;
				}
			default:
				edgeContext.rotateCounterClockwise(0, true);
				edgeContext.swapAxes(0, true);
			}
			edgeContext.commitOpposite(1);
			break;
		default:
			break;
		}
		// Normalized again, since the transforms above may change the shape's position.
		transformableShape.normalize();
	}

	public Alignment getPathType() {
		return this.pathType;
	}

	public void setPathType(final Alignment pathType) {
		this.pathType = pathType;
	}
}
