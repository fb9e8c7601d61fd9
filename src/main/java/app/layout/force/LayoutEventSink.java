package app.layout.force;

import y.graph.Edge;
import y.graph.Node;

/**
 * Callback interface used while the layout runs.
 */
public interface LayoutEventSink
{

  /**
   * Schedules the given runnable.
   */
  void runLater(Runnable runnable);

  /**
   * Initializes the layout.
   * @param context Context object
   */
  void startLayout(LayoutContext context);

  /**
   * Determines if the layout is cancelled
   * @return True or False
   */
  boolean isCancelled();

  /**
   * Finishes the layout;
   * @param context Context object
   */
  void endLayout(LayoutContext context);

  /**
   * Determines if layout has changed.
   * @return True or False
   */
  boolean hasChanged();

  /**
   * Sets the weight of the given edge
   * @param edge Edge to set weight of
   * @param weight Edge weight
   */
  void setEdgeWeight(Edge edge, double weight);

  /**
   * Sets the mass of the given node
   * @param node Node to set mass of
   * @param mass Node mass
   */
  void setNodeMass(Node node, double mass);

  /**
   * Sets X coordinate of the given node
   * @param node Target node
   * @param x x coordinate
   */
  void setNodeX(Node node, double x);

  /**
   * Sets Y coordinate of the given node
   * @param node Target node
   * @param y y coordinate
   */
  void setNodeY(Node node, double y);

  /**
   * Sets width of the given node
   * @param node Target node
   * @param width width value
   */
  void setNodeWidth(Node node, double width);

  /**
   * Sets height of the given node
   * @param node Target node
   * @param height height value
   */
  void setNodeHeight(Node node, double height);

  /**
   * Sets the charge of the given node
   * @param node Target node
   * @param charge Node charge
   */
  void setNodeCharge(Node node, double charge);

  /**
   * Sets the position of the given node
   * @param node Target node
   * @param point Node position
   */
  void setNodePosition(Node node, Vector2 point);

  /**
   * Sets the bounds of the given node
   * @param node Target node
   * @param width Width value
   * @param height Height value
   */
  void setNodeBounds(Node node, double width, double height);

  /**
   * Removes the given node
   * @param node Node to remove from the graph
   */
  void removeNode(Node node);

  /**
   * Creates a new edge data for the given layout implementation.
   * @param layout Layout implementation
   * @param key Key object that identifies this data
   * @return A new edge data for the given layout implementation.
   */
  ForceLayout.EdgeState createEdgeData(ForceLayout layout, Object key);

  /**
   * Creates a new node data for the given layout implementation.
   * @param layout Layout implementation
   * @param key Key object that identifies this data
   * @return A new node data for the given layout implementation.
   */
  ForceLayout.NodeState createNodeData(ForceLayout layout, Object key);
}
