package com.miretra.util.xml.binding;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * An object bound to an XML element that describes it, in a tree of such objects. A subclass
 * builds itself from the element in configure(), which initialize() calls; writeXml() writes its
 * state back into the element before the document is saved.
 */
public abstract class XmlNode {

  /** the element this node is bound to */
  protected final Element element;

  protected final XmlNode parent;
  /** whether this node is the root of its tree */
  protected final boolean root;
  private final List children = new ArrayList();

  /**
   * @param element the element that describes this node
   * @param parent the node above this one, or null; this node is added to its children
   * @param root whether this node is the root of its tree
   */
  public XmlNode(Element element, XmlNode parent, boolean root) {
    this.element = element;
    this.parent = parent;
    this.root = root;
    if (parent != null)
      parent.children.add(this);
  }

  /**
   * Builds this node from its element.
   *
   * @param creator what the subclass needs to build its parts
   */
  protected abstract void configure(Object creator) throws XmlBindingException;

  public final void initialize(Object creator) throws XmlBindingException {
    configure(creator);
  }

  public Element getSourceElement() {
    return element;
  }

  /**
   * @return the element's "id" attribute, or null
   */
  public String getKey() {
    return element.getAttributeValue("id");
  }

  /**
   * Writes the state of the nodes below into their elements; a subclass writes its own state
   * first and then calls this.
   */
  public void writeXml() {
    for (int i = 0; i < children.size(); i++)
      ((XmlNode) children.get(i)).writeXml();
  }

  /**
   * @throws XmlBindingException with the message if the element does not have between min and
   *         max children of the given name
   */
  protected void checkChildCount(String name, int min, int max, String message) throws XmlBindingException {
    int n = element.getChildren(name).size();
    if (n < min || n > max)
      throw new XmlBindingException(message + " (found " + n + " <" + name + "> in <" + element.getName() + ">)");
  }
}
