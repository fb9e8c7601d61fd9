package com.miretra.seaview.pages.collectors;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Edges;
import com.miretra.seaview.pages.PageContext;
import com.miretra.seaview.pages.PageRequest;
import com.miretra.util.xml.XmlCollector;
import com.miretra.util.xml.XmlContext;

import java.util.Properties;

import org.jdom.Element;

/**
 * A step of building a report page's XML from a {@link PageContext}.
 */
public abstract class PageCollector extends XmlCollector {

  private PageContext context;

  public abstract void collect(PageContext context) throws Exception;

  @Override
  public void collect(XmlContext context) throws Exception {
    this.context = (PageContext)context;
    collect(this.context);
  }

  /**
   * Says whether the page wants details: the request's "verbose" parameter, if it has one.
   */
  protected boolean isVerbose(boolean defaultValue) {
    PageRequest request = context != null ? (PageRequest)context.get(PageContext.REQUEST) : null;
    String verbose = request != null ? request.getString("verbose") : null;
    return verbose != null ? Boolean.valueOf(verbose).booleanValue() : defaultValue;
  }

  /**
   * @return the most items a list of the page holds: the request's "limit" parameter, else all
   */
  protected int getLimit() {
    PageRequest request = context != null ? (PageRequest)context.get(PageContext.REQUEST) : null;
    return request != null ? request.getInt("limit", Integer.MAX_VALUE) : Integer.MAX_VALUE;
  }

  /**
   * @return the collector's settings, such as the "driver" of a collector that can work in more
   *         than one way
   */
  public Properties getConfig() {
    return config;
  }

  private final Properties config = new Properties();

  /**
   * @return "new" for a dependency that is not in the baseline the model was compared with,
   *         else null
   */
  protected String findStatus(Edge edge) {
    return Edges.isNew(edge) ? "new" : null;
  }

  /**
   * @return how a restructuring changed the element: "added", "moved" or "renamed"; null if it
   *         did not
   */
  protected String findStatus(Element2 element) {
    if (element.isAdded() || element.isCreated())
      return "added";
    return element.isMoved() ? "moved" : element.isRenamed() ? "renamed" : null;
  }

  /**
   * Adds &lt;node&gt;name&lt;/node&gt; for a node of a graph.
   */
  protected Element addNode(Element parent, Node node) {
    return addValue(parent, "node", node.getName() != null ? node.getName() : node.toString());
  }

  /**
   * Adds &lt;node&gt;full name&lt;/node&gt; for an element of a model.
   */
  protected Element addNode(Element parent, Element2 element) {
    return addValue(parent, "node", element.getFullName(false));
  }

  /**
   * Leaves a part of the page for the collectors after this one, under the part's name.
   */
  protected void publish(PageContext context, Element part) {
    context.put(part.getName(), part);
  }

  /**
   * Says whether an item of a list goes into the page; index counts from 1. Takes all.
   */
  protected boolean accept(Object item, int index) {
    return true;
  }

  protected Element addElement(Element parent, String name) {
    Element e = new Element(name);
    parent.addContent(e);
    return e;
  }

  /**
   * Adds an element with a name attribute, such as &lt;row name="..."&gt;.
   */
  protected Element addElement(Element parent, String name, String elementName) {
    return addElement(parent, elementName).setAttribute("name", name);
  }

  /**
   * Adds &lt;name&gt;value&lt;/name&gt;; a null value adds nothing.
   */
  protected Element addValue(Element parent, String name, Object value) {
    return value == null ? null : addElement(parent, name).setText(value.toString());
  }
}
