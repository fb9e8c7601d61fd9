package app.layout.force;

import java.util.HashMap;
import java.util.Map;

/**
 * Computes a node's new temperature from the angle between its successive target vectors.
 */
class DampedDisplacementModel implements MagnitudeCalculator {
	private static final double EPSILON = 0.0000001;

	private static final double DEFAULT_DAMPING_LOW = 0.01d;
	private static final double DEFAULT_DAMPING_HIGH = 0.04d;

	private static final double DEFAULT_MIN_WEIGHT = 0.01d;
	private static final double DEFAULT_MAX_WEIGHT = 0.04d;
	public static final double MAX_FACTOR = 1d;
	public static final double MIN_FACTOR = 0d;

	// Factors applied to the cosine; the reverse ones are used when the cosine changed its sign
	// since the previous update.
	double growthFactor;
	double reverseGrowthFactor;
	double decayFactor;
	double reverseDecayFactor;
	/**
	 * Keyed by NodeContext instance and never cleared, so a new context object starts with a fresh
	 * state.
	 */
	private Map states = new HashMap();

	DampedDisplacementModel(
			double reverseGrowthFactor, double growthFactor,
			double reverseDecayFactor, double decayFactor
	) {
		this.reverseDecayFactor = reverseDecayFactor;
		this.growthFactor = growthFactor;
		this.reverseGrowthFactor = reverseGrowthFactor;
		this.decayFactor = decayFactor;
	}
	DampedDisplacementModel() {
		// Argument order is reverseGrowth, growth, reverseDecay, decay. Reverse factors are thus
		// about 0.01 and the normal ones about 0.04.
		this(0.0099999, 0.0399999, DEFAULT_MIN_WEIGHT, DEFAULT_MAX_WEIGHT);
	}

	public double computeMagnitude(NodeContext node,LayoutContext context) {
		// A distance of exactly 1.0 gives temperature 0 without recording the target vector, so
		// the cosine history does not advance.
		if (node.getDistance() == 1.0d) {
			return 0;
		}

		double delta = computeDelta(node);
		// Clamped to [0, 1]. Example: temperature 0.98 plus delta 0.03 gives 1.
		return Math.max(0 , Math.min(node.getTemperature() + delta , 1));
	}

	/**
	 * Computes the change of the node's temperature from the cosine of the angle between
	 * its latest two target vectors.
	 * @param node the node whose target vector is recorded
	 * @return the cosine scaled by the matching factor
	 */
	double computeDelta(NodeContext node) {
		MotionState state = stateOf(node);
		// Must run before reading the cosines, because update shifts the current cosine into the
		// prior one.
		state.update(node.getVelocity());

		double angle = state.getCosine();
		double factor;

		// A product below zero means the sign changed. A zero cosine on either side counts as no
		// change.
		if (!(state.getCosinePrior() * angle >= 0)) {
			if (angle > 0) {
				factor = reverseGrowthFactor;
			} else {
				factor = reverseDecayFactor;
			}
		} else {
			if (angle > 0) {
				factor = growthFactor;
			} else {
				factor = decayFactor;
			}
		}

		// Example: cosine 0.5 with no sign change and the default growth gives about 0.02.
		return factor * angle;
	}

	MotionState stateOf(NodeContext node){
		MotionState state = (MotionState) states.get(node);
		if (state == null) {
			state = new MotionState();
			states.put(node , state);
		}

		return state;
	}

	/**
	 * A simple helper class to calculate the cosine of a vector pair.
	 */
	static class MotionState {
		private MutablePoint current = new Point3F();
		private MutablePoint previous = new Point3F();
		private double cosine;
		private double previousCosine;

		public double getPreviousCosine() {
			return previousCosine;
		}

		public Vector2 getPrevious() {
			return previous;
		}

		public void update(Vector2 force) {
			previous.setX(current.getX());
			previous.setY(current.getY());
			// The z component comes from getZ, so the cosine is taken over three components.
			previous.setZ(current.getZ());
			current.setX(force.getX());
			current.setY(force.getY());
			current.setZ(force.getZ());
			computeCosine();
		}

		private void computeCosine() {
			previousCosine = cosine;
			double currentLength = current.getLength();
			double previousLength = previous.getLength();
			// The first update always lands here, because previous starts as the zero vector.
			if (currentLength == 0 || previousLength == 0) {
				// Any node that already sits still may easily take this path.
				cosine = 0d;
			} else {
				cosine = (current.getX() * previous.getX() + current.getY() * previous.getY() +
						current.getZ() * previous.getZ()) / (currentLength * previousLength);

			}
		}

		public Vector2 getCurrent() {
			return current;
		}

		public double getCosine() {
			return cosine;
		}

		public double getCosinePrior() {
			return previousCosine;
		}
	}
}
