package app.layout2;

import java.util.ArrayList;

import app.geometry.Rectangle2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import app.layout.LayoutGraph;

/**
 * A model of the graph to carry information relevant for layout but not
 * available in the actual graph structure, especially node geometry. A model
 * can be seen as a mirror image of the graph where all layout changes made to
 * the model need to be written back to the graph in order to become visible.
 */
class StressModel {
  private final LayoutGraph graph;
  private final LayoutNode[] nodes;
  private final Config nodeList;
  private int edgeCount;
  private ArrayList edges;
  private ArrayList movableNodes;

  /**
   * Instantiates the model for the specified graph.
   * 
   * @param g
   *          the graph
   * @param minimalNodeDistance
   *          distance added to the width and height of every node.
   */
  StressModel(final LayoutGraph g, final double minimalNodeDistance) {
    graph = g; 
    edgeCount = 0;
    edges = new ArrayList(g.nodeCount() * 4);
    // The array is indexed by node.index(), so every index must be below nodeCount.
    nodes = new LayoutNode[g.nodeCount()];
    movableNodes = new ArrayList(g.nodeCount());
    nodeList = new Config();

    {
      // Without this map every node is movable.
      final DataMap fixed = g
          .getDataMap(RemoveOverlapsStage.FIXED_NODE_KEY);

      for (NodeCursor nc = g.nodes(); nc.ok();
          nc.next()) {
        final Node node = nc.node();
        final boolean f = (fixed != null) && fixed.getBool(node);
        // The box grows by minimalNodeDistance in each dimension, so a 30x20 node with a distance
        // of 10 becomes 40x30.
        final LayoutNode n = new LayoutNode(node, f, graph.getCenter(node),
            graph.getWidth(node) + minimalNodeDistance,
            graph.getHeight(node) + minimalNodeDistance);
        if (!f)
          movableNodes.add(n);
        nodes[node.index()] = n;
        nodeList.add(n);
      }
    }
  }

  /**
   * Gets the underlying layout graph.
   * @return the graph.
   */
  public LayoutGraph getGraph() {
    return graph;
  }

  /**
   * Gets the node geometry for the specified node.
   * @param node the node to query.
   * @return the bounding box of the node.
   */
  public Rectangle2 getNodeGeometry(final Node node) {
    return getNode(node).getBounds();
  }

  /**
   * Gets the node model for the specified node object.
   * @param n the node.
   * @return the node model for the node.
   */
  public LayoutNode getNode(final Node n) {
    return getNodeAt(n.index());
  }

  /**
   * Gets the node model for the specified node index. The i-th node in the
   * model corresponds to the node with the node index i in the actual graph.
   * 
   * @param i the node index.
   * @return the node model for the specified node index.
   */
  public LayoutNode getNodeAt(final int i) {
    return nodes[i];
  }

  /**
   * @return An array of all models of nodes in this model.
   */
  public LayoutNode[] getNodes() {
    // The array is new, but the LayoutNode objects are shared with the model.
    final LayoutNode[] nds = new LayoutNode[nodes.length];
    System.arraycopy(nodes, 0, nds, 0, nds.length);
    return nds;
  }

  /**
   * Executes one relaxation iteration for spring embedding.
   * 
   * @return the total energy of the edges that are not between two fixed nodes
   */
  public double relax() {
    double energy = 0.0d;
    // Pending moves are committed first, so the energies reflect this round's positions.
    for (int i = 0; i < nodes.length; ++i)
      nodes[i].commitMove();

    // Only the first edgeCount entries are live; the rest are cleared objects kept for reuse.
    for (int i = 0; i < edgeCount; ++i) {
      final SpringEdge se = (SpringEdge) edges.get(i);

      final LayoutNode s = se.getSource();
      final LayoutNode t = se.getTarget();

      // An edge between two fixed nodes adds nothing to any energy.
      if (s.isFixed() && t.isFixed())
        continue;

      final double e = se.computeEnergy();
      // The energy is charged to both endpoints but counted once in the total.
      s.addMove(e);
      t.addMove(e);

      energy += e;
    }
    return energy;
  }

  /**
   * Gets the i-th edge model.
   * @param i the edge index
   * @return the edge model.
   */
  public SpringEdge getEdge(final int i) {
    return (SpringEdge) edges.get(i);
  }

  /**
   * @return the number of nodes in the model.
   */
  public int getNodeCount() {
    return nodes.length;
  }

  /**
   * @return the number of edges in the model.
   */
  public int getEdgeCount() {
    return edgeCount;
  }

  /**
   * @return a list of movable nodes.
   */
  public ArrayList getMovableNodes() {
    // This is the live list, so changes to it affect updateCoordinates.
    return movableNodes;
  }

  /**
   * @return list of all nodes in the model
   */
  public Config getNodeList() {
    return nodeList;
  }

  /**
   * Adds an edge to the model between the specified source and target nodes,
   * reusing a previously cleared edge model if available.
   * 
   * @param s the source
   * @param t the target
   * @return the edge model.
   */
  public SpringEdge addEdge(final LayoutNode s, final LayoutNode t) {
    SpringEdge e;
    // The invariant edgeCount <= edges.size() holds, so this slot holds a cleared edge that can be
    // reused.
    if (edgeCount < edges.size()) {
      e = (SpringEdge) edges.get(edgeCount);
      e.setSource(s);
      e.setTarget(t);
      ++edgeCount;
    } else {
      e = new SpringEdge(s, t);
      edges.add(e);
      ++edgeCount;
    }
    // Both endpoints register the edge, and clearEdges undoes this.
    s.addEdge(e);
    t.addEdge(e);
    return e;
  }

  /**
   * Writes the coordinates of all movable nodes back to the graph.
   */
  public void updateCoordinates() {
    // Fixed nodes are never written back.
    for (int i = 0; i < movableNodes.size(); i++) {
      final LayoutNode lNode = (LayoutNode) movableNodes.get(i);
      graph.setCenterCoords(lNode.getNode(), lNode
          .getPosX(), lNode.getPosY());
    }
  }

  /**
   * Removes all edges in the model.
   */
  public void clearEdges() {
    // The edge objects stay in the list so that addEdge can reuse them.
    edgeCount = 0;
    for (int i = 0; i < nodes.length; ++i)
      nodes[i].clearEdges();
  }
}
