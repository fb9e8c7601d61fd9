package com.miretra.foundation.selector;

import com.miretra.foundation.model.Selector;

/**
* A pair of selectors together with a "negated" flag.
*/

public class FilterPair {

  public final Selector first, second;
  public final boolean negated;
  
  public FilterPair(Selector g1, Selector g2, boolean negated) {
    
    this.first = g1;
    this.second = g2;
    // All fields are final, so a pair never changes after construction. The constructor accepts
    // nulls unchecked.
    this.negated = negated;
    
  }
  
  /**
   * @return true iff the second of this pair's selectors is an instance of {@link ClassNodeFilter}
   */
  public boolean secondIsSubtypeFilter() {
    return second instanceof ClassNodeFilter;
  }

}
