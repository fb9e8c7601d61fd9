package app.layout.force;

import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.Node;

/**
 * Defines the reflective facade to force layouts.
 */
public interface ForceContext {
	/**
	 * ConvergenceCalculator treats a graph from getGraph with fewer than two nodes as finished,
	 * and stops once getAverageTemperature and getTemperatureDeviation both fall below its thresholds.
	 */
	NodeContext wrapNode(Node node);

	WeightedEdge wrapEdge(Edge edge);

	/**
	 * Reflective access to the current number of nodes.
	 *
	 * @return number of nodes.
	 */
	int getNodeCount();

	/**
	 * Returns the current x position.
	 *
	 * @return x position.
	 */
	double getX();

	/**
	 * Returns the current y position.
	 *
	 * @return y position.
	 */
	double getY();

	/**
	 * Returns the current z position.
	 *
	 * @return z position.
	 * @see NodeContext
	 */
	double getZ();

	/**
	 * Returns the standard deviation of the x positions.
	 *
	 * @return the x deviation.
	 * @see LayoutContext
	 */
	double getDeviationX();

	/**
	 * Reflective access to the standard deviation of the y positions.
	 *
	 * @return the y deviation.
	 * @see NodeContext
	 */
	double getDeviationY();

	/**
	 * Contextual access to the standard deviation of the z positions.
	 *
	 * @return the z deviation.
	 */
	double getDeviationZ();

	/**
	 * Returns the current average node temperature.
	 */
	double getAverageTemperature();

	/**
	 * Returns the standard deviation of the node temperatures.
	 */
	double getTemperatureDeviation();

	/**
	 * Reflective access to the center.
	 *
	 * @return the center.
	 * @see NodeContext
	 */
	Vector2 getCenter();

	/**
	 * Returns the number of refresh steps performed.
	 *
	 * @return the step count.
	 */
	int getStepCount();

	/**
	 * Returns the graph currently being processed.
	 */
	LayoutGraph getGraph();
}
