package com.miretra.foundation.graph;

/**
 * A directed graph edge.
 */

public class Edge implements GraphOwner, Comparable {
  
  /**
   * Sides are 0 and 1 so they can index two-slot arrays such as a node's edge lists.
   */
  public static final byte START_SIDE = 0;
  public static final byte END_SIDE = 1;
  
  public static final byte opposite(byte side) {
    // Any value other than START_SIDE maps to START_SIDE.
    return (side==START_SIDE ? END_SIDE : START_SIDE);
  }
    
  public final Node from, to;

  private int flags = 0, weight = 0;
  
  /**
   * Both indices stay -1 until set. Nothing here keeps them in step with the nodes' lists.
   */
  private int fromIndex = -1;
  private int toIndex = -1;
  
  public final Graph getGraph() { return from.getGraph(); }
  
  /**
   * Constructor.
   * Creates an edge between two distinct nodes of the same graph.
   * @param from The source node.
   * @param to The target node.
   */
  public Edge(Node from, Node to) {
    
    // --- PRECONDITION ---
    if (from==null || to==null)
      throw new IllegalArgumentException("At least one node is null");
    // Self loops and cross-graph edges are rejected, so getGraph can rely on the from node alone.
    if (from==to)
      throw new IllegalArgumentException("Self loop between " + from);
    if (from.graph!=to.graph)
      throw new IllegalArgumentException("Nodes in different graphs!");
    // --------------------
    
    this.from = from;
    this.to = to;
    
  }
  
  /**
   * Get the node corresponding to the supplied <code>side</code> (start
   * or end) of this edge.
   */
  public Node nodeAt(byte side) { return side==START_SIDE ? from : to; }
  
  /**
   * Get the opposite node to that at the supplied <code>side</code> (start
   * or end) of this edge.
   */
  public Node oppositeNodeAt(byte side) { return side==START_SIDE ? to : from; }
  
  public boolean hasFlag(int flag) {
    // True only when every bit of flag is set, so hasFlag(0) is always true.
    return (flags & flag)==flag;
  }
  
  public int getFlags() {
    return flags;
  }
  
  public int getWeight() {
    return weight;
  }
  
  public void setFlags(int flags) {
    this.flags = flags;
  }
  
  public void setWeight(int weight) {
    this.weight = weight;
  }
  
  public void incrementWeight() {
    weight++;
  }
  
  public void addWeight(int weight) {
    this.weight += weight;
  }
  
  public void addFlag(int flag) {
    setFlag(flag, true);
  }
  
  public void setFlag(int flag, boolean on) {
    if (on)
      flags |= flag;
    else
      flags &= ~flag;
  }

  /**
   * Just get the index recorded by the last call to {@link #setFromIndex }.
   * I.e. this method scans no lists and does not consult the parent. 
   */
  public int getFromIndex() {
    return fromIndex;
  }
  
  /**
   * Just get the index recorded by the last call to {@link #setToIndex }.
   * I.e. this method scans no lists and does not consult the parent. 
   */
  public int getToIndex() {
    return toIndex;
  }
  
  public void setFromIndex(int index) {
    this.fromIndex = index;
  }

  public void setToIndex(int index) {
    this.toIndex = index;
  }
  
  public String getFromName() {
    if (from!=null)
      return from.getName();
    else 
      return null;
  }
  
  public String getToName() {
    if (to!=null)
      return to.getName();
    else 
      return null;
  }
  
  @Override
  public String toString() {
    return new StringBuffer().append(from).append(" --> ").append(to).toString();
  }
  
  public void detach() {
    // Detaching and attaching go through the from node. It owns the outgoing list and target
    // index, and also updates the target's incoming list.
    this.from.detachEdge(this);
  }
  
  public void attach() {
    this.from.attachEdge(this);
  }

  public int compareTo(Object arg0) {
    // Ordering is by the "from --> to" label, so distinct edges with equal labels compare as 0.
    return toString().compareTo(arg0.toString());
  }
}
