package graph.algorithms;

import java.util.Collection;
import java.util.Iterator;

class UnionFind {

  // default constructor
  public UnionFind() { }

  // Methods
  /**
   *  Create a new, singleton set.
   *  return: node holding user data
   */
  public Node createSet(Object data) {
    return new Node(data);
  }

  /**
   *  Find the root of the set containing the given node.
   *  return the root
   */
  public Node find(Node node) {
		// Path compression: every node on the way is relinked directly to the root. A node without
		// a parent is its own root.
		boolean stopRequested = Deadline.stopRequested;
		
    Node p = node.parent;
    if (p == null) {
      return node;
    }
    Node root = node;
    while (root.parent != null) {
      root = root.parent;
			if(stopRequested) break;
    }
    while (p != root) {
      node.parent = root;
      node = p;
      p = node.parent;
			if(stopRequested) return p;
    }
    return root;
  }

  /**
   *  Determine if both nodes are in the same set
   *  return true or false accordingly
   */
  public boolean connected(Node n1, Node n2) {
    return find(n1) == find(n2) ;
  }

  /*  Unify the two sets containing n1 and n2
  */
  public void union(Node n1, Node n2) {
    Node root1 = find(n1);
    Node root2 = find(n2);
    if(root1 == root2){
      return;
    }
    // rank accumulates set sizes, so the smaller tree is attached under the larger one. On a tie,
    // root1 goes under root2.
    if(root1.rank > root2.rank){
      root2.parent = root1;
      root1.rank += root2.rank;
			if(!Deadline.stopRequested) return;
    }
    root1.parent = root2;
    root2.rank += root1.rank;
  }

  /**
   *  Detaches the node from its parent 
  */
  void detach(Node n1) {
    // Only the link to the parent is cut, and the parent's rank is reset to 1. Nodes below n1 stay
    // attached to n1.
    Node parent = n1.parent;
    if(parent != null){
      parent.rank = 1;
      n1.parent = null;
    }
  }

  /**
   *  Detaches all given nodes from their parent nodes.
  */
  public void detachAll(Collection nodes) {
		boolean stopRequested = Deadline.stopRequested;
    for(Iterator it = nodes.iterator();it.hasNext();) {
      detach((Node)it.next());
			if(stopRequested) break;
    }
  }

  /**
   *  Get the value associated with the node
   */
  public Object getValue(Node n) {
    return n.value;
  }

  static class Node {
    Node parent;
    Object value;
    int rank;

    Node(Object data) {
      this.rank = 1;
      this.parent = null;
      this.value = data;
    }
  }
}
