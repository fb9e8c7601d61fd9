package app.layout.force;

import y.graph.Node;

/**
 * Contextual data for node-based forces.
 */
public interface NodeContext {
	/**
	 * Reflective access to the position of the node.
	 *
	 * @return the position vector of the node.
	 */
	Vector2 getCurrentNode();

	/**
	 * Reflective access to the with of the node.
	 */
	double getWidth();

	/**
	 * Reflective access to the height of the node.
	 */
	double getHeight();

	/**
	 * Reflective access to the current x position.
	 *
	 * @return x position.
	 */
	double getX();

	/**
	 * Reflective access to the current y position.
	 *
	 * @return y position.
	 */
	double getY();

	/**
	 * Reflective access to the mass of this node.
	 *
	 * @return mass of this node.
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
	 * Reflective access to the target point of this node.
	 *
	 * @return the target point.
	 */
	Vector2 getTargetNode();

	/**
	 * Reflective access to the distance value of this node.
	 *
	 * @return the distance.
	 */
	double getDistance();

	/**
	 * Contextual access to the radius of the node.
	 *
	 * @return the radius of the node.
	 */
	double getRadius();

	/**
	 * Reflective access to the current, preferred edge length.
	 */
	double getEdgeLength();

	/**
	 * Returns the angle of this node.
	 */
	double getAngle();

	/**
	 * Reflective access to weight values.
	 *
	 * @return the weight assigned to the current node.
	 */
	double getWeight();

	/**
	 * Reflective access to the node being processed.
	 *
	 * @return the node being processed.
	 */
	Node getGraph();

	/**
	 * Flag denoting whether this node is fixed.
	 *
	 * @return <code>true</code> if this node is fixed.
	 */
	boolean isFixed();

	/**
	 * Reflective access to a neighbouring node.
	 */
	NodeContext getNeighbor();

	/**
	 * Reflective access to the speed.
	 *
	 * @return the speed.
	 */
	double getSpeed();

	/**
	 * Returns the factor of this node.
	 */
	double getFactor();

	/**
	 * Returns <code>true</code> if the currently examined node is a root node.
	 *
	 * @return <code>true</code> iff the node is a root node, otherwise
	 * <code>false</code>.
	 */
	boolean isRoot();

	/**
	 * Query callback for the current selection state of the node.
	 *
	 * @return <code>true</code> iff this node is selected.
	 */
	boolean isSelected();

	/**
	 * Reflective access to the current state of visibility.
	 *
	 * @return <code>true</code> iff this node is visible.
	 */
	boolean isVisible();

	/**
	 * Reflective access to the moving state of this node.
	 *
	 * @return <code>true</code> iff the node is moving, otherwise
	 * <code>false</code>.
	 */
	boolean isMoving();
}
