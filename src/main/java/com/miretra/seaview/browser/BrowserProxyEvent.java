package com.miretra.seaview.browser;

import com.miretra.foundation.model.ModelComponent;

/**
 * A position of the browser that stands in every model: it gives, for a model, the event that
 * moves to the same place there.
 */
public interface BrowserProxyEvent {

	BrowserEvent getEventFor(ModelComponent model);
}
