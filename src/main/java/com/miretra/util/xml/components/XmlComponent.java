package com.miretra.util.xml.components;

import com.miretra.util.xml.XmlException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * A part of the program described by an XML element, holding the parts made below it. A
 * subclass builds itself from the element in build(), which ensureBuilt() calls the first time
 * it is needed.
 */
public abstract class XmlComponent {

  private final Element element;
  private final List children = new ArrayList();
  private boolean built = false;

  public XmlComponent(Element element) throws XmlException {
    if (element == null)
      throw new XmlException("No element to build from");
    this.element = element;
  }

  protected abstract void build(Object props) throws XmlException;

  /**
   * Builds this component unless it has been built already.
   *
   * @throws IllegalStateException if the build fails
   */
  public final void ensureBuilt() {
    if (built)
      return;
    built = true;
    boolean done = false;
    try {
      build(null);
      done = true;
    }
    catch (XmlException ex) {
      throw new IllegalStateException("Could not build from <" + element.getName() + ">: " + ex.getMessage(), ex);
    }
    finally {
      if (!done)
        built = false;
    }
  }

  public void addChild(Object child) {
    children.add(child);
  }

  public Object childAt(int index) {
    return children.get(index);
  }

  /**
   * @return the first child element of the given name
   * @throws XmlException if there is none
   */
  protected Element findElement(String name) throws XmlException {
    Element e = element.getChild(name);
    if (e == null)
      throw new XmlException("<" + element.getName() + "> has no <" + name + "> element");
    return e;
  }
}
