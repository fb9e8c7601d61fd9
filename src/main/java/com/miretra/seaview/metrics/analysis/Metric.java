package com.miretra.seaview.metrics.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * A structural-analysis (XS) metric of a model: its name, the items that offend against it, and
 * the scopes that break the offenders down. It knows the reset that built it.
 */
public class Metric {

	private final String name;

	private final ResetEvent resetEvent;

	private final List offenders = new ArrayList();

	private final List scopes = new ArrayList();

	public Metric(String name, ResetEvent resetEvent) {
		this.name = name;
		this.resetEvent = resetEvent;
	}

	public String getName() {
		return name;
	}

	/** @return the reset of the analysis that built this metric */
	public ResetEvent getResetEvent() {
		return resetEvent;
	}

	/** @return the offending items, in the order they were added */
	public List getOffenders() {
		return offenders;
	}

	/** @return the scopes of the breakout, in the order they were added */
	public List getScopes() {
		return scopes;
	}

	/** Adds a scope with no offenders yet. */
	public Scope addScope(String name) {
		Scope scope = new Scope(this, name);
		scopes.add(scope);
		return scope;
	}

	public String toString() {
		return name;
	}
}
