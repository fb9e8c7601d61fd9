/*
 * Builds every restructuring action, either from a saved 'action' element or from live model
 * elements, through static factories that mostly come in pairs of overloads. fromXml picks the
 * class by matching the element's type attribute against each action's identifier, so an element
 * written by writeTo comes back as the same action type. An action returned this way holds only
 * its description and active flag until restore() loads its parameters. A few factories work
 * something out from the model: fromRelationship picks an action by link count, and createUnmix
 * and createRestructure decide which children to move or how to order them.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Link;
import com.miretra.foundation.model.ElementRef;
import com.miretra.foundation.model.Relationship;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class Chain {

  /**
   * Creates the correct action depending on the type. This is not necessarily the
   * actual class name, but can be shared between the xml I/O and construction.
   * 
   */
  public static Action fromXml(Element action) {

    // The element must carry a type attribute. Each test below is a plain string match, tried in
    // turn, and the first match wins; group-rename-prefix is matched by its literal string rather
    // than a class constant. A type that matches none of them ends in an IllegalStateException
    // naming it, so this method never returns null. The returned action still needs its parameters
    // loaded, as FlowStrategy.load does by calling load on each one, before it is applied.
    String type = action.getAttributeValue("type");

    /** @see AddFolderAction */
    if (type.equals(AddFolderAction.TYPE_ID))
      return Chain.createAddFolder(action);

    /** @see ExtractAction */
    if (type.equals(ExtractAction.TYPE_ID))
      return Chain.createExtract(action);

    /** @see Subgraph */
    if (type.equals(Subgraph.TYPE_ID))
      return Chain.createSubgraph(action);

    /** @see RemoveEdgeAction */
    if (type.equals(RemoveEdgeAction.TYPE_ID))
      return Chain.createRemoveEdge(action);

    /** @see OrthogonalEdgeRouter */
    if (type.equals(OrthogonalEdgeRouter.TYPE_ID))
      return Chain.createRouting(action);

    /** @see RemoveAction */
    if (type.equals(RemoveAction.TYPE_ID))
      return Chain.createRemove(action);

    /** @see HideNodesAction */
    if (type.equals(HideNodesAction.TYPE_ID))
      return Chain.createHideNodes(action);

    /** @see RemoveNodesAction */
    if (type.equals(RemoveNodesAction.TYPE_ID))
      return Chain.createRemoveNodes(action);

    /** @see HideAction */
    if (type.equals(HideAction.TYPE_ID))
      return Chain.createHide(action);

    /** @see IsolateAction */
    if (type.equals(IsolateAction.TYPE_ID))
      return Chain.createIsolate(action);

    /** @see MoveAction */
    if (type.equals(MoveAction.TYPE_ID))
      return Chain.createMove(action);

    /** @see RenameAction */
    if (type.equals(RenameAction.TYPE_ID))
      return Chain.createRename(action);

    /** @see GroupRenamePrefixAction */
    if (type.equals("group-rename-prefix"))
      return Chain.createGroupRenamePrefix(action);

    /** @see Layering */
    if (type.equals(Layering.TYPE_ID))
      return Chain.createLayering(action);

    /** @see GroupAction */
    if (type.equals(GroupAction.TYPE_ID))
      return Chain.createGroup(action);

    /** @see UnhideAction */
    if (type.equals(UnhideAction.TYPE_ID))
      return Chain.createUnhide(action);

    /** @see Flatten */
    if (type.equals(Flatten.TYPE_ID))
      return Chain.createFlatten(action);

    /** @see LegacyFlatten */
    if (type.equals(LegacyFlatten.TYPE_ID))
      return Chain.createLegacyFlatten(action);

    /** @see CommentAction */
    if (type.equals(CommentAction.TYPE_ID))
      return Chain.createComment(action);

    /** @see CheckpointAction */
    if (type.equals(CheckpointAction.TYPE_ID))
      return Chain.createCheckpoint(action);

    /** @see RollUpAction */
    if (type.equals(RollUpAction.TYPE_ID))
      return Chain.createRollUp(action);

    /** @see AutoLevelize */
    if (type.equals(AutoLevelize.TYPE_ID))
      return Chain.createAutoLevelize(action);

    /** @see AddNodeAction */
    if (type.equals(AddNodeAction.TYPE_ID))
      return new AddNodeAction(action);

    /** @see AddEdgeAction */
    if (type.equals(AddEdgeAction.TYPE_ID))
      return new AddEdgeAction(action);

    /** @see SetOrderingAction */
    if (type.equals(SetOrderingAction.TYPE_ID))
      return new SetOrderingAction(action);

    // maybe do this on a per class basis!
    throw new IllegalStateException("[Error] Invalid RSOp type passed: " + type);

  }

  /**
   * Each Element overload below rebuilds an action for fromXml from a saved element. Its partner
   * overload builds a fresh action from live model elements; that action starts active and, having
   * no saved element, writes a new one when saved.
   */
  public static Subgraph createSubgraph(Element e) {

    return new Subgraph(e);
  }

  public static Subgraph createSubgraph(Element2 parent, String budgetType) {

    return new Subgraph(parent, budgetType);
  }

  public static AddFolderAction createAddFolder(Element action) {

    return new AddFolderAction(action);
  }

  public static AddFolderAction createAddFolder(Element2 parent,
      String budgetType) {

    return new AddFolderAction(parent, budgetType);
  }

  public static ExtractAction createExtract(Element arg0) {

    return new ExtractAction(arg0);
  }

  public static ExtractAction createExtract(Element2 root, Element2 leaf) {

    return new ExtractAction(root, leaf);
  }

  public static CommentAction createComment(Element arg0) {

    return new CommentAction(arg0);
  }

  public static CommentAction createComment(Element2 parent, String commentText) {

    return new CommentAction(parent, commentText);
  }

  public static RemoveEdgeAction createRemoveEdge(Element arg0) {

    return new RemoveEdgeAction(arg0);
  }

  public static RemoveEdgeAction createRemoveEdge(Element2 fromRef,
      Element2 toRef) {

    return new RemoveEdgeAction(fromRef, toRef);
  }

  public static OrthogonalEdgeRouter createRouting(Element arg0) {

    return new OrthogonalEdgeRouter(arg0);
  }

  /**
   * Chooses the action for a dependency by how many links the relationship holds. With exactly one
   * link it returns a RemoveEdgeAction on that link, and with two or more an OrthogonalEdgeRouter
   * over the whole relationship. With none it returns null, so callers must check the result.
   */
  public static Action fromRelationship(Relationship r) {

    // The single link is the first item from the links collection's iterator, cast to Link.
    if (r.getLinkCount() == 1)
      return new RemoveEdgeAction((Link) (r
          .getLinks()).iterator().next());

    if (r.getLinkCount() > 1)
      return new OrthogonalEdgeRouter(r);

    return null;

  }

  public static RemoveAction createRemove(Element action) {

    return new RemoveAction(action);
  }

  public static HideNodesAction createHideNodes(Element action) {

    return new HideNodesAction(action);
  }

  public static RemoveAction createRemove(Element2 target) {

    return new RemoveAction(target);
  }

  public static HideNodesAction createHideNodes(List targets) {

    return new HideNodesAction(targets);
  }

  public static RemoveNodesAction createRemoveNodes(Element action) {

    return new RemoveNodesAction(action);
  }

  public static RemoveNodesAction createRemoveNodes(List targets) {

    return new RemoveNodesAction(targets);
  }

  public static HideAction createHide(Element action) {

    return new HideAction(action);
  }

  public static HideAction createHide(Element2 target) {

    return new HideAction(target);
  }

  public static IsolateAction createIsolate(List targets, boolean downward) {

    return new IsolateAction(targets, downward);
  }

  public static IsolateAction createIsolate(Element action) {
    return new IsolateAction(action);
  }

  /**
   * Takes a reference instead of a resolved element, like the reference overloads of createRename,
   * createMove and createHide.
   */
  public static RemoveAction createRemove(ElementRef parentRef) {

    return new RemoveAction(parentRef);
  }

  public static RenameAction createRename(Element action) {

    return new RenameAction(action);
  }

  public static GroupRenamePrefixAction createGroupRenamePrefix(Element action) {

    return new GroupRenamePrefixAction(action);
  }

  public static RenameAction createRename(Element2 target, String newName) {
    return new RenameAction(target, newName);
  }

  public static RenameAction createRename(ElementRef parentRef, String newName) {
    return new RenameAction(parentRef, newName);
  }

  public static MoveAction createMove(Element action) {

    return new MoveAction(action);
  }

  public static MoveAction createMove(ElementRef child, ElementRef parent, String newName) {

    return new MoveAction(child, parent, newName);
  }

  public static MoveAction createMove(Element2 child, Element2 parent) {

    return new MoveAction(child, parent);
  }

  public static Layering createLayering(Element action) {

    return new Layering(action);
  }

  public static Layering createLayering(List targets, Element2 root, Element2 top) {

    return new Layering(targets, root, top);
  }

  public static GroupAction createGroup(Element action) {

    return new GroupAction(action);
  }

  public static GroupAction createGroup(List targets, Element2 parent, String type) {

    return new GroupAction(targets, parent, type, true);
  }

  /**
   * Unmixes a container that holds both folders and entities: its entities are grouped into a
   * new folder of it, or its folders when folders is set.
   */
  public static GroupAction createUnmix(Element2 container, boolean folders) {

    // Collects, in the container's child order, every child whose isFolder result equals folders.
    // With folders false, a container holding folders A and B and entities x, y and z yields [x,
    // y, z].
    List moved = new java.util.ArrayList();
    for (java.util.Iterator i = container.getChildren().iterator(); i.hasNext();) {
      Element2 child = (Element2) i.next();
      if (child.isFolder() == folders)
        moved.add(child);
    }
    // The base name is 'folders' or 'entities' to match what is moved. It goes through
    // Naming.makeUnique with the container's naming scope and the 'folder' kind, and the result is
    // passed to the GroupAction together with the collected children and the container.
    String name = Naming.makeUnique(Naming.getScope(container), folders ? "folders" : "entities", "folder");
    return new GroupAction(moved, container, name, true);
  }

  public static CheckpointAction createCheckpoint(Element action) {

    return new CheckpointAction(action);
  }

  public static CheckpointAction createCheckpoint(String key) {

    return new CheckpointAction(key);

  }

  public static RollUpAction createRollUp(Element action) {

    return new RollUpAction(action);
  }

  public static RollUpAction createRollUp(Element2 parent, boolean rollUp) {

    return new RollUpAction(parent, rollUp);
  }

  /**
   * The no-argument roll-up takes no target element, nor do the boolean-only flatten and
   * auto-levelize overloads below; FlatRestructureBuilder.createDefaultActions uses this one and
   * the boolean flatten.
   */
  public static RollUpAction createRollUp() {

    return new RollUpAction();
  }

  public static Flatten createFlatten(Element action) {

    return new Flatten(action);
  }

  public static LegacyFlatten createLegacyFlatten(Element action) {

    return new LegacyFlatten(action);
  }

  public static Flatten createFlatten(Element2 root,
      boolean executingBuilderAction) {

    return new Flatten(root, executingBuilderAction);
  }

  public static Flatten createFlatten(boolean executingBuilderAction) {

    return new Flatten(executingBuilderAction);
  }

  public static AutoLevelize createAutoLevelize(Element action) {

    return new AutoLevelize(action);
  }

  public static AutoLevelize createAutoLevelize(Element2 root, int maxLevel,
      boolean recursive) {

    return new AutoLevelize(root, maxLevel, recursive);
  }

  public static AutoLevelize createAutoLevelize(boolean recursive) {

    return new AutoLevelize(recursive);
  }

  public static UnhideAction createUnhide(Element action) {

    return new UnhideAction(action);
  }

  public static UnhideAction createUnhide(Element2 root) {

    return new UnhideAction(root);
  }

  /**
   * fromXml builds these three types with their constructors directly, so these factories cover
   * only construction from live model elements.
   */
  public static AddNodeAction createAddNode(Element2 parent, String name) {
    return new AddNodeAction(parent, name);
  }

  public static AddEdgeAction createAddEdge(Element2 from, Element2 to) {
    return new AddEdgeAction(from, to);
  }

  public static SetOrderingAction createSetOrdering(Element2 node, List names) {
    return new SetOrderingAction(node, names);
  }

  /**
   * Orders the children of the first element's parent as the layers stand, top first: those of
   * the elements that are layers come in layer order, the other elements after them.
   */
  public static SetOrderingAction createRestructure(List elements, List layers) {
    // The parent of the first element decides which children are ordered, so elements must not be
    // empty. Any element under a different parent is left out of the names.
    Element2 parent = ((Element2) elements.get(0)).getParent();
    List names = new ArrayList();
    // First pass: layers in their own order, keeping only those that are also among elements and
    // under that parent. With elements [A, B, C] and layers [C, X, A], all under one parent, this
    // adds C then A, and X is skipped because it is not an element.
    for (Iterator i = layers.iterator(); i.hasNext();) {
      Object layer = i.next();
      if (elements.contains(layer) && ((Element2) layer).getParent() == parent)
        names.add(((Element2) layer).getName());
    }
    // Second pass appends, in element order, the elements that are not layers; continuing the
    // example, B is added to give [C, A, B].
    for (Iterator i = elements.iterator(); i.hasNext();) {
      Element2 element = (Element2) i.next();
      if (!layers.contains(element) && element.getParent() == parent)
        names.add(element.getName());
    }
    // The ordering is expressed as a list of child names.
    return new SetOrderingAction(parent, names);
  }

  public static HideAction createHide(ElementRef source) {
    return new HideAction(source);
  }
}
