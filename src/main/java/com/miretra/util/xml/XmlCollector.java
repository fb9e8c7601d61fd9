package com.miretra.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * One step of building an XML document: it adds elements to the context's current element, then
 * lets its child collectors add theirs under an element it made.
 */
public abstract class XmlCollector {

  private final List children = new ArrayList();

  public abstract void collect(XmlContext context) throws Exception;

  public XmlCollector add(XmlCollector child) {
    children.add(child);
    return this;
  }

  /**
   * Runs the child collectors with the given element as the context's current element.
   */
  public void collectChildren(XmlContext context, Element parent) throws Exception {
    Element old = context.getRoot();
    context.setRoot(parent);
    try {
      for (int i = 0; i < children.size(); i++)
        ((XmlCollector)children.get(i)).collect(context);
    } finally {
      context.setRoot(old);
    }
  }
}
