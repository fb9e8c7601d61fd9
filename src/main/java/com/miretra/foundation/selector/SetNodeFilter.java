package com.miretra.foundation.selector;

import com.miretra.foundation.model.Element;
import com.miretra.foundation.model.NodeMatcher;
import com.miretra.foundation.model.NodeSet;

public class SetNodeFilter extends NodeMatcher {

  protected final NodeSet nodes;
  
  public SetNodeFilter(NodeSet nodes) {
    this.nodes = nodes;
  }

  @Override
  protected boolean accepts(Element e, Element owner) { return nodes.contains(e); }


}
