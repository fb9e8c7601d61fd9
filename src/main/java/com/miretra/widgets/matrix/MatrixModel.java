package com.miretra.widgets.matrix;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.graph.NodeIterator;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.Element2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The model of a dependency matrix: a graph, and the hierarchy of its items whose leaves are the
 * rows and columns. The hierarchy holds one item per node of the graph.
 */
public class MatrixModel {

  private Graph graph;
  private Hierarchy hierarchy;

  /** The items of the matrix, under one root. */
  public static class Hierarchy {

    public final Element2 root;

    Hierarchy(Element2 root) {
      this.root = root;
    }

    /**
     * @param visibleOnly whether to leave out the items that are not visible
     * @return the leaves, in the order of the tree
     */
    public List getLeaves(boolean visibleOnly) {
      List leaves = new ArrayList();
      collect(root, visibleOnly, leaves);
      return leaves;
    }

    private static void collect(Element2 e, boolean visibleOnly, List leaves) {
      if (visibleOnly && !e.isVisible())
        return;
      if (!e.hasChildren() && !e.isRoot())
        leaves.add(e);
      for (Iterator it = e.getChildren().iterator(); it.hasNext();)
        collect((Element2)it.next(), visibleOnly, leaves);
    }
  }

  public void setGraph(Graph graph) {
    this.graph = graph;
    Element2 root = new Element2(graph, "root");
    for (NodeIterator it = graph.nodeIterator(); it.hasNext();) {
      Node n = it.next();
      root.addChild(new Assembly(n));
    }
    hierarchy = new Hierarchy(root);
  }

  public Graph getGraph() {
    return graph;
  }

  public Hierarchy getHierarchy() {
    return hierarchy;
  }
}
