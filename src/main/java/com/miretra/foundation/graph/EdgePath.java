/*
 * Holds a non-empty chain of edges in which each edge ends where the next one begins, checked once
 * at construction; equality and hashing then go edge by edge.
 */
package com.miretra.foundation.graph;

import java.util.Collection;

/**
 * Represents an ordered immutable sequence of {@link com.miretra.foundation.graph.Edge}
 * instances forming a path.
 */

public class EdgePath {
  
  private final Edge[] edges;
  
  public EdgePath(Collection c) {
    
    // A null collection, or one holding no edges, is rejected.
    if (c==null || c.size()<1)
      throw new IllegalArgumentException("FGPath must contain at least one edge!");
    
    edges = new Edge[c.size()];
    
    // Fills the array in the collection's iteration order, so for a Stack the bottom element
    // becomes edge 0.
    c.toArray(edges);

    // Adjacent edges must share a node by identity: A->B then B->C passes, but A->B then C->D
    // throws.
    for (int i=0;i<edges.length-1;i++) {
      
      if (edges[i].to!=edges[i+1].from)
      throw new IllegalArgumentException("Not a path!");

    }
    
  }
  
  @Override
  public int hashCode() {
    int result = 0;
    for (int i=0;i<size();i++)
      result += edgeAt(i).hashCode();
    return result;
  }

  @Override
  public boolean equals(Object o) {
    
    if (o!=null && o instanceof EdgePath) {
      EdgePath that = (EdgePath)o;
      if (this.size()==that.size()) {
        // Edges are compared by identity and position, so a path holding the same edges in another
        // order is unequal.
        for (int i=0;i<size();i++)
          if (this.edgeAt(i)!=that.edgeAt(i))
            return false;
        return true;
      }
    }
    return false;
  }
  
  public int size() {
    return edges.length;
  }
  
  public Edge edgeAt(int i) {
    return edges[i];
  }
  
  public int totalWeight() {
    int result = 0;
    for (int i=0;i<size();i++)
      result += edgeAt(i).getWeight();
    return result;
  }
  
  @Override
  public String toString() {
    
    StringBuffer sb = new StringBuffer();
    
    for (int i=0;i<edges.length;i++) {
      // Only the first edge adds its source node, which gives e.g. "A-->B-->C" for two edges.
      if (i==0)
        sb.append(edges[i].from);
      sb.append("-->");
      sb.append(edges[i].to);
    }
    
    return sb.toString();
    
  }
}
