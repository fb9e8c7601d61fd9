package y.c.h;

import app.geometry.Point2;
import app.layout.ArrowEnd;
import app.layout.MutableBounds;

/**
 * The lanes on the sides of a node for the self-loops that {@link SelfLoopRouter} routes around it. The sides
 * are numbered clockwise: 0 north, 1 east, 2 south, 3 west. Each side has three lanes: along the
 * side, clockwise, first the ends of loops that come from or go to the side before it, then the
 * ends of loops with both ends on the side, then the ends of loops that go to or come from the
 * side after it. The ends of a side are spread evenly along it, and the loops of a lane run at
 * growing distances from the node, the first loop innermost.
 */
class SelfLoopLanes {

	/** Distance of the first loop from the node, and between neighbouring loops and tracks. */
	static final double SPACING = 10.0;

	/**
	 * Maps the side bits 1 (north), 4 (east), 2 (south) and 8 (west) to 0, 1, 2 and 3; any other
	 * value gives defaultIndex.
	 */
	static int sideIndex(byte side, int defaultIndex) {
		switch (side) {
			case ArrowEnd.NORTH:
				return 0;
			case ArrowEnd.EAST:
				return 1;
			case ArrowEnd.SOUTH:
				return 2;
			case ArrowEnd.WEST:
				return 3;
		}
		return defaultIndex;
	}

	/**
	 * The lanes of one node. Until {@link #layOut()} lays them out, the calls of {@link Lane#nextDistance()} and
	 * {@link #track(int)} reserve room; afterwards they hand out the distances of the loops.
	 */
	static final class NodeLanes {
		/** The loops of the node, in the order in which they take their places. */
		final y.graph.EdgeList loops = new y.graph.EdgeList();
		private final Lane[] lanes = new Lane[12];
		private final int[] tracks = new int[4];
		private final double[] nextTrack = new double[4];
		private MutableBounds box;
		private boolean laidOut;

		NodeLanes(MutableBounds box) {
			this.box = box;
			for (int i = 0; i < lanes.length; i++) {
				lanes[i] = new Lane(this, i / 3);
			}
		}

		/** The lane of the loops with both ends on the side. */
		Lane sameSideLane(int side) {
			return lanes[side * 3 + 1];
		}

		/** The lane of the ends next to the side after this one, clockwise. */
		Lane afterLane(int side) {
			return lanes[side * 3 + 2];
		}

		/** The lane of the ends next to the side before this one. */
		Lane beforeLane(int side) {
			return lanes[side * 3];
		}

		/**
		 * Reserves a track along the side, for a loop that passes it; once laid out, gives the
		 * distance of the next track from the side, outside the loops of its lanes.
		 */
		double track(int side) {
			if (!laidOut) {
				tracks[side]++;
				return 0.0;
			}
			double track = nextTrack[side];
			nextTrack[side] += SPACING;
			return track;
		}

		/** Takes the node's current box. */
		void setBox(MutableBounds box) {
			this.box = box;
		}

		/** Spreads the ends along each side and starts the distances of every lane. */
		void layOut() {
			laidOut = true;
			for (int side = 0; side < 4; side++) {
				Lane before = beforeLane(side), same = sameSideLane(side), after = afterLane(side);
				int count = before.ends.size() + same.ends.size() + after.ends.size();
				double length = (side & 1) == 0 ? box.getWidth() : box.getHeight();
				double step = length / (count + 1);
				before.start(step, step);
				same.start(step * (before.ends.size() + 1), step);
				// the ends next to the following side are handed out from the corner backwards
				after.start(step * count, -step);
				int depth = Math.max(before.reserved, Math.max(same.reserved, after.reserved));
				nextTrack[side] = SPACING * (depth + 1);
			}
		}
	}

	/** A lane: the loop ends on it, the places along its side and the distances from the node. */
	static final class Lane {
		/** The loop ends of the lane. */
		final y.graph.EdgeList ends = new y.graph.EdgeList();
		/** The x of the side's line, for east and west. */
		double sideX;
		/** The y of the side's line, for north and south. */
		double sideY;
		private final NodeLanes owner;
		private final int side;
		private int reserved;
		private double position;
		private double step;
		private double next;

		Lane(NodeLanes owner, int side) {
			this.owner = owner;
			this.side = side;
		}

		void start(double first, double step) {
			this.position = first;
			this.step = step;
			this.next = SPACING;
			Point2 corner = pointAt(0.0, 0.0);
			sideX = corner.x;
			sideY = corner.y;
		}

		/**
		 * Reserves room for a loop; once laid out, gives the distance of the next loop from the
		 * node.
		 */
		double nextDistance() {
			if (!owner.laidOut) {
				reserved++;
				return 0.0;
			}
			double offset = next;
			next += SPACING;
			return offset;
		}

		/** The next loop runs at the given distance, as for loops that do not nest. */
		void setNextDistance(double offset) {
			next = offset;
		}

		/** The place of the next end, measured clockwise along the side from its first corner. */
		double nextPlace() {
			double p = position;
			position += step;
			return p;
		}

		/** The point at the given place along the side, at the given distance out from the node. */
		Point2 pointAt(double place, double distance) {
			MutableBounds b = owner.box;
			switch (side) {
				case 0:
					return new Point2(b.getX() + place, b.getY() - distance);
				case 1:
					return new Point2(b.getX() + b.getWidth() + distance, b.getY() + place);
				case 2:
					return new Point2(b.getX() + b.getWidth() - place, b.getY() + b.getHeight() + distance);
				default:
					return new Point2(b.getX() - distance, b.getY() + b.getHeight() - place);
			}
		}

		/** The y of {@link #pointAt(double, double)}. */
		double yAt(double place, double distance) {
			return pointAt(place, distance).y;
		}

		/** The x of {@link #pointAt(double, double)}. */
		double xAt(double place, double distance) {
			return pointAt(place, distance).x;
		}
	}
}
