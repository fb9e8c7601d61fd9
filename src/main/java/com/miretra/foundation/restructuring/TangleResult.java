package com.miretra.foundation.restructuring;

import java.util.List;

/**
 * The outcome of a tangle analysis: the tangled and the fat items found, and the tanglicity and
 * complexity of the whole, as percentages.
 */
public class TangleResult {

	public final List tangles;

	public final List complexants;

	public final float tanglicity;

	public final float complexity;

	public TangleResult(List tangles, List complexants, float tanglicity, float complexity) {
		this.tangles = tangles;
		this.complexants = complexants;
		this.tanglicity = tanglicity;
		this.complexity = complexity;
	}

	@Override
	public String toString() {
		return "tanglicity " + tanglicity + "%, complexity " + complexity + "%";
	}
}
