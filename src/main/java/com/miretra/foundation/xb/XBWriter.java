package com.miretra.foundation.xb;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.util.options.Options;
import com.miretra.util.xml.XmlWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes a model graph as an XB block: a <code>block</code> element whose attributes a subclass
 * writes as the header, one <code>element</code> per node (numbered by its position in the
 * <code>id</code> attribute) and one <code>link</code> per edge, naming its end ids, flags and
 * weight.  A subclass gives the attributes and content of each element.
 */
public abstract class XBWriter {

  protected abstract void writeHeader(XmlWriter writer, NodeIterator iterator);

  /**
   * Puts the attributes of one element into the given options and returns them.
   */
  public abstract Options writeElement(Options attributes, XBElement reference) throws Exception;

  protected abstract void writeContent(XmlWriter writer, Node element, XBElement reference) throws Exception;

  public void write(XmlWriter writer, Graph graph) throws Exception {
    writer.startElement("block");
    writeHeader(writer, graph.nodeIterator());
    Map ids = new HashMap();
    for (NodeIterator ni = graph.nodeIterator(); ni.hasNext();) {
      Node n = ni.next();
      Object element = n.element instanceof XBWrapper ? ((XBWrapper) n.element).getWrapped() : n.element;
      Integer id = new Integer(ids.size());
      ids.put(n, id);
      Options attributes = writeElement(new Options(), (XBElement) element);
      writer.startElement("element");
      writer.addAttribute("id", id);
      String[] keys = attributes.keys();
      for (int i = 0; i < keys.length; i++)
        writer.addAttribute(keys[i], attributes.get(keys[i]));
      writeContent(writer, n, (XBElement) element);
      writer.endElement("element");
    }
    for (EdgeIterator ei = graph.edgeIterator(); ei.hasNext();) {
      Edge e = ei.next();
      writer.startElement("link");
      writer.addAttribute("from", ids.get(e.from));
      writer.addAttribute("to", ids.get(e.to));
      writer.addAttribute("flags", new Integer(e.getFlags()));
      writer.addAttribute("weight", new Integer(e.getWeight()));
      writer.endElement("link");
    }
    writer.endElement("block");
  }
}
