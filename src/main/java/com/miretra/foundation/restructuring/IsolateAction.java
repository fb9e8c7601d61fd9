/*
 * Builds one compound action that hides every part of the model outside a selection of elements.
 * The constructor keeps the attached elements of the selection, walks the tree from the model root
 * with collectIsolated, and queues a HideAction for each collected element that is still attached.
 * The first kept element becomes the source entity; if none is attached, the action has no child
 * actions.
 */
package com.miretra.foundation.restructuring;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.Relationship;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>Description: Supports restructuring type of action expressed using
 * multiple elementary restructuring actions</p>
 */
public class IsolateAction extends FlowStrategy implements RestructureMarker {

  public static String TYPE_ID = "group-isolate";

  private Element2 node = null;
  /**
   * When a non-selected element sits directly under a selected container, it is hidden only if
   * this flag is true and the element is itself a container; otherwise it stays visible.
   */
  private boolean onlyIfEntities;

  /**
   * Constructs composite that hides the attached nodes outside the selection
   */
  IsolateAction(List nodes, boolean onlyIfEntities) {
    // The count in the description covers the whole input list, including items skipped below.
    super("Isolate " + nodes.size() + " items");

    this.onlyIfEntities = onlyIfEntities;

    List foundations = new ArrayList();
    for (Iterator iterator = nodes.iterator(); iterator.hasNext(); ) {
      Object element = iterator.next();
      if (element instanceof Element2) {
        Element2 node = (Element2)element;
        if (node.isAttached()) {
          foundations.add(node);
        }
      }
    }

    if(foundations.size() == 0) {
      return;
    }

    node = (Element2)foundations.get(0);

    ModelComponent model = ((Element2)foundations.get(0)).getModel();
    List isolates = new ArrayList();
    collectIsolated(model.root, isolates, foundations);
    for (Iterator iterator = isolates.iterator(); iterator.hasNext(); ) {
      Element2 element = (Element2)iterator.next();
      if (element.isAttached()) {
        Action action = createChildAction(element);
        if (action != null) {
          actionSet.addAction(action);
        }
      }
    }
  }

  /**
   * Example: root holds container P with children X and Y, plus Q, and only X is selected. Root
   * and P have X below them, so the walk descends into them. X is selected and kept. Y and Q have
   * no selection below them and are collected whole, without descending, so Y and Q are hidden.
   */
  private void collectIsolated(Element2 node, List isolates, List selected) {
    if (selected.contains(node) && !containsAncestorOf(node, selected)) {

      if (node.isContainer()) {
        for (Iterator iterator = node.getChildren().iterator(); iterator.hasNext(); ) {
          Element2 e = (Element2)iterator.next();
          collectIsolated(e, isolates, selected);
        }
      }

    } else if (!selected.contains(node) && !containsAncestorOf(node, selected)) {

      if (
        node.getParent() != null &&
        node.getParent().isContainer() &&
        selected.contains(node.getParent())) {

        if (!onlyIfEntities) {
          return;
        } else if (onlyIfEntities && !node.isContainer()) {
          return;
        }

      }

      isolates.add(node);
    } else {
      for (Iterator iterator = node.getChildren().iterator(); iterator.hasNext(); ) {
        Element2 e = (Element2)iterator.next();
        collectIsolated(e, isolates, selected);
      }
    }
  }

  /**
   * True when a selected node other than node itself lies below node.
   */
  private boolean containsAncestorOf(Element2 node, List selected) {
    for (Iterator iterator = selected.iterator(); iterator.hasNext(); ) {
      Element2 m = (Element2)iterator.next();
      if (m != node && node.isAncestorOf(m)) {
        return true;
      }
    }
    return false;
  }


  /**
   * Restore from persisted action
   */
  IsolateAction(Element element) {
    super(element);
  }

  IsolateAction(String description) {
    super(description);
  }

  public Element2 getSourceEntity() {
    return node;
  }

  protected boolean isCompound() {
    return true;
  }

  public boolean isSingleStep() {
    return false;
  }

  public String getType() {
    return TYPE_ID;
  }

  protected Action createChildAction(Element2 node) {
    return new HideAction(node);
  }

  /**
   * No relationship actions are produced; isolation works only by hiding elements.
   */
  protected Action createRelationAction(Relationship r) {
    return null;
  }

}
