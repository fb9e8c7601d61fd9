package com.miretra.foundation.model;

import com.miretra.util.Counter;
import com.miretra.util.keys.Keyed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An element of a model's hierarchy: a folder, a module or another item, with its parent and
 * children.  Elements that stand for a node of the model graph are {@link Assembly}s.
 */
public class Element2 implements Keyed {

  /**
   * Counts elements made and not yet collected.
   */
  public static final Counter liveInstances = new Counter();

  private final Object key;

  private String name;

  private Element2 parent;

  private final List children = new ArrayList();

  ModelComponent component;

  public Element2(Object key, String name) {
    this.key = key;
    this.name = name;
    liveInstances.count++;
  }

  @Override
  protected void finalize() throws Throwable {
    liveInstances.count--;
    super.finalize();
  }

  public Object getKey() {
    return key;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The name, or with qualified set the full name.
   */
  public String getDisplayName(boolean qualified) {
    return qualified ? getFullName(true) : getName();
  }

  /**
   * The name shown for this element in a hierarchy; with shortForm, without argument lists.
   */
  public String getName(boolean shortForm) {
    return getName();
  }

  /**
   * The kind of element, such as a type name of the flavor; null for plain folders.
   */
  public String getKind() {
    return null;
  }

  /**
   * The names from below the root down to this element, joined by the view's separator.
   */
  public String getFullName(boolean shortForm) {
    if (isRoot() || parent.isRoot())
      return getName(shortForm);
    return parent.getFullName(shortForm) + getSeparator() + getName(shortForm);
  }

  private char getSeparator() {
    return component != null && component.view != null ? component.view.getSeparatorChar() : '.';
  }

  /**
   * Whether the element is drawn with an icon: every element but the root.
   */
  public boolean hasIcon() {
    return !isRoot();
  }

  public int getTypeCode() {
    return 0;
  }

  /**
   * The size this element counts for; 1 unless a subclass knows better.
   */
  public int getWeight() {
    return 1;
  }

  public boolean isContainer() {
    return !children.isEmpty();
  }

  public boolean isAssembly() {
    return false;
  }

  /**
   * Whether the element is shown in views; true unless a subclass hides it.
   */
  public boolean isVisible() {
    return true;
  }

  /**
   * Whether the element may be moved to another parent; true unless a subclass forbids it.
   */
  public boolean isMovable() {
    return true;
  }

  public final Element2 getParent() {
    return parent;
  }

  public final boolean isRoot() {
    return parent == null;
  }

  /**
   * The number of ancestors: 0 for the root.
   */
  public final int getDepth() {
    return isRoot() ? 0 : parent.getDepth() + 1;
  }

  /**
   * The children, as a list that does not follow later changes.
   */
  public final List getChildren() {
    return new ArrayList(children);
  }

  public final ElementIterator childIterator() {
    return new ElementIterator(getChildren());
  }

  public final int getChildCount() {
    return children.size();
  }

  /**
   * Adds the child under this element, taking it from any former parent, and registers it with
   * this element's model.
   */
  public void addChild(Element2 child) {
    if (child.parent != null)
      child.parent.children.remove(child);
    child.parent = this;
    children.add(child);
    if (component != null)
      component.register(child);
  }

  /**
   * Removes this element and its descendants from the hierarchy and from the model's index.
   */
  public void delete() {
    if (parent != null)
      parent.children.remove(this);
    parent = null;
    if (component != null)
      component.unregister(this);
  }

  /**
   * The flavor descriptor of the model this element belongs to, or null.
   */
  public String getFlavorDescriptor() {
    return component != null ? component.flavorDescriptor : null;
  }

  /**
   * The model this element is registered with, or null while it is unattached.
   */
  public ModelComponent getModel() {
    return component;
  }

  /**
   * True when this is the given element or lies below it.
   */
  public final boolean isWithin(Element2 e) {
    for (Element2 a = this; a != null; a = a.parent)
      if (a == e)
        return true;
    return false;
  }

  public final boolean isAncestorOf(Element2 e) {
    return e != this && e.isWithin(this);
  }

  /**
   * True when no assembly lies at or below this element.
   */
  public boolean isEmpty() {
    if (isAssembly())
      return false;
    for (Iterator i = children.iterator(); i.hasNext();)
      if (!((Element2) i.next()).isEmpty())
        return false;
    return true;
  }

  public int countDescendants(boolean leavesOnly) {
    int count = 0;
    for (Iterator i = children.iterator(); i.hasNext();) {
      Element2 c = (Element2) i.next();
      if (!leavesOnly || c.children.isEmpty())
        count++;
      count += c.countDescendants(leavesOnly);
    }
    return count;
  }

  /**
   * The assemblies at and below this element.
   */
  public NodeSet getContents() {
    NodeSet result = new NodeSet();
    collectAssemblies(result);
    return result;
  }

  private void collectAssemblies(NodeSet set) {
    if (isAssembly())
      set.add(this);
    for (Iterator i = children.iterator(); i.hasNext();)
      ((Element2) i.next()).collectAssemblies(set);
  }

  @Override
  public String toString() {
    return getFullName(true);
  }
}
