/*
 * Saves a graph as pretty-printed XML and builds a new graph from such XML. write numbers the
 * nodes in iteration order, and edge elements refer to their ends by those numbers. read rebuilds
 * the nodes in document order, so the same numbers lead back to the same nodes before the edges
 * are reconnected.
 */
package com.miretra.foundation.graph;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads and writes a graph as plain XML: a graph element holding one node element per node
 * (its key) and one edge element per edge (the indices of its nodes, its weight and flags).
 */
public class GraphXmlIO {

  public void write(Graph graph, OutputStream out) throws IOException {
    Element root = new Element("graph");
    if (graph.getName() != null)
      root.setAttribute("name", graph.getName());
    Map index = new HashMap();
    for (NodeIterator it = graph.nodeIterator(); it.hasNext();) {
      Node n = it.next();
      // The size is read before the put, so the nodes get 0, 1, 2 and so on in the order the
      // iterator gives them.
      index.put(n, Integer.valueOf(index.size()));
      root.addContent(new Element("node").setAttribute("key", String.valueOf(n.getKey())));
    }
    for (Iterator it = graph.getEdges().iterator(); it.hasNext();) {
      Edge e = (Edge)it.next();
      Element edge = new Element("edge");
      // Both ends of every edge must be among the nodes numbered above, or the lookup gives null.
      edge.setAttribute("from", index.get(e.from).toString());
      edge.setAttribute("to", index.get(e.to).toString());
      edge.setAttribute("weight", String.valueOf(e.getWeight()));
      edge.setAttribute("flags", String.valueOf(e.getFlags()));
      root.addContent(edge);
    }
    new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
  }

  public Graph read(Reader in) throws IOException, JDOMException {
    Element root = new SAXBuilder().build(in).getRootElement();
    Graph graph = new Graph();
    graph.setName(root.getAttributeValue("name"));
    List nodes = root.getChildren("node");
    // Slot i holds the node of the i-th node element, matching the number write gave it.
    Node[] byIndex = new Node[nodes.size()];
    for (int i = 0; i < byIndex.length; i++)
      byIndex[i] = graph.getOrCreateNode(((Element)nodes.get(i)).getAttributeValue("key"), true);
    for (Iterator it = root.getChildren("edge").iterator(); it.hasNext();) {
      Element e = (Element)it.next();
      Edge edge = byIndex[Integer.parseInt(e.getAttributeValue("from"))]
          .connectTo(byIndex[Integer.parseInt(e.getAttributeValue("to"))]);
      // A missing weight reads as 1 and missing flags as 0; any attribute that is not an integer
      // throws NumberFormatException.
      edge.setWeight(Integer.parseInt(e.getAttributeValue("weight", "1")));
      edge.setFlags(Integer.parseInt(e.getAttributeValue("flags", "0")));
    }
    return graph;
  }
}
