/*
 * Declares a placement that collects, removes, adds and positions nodes and reports completion.
 */
package app.layout.conflict;

import y.graph.Node;
import y.graph.NodeList;

interface Placement {


  void placeNodes(NodeList collector);
  void removeNode(Node node);
  void addNodeEntry(Node graphCursor);
  boolean isDone();
  Node getNode();


  void setPosition(Node key, double value);

  
}
