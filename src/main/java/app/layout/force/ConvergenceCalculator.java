package app.layout.force;

/**
 * Default model that stops the layout computation when a sufficiently
 * stable layout has been reached.
 */
public class ConvergenceCalculator implements StopCriterion {
	protected double initialRatio;
	protected double finalRatio;
	protected int maxNodeCount = Integer.MAX_VALUE;
	/**
	 * 30 seconds in milliseconds.
	 */
	protected long maxDuration = 1000 * 30;

	private double smoothedValue;

	public ConvergenceCalculator() {
		this(.03, .02);
		maxDuration = 1000 * 30;
	}

	/**
	 * Creates a configurable, automatic stopping criterion.
	 * <p>
	 * This stopping criterion signals completion when the distance falls below
	 * the first and the weight falls below the second threshold.
	 * </p>
	 *
	 * @param initialRatio the distance threshold.
	 * @param finalRatio the weight threshold.
	 */
	public ConvergenceCalculator(double initialRatio, double finalRatio) {
		this.initialRatio = initialRatio;
		this.finalRatio = finalRatio;
	}

	/**
	 * Returns the normalized distance threshold.
	 *
	 * @return the normalized distance at which the layout operation will
	 * terminate.
	 * @see #getFinalRatio()
	 */
	public double getInitialRatio() {
		return initialRatio;
	}

	/**
	 * Sets the normalized distance threshold.
	 *
	 * @see #getInitialRatio()
	 * @see #setMaxDuration(long)
	 */
	public void setInitialRatio(double distance) {
		initialRatio = distance;
	}

	/**
	 * Returns the normalized weight threshold.
	 *
	 * @return the normalized weight at which the layout operation will
	 * terminate.
	 */
	public double getFinalRatio() {
		return finalRatio;
	}

	/**
	 * Sets the normalized weight threshold.
	 *
	 * @see #getFinalRatio()
	 * @see #setMaxDuration(long)
	 */
	public void setFinalRatio(double weight) {
		finalRatio = weight;
	}

	/**
	 * Returns the maximum number of iterations. Defaults to unlimited
	 *
	 * @return the number of iterations to stop processing after.
	 */
	public int getMaxNodeCount() {
		return maxNodeCount;
	}

	/**
	 * Sets the maximum number of iterations.
	 *
	 * @param maxNodes the maximum number; <code>0</code> means unlimited.
	 */
	public void setMaxNodeCount(int maxNodes) {
		// Zero stores Integer.MAX_VALUE, meaning unlimited. When debugFlag is set the code falls
		// through and stores 0, so shouldStop is true from the first iteration.
		if (maxNodes == 0) {
			maxNodeCount = Integer.MAX_VALUE;

			if (!ForceLayout.debugFlag) {
				return;
			}
		}

		maxNodeCount = maxNodes;
	}

	/**
	 * Returns the maximum number of milliseconds to layout this graph.
	 * Defaults to 30 second maximum computation time.
	 */
	public long getMaxDuration() {
		return maxDuration;
	}

	/**
	 * Sets the maximum number of milliseconds to layout this graph.
	 *
	 * @see #getMaxDuration()
	 */
	public void setMaxDuration(long maxDuration) {
		// Same rule as setMaxNodeCount. With debugFlag set, 0 is stored and any elapsed time above
		// 0 stops the layout.
		if (maxDuration == 0) {
			this.maxDuration = Long.MAX_VALUE;

			if (!ForceLayout.debugFlag) {
				return;
			}
		}

		this.maxDuration = maxDuration;
	}

	public double computeRatio(LayoutContext ctx) {
		// stop if we can...
		if (shouldStop(ctx))
			return 1.0;

		// reset the smoothed value at the first iteration:
		if (ctx.getIteration() < 1) {
			smoothedValue = 0;
		}

		double completeness;
		double jump_completeness;
		// Each term reaches 1 when the tracked value hits its threshold. With the defaults 0.03
		// and 0.02, distance 0.03 and weight 0.02 make all three ratios 1.
		double d0 = 1 - this.initialRatio;
		ForceContext globalTracker = ctx.getLayoutData();
		double distanceRatio = (1 - globalTracker.getAverageTemperature()) / d0;
		double d2 = 1 - (this.initialRatio + this.finalRatio);
		double combinedRatio = (1 - (globalTracker.getAverageTemperature() + globalTracker.getTemperatureDeviation())) / d2;
		double w1 = 1 - this.finalRatio;
		double estimate = distanceRatio * .4 + combinedRatio * .5 + ((1 - globalTracker.getTemperatureDeviation()) / w1) * .1;
		// Squaring keeps reported progress low until the values near their thresholds.
		completeness = estimate * estimate;

		// first criterion: stop after a fixed number of iterations:
		jump_completeness = 0;

		if (maxNodeCount > 0 && maxNodeCount < Integer.MAX_VALUE) {
			// This is the fraction of the iteration limit used; it applies only when a finite
			// limit is set.
			jump_completeness = (double) ctx.getIteration() / maxNodeCount;
		}

		completeness = Math.max(completeness, jump_completeness);

		// second criterion: stop after processing for a specified maximum duration:
		jump_completeness = 0;

		if (maxDuration > 0 && maxDuration < Long.MAX_VALUE) {
			jump_completeness = (double) ctx.getElapsedTime() / maxDuration;
		}

		completeness = Math.max(completeness, jump_completeness);

		// This is exponential smoothing reset at iteration 0. A constant completeness of 0.5
		// yields 0.2, 0.32, 0.39 and so on.
		smoothedValue = smoothedValue * .6 + completeness * .4;
		completeness = smoothedValue;

		if (completeness < 0)
			completeness = 0;

		// Kept below 1 so that exactly 1.0 is returned only when shouldStop holds.
		if (completeness > 1)
			completeness = 0.9999999;

		return completeness;
	}

	public boolean shouldStop(LayoutContext context) {
		// Because && binds tighter than ||, the last clause requires both the distance and the
		// weight to be below their thresholds.
		return context.getLayoutData().getGraph().nodeCount() < 2 || context.getElapsedTime() > maxDuration ||
				context.getIteration() >= maxNodeCount || context.getLayoutData().getAverageTemperature() < initialRatio && context.getLayoutData().getTemperatureDeviation() < finalRatio;
	}
}
