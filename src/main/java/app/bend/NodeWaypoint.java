package app.bend;

import y.graph.Node;

/**
 * The waypoint of a node on its layer circle.
 */
class NodeWaypoint extends Waypoint {
  private final Node node;

  NodeWaypoint(Node node) {
    this.node = node;
  }

  Node node() {
    return node;
  }
}
