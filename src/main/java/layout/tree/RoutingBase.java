/*
 * Moves a shape so that one of its coordinates lands on an edge of a stored box while the other
 * coordinate stays where it is. The boxes are RoutingBounds kept in an indexed list. Each move
 * looks one up by index, can widen a copy of it by DEFAULT_MARGIN, and passes its smallest or
 * largest x or y to translate. EdgeBoundsPair fills the list from a source and a target shape and
 * moves the target. EndpointRouting moves its shape to an edge's transformed source point and
 * appends the edge's reset path, which is allowed once.
 */
package layout.tree;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Point2;
import app.geometry.Point3;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import y.graph.Edge;

abstract class RoutingBase
{
	/**
	 * Holds RoutingBound objects in the order they were added. Indexes passed to the move methods
	 * refer to this order, and an index out of range throws from ArrayList.
	 */
	protected List bounds = new ArrayList();
	/**
	 * This is the shape the move methods translate. It is null when an instance is built by the
	 * no-argument EdgeBoundsPair constructor.
	 */
	protected TransformableShape node;
	/**
	 * Added on every side of a bound, so a bound's width and height each grow by 40.
	 */
	static final double DEFAULT_MARGIN = 20;
	static final int SIDE_TOP = 0;
	static final int SIDE_RIGHT = 1;
	static final int SIDE_BOTTOM = 2;
	static final int SIDE_LEFT = 3;

	protected RoutingBase(TransformableShape node)
	{
		this.node = node;
	}

	void addBound(RoutingBound bound)
	{
		// Every min and max getter reads point0, so a bound without it is refused here rather than
		// used later.
		if(!bound.isComplete())
		{
			throw new IllegalArgumentException("RoutingBound is not complete " + bound);
		}
		bounds.add(bound);
	}

	RoutingBound getBound(int index)
	{
		return (RoutingBound) bounds.get(index);
	}

	/**
	 * withMargin returns a new bound, so the stored bound keeps its margin of 0 and the widening
	 * applies only to this one move.
	 */
	private RoutingBound getBoundWithMargin(int index, boolean useMargin)
	{
		RoutingBound bound = getBound(index);
		if(useMargin)
		{
			bound = bound.withMargin(DEFAULT_MARGIN);
		}
		return bound;
	}

	int getBoundCount()
	{
		return bounds.size();
	}

	public Point3 getLeftPoint(int index)
	{
		return leftPointOf(getBound(index));
	}

	private Point3 leftPointOf(RoutingBound bound)
	{
		// Passes the bound's smallest y, then the shape's y, then the shape's x, in that order.
		return new Point3(bound.getMinY(), this.getNodeY(), this.getNodeX());
	}

	public Point3 getRightPoint(int index)
	{
		return rightPointOf(getBound(index));
	}

	private Point3 rightPointOf(RoutingBound bound)
	{
		// Passes the shape's y, then the bound's largest y, then the shape's x.
		return new Point3(this.getNodeY(), bound.getMaxY(), this.getNodeX());
	}

	void moveLeftBound(int index)
	{
		applyLeftBound(getBoundWithMargin(index, false));
	}

	void moveLeftBoundWithMargin(int index, boolean useMargin)
	{
		applyLeftBound(getBoundWithMargin(index, useMargin));
	}

	/**
	 * Uses the largest x of the bound. For points at x 10 and 40 with the margin applied, the
	 * shape goes to x 60.
	 */
	void applyLeftBound(RoutingBound routingBound)
	{
		this.setNodeX(routingBound.getMaxX());
	}

	void moveLowerBound(int index)
	{
		applyLowerBound(getBoundWithMargin(index, false));
	}

	void moveLowerBoundWithMargin(int index, boolean useMargin)
	{
		applyLowerBound(getBoundWithMargin(index, useMargin));
	}

	/**
	 * Uses the smallest x of the bound. For the same points with the margin applied, that is -10,
	 * and without the margin it is 10.
	 */
	void applyLowerBound(RoutingBound routingBound)
	{
		this.setNodeX(routingBound.getMinX());
	}


	void moveRightBound(int index)
	{
		applyRightBound(getBoundWithMargin(index, false));
	}

	void moveRightBoundWithMargin(int index, boolean useMargin)
	{
		applyRightBound(getBoundWithMargin(index, useMargin));
	}

	/**
	 * Only y changes here, and it takes the bound's smallest y.
	 */
	void applyRightBound(RoutingBound routingBound)
	{
		this.setNodeY(routingBound.getMinY());
	}

	void moveUpperBound(int index)
	{
		applyUpperBound(getBoundWithMargin(index, false));
	}

	void moveUpperBoundWithMargin(int index, boolean useMargin)
	{
		applyUpperBound(getBoundWithMargin(index, useMargin));
	}

	/**
	 * Only y changes here, and it takes the bound's largest y.
	 */
	void applyUpperBound(RoutingBound routingBound)
	{
		this.setNodeY(routingBound.getMaxY());
	}

	// The placers name the four moves in their own words: the x moves go to the larger
	// (moveLeftBound) or the smaller x (moveLowerBound) of a bound, the y moves to the smaller
	// (moveRightBound) or the larger y (moveUpperBound).

	/** Same as {@link #moveLeftBound(int)}. */
	void attachLeft(int index) { moveLeftBound(index); }
	/** Same as {@link #moveLowerBound(int)}. */
	void attachRight(int index) { moveLowerBound(index); }
	/** Same as {@link #moveLeftBound(int)}. */
	void setIndex(int index) { moveLeftBound(index); }
	/** Same as {@link #moveLeftBound(int)}. */
	void setSegment(int index) { moveLeftBound(index); }
	/** Same as {@link #moveLeftBound(int)}. */
	void addOffset(int index) { moveLeftBound(index); }
	/** Same as {@link #moveUpperBound(int)}. */
	void addSide(int index) { moveUpperBound(index); }
	/** Same as {@link #moveUpperBound(int)}. */
	void setDirection(int index) { moveUpperBound(index); }
	/** Same as {@link #moveRightBound(int)}. */
	void commitCentered(int index) { moveRightBound(index); }
	/** Same as {@link #moveLeftBound(int)}. */
	void commitLeading(int index) { moveLeftBound(index); }
	/** Same as {@link #moveUpperBound(int)}. */
	void commitTrailing(int index) { moveUpperBound(index); }
	/** Same as {@link #moveLowerBound(int)}. */
	void commitOpposite(int index) { moveLowerBound(index); }
	/** Same as {@link #moveLeftBoundWithMargin(int, boolean)}. */
	void useTargetSide(int index, boolean margin) { moveLeftBoundWithMargin(index, margin); }
	/** Same as {@link #moveLowerBoundWithMargin(int, boolean)}. */
	void useSourceSide(int index, boolean margin) { moveLowerBoundWithMargin(index, margin); }
	/** Same as {@link #moveRightBoundWithMargin(int, boolean)}. */
	void useOppositeSide(int index, boolean margin) { moveRightBoundWithMargin(index, margin); }
	/** Same as {@link #moveUpperBoundWithMargin(int, boolean)}. */
	void useCenter(int index, boolean margin) { moveUpperBoundWithMargin(index, margin); }
	/** Same as {@link #moveLeftBoundWithMargin(int, boolean)}. */
	void rotateClockwise(int index, boolean margin) { moveLeftBoundWithMargin(index, margin); }
	/** Same as {@link #moveLowerBoundWithMargin(int, boolean)}. */
	void rotateCounterClockwise(int index, boolean margin) { moveLowerBoundWithMargin(index, margin); }
	/** Same as {@link #moveRightBoundWithMargin(int, boolean)}. */
	void swapAxes(int index, boolean margin) { moveRightBoundWithMargin(index, margin); }
	/** Same as {@link #moveUpperBoundWithMargin(int, boolean)}. */
	void mirror(int index, boolean margin) { moveUpperBoundWithMargin(index, margin); }
	/** Same as {@link #moveLeftBoundWithMargin(int, boolean)}. */
	void setDiagonal(int index, boolean margin) { moveLeftBoundWithMargin(index, margin); }
	/** Same as {@link #moveLowerBoundWithMargin(int, boolean)}. */
	void setSpan(int index, boolean margin) { moveLowerBoundWithMargin(index, margin); }
	/** Same as {@link #moveRightBoundWithMargin(int, boolean)}. */
	void setRow(int index, boolean margin) { moveRightBoundWithMargin(index, margin); }
	/** Same as {@link #moveUpperBoundWithMargin(int, boolean)}. */
	void setColumn(int index, boolean margin) { moveUpperBoundWithMargin(index, margin); }

	/**
	 * Both setters pass translate the new value together with the shape's current other
	 * coordinate.
	 */
	private void setNodeY(double y)
	{
		node.translate(getNodeX(), y);
	}

	private void setNodeX(double x)
	{
		node.translate(x, getNodeY());
	}

	protected double getNodeX()
	{
		return node.getX();
	}

	protected double getNodeY()
	{
		return node.getY();
	}

	/**
	 * Bound 0 is built from the source shape and bound 1 from the target shape, and the target is
	 * the shape that moves.
	 */
	static class EdgeBoundsPair extends RoutingBase
	{
		EdgeBoundsPair()
		{
			super(null);
		}

		EdgeBoundsPair(TransformableShape source, TransformableShape target)
		{
			super(target);
			RoutingBound sourceBound = new RoutingBound();
			// Each bound takes two points built from the shape's values exactly as written. If
			// both points are equal, addPoint keeps only one of them and the bound shrinks to a
			// point.
			sourceBound.addPoint(new Point2(source.getMaxY(), source.getHeight()));
			sourceBound.addPoint(new Point2(source.getWidth(), source.getMaxX()));
			addBound(sourceBound);

			RoutingBound targetBound = new RoutingBound();
			targetBound.addPoint(new Point2(target.getMaxY(), target.getHeight()));
			targetBound.addPoint(new Point2(target.getWidth(), target.getMaxX()));
			addBound(targetBound);
		}
	}

	static class EndpointRouting extends RoutingBase
	{
		private Point2 point;
		private LayoutPath targetPort;
		private boolean appended;

		/**
		 * The edge path is reset before anything is added to it. The single bound at index 0 is
		 * the transformed source point, so its width and height are 0, or 40 with the margin
		 * applied.
		 */
		EndpointRouting(AbstractAligner.Matrix matrix, LayoutGraph graph, Edge edge, TransformableShape shape)
		{
			super(shape);
			targetPort = graph.getEdgeLayout(edge);
			targetPort.reset();
			point = AbstractAligner.transformPoint(matrix, graph.getSourcePoint(edge));
			RoutingBound sourceBound = new RoutingBound();
			sourceBound.addPoint(new Point2(point.getX(), point.getY()));
			addBound(sourceBound);
		}

		Point2 getPoint()
		{
			return point;
		}

		/**
		 * The appended flag makes a second call throw, so the path cannot be added twice.
		 * applyModification runs before the path is appended to the original shape.
		 */
		void appendTargetPoints()
		{
			if(appended)
			{
				throw new IllegalStateException("TargetPoints already have beend appended");
			}
			node.applyModification();
			node.getOriginalShape().append(targetPort);
			appended = true;
		}

		public void updatePoint()
		{
			node.translate(point.getX(), point.getY());
		}

		/**
		 * The order is: translate to the source point, append the path, then normalize and apply.
		 * Because this calls appendTargetPoints, calling it twice on one instance throws
		 * IllegalStateException.
		 */
		public void routeToTarget()
		{
			updatePoint();
			appendTargetPoints();
			node.normalize();
			node.applyModification();
		}
	}

	/**
	 * A bounding box spanned by one or two points, optionally
	 * widened by a margin on every side.
	 */
	static class RoutingBound
	{
		/**
		 * point0 is filled first. While point1 is null the bound is a single point, and each min
		 * and max differs from that point only by the margin.
		 */
		private Point2 point0;
		private Point2 point1;
		/**
		 * Stays 0 unless the bound is built by withMargin. equals and hashCode ignore it, so
		 * bounds that differ only in margin are equal.
		 */
		private double margin;

		RoutingBound()
		{
		}

		/**
		 * Copies the point references, so both bounds share the same Point2 objects.
		 */
		RoutingBound(RoutingBound bound, double margin)
		{
			this.margin = margin;
			point0 = bound.point0;
			point1 = bound.point1;
		}

		RoutingBound(Point2 point0, Point2 point1)
		{
			this.point0 = point0;
			this.point1 = point1;
		}

		RoutingBound(Point2 point0)
		{
			this.point0 = point0;
		}


		/**
		 * A point equal to point0 is ignored. A second distinct point fills point1. Once point1 is
		 * set, any point other than point0 throws, even one equal to point1.
		 */
		void addPoint(Point2 point2)
		{
			if(point0 == null)
			{
				point0 = point2;
				return;
			}
			//Avoid duplicate points
			if(point0.equals(point2))
			{
				return;
			}

			if(point1 != null)
			{
				throw new IllegalStateException("RoutingBound still has two points assigned");
			}
			point1 = point2;
		}

		RoutingBound withMargin(double margin)
		{
			return new RoutingBound(this, margin);
		}

		boolean isComplete()
		{
			return (point0 != null);
		}

		double getMargin()
		{
			return margin;
		}

		double getWidth()
		{
			return getMaxX() - getMinX();
		}

		/**
		 * Points at x 10 and 40 with margin 20 give a max of 60 and a min of -10, so getWidth is
		 * 70.
		 */
		double getMaxX()
		{
			if(point1 == null)
			{
				return point0.getX() + margin;
			}
			else
			{
				return Math.max(point0.getX() + margin, point1.getX() + margin);
			}
		}

		double getMinX()
		{
			if(point1 == null)
			{
				return point0.getX() - margin;
			}
			else
			{
				return Math.min(point0.getX() - margin, point1.getX() - margin);
			}
		}

		double getHeight()
		{
			return getMaxY() - getMinY();
		}

		double getMaxY()
		{
			if(point1 == null)
			{
				return point0.getY() + margin;
			}
			else
			{
				return Math.max(point0.getY() + margin, point1.getY() + margin);
			}
		}

		double getMinY()
		{
			if(point1 == null)
			{
				return point0.getY() - margin;
			}
			else
			{
				return Math.min(point0.getY() - margin, point1.getY() - margin);
			}
		}

		Point2 getPoint1()
		{
			return point1;
		}

		Point2 getPoint0()
		{
			return point0;
		}

		/**
		 * Only the two points are compared. Either may be null, and two nulls count as equal.
		 */
		public boolean equals(Object other)
		{
			if(this == other)
			{
				return true;
			}
			if(other == null || getClass() != other.getClass())
			{
				return false;
			}

			RoutingBound that = (RoutingBound) other;
			if(point0 != null ? !point0.equals(that.point0) : that.point0 != null)
			{
				return false;
			}
			if(point1 != null ? !point1.equals(that.point1) : that.point1 != null)
			{
				return false;
			}

			return true;
		}

		/**
		 * Built from the same two points as equals, so equal bounds always get equal hash codes.
		 */
		public int hashCode()
		{
			int result;
			result = (point0 != null ? point0.hashCode() : 0);
			result = 29 * result + (point1 != null ? point1.hashCode() : 0);
			return result;
		}

		public String toString()
		{
			final StringBuffer sb = new StringBuffer();
			sb.append("RoutingBound");
			sb.append("{point0=").append(point0);
			sb.append(", point1=").append(point1);
			sb.append(" | width=").append(getWidth());
			sb.append(", height=").append(getHeight());
			sb.append("}");
			return sb.toString();
		}
	}
}
