package app.layout.force;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Composite implementation for a sequence of forces.
 */
public class CompositeForce implements ForceModel {
	/**
	 * Holds only Force instances, since addForce is the sole way in and computeForce casts each
	 * element back to Force.
	 */
	private List forces = new ArrayList();

	/**
	 * Registers an additional force.
	 */
	public void addForce(Force force) {
		forces.add(force);
	}

	/**
	 * Removes the specified force from this composite force.
	 *
	 */
	public void removeForce(Force f) {
		// Only the first equal entry is removed, so a force added twice stays registered once. A
		// force that is not registered is ignored.
		int index = forces.indexOf(f);
		if (index < 0) {
			return;
		}
		forces.remove(index);
	}

	/**
	 * Removes all forces from this composite force.
	 *
	 */
	public void clear() {
		forces.clear();
	}

	/**
	 * Returns an unmodifiable list of the registered forces.
	 * <p>
	 * The returned list is reflecting the current state of this composite force:
	 * further additions or removals will be visible.
	 * </p>
	 */
	public List getForces() {
		// This is a read-only view rather than a copy, so later addForce, removeForce and clear
		// calls show through it.
		return Collections.unmodifiableList(forces);
	}

	/**
	 * Computes the force vector by sequentially querying the registered forces.
	 */
	public Vector2 computeForce(NodeContext node, LayoutContext ctx, MutablePoint outForce) {
		// The result is written into the caller's buffer. Each addVector below adds to it (see
		// Point3F), so after the loop it holds the sum of the forces queried.
		MutablePoint temp2 = outForce;

		// The flag is read once per call. When it is set and forces are registered, the loop
		// returns before any force is queried, leaving outForce unchanged.
		boolean debug = ForceLayout.debugFlag;
		MutablePoint temp1 = new Point3F();

		for (int i = 0; i < forces.size(); i++) {
			Force f = (Force) forces.get(i);
			// The scratch point is cleared so that a force which returns early does not pass on
			// the previous force's value.
			temp1.clear();
			if (debug)
				return temp2;
			temp2.addVector(f.computeForce(node, ctx, temp1));
			if (debug)
				break;
		}

		return temp2;
	}

	/**
	 * Force to keep nodes near a line segment.
	 */
	public static class SegmentBoundForce extends Force {
		/**
		 * start, end and the derived fields are kept consistent only by setSegment. Assigning
		 * start or end directly leaves length, deltaX, deltaY, nx and ny stale.
		 */
		protected Vector2 start;
		protected Vector2 end;
		protected double length;
		protected double deltaX;
		protected double deltaY;
		protected double nx;
		protected double ny;
		protected double limit;

		/**
		 * Sets the segment within which to contain the nodes.
		 *
		 * @see #getLimit()
		 */
		public void setSegment(Vector2 start, Vector2 end) {
			this.start = start;
			this.end = end;
			// For start (0,0) and end (3,4): deltaX 3, deltaY 4, length 5, normal (0.8, -0.6). If
			// the two points coincide, length is 0 and the normal becomes NaN.
			deltaX = this.end.getX() - this.start.getX();
			deltaY = this.end.getY() - this.start.getY();
			length = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
			nx = deltaY / length;
			ny = -deltaX / length;
		}

		/**
		 * Returns the maximum distance allowed from the segment.
		 */
		public double getLimit() {
			return limit;
		}

		/**
		 * Sets the maximum distance from the base line.
		 *
		 * @see #setSegment(Vector2, Vector2)
		 */
		public void setLimit(double limit) {
			this.limit = limit;
		}

		/**
		 * Creates a segment bound force.
		 * <p>
		 * The resulting force will pull the nodes towards the segment.
		 * </p>
		 *
		 * @param start the first limit point.
		 * @param end the second limit point.
		 * @param limit the maximum allowed distance from the segment.
		 * @see #setSegment(Vector2, Vector2)
		 * @see #setLimit(double)
		 */
		public SegmentBoundForce(Vector2 start, Vector2 end, double limit) {
			this(start, end, limit, true);
		}

		/**
		 * Creates a configurable segment bound force.
		 */
		protected SegmentBoundForce(Vector2 start, Vector2 end, double limit, boolean enabled) {
			super(enabled);
			setSegment(start, end);
			this.limit = limit;
		}

		public Vector2 computeForce(NodeContext node, LayoutContext ctx, MutablePoint outForce) {
			Vector2 c2 = node.getPosition();
			double dx = c2.getX() - start.getX();
			double dy = c2.getY() - start.getY();
			// Signed perpendicular distance, positive on the side the normal points to. For the
			// segment above and a node at (4,0): (4*4 - 0*3) / 5 = 3.2.
			double dist = (dx * deltaY - dy * deltaX) / length;

			// When disabled, the distance is measured from the node's rim instead of its center.
			if (!enabled) {
				dist -= node.getRadius();
			}

			// Only nodes on the positive side, more than 0.001 and at most limit away, are
			// affected. A limit of 0 or less disables the force.
			if (dist > limit || dist <= 0.001) {
				return outForce;
			}

			// This equals -(p - end)·(end - start) / length. A negative value means the node
			// projects beyond end.
			if ((c2.getX() - end.getX()) * ny - (c2.getY() - end.getY()) * nx < 0.000f) {
				return outForce;
			}

			// A positive value means the node projects before start, so only nodes alongside the
			// segment receive a force.
			if ((c2.getX() - start.getX()) * ny - (c2.getY() - start.getY()) * nx > 0.000f) {
				return outForce;
			}

			// The weight falls linearly from 1 at the segment to 0 at limit; with limit 10 and
			// dist 2.5 it is 0.75. When enabled the force points against the normal, toward the
			// segment; when disabled it points away.
			double weight = (1.0 - dist / limit);
			double xf = nx * weight;
			double yf = ny * weight;
			outForce.setX(enabled ? -xf : xf);
			outForce.setY(enabled ? -yf : yf);
			outForce.setZ(0.000f);
			return outForce;
		}
	}

	/**
	 * Defines an exponential force that is repelling or attracting all nodes.
	 */
	public static class ExponentialForce extends CenteredForce {
		/**
		 * Creates an attracting force of default radius centered on the origin.
		 */
		public ExponentialForce() {
			super();
		}

		/**
		 * Creates a configurable exponential force.
		 *
		 * @param center the force center that is attracting all nodes.
		 * @param radius the distance that the force is active.
		 */
		public ExponentialForce(Vector2 center, double radius) {
			super(center, radius);
		}

		/**
		 * Creates an exponential force parameterized by its location and radius
		 * as well as whether it is attracting or repelling.
		 *
		 * @param center the location of the force center
		 * @param radius the distance form the enter that the force remains
		 * active
		 * @param enabled setting to <code>true</code> will cause the force to
		 * attract all nodes, otherwise ({@code enabled = false})it evokes a
		 * repulsive force.
		 */
		public ExponentialForce(Vector2 center, double radius, boolean enabled) {
			super(center, radius, enabled);
		}

		/**
		 * Creates an exponential force without a center. If enabled, the force
		 * will attract the bound nodes.
		 *
		 * @param enabled <code>true</code> is attracting, <code>false</code> is
		 * a repelling source.
		 */
		public ExponentialForce(boolean enabled) {
			super(enabled);
		}

		public Vector2 computeForce(NodeContext node, LayoutContext ctx, MutablePoint outForce) {
			Vector2 c = node.getPosition();
			// This is the vector from the node to the center, so a positive result attracts.
			double dx = center.getX() - c.getX(), dy = center.getY() - c.getY();
			double d0 = dx * dx + dy * dy, d;

			// Attracting forces measure from the node center, repelling ones from its rim. When
			// debugFlag is set, attracting forces also measure from the rim.
			if (enabled) {
				d = Math.sqrt(d0);

				if (ForceLayout.debugFlag) {
					d = Math.sqrt(d0) - node.getRadius();
				}

			} else {
				d = Math.sqrt(d0) - node.getRadius();
			}

			// Clamped so that the divisions by d below never divide by zero.
			d = Math.max(d, 0.001);

			if (d > radius || d < 0.001)
				return outForce;

			// The factor uses the squared center distance d0, not d. With radius 10 and d0 100:
			// 100/400 = 0.25, and exp(-0.25) * 0.25 ≈ 0.195. Because x*e^-x rises until x = 1, the
			// magnitude grows with distance inside the radius.
			double factor = d0 / (radius * radius * 4);
			factor = Math.exp(-factor) * factor;
			double xf = dx / d * factor;
			double yf = dy / d * factor;

			outForce.setX(enabled ? xf : -xf);
			outForce.setY(enabled ? yf : -yf);
			outForce.setZ(0.000f);
			return outForce;
		}
	}

	/**
	 * Defines a linearly attracting or repelling center force.
	 */
	public static class LinearForce extends CenteredForce {
		/**
		 * Creates an attraction force of default radius centered on the
		 * origin.
		 */
		public LinearForce() {
			super();
		}

		/**
		 * Creates an enabled positional force.
		 *
		 * @param center the center of the positional force.
		 * @param radius the distance from the center where the force is
		 * attracting all nodes.
		 */
		public LinearForce(Vector2 center, double radius) {
			super(center, radius);
		}

		/**
		 * Creates a positional force without a center.
		 *
		 * @param enabled <code>false</code> will create a repulsive force from
		 * the center.
		 */
		public LinearForce(boolean enabled) {
			super(enabled);
		}

		/**
		 * Creates a positional force.
		 *
		 * @param center the location of the force center.
		 * @param radius the distance from the center where this force is
		 * active.
		 * @param enabled <code>false</code> will create a repulsive force from
		 * the center.
		 */
		public LinearForce(Vector2 center, double radius, boolean enabled) {
			super(center, radius, enabled);
		}

		public Vector2 computeForce(NodeContext node, LayoutContext ctx, MutablePoint outForce) {
			Vector2 c = node.getPosition();
			double dx = center.getX() - c.getX(), dy = center.getY() - c.getY();
			double d;

			if (enabled) {
				d = Math.sqrt(dx * dx + dy * dy);

				if (ForceLayout.debugFlag)
					d = Math.sqrt(dx * dx + dy * dy) - node.getRadius();

			} else {
				d = Math.sqrt(dx * dx + dy * dy) - node.getRadius();
			}

			d = Math.max(d, 0.001);

			if (d > radius || d < 0.001)
				return outForce;

			// The factor is 1 at the center and 0 at radius. With radius 150 and d 30 it is 0.8.
			double factor = 1 - d / radius;
			double xf = dx / d * factor;
			double yf = dy / d * factor;

			outForce.setX(enabled ? xf : -xf);
			outForce.setY(enabled ? yf : -yf);
			outForce.setZ(0.000f);
			return outForce;
		}
	}

	/**
	 * The default constructor puts the center at the origin with radius 150. The boolean-only
	 * constructor leaves center null and radius 0, so setCenter and setRadius must be called
	 * before computeForce, which dereferences center.
	 */
	abstract static public class CenteredForce extends Force {
		protected Vector2 center;
		protected double radius;
		private static final int DEFAULT_RADIUS = 150;

		protected CenteredForce() {
			this(new Point3F(), DEFAULT_RADIUS);
		}

		protected CenteredForce(Vector2 c, double r) {
			this(c, r, true);
		}

		protected CenteredForce(Vector2 center, double radius, boolean enabled) {
			super(enabled);
			this.center = center;
			this.radius = radius;
		}

		protected CenteredForce(boolean enabled) {
			super(enabled);
		}

		public Vector2 getCenter() {
			return center;
		}

		public void setCenter(Vector2 c) {
			center = c;
		}

		public double getRadius() {
			return radius;
		}

		public void setRadius(double radius) {
			this.radius = radius;
		}
	}

	/**
	 * What enabled means depends on the subclass: attract or repel for centered forces, toward or
	 * away from the segment for SegmentBoundForce.
	 */
	abstract static public class Force implements ForceModel {
		protected boolean enabled = true;

		protected Force() {
			super();
		}

		/**
		 * Creates a force with the given state.
		 */
		protected Force(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * Enables this force.
		 */
		void enable() {
			enabled = true;
		}

		/**
		 * Disables this force.
		 */
		void disable() {
			enabled = false;
		}

		/**
		 * Returns the current state.
		 *
		 * @return <code>true</code> iff this force is enabled.
		 */
		boolean isEnabled() {
			return enabled;
		}

		/**
		 * Returns the current state.
		 *
		 * @return <code>true</code> iff the enabled state is set to
		 * <code>false</code>.
		 */
		boolean isDisabled() {
			return !enabled;
		}
	}
}
