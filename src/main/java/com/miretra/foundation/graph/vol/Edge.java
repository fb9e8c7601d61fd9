/*
 * Plain edge with no attributes beyond the inherited state flags, saved as an "edge" element.
 */
package com.miretra.foundation.graph.vol;

import com.miretra.util.options.Options;
import com.miretra.util.xml.XmlWriter;

public class Edge extends Element2 {

  public Edge() {
  }

  public Edge(Options options) {
    super(options);
  }

  public void writeAttributes(XmlWriter w) {
  }

  public String tagName() {
    return "edge";
  }
}
