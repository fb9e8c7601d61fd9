package com.miretra.seaview.browser;

import com.miretra.foundation.model.ModelComponent;

/**
 * Listens to a {@link ModelHub}: is given the model component of the hub when it becomes active,
 * is loaded, reloaded, updated or changed.
 */
public interface ModelListener {

	void activate(ModelComponent model);

	void activateWith(ModelComponent model, UpdateDetails details);

	void updateWith(ModelComponent model, UpdateDetails details);

	void update(ModelComponent model);

	void reload(ModelComponent model);

	void change(ModelComponent model);
}
