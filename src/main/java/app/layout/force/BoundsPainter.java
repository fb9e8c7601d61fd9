/*
 * Runs the child stage when one is set, then hands the graph and the stored rectangle to
 * RadialLayouter.scaleToFit; canLayout refuses graphs with no nodes.
 */
package app.layout.force;

import java.awt.Rectangle;

import app.layout.AbstractLayoutStage;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import layout.radial.RadialLayouter;

/**
 * Layout stage that fits the resulting layout into a given area.
 */
class BoundsPainter extends AbstractLayoutStage {
	private Rectangle bounds;

	public BoundsPainter(LayouterKeys keys, Rectangle bounds) {
		super(keys);
		this.bounds = bounds;
	}

	public BoundsPainter(Rectangle area) {
		super();
		bounds = area;
	}

	public boolean canLayout(LayoutGraph graph) {
		return graph.nodeCount() != 0;
	}

	public void doLayout(LayoutGraph graph) {
		if (getChild() != null)
			doLayoutCore(graph);

		// Runs even without a child stage, so it then acts on the positions the graph already has.
		RadialLayouter.scaleToFit(graph, bounds);
	}
}
