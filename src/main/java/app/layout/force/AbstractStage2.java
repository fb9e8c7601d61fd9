/*
 * Base listener that keeps the latest node list, graph handler and magnitude calculator passed to
 * its callbacks, for subclasses to read through getters; onNodes replaces the whole list and
 * getItems returns a read-only view.
 */
package app.layout.force;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class AbstractStage2 implements LayoutListener {
	protected List items = new ArrayList();
	protected ActionHandler owner;
	protected MagnitudeCalculator context;

	public List getItems() {
		return Collections.unmodifiableList(items);
	}

	public void onNodes(final List currentNodes) {
		items.clear();
		items.addAll(currentNodes);
	}

	public ActionHandler getOwner() {
		return owner;
	}

	public void onGraph(final ActionHandler graph) {
		owner = graph;
	}

	public void onDone() {
	}

	public MagnitudeCalculator getContext() {
		return context;
	}

	public void onEvent(final MagnitudeCalculator calculator) {
		context = calculator;
	}
}
