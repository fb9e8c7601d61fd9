/*
 * Pulls a node toward a fixed anchor, but only once it reaches the outer band of a range that is
 * stretched along y.
 */
package app.layout.force;

/**
 * Pulls a node toward the anchor once its distance from it, with the y offset scaled down by
 * totalLength / targetLength, exceeds targetLength minus tolerance.
 */

public class LinearMover implements ForceModel {
	private double tolerance = 0;
	private double targetLength = 0;
	private double totalLength = 0;
	private Vector2 anchor = new Point3F();

	public LinearMover() {
	}
	public LinearMover(Vector2 anchor , double tolerance, double targetLength, double totalLength) {
		this.tolerance = tolerance;
		this.targetLength = targetLength;
		this.totalLength = totalLength;
		this.anchor = anchor;
	}

	public double getTolerance() {
		return tolerance;
	}
	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}
	public double getTargetLength() {
		return targetLength;
	}
	public void setTargetLength(double targetLength) {
		this.targetLength = targetLength;
	}
	public double getTotalLength() {
		return totalLength;
	}
	public void setTotalLength(double totalLength) {
		this.totalLength = totalLength;
	}
	public Vector2 getAnchor () {
		return anchor;
	}
	public void setAnchor(Vector2 anchor) {
		this.anchor = anchor;
	}
	public Vector2 computeForce(NodeContext node, LayoutContext context,MutablePoint force) {
		Vector2 pos = node.getPosition();
		// skew stretches the range along y: totalLength 200 and targetLength 100 give 2, so a y
		// offset of 160 counts as 80.
		double skew = totalLength / targetLength;

		double dx = anchor.getX() - pos.getX();
		double dy = (anchor.getY() - pos.getY()) / skew;
		double diff = Math.sqrt(dx * dx + dy * dy);
		double range = targetLength - tolerance;
		// If tolerance or range is not positive, or the node is still inside range, the force is
		// returned as passed in.
		if (tolerance <= 0 ||range <=0 ||  diff < range) {
			return force;
		}

		// The pull grows by 1 for each tolerance of excess distance and points at the anchor:
		// targetLength 100 and tolerance 20 give range 80, and a node 90 to the right of the
		// anchor gets (90 - 80) / 20 = 0.5, so its x force is -0.5.
		double movementFactor = (diff  - range) / tolerance ;
		double xFactor = movementFactor * (dx / diff);
		double yFactor = movementFactor * (dy / diff) * skew;
		force.setX(xFactor);
		force.setY(yFactor);
		force.setZ(0);
		return force;
	}
}
