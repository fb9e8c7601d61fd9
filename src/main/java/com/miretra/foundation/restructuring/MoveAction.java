/*
 * Moves one node under a new parent, renaming it when newName is set, and records what undo needs.
 * The source reference is either the node itself or, when childName is set, the parent that holds
 * it; in that case the child is looked up by name and kind at run time. execute resolves both
 * references against the model, rejects cycles, targets that cannot hold children and name
 * clashes, and only then records the old parent and name and makes the change. undoChanges relies
 * on that record, so it needs a successful execute first; reset clears it. writeParams and load
 * use the same attribute names, so a saved move reads back as it was made.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.navigatable.NavigatableItem;

import org.jdom.Element;

/**
 * <p>Description: Supports moving a node to another parent, optionally under a new name</p>
 */
public class MoveAction extends Action implements NodeAction {

  public static String TYPE_ID = "move-node";

  /**
   * Either the node to move or, when childName is non-null, the parent in which that child is
   * looked up.
   */
  private ElementRef source;
  private ElementRef target;
  /**
   * Both stay null for moves built from a node; a null childType lets findChild match a child of
   * any kind.
   */
  private String childName = null;
  private String childType = null;
  private String newName = null;

  /**
   * Set by execute and read by undoChanges and getTarget; all three are null before a run and
   * again after reset.
   */
  private Element2 node = null;
  private Element2 oldParent = null;
  private String oldName = null;

  /**
   * Restore from persisted action
   */
  MoveAction(Element element) {
    super(element);
  }

  /**
   * Moves the referenced node under the referenced parent; a non-null newName renames it too.
   */
  MoveAction(ElementRef child, ElementRef parent, String newName) {
    super("Move " + child.reference + " to " + parent.reference);
    this.source = child;
    this.target = parent;
    this.newName = newName;
  }

  MoveAction(Element2 child, Element2 parent) {
    super("Move " + child.getDisplayName(true) + " to " + parent.getDisplayName(true));
    this.source = new ElementRef(child);
    this.target = new ElementRef(parent);
  }

  /**
   * Moves the child with the given name and kind of parent; the child is found when run.
   */
  MoveAction(Element2 parent, String childName, String childType, Element2 target) {
    super("Move " + childName + " in " + parent.getDisplayName(true) + " to "
        + target.getDisplayName(true));
    this.source = new ElementRef(parent);
    this.childName = childName;
    this.childType = childType;
    this.target = new ElementRef(target);
  }

  @Override
  public void reset() {
    super.reset();
    node = null;
    oldParent = null;
    oldName = null;
  }

  @Override
  public String getType() {
    return TYPE_ID;
  }

  @Override
  public NavigatableItem getNavigatableItem() {
    // Built from source, so for a move by child name this leads to the parent, not to the moved
    // child.
    return source.getItem();
  }

  @Override
  public Element2 getTarget() {
    // Null until execute has resolved the node.
    return node;
  }

  @Override
  public String validate() {
    if (source == null)
      return "Source cannot be null";
    if (target == null)
      return "Target cannot be null";
    return null;
  }

  @Override
  protected Element writeParams(Element action) throws Exception {
    Element params = new Element("params");
    action.addContent(params);
    source.writeTo("source", params);
    target.writeTo("target", params);
    if (childName != null)
      params.setAttribute("sourceChildName", childName);
    if (childType != null)
      params.setAttribute("sourceChildType", childType);
    if (newName != null)
      params.setAttribute("name", newName);
    return params;
  }

  @Override
  void load() throws Exception {
    Element params = element.getChild("params");
    source = new ElementRef(params, "source");
    target = new ElementRef(params, "target");
    // A missing attribute yields null, so the optional fields come back null just as the
    // constructors that do not set them leave them.
    childName = params.getAttributeValue("sourceChildName");
    childType = params.getAttributeValue("sourceChildType");
    newName = params.getAttributeValue("name");
  }

  @Override
  protected String execute(ModelComponent root, int depth) throws Exception {
    node = source.resolve(root, depth, false);
    if (node == null)
      return "Source not found.";
    // With a child name the resolved source is only the parent, so node is replaced by its child;
    // no match fails the whole move.
    if (childName != null) {
      node = Naming.findChild(node, childName, childType);
      if (node == null)
        return "Could not find child " + childName + " in " + source;
    }
    Element2 parent = target.resolve(root, depth, false);
    if (parent == null)
      return "Target not found.";
    // Moving a node into itself or into one of its descendants would put the subtree inside
    // itself; e.g. moving a under a/b fails because a is an ancestor of b.
    if (parent == node || node.isAncestorOf(parent))
      return "A node cannot be moved into itself.";
    if (!parent.canContainChildren())
      return "Target cannot contain children";
    // The clash test uses the name the node will have after the move; passing node as the ignored
    // child lets it match itself without counting as a clash.
    String name = newName != null ? newName : node.getName(true);
    if (Naming.exists(parent, name, node.getKind(), node))
      return "Target already has a node of this name/type.";

    // Recorded before the rename and addChild so undo can put back the parent and name the node
    // had.
    oldParent = node.getParent();
    oldName = node.getName(true);
    if (newName != null && !node.rename(newName))
      return "Rename failed.";
    parent.addChild(node);
    // Both parents are notified, since one lost a child and the other gained it.
    Element2.notifyChildrenChanged(oldParent, null);
    Element2.notifyChildrenChanged(parent, null);
    return null;
  }

  /**
   * Puts the node back under its old parent, with its old name.
   */
  @Override
  protected String undoChanges(int depth, boolean undo_) throws Exception {
    // Without a successful execute there is no node or old parent to go back to.
    if (node == null || oldParent == null)
      return "Cannot proceed as source not found.";
    if (oldParent.isLocked())
      return "Cannot undo \"" + description + "\".";
    // Captured before re-adding, as addChild changes the parent the notification below must reach.
    Element2 parent = node.getParent();
    oldParent.addChild(node);
    // Only renames when the move changed the name, so plain moves skip the rename.
    if (!node.getName(true).equals(oldName))
      node.rename(oldName);
    Element2.notifyChildrenChanged(parent, null);
    Element2.notifyChildrenChanged(oldParent, null);
    return null;
  }
}
