package app.layout;

import app.geometry.Label;
import app.geometry.Rectangle2;

/**
 * Holds a box, its bounding rectangle and user data.
 */
public class GraphWrapper implements Describable{

  /**
   * The box and the rectangle are kept in step: each setter overwrites the other field, so the
   * last setter called wins. Both are null until a setter runs.
   */
  private Label graph;
  private Rectangle2 graphInfo;
  /**
   * The user data.
   */
  private Object userData;

  /**
   * Gets the box.
   * @return the box.
   */
  public Label getGraph() {
    return graph;
  }

  /**
   * Sets the box and takes the bounding rectangle from it.
   * @param graph the box.
   */
  public void setGraph(Label graph) {
    this.graph = graph;
    // A null box throws NullPointerException here.
    graphInfo=graph.getBoundingBox();
  }

  /**
   * Gets the bounding rectangle.
   * @return the bounding rectangle of the box.
   */
  public Rectangle2 getGraphInfo() {
    return graphInfo;
  }

  /**
   * Sets the bounding rectangle and replaces the box by one created from it.
   * @param info the bounding rectangle.
   */
  public void setGraphInfo(Rectangle2 info) {
    this.graphInfo = info;
    this.graph = new Label(graphInfo);
  }

  /**
   * Sets the User Data
   * @param userData the user data
   */
  public void setUserData(Object userData) {
    this.userData = userData;
  }

  /**
   * Gets the User Data
   * @return Object the user data
   */
  public Object getUserData() {
    return this.userData;
  }

  /** Same as {@link #getGraphInfo()}. */
  public Rectangle2 getBounds() {
    return getGraphInfo();
  }

  /** Same as {@link #getGraph()}. */
  public Label createLayout() {
    return getGraph();
  }

  /** Same as {@link #getUserData()}. */
  public Object getData() {
    return getUserData();
  }

  /** Same as {@link #setUserData(Object)}. */
  public void setData(Object data) {
    setUserData(data);
  }
}
