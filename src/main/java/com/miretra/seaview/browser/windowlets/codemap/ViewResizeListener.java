/*
 * Keeps the codemap camera centred on the layer's content when the component's size changes: each
 * resize recomputes the view's bounds, pans the camera with no animation and stores a copy of the
 * camera's resulting view bounds.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import edu.umd.cs.piccolo.util.PBounds;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

/**
 * Re-centres the camera on the layer's full bounds whenever the component is
 * resized.
 */
public class ViewResizeListener extends ComponentAdapter {
	private CodemapView view;

	static int instanceCount = 0;

	Rectangle2D lastBounds = null;

	private PBounds viewBounds;

	public ViewResizeListener(CodemapView view) {
		this.view = view;
	}

	@Override
	public void componentResized(ComponentEvent event) {
		viewBounds = view.computeViewBounds();

		// false leaves the zoom as it is (no scale to fit), and a duration of 0 applies the move
		// at once.
		view.getCamera().animateViewToCenterBounds(view.getLayer().getGlobalFullBounds(), false, 0);

		viewBounds = (PBounds) view.getCamera().getViewBounds().clone();
	}

}
