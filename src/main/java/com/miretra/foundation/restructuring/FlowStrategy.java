package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.ModelComponent;
import com.miretra.logging.HeadwayLogger;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * An action that is composed of sub actions, which are executed in a logical
 * order - first in first out pattern.
 */
public abstract class FlowStrategy extends Action {

  /**
   * Sub actions are kept in insertion order. Execute runs them first to last, and undo runs them
   * last to first.
   */
  public final ActionSet actionSet = new ActionSet();

  /**
   * Creates the composite action in its raw form.
   * 
   * @param element make sure its an action
   */
  FlowStrategy(Element element) {
    super(element);
  }

  /**
   * Creates a composite action with the given description.
   */
  FlowStrategy(String description) {
    super(description);
  }

  /**
   * Resets this action and all of its sub actions.
   */
  @Override
  public void reset() {

    super.reset();

    // all actions.
    for (Action action : (List<Action>) actionSet.actions)
      action.reset();

  }

  /**
   * Allows composite actions to not check for actions contained.
   */
  protected boolean isRecursive() {
    return false;
  }

  /**
   * A flatter collection of the same structure of action set. Nested composite
   * actions are replaced by their own flat actions.
   */
  public List getFlatActions() {
    // Only FlowStrategy children are expanded, and the composites themselves are left out. For
    // example, A, [B, [C]] flattens to A, B, C.
    List list = new ArrayList();

    for (Action action : (List<Action>) actionSet.actions) {

      if (action instanceof FlowStrategy) {
        list.addAll(((FlowStrategy) action).getFlatActions());
      } else {

        list.add(action);
      }
    }

    return list;
  }

  /**
   * Fails if the set is empty (unless allowed), otherwise returns the first
   * failure of the sub actions.
   */
  @Override
  public String validate() {

    // An empty set is an error unless isRecursive() is true. The first non-null child status is
    // returned, and later children are not validated.
    if (actionSet.getActions().size() == 0 && !isRecursive())
      return "Composite action set empty";

    // validate all actions.
    for (Action action : (List<Action>) actionSet.getActions()) {
      String status = action.validate();
      if (status != null)
        return status;
    }
    return null;
  }

  /**
   * <p>
   * Stateful. Creates an element '&lt;composite-set&gt;' under the highest level
   * 'action' element and assigns the collected list of sub actions to it. Return
   * the created element.
   * </p>
   */
  @Override
  protected Element writeParams(Element action) throws Exception {

    // The composite-set is attached before the empty check, so a throw still leaves an empty
    // composite-set inside the action element.
    Element params = new Element("composite-set");
    action.addContent(params); // reversed assignments.

    // Sanity check
    if (actionSet.getActions().size() == 0 && !isRecursive())
      throw new IllegalStateException("Composite action has no actions!!!");

    // by now all sub actions should have been instantiated. this is stat full.
    for (Action a : (List<Action>) actionSet.getActions())
      a.writeTo(params);

    return params;
  }

  /**
   * Reconstruct the saved sub actions. Only valid for loaded instances.
   */
  @SuppressWarnings("unchecked")
  @Override
  void load() throws Exception {
    // Clearing first means a repeated load does not append duplicates. The early returns below
    // skip the empty check and leave the set empty.
    actionSet.clear();

    if (element == null)
      return;

    Element params = element.getChild("composite-set");

    // no sub actions were saved.
    if (params == null)
      return;

    // All children are created before any is loaded. Chain.fromXml throws on an unknown type,
    // which aborts the whole load.
    for (Element e : (List<Element>) params.getChildren())
      actionSet.addAction(Chain.fromXml(e));

    // Sanity check
    if (actionSet.getActions().size() == 0 && !isRecursive())
      throw new IllegalStateException("Composite action has no actions!!!");

    // recursively load all children
    for (Action a : (List<Action>) actionSet.getActions())
      a.load();

  }

  /**
   * Attempt to execute all the actions. If one succeeds, the composite succeeds.
   * If all fail, the composite fails. If there are no children, it leaves the
   * success side alone.
   * 
   * @return null for success, otherwise the last encountered error message. If
   *         all failed, it will be at least (failure).
   */
  @Override
  String execute(ModelComponent root, int depth) throws Exception {

    // The composite succeeds if any child succeeds, and the other failures are only logged. For
    // example, statuses "x", null, "y" give null; "x", "y" give "y", the last one. An empty set
    // gives null.
    boolean success = false;

    String failure = null;

    // Each child's applied flag is cleared before apply, because Action.apply rejects an already
    // applied action.
    for (Action action : (List<Action>) actionSet.getActions()) {

      // compulsory reset.
      action.setApplied(false);

      String status = action.apply(root, depth);
      if (status != null) {
        HeadwayLogger.info("[Info] Sub action failed with: " + status + " : "
            + action);
        failure = status;
      } else {
        success = true;
      }
    }

    if (success)
      return null;
    else if (actionSet.getActions().size() > 0)
      return (failure != null) ? failure : "All sub actions failed";
    else
      return null;
  }

  /**
   * Undoes all sub actions in reverse order. If one succeeds, the composite
   * succeeds.
   */
  @Override
  String undoChanges(int depth, boolean undo_) throws Exception {
    boolean success = false;
    String failure = null;
    // undo backwards
    List l = actionSet.getActions();

    // Runs in reverse. The applied flag is forced true, because Action.undo rejects an action that
    // is not applied.
    for (int i = l.size() - 1; i >= 0; i--) {
      Action action = (Action) l.get(i);

      // compulsory reset.
      action.setApplied(true);

      String status = action.undo(depth, undo_);
      if (status != null) {
        HeadwayLogger.info("[Info] Sub action-undo failed with: " + status + " : "
            + action);
        failure = status;
      } else {
        success = true;
      }
    }

    if (success)
      return null;
    else if (l.size() > 0)
      return (failure != null) ? failure : "All sub actions failed";
    else
      return null;
  }

  @Override
  public String toString() {
    // A composite with one child shows that child's text instead of its own description.
    return (actionSet.actions.size() == 1) ? actionSet.actions.get(0).toString()
        : super.toString();
  }

  /**
   * Returns the list of sub actions itself, so it can be modified.
   * 
   * @return List
   */
  public List getSubActions() {
    // This is the live list, so changes here alter what execute, undo and writeParams see.
    return actionSet.actions;
  }
}
