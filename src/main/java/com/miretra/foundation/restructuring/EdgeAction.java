/*
 * Base for undoable actions on the graph edge between two entity elements, which it keeps as
 * ElementRefs so it can be saved and replayed. Both execute and undoChanges go through
 * resolveAndApply. That method resolves the two ends, requires each to be an entity, finds the
 * edge running from the first to the second, and hands it to the subclass's applyEdge with true
 * for execute and false for undo. The resolved ends are cached in fromNode and toNode; undo reuses
 * fromNode's model, so it needs an earlier execute.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.navigatable.NavigatableItem;

import org.jdom.Element;

/**
 * <p>Description: Base for actions that work on the edge between two entity
 * nodes</p>
 */
public abstract class EdgeAction extends Action implements ModelAction {

  protected ElementRef from = null;
  protected ElementRef to = null;

  /**
   * Filled by resolveAndApply and cleared by reset; both stay null until an execute has resolved
   * them.
   */
  protected Assembly fromNode;
  protected Assembly toNode;

  /**
   * Restore from a persisted action
   */
  EdgeAction(Element element) {
    super(element);
  }

  /**
   * Takes the endpoints of the given link
   */
  EdgeAction(Link link, String displayName) {
    super(displayName);
    // Endpoint 0 becomes the from end and endpoint 1 the to end, which fixes the edge direction
    // looked up later.
    from = new ElementRef(link.getEndpoint((byte) 0));
    to = new ElementRef(link.getEndpoint((byte) 1));
  }

  EdgeAction(Element2 f, Element2 t, String txt) {
    super(txt);

    from = new ElementRef(f);
    to = new ElementRef(t);
  }

  public void reset() {
    super.reset();
    fromNode = null;
    toNode = null;
  }

  public Element2 getSourceEntity() {
    return fromNode;
  }



  public NavigatableItem getNavigatableItem() {
    return from.getItem();
  }

  /**
   * The "from" and "to" names must match those read back in load.
   */
  protected Element writeParams(Element props) throws Exception {
    Element params = new Element("params");
    props.addContent(params);

    from.writeTo("from", params);
    to.writeTo("to", params);

    return params;
  }

  public String validate() {
    if (from == null) {
      return "Can't process edge action because from is null";
    } else if (to == null) {
      return "Can't process edge action because to is null";
    }

    return null;
  }

  void load() throws Exception {
    Element params = element.getChild("params");
    from = new ElementRef(params, "from");
    to = new ElementRef(params, "to");
  }

  protected String execute(ModelComponent model, int mode) throws Exception {
    return resolveAndApply(model, mode, true);
  }

  protected String undoChanges(int mode, boolean virtual) throws Exception {
    if (!fromNode.isLocked() && !toNode.isLocked()) {
      return resolveAndApply(fromNode.getModel(), mode, false);
    } else {
      return "Cannot undo \"" + description + "\".";
    }
  }

  /**
   * Returns what applying the edge returns, or a message saying which lookup failed.
   */
  private String resolveAndApply(ModelComponent model, int mode, boolean execute) {
    Element2 n1 = from.resolve(model, mode, false);
    if (n1 == null) {
      return "Source node not found.";
    } else if (!n1.isEntity()) {
      return "Source node is not an entity node.";
    }
    // Stored before the to end is checked, so a failed lookup of the to end still leaves fromNode
    // set.
    fromNode = (Assembly)n1;

    Element2 n2 = to.resolve(model, mode, false);
    if (n2 == null) {
      return "To node not found.";
    } else if (!n2.isEntity()) {
      return "To node is not an entity node.";
    }
    toNode = (Assembly)n2;

    // Only the edge from the from node to the to node is looked up; an edge in the other direction
    // gives the not-found message.
    Edge e = fromNode.getNode().getEdgeTo(toNode.getNode());

    if (e != null) {
      return applyEdge(model, e, execute);
    } else {
      return "Edge between from and to not found.";
    }
  }

  protected abstract String applyEdge(ModelComponent model, Edge e, boolean execute);


}
