package com.miretra.foundation.selector;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element;
import com.miretra.foundation.model.TypedNodeMatcher;

public class ClassNodeFilter extends TypedNodeMatcher {

  public ClassNodeFilter() {
    super(false);
  }
  
  @Override
  protected boolean accepts(Element e, Element owner) { 
    // Both the inherited test and being an Assembly are required.
    return super.accepts(e, owner) && e instanceof Assembly;
}

}
