/*
 * Accepts an element when at least one of its node tests accepts it; an empty test array accepts
 * nothing.
 */
package com.miretra.foundation.selector;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.NodeMatcher;
import com.miretra.foundation.model.NodeTest;

public class AnyOfFilter extends NodeMatcher {

  protected final NodeTest[] filters;
  
  public AnyOfFilter(NodeTest filter) {
    this(new NodeTest[] { filter });
  }
  
  public AnyOfFilter(NodeTest[] filters) {
    this.filters = filters;
  }

  @Override
  protected boolean accepts(Element2 e, Element2 owner) { 
    
    // Tests run in array order and stop at the first acceptance; the owner is not consulted.
    for (int f=0;f<filters.length;f++)
      if (filters[f].accept(e))
        return true;
    
    return false;
    
  }
  
  @Override
  public boolean equals(Object o) {

    if (super.equals(o) && o instanceof AnyOfFilter) {
      
      AnyOfFilter other = (AnyOfFilter)o;
      
      if (filters.length!=other.filters.length)
        return false;
      
      // Equality needs the same tests at the same positions, so reordered tests compare unequal.
      for (int i=0;i<filters.length;i++)
        if (!filters[i].equals(other.filters[i]))
          return false;
      
      return true;
      
    } else 
      
      return false;
    
  }

}
