package app.layout.force;

import app.layout.LayoutGraph;

/**
 * Callback pair that brackets a layout run on the same graph.
 */
public interface LayoutPhase
{

	/**
	 * called before the layout runs
	 * @param graph the graph to be laid out
	 */
	void beforeLayout(LayoutGraph graph);

	/**
	 * called after the layout has run
	 * @param graph the graph to be laid out
	 */
	void afterLayout(LayoutGraph graph);
}
