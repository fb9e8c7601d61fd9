package com.miretra.seaview.browser;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Selector;

/**
 * A view that draws the collaborations (the dependencies) of a model component, sliced by a
 * selector. The browser hands it new data after a snapshot comparison.
 */
public interface CollaborationView {

	void setCollaborationData(Selector slicer, ModelComponent component);
}
