package app.layout.force;

import y.graph.Edge;
import y.graph.Node;
import app.layout.LayoutMapper;

/**
 *  Maps nodes and edges to their counterparts in the layout graph
 *  and looks up the layout data stored for them.
 */
public class LayoutGraphAdapter extends AbstractGraphAdapter {

  public LayoutGraphAdapter(OrganicLayouter2 layouter) {
    this.layouter = layouter;
  }

  /**
   * Null until the layouter holds layout data, which makes the lookups below return null.
   */
  public LayoutMapper getGraph() {
    ForceContext x = layouter.getLayoutData();
    return x == null ? null : (LayoutMapper) x.getGraph();
  }

  /**
   * A null argument throws NullPointerException. An unmapped object or a missing graph gives null.
   */
  public Node findNode(final Object n) {

    if (n == null) {
      throw new NullPointerException("Node must not be null");
    }
    LayoutMapper mg = getGraph();
    if (mg == null) {
      return null;
    }
    return mg.getMappedNode(n);
  }

  public Edge findEdge(final Object e) {
    if (e == null) {
      throw new NullPointerException("Edge must not be null");
    }
    LayoutMapper mg = getGraph();
    if (mg == null) {
      return null;
    }
    return mg.getMappedEdge(e);
  }


  /**
   * A node without owner is no longer in a graph and yields null. A NullPointerException from
   * wrapNode also yields null.
   */
  public NodeContext getNodeData(final Node n) {
    Node n1 = findNode(n);
    if (n1 == null || n1.owner() == null) {
      return null;
    } else {
      ForceContext x = layouter.getLayoutData();
      try {
        return x.wrapNode(n1);
      } catch (NullPointerException ex) {
        return null;
      }
    }
  }

  public WeightedEdge getEdgeData(final Edge e) {
    Edge e1 = findEdge(e);
    if (e1 == null || e1.owner() == null) {
      return null;
    } else {
      ForceContext x = layouter.getLayoutData();
      try {
        return x.wrapEdge(e1);
      } catch (NullPointerException ex) {
        return null;
      }
    }
  }

  /**
   * Edges already owned by the layout graph are used directly and others go through findEdge. A
   * null e reaches findEdge and throws NullPointerException.
   */
  public ForceLayout.EdgeState getEdgeCell(final ForceLayout forceLayout, final Object e) {
    Edge e1;
    if (e instanceof Edge && ((Edge) e).owner() == getGraph()) {
      e1 = (Edge) e;
      if (ForceLayout.debugFlag) {
        e1 = findEdge(e);
      }
    } else {
      e1 = findEdge(e);
    }
    return forceLayout.getEdgeData(e1);
  }

  /**
   *  Returns the node state for the given node, or null if it cannot be mapped.
   *  @param forceLayout  the layout holding the node states
   *  @param n  the node to look up
   */
  public ForceLayout.NodeState getOrCreateNodeCell(final ForceLayout forceLayout, final Object n) {
    // Nodes already owned by the layout graph are used directly and others go through findNode. A
    // null n throws NullPointerException there.
    Node n1;
    if (n instanceof Node && ((Node) n).owner() == getGraph()) {
      n1 = (Node) n;
      if (ForceLayout.debugFlag) {
        n1 = findNode(n);
      }
    } else {
      n1 = findNode(n);
    }
    return n1 == null ? null : forceLayout.getNodeState(n1);
  }
}
