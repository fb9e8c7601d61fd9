package layout.circular;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import graph.algorithms.Connectivity;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * The tree of circles of a graph: each node of this graph stands for a set of nodes of the
 * original graph that go on one circle (the members), and each edge, directed from parent to
 * child, stands for the original edges between the two sets. The sets are the biconnected parts
 * of the graph (each cut node goes with the part nearest the root), or the groups given under
 * {@link #GROUPING_KEY}. The members of a set can be shown alone in the original graph.
 */
class CircularGraph extends GraphMappings {
  /** Data-provider key: a group object per node; nodes of one group share a circle. */
  public static final Object GROUPING_KEY = "y.layout.circular.CircularLayouter.GROUPING_DPKEY";

  /** The layout style that takes the circles from {@link #GROUPING_KEY}. */
  static final byte STYLE_GROUPED = 2;

  private final LayoutGraph graph;
  private final Map members = new HashMap();
  private final Map representative = new HashMap();
  private final Map representedEdges = new HashMap();
  private final List hiddenNodes = new ArrayList();
  private final List hiddenEdges = new ArrayList();
  /** The nodes and edges of the original graph in their order before the first hiding. */
  private List originalNodes;
  private List originalEdges;
  private Node root;

  CircularGraph(LayoutGraph graph) {
    this.graph = graph;
  }

  /** Builds the sets of the given layout style and the spanning tree between them. */
  void buildTree(byte style) {
    List sets = style == STYLE_GROUPED ? groups() : blocks();
    for (Iterator it = sets.iterator(); it.hasNext();) {
      NodeList set = (NodeList) it.next();
      Node rep = createNode();
      setSize(rep, 1, 1);
      members.put(rep, set);
      for (NodeCursor nc = set.nodes(); nc.ok(); nc.next()) {
        representative.put(nc.node(), rep);
      }
    }
    // original edges between two sets, by the pair of sets
    Map between = new LinkedHashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node a = getRepresentative(e.source()), b = getRepresentative(e.target());
      if (a == b) {
        continue;
      }
      List key = a.index() < b.index() ? List.of(a, b) : List.of(b, a);
      EdgeList list = (EdgeList) between.get(key);
      if (list == null) {
        between.put(key, list = new EdgeList());
      }
      list.add(e);
    }
    // breadth-first spanning tree from the largest set; other parts hang below the root
    NodeList all = new NodeList(nodes());
    root = all.firstNode();
    for (NodeCursor nc = all.nodes(); nc.ok(); nc.next()) {
      if (getMembers(nc.node()).size() > getMembers(root).size()) {
        root = nc.node();
      }
    }
    java.util.Set reached = new java.util.HashSet();
    java.util.LinkedList queue = new java.util.LinkedList();
    reached.add(root);
    queue.add(root);
    while (!reached.containsAll(all)) {
      if (queue.isEmpty()) {
        for (NodeCursor nc = all.nodes(); nc.ok(); nc.next()) {
          if (!reached.contains(nc.node())) {
            reached.add(nc.node());
            queue.add(nc.node());
            representedEdges.put(createEdge(root, nc.node()), new EdgeList());
            break;
          }
        }
      }
      Node u = (Node) queue.removeFirst();
      for (NodeCursor nc = all.nodes(); nc.ok(); nc.next()) {
        Node w = nc.node();
        EdgeList list = (EdgeList) between.get(u.index() < w.index() ? List.of(u, w) : List.of(w, u));
        if (list != null && !reached.contains(w)) {
          reached.add(w);
          queue.add(w);
          representedEdges.put(createEdge(u, w), list);
        }
      }
    }
  }

  /** The biconnected parts; a cut node goes with the largest part that holds it. */
  private List blocks() {
    EdgeList[] parts = Connectivity.biconnectedComponents(graph);
    java.util.Arrays.sort(parts, (a, b) -> b.size() - a.size());
    Map setOf = new HashMap();
    NodeList[] sets = new NodeList[parts.length];
    for (int i = 0; i < parts.length; i++) {
      sets[i] = new NodeList();
      for (EdgeCursor ec = parts[i].edges(); ec.ok(); ec.next()) {
        Node[] ends = {ec.edge().source(), ec.edge().target()};
        for (int k = 0; k < 2; k++) {
          if (!setOf.containsKey(ends[k])) {
            setOf.put(ends[k], sets[i]);
            sets[i].add(ends[k]);
          }
        }
      }
    }
    List result = new ArrayList();
    for (int i = 0; i < sets.length; i++) {
      if (!sets[i].isEmpty()) {
        result.add(sets[i]);
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!setOf.containsKey(nc.node())) {
        result.add(new NodeList(nc.node()));
      }
    }
    return result;
  }

  /** The groups of the grouping provider; a node without a group is a set of its own. */
  private List groups() {
    DataMap groupOf = graph.getDataProvider(GROUPING_KEY);
    Map byGroup = new LinkedHashMap();
    List result = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object group = groupOf == null ? null : groupOf.get(nc.node());
      if (group == null) {
        result.add(new NodeList(nc.node()));
        continue;
      }
      NodeList set = (NodeList) byGroup.get(group);
      if (set == null) {
        byGroup.put(group, set = new NodeList());
        result.add(set);
      }
      set.add(nc.node());
    }
    return result;
  }

  Node getRoot() {
    return root;
  }

  NodeList getMembers(Node rep) {
    return (NodeList) members.get(rep);
  }

  /** The tree node whose set holds the original node. */
  Node getRepresentative(Node v) {
    return (Node) representative.get(v);
  }

  /** The original edges that the tree edge stands for. */
  EdgeList getRepresentedEdges(Edge e) {
    return (EdgeList) representedEdges.get(e);
  }

  /** The members of the set that have an edge to another set: they are the ones on the circle's rim. */
  NodeList getFixedNodes(Node rep) {
    NodeList fixed = new NodeList();
    for (NodeCursor nc = getMembers(rep).nodes(); nc.ok(); nc.next()) {
      for (NodeCursor nb = nc.node().neighbors(); nb.ok(); nb.next()) {
        if (getRepresentative(nb.node()) != rep) {
          fixed.add(nc.node());
          break;
        }
      }
    }
    return fixed;
  }

  /** Hides all nodes of the original graph. */
  void hideAll() {
    if (originalNodes == null) {
      originalNodes = new ArrayList(new NodeList(graph.nodes()));
      originalEdges = new ArrayList(new EdgeList(graph.edges()));
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      hiddenEdges.add(ec.edge());
    }
    for (Iterator it = hiddenEdges.iterator(); it.hasNext();) {
      graph.hideEdge((Edge) it.next());
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      hiddenNodes.add(nc.node());
    }
    for (Iterator it = hiddenNodes.iterator(); it.hasNext();) {
      graph.hideNode((Node) it.next());
    }
  }

  /** Shows the members of the set and the edges among them. */
  void showMembers(Node rep) {
    for (NodeCursor nc = getMembers(rep).nodes(); nc.ok(); nc.next()) {
      graph.reinsertNode(nc.node());
      hiddenNodes.remove(nc.node());
    }
    for (Iterator it = hiddenEdges.iterator(); it.hasNext();) {
      Edge e = (Edge) it.next();
      if (getRepresentative(e.source()) == rep && getRepresentative(e.target()) == rep) {
        graph.reinsertEdge(e);
        it.remove();
      }
    }
  }

  /** Hides the members of the set again. */
  void hideMembers(Node rep) {
    List edges = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      edges.add(ec.edge());
    }
    for (Iterator it = edges.iterator(); it.hasNext();) {
      graph.hideEdge((Edge) it.next());
    }
    hiddenEdges.addAll(edges);
    for (NodeCursor nc = getMembers(rep).nodes(); nc.ok(); nc.next()) {
      graph.hideNode(nc.node());
      hiddenNodes.add(nc.node());
    }
  }

  /** Shows every hidden node and edge of the original graph again, in their first order. */
  void unhideAll() {
    if (originalNodes == null) {
      return;
    }
    List visible = new ArrayList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      visible.add(ec.edge());
    }
    for (Iterator it = visible.iterator(); it.hasNext();) {
      graph.hideEdge((Edge) it.next());
    }
    for (NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
      graph.hideNode(nc.node());
    }
    for (Iterator it = originalNodes.iterator(); it.hasNext();) {
      graph.reinsertNode((Node) it.next());
    }
    for (Iterator it = originalEdges.iterator(); it.hasNext();) {
      graph.reinsertEdge((Edge) it.next());
    }
    hiddenNodes.clear();
    hiddenEdges.clear();
    originalNodes = null;
    originalEdges = null;
  }

  /** Shows the original graph again and drops the tree. */
  void dispose() {
    unhideAll();
    clear();
  }
}
