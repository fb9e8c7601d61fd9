package com.miretra.foundation.graph;

import com.miretra.util.Counter;
import com.miretra.util.keys.Keyed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * A directed graph node.  The {@link #connectTo connectTo} method creates the graph's edges.
 */
  
public class Node implements Keyed, GraphOwner, Comparable {
  
  /**
   * The actual element that this represents.
   */
  public final Keyed element;
   
  /**
   * The graph this node is part of.
   */
  public final Graph graph;
  
  /**
   * The node's name, a string for labelling it.
   */
  private String name;

  /**
   * Filled on first toString and never refreshed, so later changes to the element's text are not
   * seen.
   */
  private String cachedLabel = null;
  
  
  public boolean flagged = false;
  
  /**
   * Incremented on construction and decremented on finalization, so it counts nodes not yet
   * collected.
   */
  public static final Counter liveNodes = new Counter();

  public int compareTo(Object arg0) {
    // Ordering is by label, so nodes with equal labels compare as 0.
    return toString().compareTo(arg0.toString());
  }

  public final Graph getGraph() {
    return graph;
  }

  public final Object getKey() {
    return element.getKey();
  }
  
  public final List getEdges(int side) {
    // Returns a copy. Callers may change it freely, and it does not follow later edge changes.
    return new ArrayList(edgeLists[side]);
  }
  
  public String describe() {
    return toString();
  }
  
  public final int countEdges(int side, boolean weighted) {
    
    if (!weighted)
      return getEdges(side).size();
    else {
      // Weighted counts sum edge weights. For example, three edges of weight 4 give 12.
      int result = 0;
      EdgeIterator eIt = edgeIterator(side);
      while (eIt.hasNext())
        result += eIt.next().getWeight();
      return result;
    }
    
  }
  
  public final EdgeIterator edgeIterator(int side) {
    return new EdgeIterator(getEdges(side).iterator());
  }
  
  /**
   * Slot 0 holds outgoing edges and slot 1 incoming edges, matching Edge.START_SIDE and END_SIDE.
   */
  private final List[] edgeLists = { 
      new ArrayList(), new ArrayList()
  };
  
  /**
   * Maps each target node to the one outgoing edge to it. Every change to the outgoing list
   * updates this map as well.
   */
  private final HashMap edgeIndex = new HashMap();
  
  /**
   * Constructor.
   * The given element defines this node.
   * The owner is the graph containing this node.
   * @param element The element that this node represents.
   * @param graph The graph that this node is a part of.
   */
  protected Node(Graph graph, Keyed element) {
    this.graph = graph;
    this.element = element;
    synchronized (liveNodes) {
      liveNodes.count++;
    }
  }
  @Override
  protected void finalize() throws Throwable {
    synchronized (liveNodes) {
      liveNodes.count--;
    }
    super.finalize();
  }
  
  /**
   * @param n The node to obtain an edge to
   * @return The edge to that node if there is one. Otherwise null.
   */
  final public Edge getEdgeTo(Node n) {

    if (edgeIndex!=null)
      return (Edge)edgeIndex.get(n);
    
    Iterator edges = getEdges(Edge.START_SIDE).iterator();

    while (edges.hasNext()) {
      Edge e = (Edge) edges.next();
      if (e.to==n)
          return e;
    }
    
    return null;
    
  }
  
  final public Edge findEdgeWithFlag(int side, int testFlag) {
    
    // Returns the first edge on that side with all bits of testFlag set, or null.
    Iterator edges = getEdges(side).iterator();
    
    while (edges.hasNext()) {
      Edge e = (Edge)edges.next();
      if (e.hasFlag(testFlag))
        return e;
    }
    
    return null;
    
  }
  
  /**
   * Method to add a target edge to a node.
   * If this node doesn't already contain the target, this node will receive a target
   * edge, and the target will receive a source edge.
   * @param node The node to be added as a target to this node.
   */
  final public Edge connectTo(Node node) {

    // --- PRECONDITION ---
    if (node==null)
      throw new IllegalArgumentException();
    // --------------------
    
    Edge result = getEdgeTo(node);
    
    // At most one edge exists per target, so an existing edge is returned unchanged. A new edge is
    // registered in this node's outgoing list, the index and the target's incoming list.
    if (result==null) {
      result = graph.createEdge(this, node);
      edgeLists[Edge.START_SIDE].add(result);
      if (edgeIndex!=null)
        edgeIndex.put(node, result);
      node.edgeLists[Edge.END_SIDE].add(result);
    }
    
    return result;
    
  }
  
  /**
   * Method to remove a node's relationship to it's targets.
   * This will destroy all associated edges and removes the node from the graph.
   */
  final public void disconnect() {
  
    // delete all edges, but take care not to iterate the actual list during deletion
    for (int iEdges = 0; iEdges<2; iEdges++) {
      
      // Detaching changes the edge lists, so each side is iterated from a copy. Incoming edges are
      // detached through their source nodes. The node leaves the graph only after all its edges
      // are gone.
      List edges = new ArrayList(getEdges(iEdges));
      
      EdgeIterator edgeIt = new EdgeIterator(edges.iterator());
      
      while (edgeIt.hasNext())
        edgeIt.next().detach();
      
    }
    graph.removeNode(this);
    
  }
  
  /**
   * @return true iff this node returns a non-null subgraph
   */
  final public boolean hasSubgraph() {
    return getSubgraph() != null;
  }
  
  /**
   * Get the subgraph inside this node, if there is one.
   * @return either null to indicate there is no subgraph or a non-null 
   * subgraph instance.
   */ 
  final public Graph getSubgraph() { return this instanceof CompoundNode ? ((CompoundNode)this).getInnerGraph() : null; }
  
  public Node asNode() {
    return this;
  }
  
  /**
   * Method which returns the string representation of the node.
   * @return The identity string.
   */
  @Override
  public String toString() {
    
    if (cachedLabel==null) 
      cachedLabel = element.toString();
    
    return cachedLabel;
    
  }
  
  /**
   * Attaches an outgoing edge to this node.
   */
  final void attachEdge(Edge e) {
    
    // Only edges leaving this node are accepted, and only one per target.
    if (e.from!=this)
      throw new IllegalArgumentException();
    if (getEdgeTo(e.to)!=null)
      throw new IllegalArgumentException();
    
    edgeLists[Edge.START_SIDE].add(e);
    if (edgeIndex!=null)
      edgeIndex.put(e.to, e);
    e.to.edgeLists[Edge.END_SIDE].add(e);
    
  }
  
  /**
   * Removes an edge from this node.
   */
  final void detachEdge(Edge e) {
    
    // Removes the edge from both ends, from the index and from the graph.
    edgeLists[Edge.START_SIDE].remove(e);
    if (edgeIndex!=null)
      edgeIndex.remove(e.to);
    e.to.edgeLists[Edge.END_SIDE].remove(e);
    graph.removeEdge(e);
    
  }
  
  void compact() {
    ((ArrayList)edgeLists[Edge.START_SIDE]).trimToSize();
    ((ArrayList)edgeLists[Edge.END_SIDE]).trimToSize();
  }
  
  /**
   * Searches depth-first along the given side for a path of at least
   * two edges from this node to the target; null if none is found.
   */
  final public EdgePath findPath(Node target, byte side, boolean allowDowns) {
    
    Stack s = new Stack();
    return searchPath(target, side, s, new HashSet(), !allowDowns) ? new EdgePath(s) : null;
    
  }
  
  private boolean searchPath(Node target, byte side, Stack s, Set visiteds, boolean downSearch) {

    // A node is never re-entered during the same search, even after backtracking away from it.
    visiteds.add(this);
    
    // The first pass only looks for a direct edge to the target, and accepts it only when the
    // stack already holds an edge. The second pass recurses through unvisited neighbours.
    for (int iEdges=0;iEdges<2;iEdges++) {
    
      EdgeIterator eIt = edgeIterator(side);
      
      while (eIt.hasNext()) {
        Edge e = eIt.next();
        Node from = e.oppositeNodeAt(side);
        
        // must contain target somewhere along a contiguous path
        if (!visiteds.contains(from)) {
          if (from==target) {
            
            if (s.size()>0) {
              s.push(e);
              return true;
            }
            
          } else if (iEdges>0) {
            // The edge is pushed before recursing and popped on failure, so the stack always holds
            // the current path.
            s.push(e);
            if (from.searchPath(target, side, s, visiteds, false))
              return true;
            else
              s.pop();
          }
          
        }
        
      }
      
    }
       
    return false;
    
  }
  
  public String getName()                   { return name; }
  
  public void setName(String name)          { this.name = name; }

}
