package com.miretra.assemblies.seaview.headless;

/**
 * A headless publisher run for a goal (such as "build"), which names the license feature it needs
 * and decides whether a failed check fails the run.
 */
public abstract class HeadlessTask extends HeadlessPublisher {

	protected String goal;

	protected HeadlessTask(String rootKey) {
		super(rootKey);
	}

	public void setGoal(String goal) {
		this.goal = goal;
	}
}
