package com.miretra.seaview.pages;

import com.miretra.seaview.SeaviewApplication;
import com.miretra.widgets.icons.Palette;
import com.miretra.widgets.layering.actions.LayerItemBase;

/**
 * The view settings of the architecture diagrams drawn off screen, for the report pages and the
 * headless tasks: the language pack and its icons, and whether the drawing is headless (no
 * window, no tool tips).
 */
public class LayeringViewSettings extends LayerItemBase {

	private final SeaviewApplication application;
	private boolean headless = false;

	public LayeringViewSettings(SeaviewApplication application, Palette icons, boolean animated) {
		this.application = application;
		setPalette(icons);
		setAnimated(animated);
	}

	public final SeaviewApplication getApplication() {
		return application;
	}

	public void setHeadless(boolean headless) {
		this.headless = headless;
	}

	public boolean isHeadless() {
		return headless;
	}
}
