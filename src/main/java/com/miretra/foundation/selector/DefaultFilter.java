package com.miretra.foundation.selector;

import com.miretra.foundation.model.TypedNodeMatcher;

/**
 * A filter pair made of two {@link TypedNodeMatcher} instances, not negated.
 */
public class DefaultFilter extends FilterPair {

  public DefaultFilter() {

    // Each side gets its own matcher instance, and the pair is not negated.
    super(new TypedNodeMatcher(false), new TypedNodeMatcher(false), false);

  }

}
