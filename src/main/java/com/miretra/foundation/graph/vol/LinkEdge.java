/*
 * Edge that keeps both end nodes and saves their ids as "fr" and "to" attributes.
 */
package com.miretra.foundation.graph.vol;

import com.miretra.util.options.Options;
import com.miretra.util.xml.XmlWriter;

public class LinkEdge extends Edge {

  private final Node from;
  private final Node to;

  public LinkEdge(Node from,Node to) {
    this.from=from;
    this.to=to;
  }

  public LinkEdge(Node from,Node to,Options o) {
    super(o);
    this.from=from;
    this.to=to;
  }

  public Node getFrom() {
    return from;
  }

  public Node getTo() {
    return to;
  }

  public String toString() {
    return from.toString()+"  --> "+to;
  }

  public boolean isActive() {
    // Ends get ids only when Node.writeAttributes saves them, so an edge to an unsaved node is
    // skipped.
    return super.isAlive() && from.getIdChecked(false) != null && to.getIdChecked(false) != null;
  }

  public void writeAttributes(XmlWriter w) {
    // getId throws while an end has no id; isActive guards this during save.
    w.addAttribute("fr",""+from.getId());
    w.addAttribute("to",""+to.getId());
  }

}
