package app.layout.force;

import java.util.List;

/**
 * Callback interface for listeners of the layout algorithm.
 */
interface LayoutListener {
	/**
	 * The state of the layout.
	 *
	 * @param context the context of the layout.
	 */
	void onState(LayoutContext context);

	void onGraph(ActionHandler handler);

	/**
	 * This is an untyped list.
	 */
	void onNodes(List nodeIterators);

	void onEvent(MagnitudeCalculator event);

	void onDone();
}
