/*
 * Accepts exactly the elements that the given NodeSet contains, ignoring the owner argument; the
 * set is held by reference, not copied.
 */
package com.miretra.foundation.selector;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.NodeMatcher;
import com.miretra.foundation.model.NodeSet;

public class SetNodeFilter extends NodeMatcher {

  protected final NodeSet nodes;
  
  public SetNodeFilter(NodeSet nodes) {
    this.nodes = nodes;
  }

  @Override
  protected boolean accepts(Element2 e, Element2 owner) { return nodes.contains(e); }


}
