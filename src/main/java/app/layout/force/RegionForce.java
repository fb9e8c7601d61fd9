package app.layout.force;

/**
 * Force model to keep nodes within a given region.
 * <p>
 * This class provides several convenience methods to set up containment
 * regions of various shapes.
 * </p>
 */
public class RegionForce implements ForceModel {
	/**
	 * Whichever setter ran last decides the containment. Null means computeForce returns outForce
	 * unchanged.
	 */
	private ForceModel source;
	private SpringForce springForce = new SpringForce(1.0);
	private ContainmentForce containmentForce = new ContainmentForce(0, 0, 500, 500, 50);
	private LinearMover linearMover = new LinearMover();
	private SpringDisplacer springDisplacer = new SpringDisplacer();

	/**
	 * Uses a spring force of the given strength instead of a containment region.
	 */
	public void setStrength(double value) {
		// The same springForce instance is reused, so a later call changes the spring constant of
		// policies built earlier.
		springForce.setSpringConstant(value);
		LayoutPolicy policy = new LayoutPolicy(springForce, LayoutPolicy.STRENGTH_MODE, 0, 1000);
		policy.setValue(.1);
		this.source = policy;
	}

	/**
	 * Uses a rectangle as containment region for all nodes.
	 */
	public void setRectangle(double x, double y, double width, double height) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException("Width and height must be > 0");

		// The margin is a third of the shorter side, clamped to 10..50. For 300x90 it is 30, and
		// the bounds grow by 30 on every side.
		double delta = Math.max(10, Math.min(50, Math.min(width, height) / 3));
		containmentForce.setBounds(x - delta, y - delta, width + 2 * delta, height + 2 * delta);
		containmentForce.setCornerRadius(delta);
		LayoutPolicy policy = new LayoutPolicy(containmentForce, LayoutPolicy.REGION_MODE, 0, 1);
		policy.setValue(1.0);
		source = policy;
	}

	/**
	 * Uses a disk as containment region for all nodes.
	 */
	public void setCircle(double x, double y, double radius) {
		if (radius <= 0)
			throw new IllegalArgumentException("Radius must be > 0");

		// Same margin rule: for radius 60, delta is 20, so stiffness is 80 and spring length is
		// 20.
		double delta = Math.max(10, Math.min(50, radius / 3));
		springDisplacer.setPosition(new Point3F(x, y, 0));
		springDisplacer.setStiffness(radius + delta);
		springDisplacer.setSpringLength(delta);
		LayoutPolicy policy = new LayoutPolicy(springDisplacer, LayoutPolicy.REGION_MODE, 0, 1);
		policy.setValue(1.0);
		source = policy;
	}

	/**
	 * Removes all containment rules.
	 */
	public void clear() {
		source = null;
	}

	public Vector2 computeForce(NodeContext node, LayoutContext ctx, MutablePoint outForce) {
		if (source != null)
			return source.computeForce(node, ctx, outForce);
		return outForce;
	}

	/**
	 * Uses a centered rectangle as containment region for all nodes.
	 */
	public void setCenteredRectangle(double x, double y, double width, double height) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException("width and height must be > 0");

		// For 200x120, delta is 40, the anchor is the rectangle's middle, the target length is 60
		// and the total length is 20. Small sides can make these lengths 0 or negative.
		double delta = Math.max(10, Math.min(50, Math.min(width / 3, height / 3)));
		linearMover.setTolerance(delta);
		linearMover.setAnchor(new Point3F(x + width * .5, y + height * .5, 0));
		linearMover.setTargetLength(width * .5 - delta);
		linearMover.setTotalLength(height * .5 - delta);
		LayoutPolicy policy = new LayoutPolicy(linearMover, LayoutPolicy.REGION_MODE, 0, 1);
		policy.setValue(1.0);
		source = policy;
	}
}
