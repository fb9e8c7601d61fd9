package app.layout.force;

/**
 * Control of the damping factor.
 */
public class DampingSchedule extends StopCriteria {
	private double damping;
	private Long seed;
	private long iterations;

	public DampingSchedule() {
		super();
		// No step limit, so stopping relies on the energy and speed minimums.
		setMaxSteps(Long.MAX_VALUE);
		setDamping(1);
	}

	/**
	 * Returns the damping factor from this schedule.
	 *
	 * @return the damping factor.
	 */
	public double getDamping() {
		return damping;
	}

	/**
	 * Sets the current damping value and updates the minimum energy and speed.
	 *
	 * @param damping the current damping factor.
	 */
	public void setDamping(double damping) {
		this.damping = damping;
		updateRates(damping);
	}

	/**
	 * Interpolates linearly: damping 1 gives minimum energy and speed of 0.02, damping 0 gives 0.5
	 * and 0.2, and damping 0.5 gives 0.26 and 0.11.
	 */
	private void updateRates(double damping) {
		double minE0 = .02;
		double minE1 = .5;
		double minS0 = .02;
		double minS1 = .2;
		setMinEnergy(minE1 - (minE1 - minE0) * damping);
		setMinSpeed(minS1 - (minS1 - minS0) * damping);
	}

	/**
	 * Records the iteration the layout asks about, then decides as StopCriteria does.
	 */
	public boolean shouldStop(LayoutContext context) {
		iterations = context.getIteration();
		return super.shouldStop(context);
	}

	/**
	 * Returns the last iteration the layout reached with this schedule.
	 */
	public long getIterations() {
		return iterations;
	}

	/**
	 * Sets the seed of the layout's random source, used from the next layout on.
	 */
	public void setSeed(long seed) {
		this.seed = Long.valueOf(seed);
	}

	/**
	 * Returns the seed given to setSeed, or null if none was given.
	 */
	public Long getSeed() {
		return seed;
	}
}
