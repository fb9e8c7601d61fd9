/*
 * Builds, on first request, a graph of the dependencies around a root element, reaching outward
 * and inward from it. Only edges the edge filter accepts as kind 1 or 2 are followed, and only
 * assembly elements are expanded, down to a set number of levels. getGraph walks the outgoing side
 * first and then the incoming side from the same root node, reusing one shared Graph. Node lookup
 * by key lets an element reached along several paths share a single node. reset drops the cached
 * graph so the next getGraph rebuilds it.
 */
package com.miretra.seaview.browser.windowlets.composition.graphwindowlet;

import com.miretra.foundation.core.GraphProvider;
import com.miretra.seaview.browser.Fragment;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.EdgeUtils;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Measure;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.widgets.relations.RelationBuilder;

public class ClassHierarchyGraph implements GraphProvider {

  protected final Element2 root;

  protected final Measure edgeFilter;

  protected Graph graph;

  /**
   * Levels to expand in each direction, 10 when the two-argument constructor is used; changing it
   * affects only a graph built after reset.
   */
  public int depth;

  public ClassHierarchyGraph(Measure edgeFilter, Element2 root) {

    this(edgeFilter, root, 10);

  }


  public ClassHierarchyGraph(Measure edgeFilter, Element2 root, int depth) {

    this.root = root;

    this.edgeFilter = edgeFilter;

    this.depth = depth;

  }


  public Graph getGraph() {

    // The graph is built once and cached until reset sets it back to null.
    if (graph == null) {

      graph = new Graph();

      Node rootNode = graph.addNode(root);

      // The incoming pass runs after the outgoing one, so a neighbour the outgoing pass already
      // added is found by key and is linked but not expanded again.
      addEdges(rootNode, root, true, depth);
      addEdges(rootNode, root, false, depth);

    }

    return graph;
  }

  private void addEdges(Node node, Element2 element, boolean out,
                        int depthLeft) {

    // Non-assembly elements have no node to iterate, so they end up as leaves.
    if (!element.isAssembly()) {
      return;
    }

    // With depth 3 the root is expanded with 3, its new neighbours with 2, theirs with 1, and the
    // next call receives 0 and stops here.
    if (depthLeft <= 0) {
      return;
    }

    Assembly container = (Assembly) element;

    EdgeIterator edges = container.getNode().edgeIterator(out ? 0 : 1);

    while (edges.hasNext()) {

      Edge edge = edges.next();

      boolean selfEdge = edge.getWeight() == 0;

      if (acceptsEdge(edge)) {

        // The far end of the dependency: the end side when following outgoing edges, the start
        // side for incoming ones.
        Element2 cl = element.getModel().getElement(edge
            .nodeAt(out ? Edge.END_SIDE : Edge.START_SIDE));

        if (cl != null) {

          // The weight added is the link count of the directed relation in the traversal
          // direction, not the weight of the source edge.
          int result =
              new RelationBuilder(element, cl).getDirectedRelation((byte) (out ? 0
                  : 1)).getLinkCount();

          boolean found = true;

          Node cn = graph.findNode(cl.getKey());

          if (null == cn) {
            cn = graph.addNode(cl);
            found = false;
          }

          Edge e2;

          // The graph edge keeps the dependency direction: root side to neighbour for outgoing,
          // neighbour to current node for incoming.
          if (out)
            e2 = node.connectTo(cn);
          else
            e2 = cn.connectTo(node);

          // Adding keeps any weight the edge already carries.
          e2.setWeight(e2.getWeight() + result);

          EdgeUtils.copyProperties(edge, e2, true);

          // only descend into nodes that were not in the graph yet
          if (!found) {

            addEdges(cn, cl, out, depthLeft - 1);

          }

        }

      }

    }

  }


  /**
   * Overriding this changes both which edges the traversal follows and whether isApplicable
   * reports true.
   */
  protected boolean acceptsEdge(Edge edge) {

    return edgeFilter.acceptsKind(edge, 1) || edgeFilter.acceptsKind(edge, 2);

  }


  public Element2 getRoot() {
    return root;
  }

  public int getOrder() {
    return -1;
  }

  @Override
  public String toString() {

    return root.getDisplayName(false);

  }

  /**
   * Equality compares the root by identity and the depth; the edge filter and cached graph are not
   * compared.
   */
  @Override
  public boolean equals(Object mo) {

    if (mo == null || !(mo instanceof ClassHierarchyGraph)
        || (root != ((ClassHierarchyGraph) mo).root)
        || depth != ((ClassHierarchyGraph) mo).depth)
      return false;

    return true;

  }

  public void reset() {

    graph = null;

  }

  public Fragment getSelection() {

    return null;

  }

  public String getEmptyMessage() {

    return "Select a class to view its hierarchy";
  }

  public boolean isApplicable() {

    // Applicable only when the root is an assembly with at least one accepted edge on either side.
    return root.isAssembly()
        && appliesTo(((Assembly) root).getNode());
  }

  /**
   * Whether the edge filter accepts any of the node's dependencies, in either direction.
   */
  private boolean appliesTo(Node node) {
    for (int side = 0; side < 2; side++)
      for (EdgeIterator edges = node.edgeIterator(side); edges.hasNext();)
        if (acceptsEdge(edges.next()))
          return true;
    return false;
  }

}
