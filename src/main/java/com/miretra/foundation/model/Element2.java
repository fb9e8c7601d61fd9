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

  /**
   * Children taken out of view by a hide; they keep this element as their parent.
   */
  private final List hiddenChildren = new ArrayList();

  private String originalName;

  private Element2 originalParent;

  private boolean locked = false;

  private String comment = null;

  /**
   * Set for elements that a restructuring added rather than the model.
   */
  protected boolean added = false;

  private java.util.Map properties;

  /**
   * Set for elements that a restructuring made as items of the model, such as a new entity.
   */
  protected boolean created = false;

  private boolean marked = false;

  /**
   * Children once here that a restructuring moved elsewhere.
   */
  private final List movedOut = new ArrayList();

  /**
   * The order of the children by name, when the user set one; null otherwise.
   */
  private List ordering = null;

  /**
   * Dependencies of this entity that a restructuring added, and those it removed.
   */
  private final List addedLinks = new ArrayList(), removedLinks = new ArrayList();

  ModelComponent component;

  public Element2(Object key, String name) {
    this.key = key;
    this.name = name;
    this.originalName = name;
    synchronized (liveInstances) {
      liveInstances.count++;
    }
  }

  /**
   * An element that gives its key and name by overriding getKey and getName(boolean).
   */
  protected Element2() {
    this(null, null);
  }

  @Override
  protected void finalize() throws Throwable {
    synchronized (liveInstances) {
      liveInstances.count--;
    }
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
   * The name shown for this element in a hierarchy, as given or renamed; with shortForm, without
   * argument lists.
   */
  public String getName(boolean shortForm) {
    return name;
  }

  /**
   * The name that stands for this element outside the hierarchy, as copied to the clipboard; by
   * default the full name.
   */
  public String getQualifiedName(boolean shortForm) {
    return getFullName(shortForm);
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

  /**
   * Why the element may not be moved under to; null if it may.
   */
  protected String getMoveError(Element2 to) {
    if (!isMovable())
      return "This node is not movable.";
    return to == this || isAncestorOf(to) ? "A node cannot be moved into itself." : null;
  }

  /**
   * The rank of the element's sort among its siblings: lower ranks come first; 0 unless a
   * subclass says otherwise.
   */
  public int getSortOrder() {
    return 0;
  }

  /**
   * The name of the element's type, as shown to the user.
   */
  public String getTypeName() {
    return getType();
  }

  public final Element2 getParent() {
    return parent;
  }

  public final boolean isRoot() {
    return parent == null;
  }

  /**
   * @return the ancestor just below the root that holds this element (itself when it is one, or
   *         the root)
   */
  public final Element2 getTopLevel() {
    Element2 e = this;
    while (e.parent != null && e.parent.parent != null)
      e = e.parent;
    return e;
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
    if (child.originalParent == null && !child.added)
      child.originalParent = this;
    else if (child.originalParent == this)
      movedOut.remove(child);
    else if (child.originalParent != null && !child.originalParent.movedOut.contains(child))
      child.originalParent.movedOut.add(child);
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

  // ---- restructuring: change tracking, hiding and notification

  /**
   * Renames the element; false if it is locked.
   */
  public boolean rename(String newName) {
    if (locked || newName == null)
      return false;
    name = newName;
    return true;
  }

  public boolean isLocked() {
    return locked;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  /**
   * Folders group entities and stand for no node of the model graph.
   */
  public boolean isFolder() {
    return !isAssembly();
  }

  public boolean isEntity() {
    return isAssembly();
  }

  /** True for an element that stands for no node of the model graph. */
  public boolean isLeaf() {
    return !isAssembly();
  }

  /** True for an element that stands for a node of the model graph. */
  public boolean isComposite() {
    return isAssembly();
  }

  /**
   * The kind, with "folder" for folders of no kind.
   */
  public String getType() {
    return getKind() == null && isFolder() ? "folder" : getKind();
  }

  public String getShortName(boolean shortForm) {
    return getName(shortForm);
  }

  /**
   * The full name of the group the element sits in.
   */
  public String getGroup(boolean shortForm) {
    return isRoot() ? "" : parent.getFullName(shortForm);
  }

  public boolean hasChildren() {
    return !children.isEmpty();
  }

  /**
   * Whether the element can be opened to show what it holds.
   */
  public boolean isExpandable() {
    return isContainer();
  }

  /**
   * Whether opening may pass on into this element by itself, as through a chain of single
   * folders: folders only.
   */
  public boolean canAutoExpand() {
    return isFolder() && isExpandable();
  }

  public boolean canContainChildren() {
    return !locked && isFolder();
  }

  /**
   * True if an entity lies below this element (or directly under it, without deep).
   */
  public boolean hasEntities(boolean deep) {
    for (Iterator i = children.iterator(); i.hasNext();) {
      Element2 c = (Element2) i.next();
      if (c.isEntity() || (deep && c.hasEntities(true)))
        return true;
    }
    return false;
  }

  /**
   * True if a child holds entities, so removing this element would lose them.
   */
  public boolean hasActiveChildren() {
    for (Iterator i = children.iterator(); i.hasNext();) {
      Element2 c = (Element2) i.next();
      if (c.isEntity() || c.hasEntities(true))
        return true;
    }
    return false;
  }

  /**
   * The number of entities at or below this element.
   */
  public int getSize() {
    return getContents().size();
  }

  /**
   * Whether the element has a size: an assembly lies at or below it.
   */
  public boolean hasSize() {
    return !getContents().isEmpty();
  }

  /**
   * The size as a share of the size of the whole model.
   */
  public double getRelativeSize() {
    int whole = getRoot().getSize();
    return whole == 0 ? 0 : (double) getSize() / whole;
  }

  /**
   * The top of the hierarchy this element is in: the model's root, or the topmost ancestor.
   */
  public Element2 getRoot() {
    if (component != null)
      return component.root;
    Element2 a = this;
    while (a.parent != null)
      a = a.parent;
    return a;
  }

  /**
   * A value set on this element under the given name, such as a mark left by an analysis; null
   * if none.
   */
  public Object getProperty(String key) {
    return properties == null ? null : properties.get(key);
  }

  public void setProperty(String key, Object value) {
    if (properties == null)
      properties = new java.util.HashMap();
    properties.put(key, value);
  }

  /**
   * Bit index of the parse state of the model record the element stands for: property 0 is set
   * for a record that was not resolved (an external item), property 1 for one that had an error;
   * 0 for an element that stands for no record.
   */
  public int getIntProperty(int index) {
    Object record = isAssembly() ? ((Assembly) this).getNode().element : null;
    return record instanceof com.miretra.foundation.xb.XBRecord
        ? (((com.miretra.foundation.xb.XBRecord) record).getState() >> index) & 1 : 0;
  }

  /**
   * The value of a property for this element: a metric's measure, or else the value set under the
   * property's name; null if it has none.
   */
  public com.miretra.foundation.graph.Attribute getAttribute(Property type) {
    Object value = type instanceof com.miretra.foundation.metrics.Metric
        ? ((com.miretra.foundation.metrics.Metric) type).valueOf(this) : getProperty(type.getName());
    return value == null ? null : new com.miretra.foundation.graph.Attribute(type, value);
  }

  /**
   * Whether the element has members kept out of view: its hidden children, which still count in
   * analyses of the code.
   */
  public boolean hasMembers() {
    return hasHiddenChildren();
  }

  public List getMembers() {
    return getHiddenChildren();
  }

  /**
   * The descendants, parents before their children.
   */
  public ElementIterator descendants() {
    List list = new ArrayList();
    collectDescendants(list);
    return new ElementIterator(list);
  }

  private void collectDescendants(List list) {
    for (Iterator i = children.iterator(); i.hasNext();) {
      Element2 c = (Element2) i.next();
      list.add(c);
      c.collectDescendants(list);
    }
  }

  public Element2 commonAncestor(Element2 other) {
    Element2 a = this;
    while (a != null && !other.isWithin(a))
      a = a.parent;
    return a;
  }

  /**
   * True if the parent chain reaches the root of the model, hidden links included.
   */
  public boolean isInTree() {
    Element2 a = this;
    while (a.parent != null)
      a = a.parent;
    return component != null && a == component.root;
  }

  /**
   * True if the element is shown in the model's tree: in the tree and on no hidden link.
   */
  public boolean isAttached() {
    for (Element2 a = this; a.parent != null; a = a.parent)
      if (!a.parent.children.contains(a))
        return false;
    return isInTree();
  }

  /**
   * Takes the element out of its parent; false if it or the parent is locked.
   */
  public boolean removeFromParent() {
    if (locked || parent == null || parent.locked)
      return false;
    Element2 p = parent;
    delete();
    notifyChildrenChanged(p, null);
    return true;
  }

  /**
   * Removes the element as removeFromParent does, for a remove action; false if it may not be.
   */
  public boolean canBeRemoved() {
    return removeFromParent();
  }

  /**
   * Hides the element: it leaves its parent's children but keeps the parent.
   */
  public boolean canHide(boolean notify) {
    if (locked || parent == null || !parent.children.remove(this))
      return false;
    parent.hiddenChildren.add(this);
    if (notify)
      notifyChildrenChanged(parent, null);
    return true;
  }

  /**
   * Brings a hidden element back among its parent's children.
   * 
   * @throws IllegalStateException if an ancestor is not attached
   */
  public void detach() {
    if (parent == null || !parent.isAttached())
      throw new IllegalStateException("Ancestor is not attached: " + this);
    if (parent.hiddenChildren.remove(this))
      parent.children.add(this);
  }

  public boolean hasHiddenChildren() {
    return !hiddenChildren.isEmpty();
  }

  public List getHiddenChildren() {
    return new ArrayList(hiddenChildren);
  }

  /**
   * Elements linked in from elsewhere in the tree; none by default.
   */
  public List getInterlinks() {
    return null;
  }

  public boolean exists() {
    return isAttached();
  }

  public boolean isAdded() {
    return added;
  }

  public Element2 getOriginalParent() {
    return originalParent;
  }

  /**
   * The full name the element had in the model as loaded.
   */
  public String getOriginalName(boolean shortForm) {
    if (originalParent == null || originalParent.isRoot())
      return originalName;
    return originalParent.getOriginalName(shortForm) + getSeparator() + originalName;
  }

  public boolean isRenamed() {
    return name != null && !name.equals(originalName);
  }

  public boolean isMoved() {
    return originalParent != null && parent != originalParent;
  }

  public boolean nameChanged(boolean shortForm) {
    return isRenamed();
  }

  public boolean pathChanged(boolean shortForm) {
    return !getFullName(shortForm).equals(getOriginalName(shortForm));
  }

  public boolean canAnnotate(String text) {
    return !locked && text != null;
  }

  public String getComment() {
    return comment;
  }

  public boolean annotate(String text) {
    if (!canAnnotate(text))
      return false;
    comment = text;
    return true;
  }

  public void clearComment() {
    comment = null;
  }

  /**
   * Removes a dependency of this entity.
   */
  public void removeEdge(com.miretra.foundation.graph.Edge e) {
    e.detach();
    if (!addedLinks.remove(e))
      removedLinks.add(e);
  }

  /**
   * Adds a dependency of this entity, or brings back one that was removed.
   */
  public void addEdge(com.miretra.foundation.graph.Edge e) {
    e.attach();
    if (!removedLinks.remove(e))
      addedLinks.add(e);
  }

  /**
   * The dependencies a restructuring added to this entity; null if none.
   */
  public List getLinks() {
    return addedLinks.isEmpty() ? null : new ArrayList(addedLinks);
  }

  /**
   * The dependencies of the model that a restructuring removed from this entity; null if none.
   */
  public List getBaseLinks() {
    return removedLinks.isEmpty() ? null : new ArrayList(removedLinks);
  }

  /**
   * Whether the element stands in the tree as a link to an element elsewhere; false unless a
   * subclass says so.
   */
  public boolean isLinked() {
    return false;
  }

  public boolean isCreated() {
    return created;
  }

  public void setMarked(boolean marked) {
    this.marked = marked;
  }

  public boolean isMarked() {
    return marked;
  }

  /**
   * True for an element that is hidden under its parent.
   */
  public boolean isHidden() {
    return parent != null && parent.hiddenChildren.contains(this);
  }

  /**
   * The children once here that were moved elsewhere; null if none.
   */
  public List getMovedItems() {
    return movedOut.isEmpty() ? null : new ArrayList(movedOut);
  }

  public boolean hasOrdering() {
    return ordering != null;
  }

  public List getOrdering() {
    return ordering;
  }

  /**
   * Puts the children in the order of the given names, those not named after them in their
   * present order; null forgets the ordering.
   */
  public void setOrdering(List names) {
    ordering = names == null ? null : new ArrayList(names);
    if (names == null)
      return;
    List sorted = new ArrayList();
    for (Iterator n = names.iterator(); n.hasNext();) {
      Object name = n.next();
      for (Iterator i = children.iterator(); i.hasNext();) {
        Element2 c = (Element2) i.next();
        if (c.getName(true).equals(name) && !sorted.contains(c))
          sorted.add(c);
      }
    }
    for (Iterator i = children.iterator(); i.hasNext();) {
      Object c = i.next();
      if (!sorted.contains(c))
        sorted.add(c);
    }
    children.clear();
    children.addAll(sorted);
  }

  /**
   * Takes the element as it now stands for its original state: with place set, where it is and
   * that it was added or created; with names set, its name.
   */
  public void resetState(boolean place, boolean names) {
    if (place) {
      originalParent = parent;
      added = false;
      created = false;
      movedOut.clear();
    }
    if (names)
      originalName = name;
  }

  /**
   * Announces a change of this element to its model.
   */
  public void fireChanged() {
    notifyChildrenChanged(this, null);
  }

  /**
   * The hierarchy this element belongs to, or null.
   */
  public ModelComponent getView() {
    return component;
  }

  /**
   * The dependency graph of this element's children: a node per child, and an edge where an
   * entity at or below one child depends on one at or below another. With rich set, edges carry
   * the flags and summed weights of the dependencies.
   */
  public com.miretra.foundation.graph.Graph getGraph(boolean rich) {
    final Element2 self = this;
    return component.createGraph(new Selector() {
      public boolean select(Element2 e) {
        return e.parent == self;
      }
    }, rich);
  }

  /**
   * Records with the element's model that the children of parent changed.
   */
  public static void notifyChildrenChanged(Element2 parent, Object cause) {
    if (parent != null && parent.component != null)
      parent.component.history.changed(parent);
  }

  /**
   * Records a change of e and of each ancestor up to and including top.
   */
  public static void notifyChangedUpTo(Element2 e, Element2 top) {
    for (Element2 a = e; a != null; a = a.parent) {
      if (a.component != null)
        a.component.history.changed(a);
      if (a == top)
        break;
    }
  }

  /**
   * The statistics of the metric over this element and what it contains, or null when none of
   * them has a value.
   */
  public ItemStatistics getStatistics(com.miretra.foundation.metrics.Metric metric) {
    return ItemStatistics.compute(this, metric);
  }

  /**
   * The key by which the element sorts among others: its name, without case.
   */
  public Comparable getSortKey(boolean shortForm) {
    return getName(shortForm).toLowerCase();
  }

  @Override
  public String toString() {
    return getFullName(true);
  }
}
