package com.miretra.seaview;

import com.miretra.util.job.Limits;

/**
 * The memory limits of a model load: a load that uses free memory more than twice as fast as it
 * progresses is given three garbage collections before it is stopped. A subclass decides what
 * stopping means.
 */
public abstract class MemoryMonitor implements Limits {

	protected final SeaviewApplication application;

	protected MemoryMonitor(SeaviewApplication application) {
		this.application = application;
	}

	public double getThreshold() {
		return 2.0;
	}

	public int getGcLimit() {
		return 3;
	}
}
