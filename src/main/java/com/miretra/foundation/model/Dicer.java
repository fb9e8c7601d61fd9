package com.miretra.foundation.model;

import com.miretra.foundation.graph.Node;
import com.miretra.util.options.Options;
import com.miretra.util.keys.Keyed;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a model into a hierarchy of one kind of element: the elements its meta group accepts are
 * named by {@link #getNameFor}, and each name is split at the separator into folders.
 */
public abstract class Dicer {

  public abstract String getTypeName();

  public abstract String getTitle();

  public abstract String getCaption();

  public abstract String getSeparator();

  public abstract void setSeparator(String separator);

  /**
   * Reads the dicer's options.
   */
  public abstract void configure(Options settings);

  /**
   * The test that picks the elements of this kind.
   */
  public abstract NodeTest getMetaGroup();

  /**
   * The name of an element of this kind, or null to leave it out.
   */
  protected abstract String getNameFor(Keyed object);

  /**
   * Builds the hierarchy of this kind over the given model: a folder for each name prefix and, at
   * each full name, an assembly for the element's graph node.
   */
  public ModelComponent dice(ModelComponent base) {
    ModelComponent result = new ModelComponent(base.model, base.view);
    List picked = new ArrayList();
    collect(base.root, picked);
    for (int i = 0; i < picked.size(); i++) {
      Element2 e = (Element2) picked.get(i);
      String name = getNameFor(e);
      if (name == null)
        continue;
      String sep = getSeparator();
      Element2 parent = result.root;
      int start = 0;
      for (int ix = name.indexOf(sep); sep.length() > 0 && ix >= 0; ix = name.indexOf(sep, start)) {
        String prefix = name.substring(0, ix);
        Element2 folder = result.findElement(prefix);
        if (folder == null) {
          folder = new Element2(prefix, name.substring(start, ix));
          parent.addChild(folder);
        }
        parent = folder;
        start = ix + sep.length();
      }
      Node node = e.isAssembly() ? ((Assembly) e).getNode() : null;
      Element2 leaf = node != null ? new Assembly(node) : new Element2(e.getKey(), null);
      leaf.setName(name.substring(start));
      parent.addChild(leaf);
    }
    return result;
  }

  private void collect(Element2 e, List picked) {
    if (getMetaGroup().accept(e))
      picked.add(e);
    for (ElementIterator i = e.childIterator(); i.hasNext();)
      collect(i.next(), picked);
  }

  @Override
  public String toString() {
    return getTitle();
  }
}
