/*
 * Orders nodes for sorting: the same reference is equal and null comes first. A delegate, when
 * given, compares the nodes' elements; otherwise the toString results are compared.
 */
package com.miretra.foundation.graph.weight;

import com.miretra.foundation.graph.Node;

import java.util.Comparator;

public class NodeComparator implements Comparator {

  private final Comparator delegate;

  public NodeComparator() {
    this.delegate = null;
  }
  
  public NodeComparator(Comparator delegate) {
    this.delegate = delegate;
  }
  
  public int compare(Object o1, Object o2) {
    if(o1==o2) { return 0; }
    
    if(o1==null) { return -1; }
    if(o2==null) { return 1; }
    
    if(delegate!=null && o1 instanceof Node && o2 instanceof Node) {
      return delegate.compare(((Node)o1).element, ((Node)o2).element);
    }
    else {      
      // Used when there is no delegate or either argument is not a Node.
      return o1.toString().compareTo(o2.toString());
    }
  }
}
