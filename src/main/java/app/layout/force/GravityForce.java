package app.layout.force;

/**
 * Implementation of the global gravitational force.
 * <p>
 * Computation:
 * result = -mass * power(temperature, exponent);
 * </p>
 */
class GravityForce implements ForceModel {
	private int exponent = 1;

	public static GravityForce create(boolean adaptive) {
		// The cast only selects a common type for the conditional.
		return adaptive ? (GravityForce) new WeightedGravityForce() : new GravityForce();
	}

	public Vector2 computeForce(NodeContext node, LayoutContext ctx, MutablePoint outForce) {
		// Only z is written; x and y keep whatever the caller's buffer held. Mass 2, temperature 3
		// and exponent 2 give -18.
		double value=-node.getPosition().getZ() * ForceMath.power(ctx.getTemperature(), exponent);
		outForce.setZ(value);
		return outForce;
	}

	/**
	 * Controls the behaviour of the gravity with regards to the current temperature
	 * of the layout.
	 * <p>
	 * Gravitiy = -mass * temperature ^ {@link #getExponent()}
	 * </p>
	 */
	public void setExponent(int i) {
		this.exponent = i;
	}

	/**
	 * Returns the gravity exponent. The gravity is controlled by the following
	 * formula:
	 * <p>
	 * -mass * temperature^{@link #getExponent()}
	 * </p>
	 */
	public int getExponent() {
		return exponent;
	}

	/**
	 * Gravity model that additionally sets the length of the force for root nodes.
	 */
	public static class WeightedGravityForce extends GravityForce {
		private double weight = 1;

		/**
		 * Returns the value applied to the force of root nodes.
		 */
		public double getWeight() {
			return weight;
		}

		/**
		 * Sets the value applied to the force of root nodes.
		 */
		public void setWeight(double value) {
			weight = value;
		}

		public Vector2 computeForce(NodeContext node, LayoutContext ctx, MutablePoint outForce) {
			super.computeForce(node, ctx, outForce);

			if (node.isRoot()) {
				// Root nodes get the gravity vector rescaled to weight; other nodes keep it
				// unscaled.
				outForce.scale(weight);
			}
			return outForce;
		}
	}
}
