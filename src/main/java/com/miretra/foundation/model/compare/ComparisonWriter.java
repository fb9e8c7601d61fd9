package com.miretra.foundation.model.compare;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.util.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares two versions of a model, a baseline and a local one: the items (by key) and the
 * dependencies between assemblies that only one of them has.  It writes the differences as a
 * <code>comparison</code> element.
 */
public class ComparisonWriter {

  private final List added = new ArrayList();
  private final List removed = new ArrayList();
  private final List addedDependencies = new ArrayList();
  private final List removedDependencies = new ArrayList();

  public ComparisonWriter(ModelComponent baseline, ModelComponent local) {
    Map before = new LinkedHashMap(), after = new LinkedHashMap();
    collect(baseline.root, before);
    collect(local.root, after);
    diff(before, after, added);
    diff(after, before, removed);
    Map depsBefore = dependencies(before), depsAfter = dependencies(after);
    diff(depsBefore, depsAfter, addedDependencies);
    diff(depsAfter, depsBefore, removedDependencies);
  }

  private static void collect(Element2 e, Map items) {
    if (!e.isRoot())
      items.put(e.getKey(), e);
    for (ElementIterator i = e.childIterator(); i.hasNext();)
      collect(i.next(), items);
  }

  /**
   * The assembly dependencies of a model, keyed by their end keys, each with its two end elements.
   */
  private static Map dependencies(Map items) {
    Map result = new LinkedHashMap();
    for (Iterator i = items.values().iterator(); i.hasNext();) {
      Element2 e = (Element2) i.next();
      if (!e.isAssembly())
        continue;
      for (EdgeIterator ei = ((Assembly) e).getNode().edgeIterator(Edge.START_SIDE); ei.hasNext();) {
        Element2 to = (Element2) items.get(ei.next().to.getKey());
        if (to != null)
          result.put(e.getKey() + " -> " + to.getKey(), new Element2[] { e, to });
      }
    }
    return result;
  }

  /**
   * Adds to the list the values of 'to' whose keys 'from' lacks.
   */
  private static void diff(Map from, Map to, List into) {
    for (Iterator i = to.keySet().iterator(); i.hasNext();) {
      Object key = i.next();
      if (!from.containsKey(key))
        into.add(to.get(key));
    }
  }

  public List getAddedItems() {
    return added;
  }

  public List getRemovedItems() {
    return removed;
  }

  /**
   * Each entry is the pair of end elements of a dependency only the local model has.
   */
  public List getAddedDependencies() {
    return addedDependencies;
  }

  public List getRemovedDependencies() {
    return removedDependencies;
  }

  public boolean hasChanges() {
    return !(added.isEmpty() && removed.isEmpty() && addedDependencies.isEmpty() && removedDependencies.isEmpty());
  }

  public void write(XmlWriter out) {
    out.startElement("comparison");
    writeItems(out, "added", added);
    writeItems(out, "removed", removed);
    writeDependencies(out, "added", addedDependencies);
    writeDependencies(out, "removed", removedDependencies);
    out.endElement("comparison");
  }

  private void writeItems(XmlWriter out, String change, List items) {
    for (int i = 0; i < items.size(); i++) {
      Element2 e = (Element2) items.get(i);
      out.startElement("item");
      out.addAttribute("change", change);
      out.addAttribute("name", e.getFullName(false));
      out.endElement("item");
    }
  }

  private void writeDependencies(XmlWriter out, String change, List dependencies) {
    for (int i = 0; i < dependencies.size(); i++) {
      Element2[] ends = (Element2[]) dependencies.get(i);
      out.startElement("dependency");
      out.addAttribute("change", change);
      out.addAttribute("from", ends[0].getFullName(false));
      out.addAttribute("to", ends[1].getFullName(false));
      out.endElement("dependency");
    }
  }
}
