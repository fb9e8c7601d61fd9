package layout.hierarchic;

import app.layout.LayoutGraph;
import y.graph.ListCell;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * The roles of the layers while edge labels get layers of their own: a node is marked with the
 * role of the layer it was made for, and a layer whose nodes all share one role has that role.
 */
class LabelHelper {

  /** Role of a layer that takes the labels at the upper ends of the edges. */
  static final Object FIRST = "FIRST";
  /** Role of a layer that takes the labels at the lower ends of the edges. */
  static final Object LAST = "LAST";
  /** Role of a layer of dummy nodes that split the edges between two layers. */
  static final Object DUMMY = "DUMMY";

  private LabelHelper() {
  }

  /** A map for the role marks of the nodes of the graph, with no node marked yet. */
  static NodeMap createNodeMap(LayoutGraph graph) {
    return graph.createNodeMap();
  }

  /**
   * The role of the layer: the mark that all of its nodes share in the map, or null for a layer
   * of other nodes or an empty one.
   */
  static Object createChain(NodeList layer, NodeMap roles) {
    Object role = null;
    for (ListCell c = layer.firstCell(); c != null; c = c.succ()) {
      Object mark = roles.get(c.getInfo());
      if (mark == null || role != null && mark != role) {
        return null;
      }
      role = mark;
    }
    return role;
  }
}
