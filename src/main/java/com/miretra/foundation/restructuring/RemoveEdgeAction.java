package com.miretra.foundation.restructuring;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.ModelComponent;

import org.jdom.Element;

/**
 * Removes a single dependency edge, and undo restores that edge.
 */
public class RemoveEdgeAction extends EdgeAction {

  /**
   * The type identifier used by this operation.
   */
  static public String TYPE_ID = "remove-edge";

  /**
   * Creates a RemoveEdge Op from its saved XML element.
   */
  RemoveEdgeAction(Element e) {
    super(e);
  }

  RemoveEdgeAction(Link le) {
    super(le, "Remove dependency " + le.toString());
  }

  /**
   * Delete the edge connecting from fromNodeRef to toNodeRef. Not this Edge
   * prescribes a strong link between the two. There might be others.
   */

  RemoveEdgeAction(Element2 fromRef, Element2 toRef) {
    super(fromRef, toRef, "Remove dependency " + fromRef + " to " + toRef);
  }

  @Override
  public String getType() {
    // This must stay equal to TYPE_ID, since Chain.fromXml dispatches on TYPE_ID.
    return "remove-edge";
  }

  /**
   * <p>
   * Perform our edge operation: removes the edge when applying and restores it
   * when undoing.
   * </p>
   */
  @Override
  protected String applyEdge(ModelComponent root, Edge e, boolean apply) {

    Element2 fromNode = root.getElement(e.from), toNode = root
        .getElement(e.to);

    if (apply) {

      // already removed
      if (root.getRemovedEdge(e) != null)
        return "Dependency deleted already: " + e;

      // The edge is recorded in the root before it is detached, so a second apply is caught by the
      // check above. The edge is stored as both key and value.
      root.addRemovedEdge(e, e);

      fromNode.removeEdge(e);

    } else {

      // element has been removed.
      if (root.getRemovedEdge(e) == null)
        return "Dependency not deleted so cannot undo: " + e;

      root.restoreEdge(e);

      fromNode.addEdge(e);

    }

    // broadcast to both sides
    Element2 common = fromNode.commonAncestor(toNode);
    // Both endpoints are notified up to their common ancestor, so each branch sees the change.
    Element2.notifyChangedUpTo(fromNode, common);
    Element2.notifyChangedUpTo(toNode, common);

    return null;

  }
}
