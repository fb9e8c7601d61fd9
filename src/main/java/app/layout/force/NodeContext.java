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
	Vector2 getPosition();

	/**
	 * Reflective access to the X-coordinate of the node's center.
	 */
	double getCenterX();

	/**
	 * Reflective access to the Y-coordinate of the node's center.
	 */
	double getCenterY();

	/**
	 * Reflective access to the Z-coordinate of the node's center.
	 *
	 * @return z position.
	 */
	double getCenterZ();

	/**
	 * Reflective access to the height of the node.
	 *
	 * @return height of this node.
	 */
	double getHeight();

	/**
	 * Reflective access to the width of this node.
	 *
	 * @return width of this node.
	 */
	double getWidth();

	/**
	 * Returns the current layout temperature.
	 *
	 * @return the layout temperature.
	 * @see LayoutContext
	 */
	double getTemperature();

	/**
	 * Reflective access to the accumulated displacement vector of this node.
	 *
	 * @return the displacement vector.
	 */
	Vector2 getVelocity();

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
	 * Returns the left border of this node.
	 */
	double getMinX();

	/**
	 * Reflective access to the upper border of this node.
	 *
	 * @return the upper border of the current node.
	 */
	double getMinY();

	/**
	 * Reflective access to the node being processed.
	 *
	 * @return the node being processed.
	 */
	Node getNode();

	/**
	 * Flag denoting whether this node is fixed.
	 *
	 * @return <code>true</code> if this node is fixed.
	 */
	boolean isFixed();

	/**
	 * Reflective access to the parent node.
	 */
	NodeContext getParent();

	/**
	 * Reflective access to the right border.
	 *
	 * @return the right border.
	 */
	double getMaxX();

	/**
	 * Returns the lower border of this node.
	 */
	double getMaxY();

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
