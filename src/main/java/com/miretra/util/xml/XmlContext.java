package com.miretra.util.xml;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * What a tree of {@link XmlCollector}s works on: the element they add to, a stream for messages,
 * and named values they leave for one another.
 */
public class XmlContext {

  public final PrintStream out;
  private Element root;
  private final Map values = new HashMap();

  public XmlContext(Element root, PrintStream out) {
    this.root = root;
    this.out = out;
  }

  /**
   * @return the element collectors add to now
   */
  public Element getRoot() {
    return root;
  }

  public void setRoot(Element root) {
    this.root = root;
  }

  public Object get(String key) {
    return values.get(key);
  }

  /**
   * @throws XmlException if the value is required and not there
   */
  public Object get(String key, boolean required) throws XmlException {
    Object value = values.get(key);
    if (value == null && required)
      throw new XmlException("No value for '" + key + "'");
    return value;
  }

  public void put(String key, Object value) {
    values.put(key, value);
  }
}
