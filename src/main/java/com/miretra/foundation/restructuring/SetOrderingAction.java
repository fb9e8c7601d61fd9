/*
 * Sets the order of a node's children from a list of names and keeps what undo needs. execute
 * resolves the node, refuses locked nodes, records its current ordering and its children's names
 * as they stand, then applies the new ordering and fires a change. undoChanges uses those records,
 * so it needs a run of execute first. writeParams saves the source and one "child" element per
 * name, in list order, and load reads them back in that order.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.model.ModelComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>Description: Sets the order of the children of a node, by their names; undo brings back the
 * order they had</p>
 */
public class SetOrderingAction extends Action {

  static public String TYPE_ID = "set-ordering";

  private ElementRef source;

  /**
   * Filled by copying the caller's list, so later changes to that list do not alter the action.
   */
  private List names = new ArrayList();

  private Element2 node;

  private List previousOrder;

  private List previousOrdering;

  /**
   * Restore from persisted action
   */
  SetOrderingAction(Element element) {
    super(element);
  }

  SetOrderingAction(Element2 node, List names) {
    super("Order " + node.getDisplayName(true));
    this.source = new ElementRef(node);
    this.names.addAll(names);
  }

  @Override
  public String validate() {
    return source == null ? "Source cannot be null" : null;
  }

  @Override
  void load() throws Exception {
    Element params = element.getChild("params");
    source = new ElementRef(params, "source");
    // Cleared first so that loading again does not append the names a second time.
    names.clear();
    for (Iterator i = params.getChildren("child").iterator(); i.hasNext();)
      names.add(((Element) i.next()).getAttributeValue("name"));
  }

  @Override
  String execute(ModelComponent root, int depth) throws Exception {
    node = source.resolve(root, depth, false);
    if (node == null)
      return "Source not found.";
    if (node.isLocked())
      return "Node is locked.";
    // Both records are taken before setOrdering so they hold the state undo goes back to.
    previousOrdering = node.getOrdering();
    previousOrder = new ArrayList();
    for (Iterator i = node.getChildren().iterator(); i.hasNext();)
      previousOrder.add(((Element2) i.next()).getName(true));
    node.setOrdering(names);
    node.fireChanged();
    return null;
  }

  @Override
  String undoChanges(int depth, boolean undo_) throws Exception {
    // Fails when execute never resolved a node or the node has since been locked.
    if (node == null || node.isLocked())
      return "Cannot undo \"" + description + "\".";
    node.setOrdering(previousOrder);
    node.setOrdering(previousOrdering);
    node.fireChanged();
    return null;
  }

  @Override
  protected Element writeParams(Element parent) throws Exception {
    Element params = new Element("params");
    parent.addContent(params);
    source.writeTo("source", params);
    // The element order is the ordering; load reads the child elements back in document order.
    for (Iterator i = names.iterator(); i.hasNext();)
      params.addContent(new Element("child").setAttribute("name", (String) i.next()));
    return params;
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }
}
