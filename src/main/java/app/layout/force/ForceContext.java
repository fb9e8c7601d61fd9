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
	 * and stops once getDistance and getWeight both fall below its thresholds.
	 */
	NodeContext wrapNode(Node node);

	WeightedEdge wrapEdge(Edge edge);

	/**
	 * Reflective access to the current index of the node.
	 *
	 * @return index of the node.
	 */
	int getIndex();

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
	 * Reflective access to the mass.
	 *
	 * @return mass.
	 * @see NodeContext
	 */
	double getMass();

	/**
	 * Returns the current layout temperature.
	 *
	 * @return the layout temperature.
	 * @see LayoutContext
	 */
	double getTemperature();

	/**
	 * Reflective access to the mean speed.
	 *
	 * @return mean speed.
	 * @see NodeContext
	 */
	double getSpeed();

	/**
	 * Contextual access to the radius.
	 *
	 * @return the radius.
	 */
	double getRadius();

	/**
	 * Returns the current distance value.
	 */
	double getDistance();

	/**
	 * Returns the current weight value.
	 */
	double getWeight();

	/**
	 * Reflective access to the center.
	 *
	 * @return the center.
	 * @see NodeContext
	 */
	Vector2 getCenter();

	/**
	 * Returns the degree.
	 *
	 * @return the degree.
	 */
	int getDegree();

	/**
	 * Returns the graph currently being processed.
	 */
	LayoutGraph getGraph();
}
