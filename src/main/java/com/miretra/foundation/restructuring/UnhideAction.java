/*
 * Acts on the hidden children of one node and keeps the ones it touched for undo. execute resolves
 * the node, fails when it has no hidden children, detaches each hidden child and records it in
 * shown, then notifies listeners of the node. undoChanges works from shown, calling canHide(false)
 * on each recorded child, so it needs a run of execute first. Only the source reference is saved
 * under params; node and shown are filled at run time.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.navigatable.NavigatableItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>Description: Brings back the hidden children of a node; undo hides them again</p>
 */
public class UnhideAction extends Action {

  public static String TYPE_ID = "unhide-node";

  private ElementRef source;

  private Element2 node = null;

  /**
   * Holds only the children from the latest execute, since execute clears it before filling it.
   */
  private final List shown = new ArrayList();

  /**
   * Restore from persisted action
   */
  UnhideAction(Element element) {
    super(element);
  }

  UnhideAction(Element2 node) {
    super("Unhide in " + node.getDisplayName(true));
    this.source = new ElementRef(node);
  }

  @Override
  public NavigatableItem getNavigatableItem() {
    return source.getItem();
  }

  @Override
  public String validate() {
    return source == null ? "Source cannot be null" : null;
  }

  @Override
  void load() throws Exception {
    source = new ElementRef(element.getChild("params"), "source");
  }

  @Override
  String execute(ModelComponent root, int depth) throws Exception {
    node = source.resolve(root, depth, false);
    if (node == null)
      return "Source not found.";
    // A node with nothing hidden fails here, so shown keeps its earlier content.
    if (!node.hasHiddenChildren())
      return "Nothing hidden.";
    shown.clear();
    for (Iterator i = node.getHiddenChildren().iterator(); i.hasNext();) {
      Element2 child = (Element2) i.next();
      child.detach();
      shown.add(child);
    }
    Element2.notifyChildrenChanged(node, null);
    return null;
  }

  @Override
  String undoChanges(int depth, boolean undo_) throws Exception {
    // Fails when execute never resolved a node or the node has since been locked.
    if (node == null || node.isLocked())
      return "Cannot undo \"" + description + "\".";
    for (Iterator i = shown.iterator(); i.hasNext();)
      ((Element2) i.next()).canHide(false);
    Element2.notifyChildrenChanged(node, null);
    return null;
  }

  @Override
  protected Element writeParams(Element parent) throws Exception {
    Element params = new Element("params");
    parent.addContent(params);
    source.writeTo("source", params);
    return params;
  }

  @Override
  public Element2 getTarget() {
    // Null until execute has resolved the node.
    return node;
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }
}
