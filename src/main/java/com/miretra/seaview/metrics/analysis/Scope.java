package com.miretra.seaview.metrics.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * One part of the breakout of a {@link Metric}, such as the fat or the tangled items: its
 * offenders, out of all the metric's offenders.
 */
public class Scope {

	private final Metric metric;

	private final String name;

	private final List offenders = new ArrayList();

	Scope(Metric metric, String name) {
		this.metric = metric;
		this.name = name;
	}

	public Metric getMetric() {
		return metric;
	}

	public List getOffenders() {
		return offenders;
	}

	/** @return the number of offenders in this scope */
	public int getCount() {
		return offenders.size();
	}

	/** @return the number of offenders of the metric */
	public int getTotal() {
		return metric.getOffenders().size();
	}

	public String toString() {
		return name;
	}
}
