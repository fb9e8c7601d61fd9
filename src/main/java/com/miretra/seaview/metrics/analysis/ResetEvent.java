package com.miretra.seaview.metrics.analysis;

import com.miretra.foundation.model.ModelComponent;

import java.util.EventObject;

/**
 * Tells the views of the structural analysis that it was run again, on a model, and that what
 * they show is out of date.
 */
public class ResetEvent extends EventObject {

	private final ModelComponent model;

	public ResetEvent(Object source, ModelComponent model) {
		super(source);
		this.model = model;
	}

	/** @return the model analysed, or null */
	public ModelComponent getModel() {
		return model;
	}
}
