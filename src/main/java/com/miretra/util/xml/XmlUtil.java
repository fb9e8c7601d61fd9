package com.miretra.util.xml;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Helpers for reading and building jdom elements. The required lookups throw an
 * IllegalArgumentException that names the missing element or attribute.
 */
public class XmlUtil {

  /** Writes documents indented, two spaces a level. */
  public static final XMLOutputter OUTPUTTER = new XMLOutputter(Format.getPrettyFormat());

  private XmlUtil() {
  }

  /**
   * Adds a new child element with the given name and returns it.
   */
  public static Element addChild(Element parent, String name) {
    Element child = new Element(name);
    parent.addContent(child);
    return child;
  }

  /**
   * Adds a child element holding the string form of the value as its text; a null value gives an
   * empty element.
   */
  public static Element addTextElement(Element parent, String name, Object value) {
    Element child = addChild(parent, name);
    if (value != null)
      child.setText(String.valueOf(value));
    return child;
  }

  /**
   * Sets an attribute to the string form of the value; a null value removes the attribute.
   */
  public static void setAttribute(Element el, String name, Object value) {
    if (value == null)
      el.removeAttribute(name);
    else
      el.setAttribute(name, String.valueOf(value));
  }

  public static Element getRequiredChild(Element el, String name) {
    Element child = el.getChild(name);
    if (child == null)
      throw new IllegalArgumentException("Element <" + el.getName() + "> has no <" + name + "> child");
    return child;
  }

  public static Attribute getRequiredAttribute(Element el, String name) {
    Attribute a = el.getAttribute(name);
    if (a == null)
      throw new IllegalArgumentException("Element <" + el.getName() + "> has no " + name + " attribute");
    return a;
  }

  /**
   * @return the element's content, text and markup, as a string with the outer whitespace trimmed
   */
  public static String getText(Element el) {
    List content = el.getContent();
    return new XMLOutputter(Format.getRawFormat()).outputString(content).trim();
  }

  /**
   * @return the element itself, with its content, as an XML string
   */
  public static String toXmlString(Element el) {
    return new XMLOutputter(Format.getRawFormat()).outputString(el);
  }
}
