/*
 * Builds a "design-changes" element listing each module of the lite view model whose own graph has
 * a node, or an outgoing edge, with a non-null status. It reads the model that LiteViewCollector
 * stored under LITE_VIEW, so that collector must have run earlier on the same context.
 * collectChanges walks the module tree and gathers module and graph pairs. collect then writes
 * each pair as a "hinode" holding full name, type, status and depth, and in verbose mode it also
 * writes that module's graph as a matrix.
 */
package com.miretra.seaview.pages.collectors;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ElementIterator;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.seaview.pages.PageContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Collects the modules of the lite view model that contain possible design
 * changes.
 */
public class DesignChangesCollector extends PageCollector {

  /**
   * One static MatrixCollector is shared by all instances and is used only for writeMatrix, never
   * as a page collector itself.
   */
  private static final MatrixCollector NODE_COLLECTOR = new MatrixCollector();

  /**
   * Writes the type of every module as "module_general", for a flavor whose modules have no
   * types of their own.
   */
  boolean moduleGeneral;

  /** @see com.miretra.seaview.pages.collectors.PageCollector#collect(com.miretra.seaview.pages.PageContext) */
  @Override
  public void collect(PageContext con) throws Exception {

    // The element is added to the root before the scan, so it appears even when no module has
    // changed.
    Element e = addElement(con.getRoot(), "design-changes");
    ModelComponent liteViewModel = (ModelComponent)con.get(
        LiteViewCollector.LITE_VIEW, true);

    List changedNodes = new ArrayList();
    collectChanges(liteViewModel.root, changedNodes);

    for (Iterator iter = changedNodes.iterator(); iter.hasNext();) {
      ChangedModule element = (ChangedModule)iter.next();
      Element ce = addElement(e, "hinode");
      writeNode(ce, element.module, false);
      if (isVerbose(false))
        NODE_COLLECTOR.writeMatrix(ce, element.graph);
    }

  }

  /**
   * Keeps the graph that was scanned alongside its module, so the verbose matrix shows the very
   * graph that triggered the entry.
   */
  private class ChangedModule {
    final Element2 module;
    final Graph graph;

    ChangedModule(Element2 module, Graph graph) {
      this.module = module;
      this.graph = graph;
    }
  }

  /**
   * Recursion is pre-order: a module is added before its children are visited, so parents precede
   * their descendants in the list. Each module is added at most once per call.
   */
  private void collectChanges(Element2 moduleElement, List candidates) {

    Graph parentGraph = moduleElement.getGraph(false);
    ChangedModule nodeToAdd = null;

    NodeIterator ni = parentGraph.nodeIterator();
    // Both loops also test nodeToAdd == null, so scanning stops at the first hit. For example, if
    // the first node has a status, its edges are not examined and no further nodes are checked.
    while (ni.hasNext() && nodeToAdd == null) {
      Node n1 = ni.next();
      if (findStatus((Element2)n1.element) != null)
        nodeToAdd = new ChangedModule(moduleElement, parentGraph);
      // Only edges from edgeIterator(0) are inspected for a status.
      EdgeIterator ei = n1.edgeIterator(0);
      while (ei.hasNext() && nodeToAdd == null) {
        Edge e1 = ei.next();
        if (findStatus(e1) != null)
          nodeToAdd = new ChangedModule(moduleElement, parentGraph);
      }
    }

    if (nodeToAdd != null) {
      candidates.add(nodeToAdd);
    }

    ElementIterator i = moduleElement.childIterator();
    while (i.hasNext()) {
      this.collectChanges(i.next(), candidates);
    }
  }

  /**
   * isHiNode true writes the short name and false the full name. collect always passes false.
   */
  private void writeNode(Element element, Element2 moduleElement, boolean isHiNode) {
    addValue(element, "name", isHiNode ? moduleElement.getName(false) : moduleElement.getFullName(false));
    // With moduleGeneral set, every module's type is written as the fixed value, and getType is
    // not consulted.
    if (moduleGeneral)
      addValue(element, "type", "module_general");
    else
      addValue(element, "type", moduleElement.getType());
    addValue(element, "status", findStatus(moduleElement));
    addValue(element, "level", moduleElement.getDepth());
  }
}
