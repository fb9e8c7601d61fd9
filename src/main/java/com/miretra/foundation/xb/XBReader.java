package com.miretra.foundation.xb;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.util.options.Options;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads an XB block, as {@link XBWriter} writes it, back into a model graph.  A subclass reads
 * the header and makes the element of each node; the links are connected here.
 */
public abstract class XBReader {

  protected abstract void readHeader(Options attributes) throws Exception;

  public abstract XBElement createElement(Options attributes) throws Exception;

  /**
   * Returns the element to put in the graph for one just created, such as an element already
   * known for the same key.
   */
  protected abstract XBElement resolveElement(Options attributes, XBElement reference) throws Exception;

  /**
   * Completes the graph once every node and edge is read.
   */
  protected abstract void finishGraph(Graph graph, ModelSource source);

  public Graph read(InputStream in, ModelSource source) throws Exception {
    SAXBuilder builder = new SAXBuilder();
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return read(builder.build(in).getRootElement(), source);
  }

  public Graph read(Element block, ModelSource source) throws Exception {
    readHeader(new Options(block));
    Graph graph = new Graph();
    Map ids = new HashMap();
    for (Iterator i = block.getChildren("element").iterator(); i.hasNext();) {
      Options attributes = new Options((Element) i.next());
      XBElement element = resolveElement(attributes, createElement(attributes));
      ids.put(attributes.get("id"), graph.addNode(element));
    }
    for (Iterator i = block.getChildren("link").iterator(); i.hasNext();) {
      Options attributes = new Options((Element) i.next());
      Node from = (Node) ids.get(attributes.get("from"));
      Node to = (Node) ids.get(attributes.get("to"));
      if (from != null && to != null && from != to) {
        Edge e = from.connectTo(to);
        e.setFlags(attributes.getInt("flags", 0));
        e.setWeight(attributes.getInt("weight", 0));
      }
    }
    finishGraph(graph, source);
    return graph;
  }
}
