/*
 * Narrows the typed matcher built with false to Assembly elements: both the inherited check and
 * the instanceof test must pass.
 */
package com.miretra.foundation.selector;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.TypedNodeMatcher;

public class ClassNodeFilter extends TypedNodeMatcher {

  public ClassNodeFilter() {
    super(false);
  }
  
  @Override
  protected boolean accepts(Element2 e, Element2 owner) { 
    return super.accepts(e, owner) && e instanceof Assembly;
}

}
