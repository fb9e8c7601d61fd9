package graph.algorithms;

import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * An index structure that provides information about node connectivity.
 * Based on union-find
 */
class NodeIndex {
  /**
   * The handles of all nodes, indexed by the node indices.
   */
  UnionFind.Node[] handles;
  /**
   * A union-find structure to group nodes.
   */
  UnionFind unionFind;

  /**
   * Creates a new node index for the given graph.
   *
   * @param graph the graph
   */
  public NodeIndex(Graph graph) {
    final boolean stop = Deadline.stopRequested;
    // The array is indexed by node.index(), so the node indices must stay below the node count
    // taken here.
    handles = new UnionFind.Node[graph.nodeCount()];
    unionFind = new UnionFind();
    for(NodeCursor cur = graph.nodes(); cur.hasNext(); cur.advance()) {
      // Each node starts in a set of its own.
      handles[cur.node().index()] = unionFind.createSet(cur.node());
      if(stop){
        break;
      }
    }
  }

  /**
   * Unifies the connected components of node <code>nodeA</code> and node <code>nodeB</code>.
   *
   * @param nodeA a node from one of the components to unify.
   * @param nodeB a node from the other component to unify.
   */
  public void union(Node nodeA, Node nodeB) {
    unionFind.union(handleOf(nodeA), handleOf(nodeB));
  }

  /**
   * Determines the representative node of the underlying connected component.
   *
   * @param node a node to find the representative of the connected component to which the node belongs
   * @return this class' representative for the connected component to which the given node belongs.
   */
  public Node find(Node node) {
    // Which node is the representative depends on the order of the union calls.
    return nodeOf(unionFind.find(handleOf(node)));
  }

  /**
   * Determines if the given nodes <code>nodeA</code> and <code>nodeB</code>
   * are connected.
   *
   * @param nodeA one node
   * @param nodeB the other node
   * @return whether the given nodes <code>nodeA</code> and <code>nodeB</code>
   * are connected
   */
  public boolean connected(Node nodeA, Node nodeB) {
    // Two nodes are connected exactly when they share a representative.
    return find(nodeA) == find(nodeB);
  }

  /**
   * Returns the node handle that is associated with the given node.
   *
   * @param node the node to find the handle of
   * @return the node handle that is associated with the given node
   */
  private UnionFind.Node handleOf(Node node) {
    // A node whose index is at or above the node count at construction throws
    // ArrayIndexOutOfBoundsException.
    return handles[node.index()];
  }

  /**
   * Returns the node that is associated with the given handle.
   *
   * @param handle a handle to find the node of
   * @return the node that is associated with the given handle
   */
  private Node nodeOf(UnionFind.Node handle) {
    // The handle is null for nodes the constructor skipped after the stop flag was read as set;
    // they map to null.
    if (handle != null) {
      return (Node) unionFind.getValue(handle);
    } else {
      return null;
    }
  }
}
