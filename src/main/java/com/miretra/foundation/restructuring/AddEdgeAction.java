/*
 * Restructuring action that adds a dependency between two entity elements. It is built from two
 * elements or restored from saved XML. Execute resolves both references in the model and connects
 * their graph nodes, and undo takes the edge out of the source again.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.model.ModelComponent;

import org.jdom.Element;

/**
 * <p>Description: Adds a dependency from one entity to another; undo takes it out again</p>
 */
public class AddEdgeAction extends Action implements ModelAction {

  static public String TYPE_ID = "add-edge";

  private ElementRef from, to;

  private Assembly fromNode;

  private Edge edge;

  /**
   * Restore from persisted action
   */
  AddEdgeAction(Element element) {
    super(element);
  }

  AddEdgeAction(Element2 from, Element2 to) {
    super("Add dependency " + from + " to " + to);
    this.from = new ElementRef(from);
    this.to = new ElementRef(to);
  }

  @Override
  public String validate() {
    // Null means valid; a non-null string is the error to report.
    return from == null || to == null ? "From and to must be set" : null;
  }

  @Override
  void load() throws Exception {
    Element params = element.getChild("params");
    from = new ElementRef(params, "from");
    to = new ElementRef(params, "to");
  }

  @Override
  String execute(ModelComponent root, int depth) throws Exception {
    // Problems come back as a message string rather than an exception; returning null means the
    // edge was added.
    Element2 n1 = from.resolve(root, depth, false), n2 = to.resolve(root, depth, false);
    if (n1 == null || !n1.isEntity())
      return "Source node not found.";
    if (n2 == null || !n2.isEntity())
      return "To node not found.";
    fromNode = (Assembly) n1;
    // A second edge between the same two nodes is refused, so running the action twice leaves only
    // one dependency.
    if (fromNode.getNode().getEdgeTo(((Assembly) n2).getNode()) != null)
      return "Dependency exists already.";
    // The new edge is recorded with the model and detached, then handed to the source assembly
    // through addEdge; undo reverses this with removeEdge and forgetAddedEdge.
    edge = fromNode.getNode().connectTo(((Assembly) n2).getNode());
    root.recordAddedEdge(edge);
    edge.detach();
    fromNode.addEdge(edge);
    // The change is reported from the source up to the nearest ancestor it shares with the target.
    Element2.notifyChangedUpTo(n1, n1.commonAncestor(n2));
    return null;
  }

  @Override
  String undoChanges(int depth, boolean undo_) throws Exception {
    // Undo refuses when execute never created an edge, or when the source assembly is locked.
    if (edge == null || fromNode.isLocked())
      return "Cannot undo \"" + description + "\".";
    fromNode.removeEdge(edge);
    if (fromNode.getModel() != null)
      fromNode.getModel().forgetAddedEdge(edge);
    fromNode.fireChanged();
    return null;
  }

  @Override
  protected Element writeParams(Element parent) throws Exception {
    Element params = new Element("params");
    parent.addContent(params);
    from.writeTo("from", params);
    to.writeTo("to", params);
    return params;
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }
}
