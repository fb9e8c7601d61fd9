package com.miretra.seaview.metrics.analysis;

import com.miretra.foundation.metrics.Metric;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.seaview.Offenders;

/**
 * The offenders of a structural metric in a model: the items below the root that the metric
 * measures.
 */
public class MetricOffenders implements Offenders {

	private final Metric metric;
	private final ModelComponent root;

	public MetricOffenders(Metric metric, ModelComponent root) {
		this.metric = metric;
		this.root = root;
	}
}
