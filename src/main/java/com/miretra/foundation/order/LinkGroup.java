/*
 * Bundles one element with its incoming and outgoing lists, which are kept exactly as passed and
 * not copied; its string form is the element's.
 */
package com.miretra.foundation.order;

import com.miretra.foundation.model.Element2;

import java.util.List;

public class LinkGroup {
  
  public final Element2 node;//toString
  public final List incoming, outgoing;
  
  public LinkGroup(Element2 node, List incoming, List outgoing) {
    this.node = node;
    this.incoming = incoming;
    this.outgoing = outgoing;
  }
  
  @Override
  public String toString() {
    return node.toString();
  }
  
}
