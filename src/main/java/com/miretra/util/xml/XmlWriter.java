package com.miretra.util.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes an XML document to a stream as it goes: elements are started and ended in order, and
 * attributes are added to the element last started until content is written into it. The text is
 * UTF-8 and is flushed each time an element ends; errors while writing surface as
 * IllegalStateException.
 */
public class XmlWriter {

  private final Writer out;
  private final List open = new ArrayList();
  private boolean tagOpen = false;

  public XmlWriter(OutputStream os) {
    try {
      this.out = new OutputStreamWriter(os, "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex.toString());
    }
    write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
  }

  public void startElement(String name) {
    closeTag();
    write(indent() + "<" + name);
    open.add(name);
    tagOpen = true;
  }

  /**
   * Adds an attribute, holding the value's string form, to the element last started.
   */
  public void addAttribute(String name, Object value) {
    if (!tagOpen)
      throw new IllegalStateException("Attribute " + name + " written outside a start tag");
    write(" " + name + "=\"" + escape(String.valueOf(value), true) + "\"");
  }

  public void endElement(String name) {
    if (open.isEmpty() || !open.get(open.size() - 1).equals(name))
      throw new IllegalStateException("End of " + name + " does not match the open element");
    open.remove(open.size() - 1);
    if (tagOpen) {
      write("/>\n");
      tagOpen = false;
    }
    else
      write(indent() + "</" + name + ">\n");
    flush();
  }

  /**
   * Writes an element holding the value's string form as its text.
   */
  public void writeElement(String name, Object value) {
    closeTag();
    write(indent() + "<" + name + ">" + escape(String.valueOf(value), false) + "</" + name + ">\n");
  }

  /**
   * Writes a jdom element, with its content, into the element last started.
   */
  public void writeContent(Element el) {
    closeTag();
    write(new XMLOutputter(Format.getPrettyFormat()).outputString(el) + "\n");
  }

  private void closeTag() {
    if (tagOpen) {
      write(">\n");
      tagOpen = false;
    }
  }

  private void write(String s) {
    try {
      out.write(s);
    }
    catch (IOException ex) {
      throw new IllegalStateException(ex.toString());
    }
  }

  private void flush() {
    try {
      out.flush();
    }
    catch (IOException ex) {
      throw new IllegalStateException(ex.toString());
    }
  }

  private String indent() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < open.size(); i++)
      sb.append("  ");
    return sb.toString();
  }

  private static String escape(String s, boolean attribute) {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append(attribute ? "&quot;" : "\""); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
