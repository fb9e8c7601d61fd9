package com.miretra.foundation.model;

import com.miretra.foundation.navigatable.NavigatableItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A persistable reference to an element of a model, by the names and kinds on its path from the
 * root. It is resolved again in each model it is applied to.
 */
public class ElementRef {

  /**
   * The names on the path, without the root's, for display, e.g. "com/acme/Foo".
   */
  public final String reference;

  /**
   * True for a reference to the root itself.
   */
  public final boolean atRoot;

  /**
   * The key of the element referred to when the reference was made; null once read back.
   */
  public final Object key;

  private final List names = new ArrayList();

  private final List kinds = new ArrayList();

  /**
   * A reference to the root.
   */
  public ElementRef() {
    this.atRoot = true;
    this.key = null;
    this.reference = "";
  }

  public ElementRef(Element2 element) {
    for (Element2 e = element; e != null && !e.isRoot(); e = e.getParent()) {
      names.add(0, e.getName(true));
      kinds.add(0, e.getKind());
    }
    this.atRoot = names.isEmpty();
    this.key = element.getKey();
    this.reference = join();
  }

  /**
   * A reference to the child with the given name and kind of the element parent refers to; the
   * child need not exist yet.
   */
  public ElementRef(ElementRef parent, String name, String kind) {
    names.addAll(parent.names);
    kinds.addAll(parent.kinds);
    names.add(name);
    kinds.add(kind);
    this.atRoot = false;
    this.key = null;
    this.reference = join();
  }

  /**
   * Reads the reference written by {@link #writeTo} under the given name.
   */
  public ElementRef(Element parent, String name) {
    Element ref = parent.getChild(name);
    for (Iterator i = ref.getChildren("segment").iterator(); i.hasNext();) {
      Element seg = (Element) i.next();
      names.add(seg.getAttributeValue("name"));
      kinds.add(seg.getAttributeValue("kind"));
    }
    this.atRoot = names.isEmpty();
    this.key = null;
    this.reference = join();
  }

  private String join() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < names.size(); i++)
      sb.append(i == 0 ? "" : "/").append(names.get(i));
    return sb.toString();
  }

  public void writeTo(String name, Element parent) {
    Element ref = new Element(name);
    for (int i = 0; i < names.size(); i++) {
      Element seg = new Element("segment");
      seg.setAttribute("name", (String) names.get(i));
      if (kinds.get(i) != null)
        seg.setAttribute("kind", (String) kinds.get(i));
      ref.addContent(seg);
    }
    parent.addContent(ref);
  }

  /**
   * The element of the model at this path, or null if the path is broken. A segment without a
   * kind matches a child of any kind.
   */
  public Element2 resolve(ModelComponent model, int mode, boolean create) {
    Element2 e = model.root;
    for (int i = 0; e != null && i < names.size(); i++) {
      Element2 next = null;
      for (Iterator c = e.getChildren().iterator(); next == null && c.hasNext();) {
        Element2 child = (Element2) c.next();
        if (child.getName(true).equals(names.get(i))
            && (kinds.get(i) == null || kinds.get(i).equals(child.getKind())))
          next = child;
      }
      e = next;
    }
    return e;
  }

  public NavigatableItem getItem() {
    String name = atRoot ? "" : (String) names.get(names.size() - 1);
    String kind = atRoot ? null : (String) kinds.get(kinds.size() - 1);
    return new NavigatableItem(name, kind, reference, null);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ElementRef && names.equals(((ElementRef) o).names)
        && kinds.equals(((ElementRef) o).kinds);
  }

  @Override
  public int hashCode() {
    return names.hashCode();
  }

  @Override
  public String toString() {
    return reference;
  }
}
