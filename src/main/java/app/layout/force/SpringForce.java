package app.layout.force;

class SpringForce implements ForceModel {
	private double springConstant;

	SpringForce(final double springConstant) {
		this.springConstant = springConstant;
	}

	/**
	 * Default spring constant is 0.2.
	 */
	SpringForce() {
		this(0.2);
	}

	public Vector2 computeForce(final NodeContext item,
			final LayoutContext context, final MutablePoint result) {
		final Vector2 childPos = item.getPosition();
		final double step = computeStep(context);

		// A zero Y deviation gives step 0 and a zero X deviation gives an infinite step; both return result
		// unchanged.
		if (Double.isNaN(step) || Double.isInfinite(step) || step < 1e-7) {
			return result;
		}

		childPos.subtract(context.getLayoutData().getCenter(), result);
		result.set(result.getX() * step - result.getX(), result.getY()
				/ step - result.getY(), 0);
		return result;
	}

	public void setSpringConstant(final double springConstant) {
		this.springConstant = springConstant;
	}

	public double getSpringConstant() {
		return springConstant;
	}

	/**
	 * step = sqrt(springConstant * deviationY / deviationX). Example: constant 0.2, X deviation 0.5
	 * and Y deviation 2 give q = 0.25 and step ≈ 0.894.
	 */
	double computeStep(final LayoutContext context) {
		final double q = context.getLayoutData().getDeviationX()
				/ context.getLayoutData().getDeviationY();
		final double step = Math.sqrt(springConstant / q);
		return step;
	}
}
