package layout.circular;

import graph.algorithms.Connectivity;
import graph.algorithms.GraphAlgorithms;
import graph.algorithms.NodeIteratorSource;
import app.cursor.AbstractDataReader;
import app.cursor.GraphEditor;
import app.cursor.collections.NodePriorityQueue;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Computes a node order by temporarily adding helper edges to the graph and
 * walking along the edge list found on the resulting graph.
 */
 class TreeBuilder implements NodeIteratorSource {

  boolean preprocessed = false;

  boolean active = false;

  /** Current examined graph */
  Graph graph;

  /**
   * Constructor TreeBuilder
   */
  public TreeBuilder() {
    preprocessed = false;
    active = false;
  }

  /**
   * Computes the node order for the given graph.
   */
  public NodeCursor nodeIterator(final Graph graph) {
    this.graph = graph;

    // 0. step: get structural information
    EdgeList connecting = new EdgeList();

    // Both checks read the same flag. When it is set, connecting stays empty and step 2 removes
    // nothing.
    if (!isPreprocessed()) {
      connecting = Connectivity.connectingEdges(graph);
    }

    if (!isPreprocessedState()) {
      // The splice moves the block tree edges into connecting, so step 2 removes them together
      // with the connecting edges.
      connecting.splice(Connectivity.blockTreeEdges(graph));
    }

    // 1. step: compute the node order
    NodeList layersort = buildTree();

    // 2. step: remove connecting and block tree edges
    while (!connecting.isEmpty()) {
      // The helper edges are removed only after buildTree, so they shape the order but never stay
      // in the graph.
      graph.removeEdge(connecting.popEdge());
    }

    // return ordered iterator
    return layersort.nodes();
  }

  public void setActive(boolean active) {
    this.active = active;

    // Deactivating clears preprocessed, and setting preprocessed activates. Preprocessed therefore
    // implies active.
    if (!this.active) {
      preprocessed = false;
    }
  }

  public boolean isPreprocessed() {
    return preprocessed;
  }

  public void setPreprocessed(boolean preprocessed) {
    this.preprocessed = preprocessed;

    if (this.preprocessed) {
      active = true;
    }
  }

  public boolean isPreprocessedState() {
    return preprocessed;
  }

  /**
   * Repeatedly removes a node of lowest priority and connects its neighbors by
   * new tree edges. Afterwards the nodes are ordered along the edge list found
   * on the augmented graph, and the helper edges are removed again.
   * 
   * @return NodeList the ordered nodes
   */
  NodeList buildTree() {

    // too few nodes to order
    if (graph.nodeCount() < 3) {
      // No helper edges are created here. The path walk below needs at least two edges.
      return new NodeList(graph.nodes());
    }

    NodeMap level = graph.createNodeMap();
    NodeMap marked = graph.createNodeMap();
    EdgeSet isTreeEdge = graph.createEdgeSet();

    // priorities are the node degrees
    NodePriorityQueue nodeQueue = new NodePriorityQueue(graph, new DegreeFunction(), 0,
        maxDegree(graph));

    // This holds the number of nodes still shown, and it also tags the current round. Neighbours
    // tagged in earlier rounds carry larger values, so they do not count as the same level. With
    // 10 nodes, 7 are removed.
    int no_level = graph.nodeCount();
    EdgeList inner_edges = new EdgeList();
    EdgeList done_edges = new EdgeList();

    GraphEditor g_view = new GraphEditor(graph);

    while (no_level > 3) {

      // get the node of lowest priority
      Node act = nodeQueue.popMinNode();
      Integer act_level = new Integer(no_level);

      // put all neighbors on the current level and unmark them
      NodeCursor sc = act.neighbors();

      while (sc.ok()) {
        level.set(sc.node(), act_level);
        marked.setBool(sc.node(), false);
        sc.next();
      }

      // collect the edges between neighbors on the current level
      sc = act.neighbors();

      while (sc.ok()) {
        // Only out edges are read, so each edge between two neighbours is collected once, from its
        // source.
        EdgeCursor ec = sc.node().outEdges();

        while (ec.ok()) {
          Edge e = ec.edge();
          int lq = level.getInt(e.target());

          // on the same level
          if (lq == no_level) {
            inner_edges.add(e);
            marked.setBool(e.source(), true);
            marked.setBool(e.target(), true);
          }

          ec.next();
        }

        sc.next();
      }

      // fewer inner edges than neighbors minus one
      if (inner_edges.size() < act.degree() - 1) {
        // connect the unmarked neighbors pairwise
        Node min = null;
        sc = act.neighbors();

        while (sc.ok()) {
          Node n = sc.node();

          // Unmarked neighbours are paired in cursor order: first with second, third with fourth.
          if (level.getInt(n) == no_level && !marked.getBool(n)) {
            if (min == null) {
              min = n;
            } else {
              // Mark an edge as a feasible tree-edge.
              Edge e = graph.createEdge(min, n);
              isTreeEdge.setBool(e, true);

              // mark edge via inner edges.
              inner_edges.add(e);
              min = null;
            }
          }

          sc.next();
        }

        // don't forget to connect a remaining unpaired node...
        if (min != null) {
          sc = act.neighbors();

          while (sc.ok()) {
            Node n = sc.node();

            // The leftover neighbour is joined to the first neighbour without an edge towards it.
            if (n != min && n.getEdgeTo(min) == null) {
              // Mark an edge as a feasible tree-edge.
              Edge e = graph.createEdge(min, n);
              isTreeEdge.setBool(e, true);
              // mark edge via inner edges.
              inner_edges.add(e);
              break;
            }

            sc.next();
          }
        }

        // still too few inner edges
        if (inner_edges.size() < act.degree() - 1) {
          // get the neighbor of lowest degree
          int min_all = Integer.MAX_VALUE;
          Node min_node = null;
          sc = act.neighbors();

          while (sc.ok()) {
            Node node = sc.node();

            if (node.degree() < min_all) {
              min_node = node;
              min_all = node.degree();
            }

            sc.next();
          }

          sc = act.neighbors();

          while (sc.ok()) {
            Node n = sc.node();

            // draw edge onto min_node
            if (min_node.getEdgeTo(n) == null && min_node != n) {
              // Mark an edge as a feasible tree-edge.
              Edge e = graph.createEdge(min_node, n);
              isTreeEdge.setBool(e, true);
              // mark edge via inner edges.
              inner_edges.add(e);

              if (inner_edges.size() >= act.degree() - 1) {
                break;
              }
            }

            sc.next();
          }
        }
      }

      // lower the priority of all neighbors of the act node
      sc = act.neighbors();

      while (sc.ok()) {
        // Hiding act lowers each neighbour's degree. Each new tree edge raises both of its end
        // nodes.
        nodeQueue.decreasePriority(sc.node());
        sc.next();
      }

      EdgeCursor c = inner_edges.edges();

      // raise the priority of the end nodes of the new tree edges
      while (c.ok()) {
        Edge f = c.edge();

        if (isTreeEdge.getBool(f)) {
          nodeQueue.increasePriority(f.source());
          nodeQueue.increasePriority(f.target());
        }

        c.next();
      }

      // The splice empties inner_edges for the next round and keeps every collected edge in
      // done_edges.
      done_edges.splice(inner_edges);

      // hide the actual node and continue on the next level.
      g_view.hide(act);
      no_level--;
    }

    g_view.unhideAll();
    nodeQueue.dispose();

    // remove the new tree edges and hide the other collected edges
    EdgeCursor c = done_edges.edges();

    while (c.ok()) {
      Edge e = c.edge();

      // Only edges still in the graph are touched.
      if (e.getGraph() != null) {
        if (isTreeEdge.getBool(e)) {
          graph.removeEdge(e);
        } else {
          // The longest path is sought without the collected non-tree edges. They are reinserted
          // afterwards.
          graph.hideEdge(e);
        }
      }

      c.next();
    }

    EdgeList sublistEdges = GraphAlgorithms.findLongestPath(graph);

    NodeList ldtSort = new NodeList();

    // start at the end node of the first edge that the second edge does not share
    Node depthone = null;
    // The walk starts at the end of the first edge that the second edge does not share. For
    // example, (a,b),(b,c) starts at a, giving a, b, c.
    Edge firstEdge = (Edge) sublistEdges.elementAt(0);
    Edge secondEdge = (Edge) sublistEdges.elementAt(1);

    if ((firstEdge.source() == secondEdge.source()) || firstEdge.source() == secondEdge.target()) {
      depthone = firstEdge.target();
    } else {
      depthone = firstEdge.source();
    }

    ldtSort.add(depthone);
    EdgeCursor ec = sublistEdges.edges();

    while (ec.ok()) {
      Edge e = ec.edge();
      depthone = e.opposite(depthone);
      ldtSort.add(depthone);
      ec.next();
    }

    // restore the hidden edges that are no tree edges.
    c = done_edges.edges();

    while (c.ok()) {
      Edge e = c.edge();

      if (!isTreeEdge.getBool(e) && e.getGraph() == null) {
        graph.reinsertEdge(e);
      }

      c.next();
    }

    graph.disposeNodeMap(marked);
    graph.disposeEdgeSet(isTreeEdge);
    graph.disposeNodeMap(level);

    /**
     * Insert the nodes not yet ordered.
     */
    assignIndices(ldtSort);

    return ldtSort;
  }

  void assignIndices(final NodeList ordering) {
    // quick check
    if (ordering.size() >= graph.nodeCount()) {
      return;
    }

    // Map each ordered node to its cell in the ordering list.
    NodeMap mapper = graph.createNodeMap();
    ListCell listIterator = ordering.firstCell();

    while (listIterator != null) {
      // A non-null entry marks an ordered node and holds its cell.
      mapper.set((Node) listIterator.getInfo(), listIterator);
      listIterator = listIterator.next();
    }

    // Process the remaining nodes, preferring those with the most ordered
    // neighbors.
    NodePriorityQueue queue = new NodePriorityQueue(graph, new MarkedCounter(mapper), 0,
        ordering.size(), new MarkedCounter(mapper));

    while (!queue.isEmpty()) {
      // Get node.
      Node node = queue.popMaxNode();

      // Look for an adjacent node which already has a mark.
      for (NodeCursor incidentIterator = node.neighbors(); incidentIterator
          .ok(); incidentIterator.next()) {
        Node incident = incidentIterator.node();
        Object mark = mapper.get(incident);

        // The first ordered neighbour found decides the position. The node goes after it when
        // adjacent to that neighbour's cyclic successor, so it lands between two of its
        // neighbours.
        if (mark != null) {
          ListCell target = (ListCell) mapper.get(incident);
          Node successor = (Node) (ordering.nextCyclic(target)).getInfo();

          // Insert on the side of the successor if the node is adjacent to it.
          if (node.getEdgeTo(successor) != null) {
            target = ordering.insertAfter(node, target);
          } else {
            target = ordering.insertBefore(node, target);
          }

          // Assign the new cell to the node.
          mapper.set(node, target);

          break;
        }
      }

      // Raise the priority of all neighbors not yet ordered.
      for (NodeCursor adjacencyIterator = node.neighbors(); adjacencyIterator
          .ok(); adjacencyIterator.next()) {
        Node other = adjacencyIterator.node();
        Object mark = mapper.get(other);

        if (mark == null) {
          // Each unordered neighbour gains one ordered neighbour.
          queue.increasePriority(other);
        }
      }
    }

    // Clean up.
    graph.disposeNodeMap(mapper);
    queue.dispose();
  }

  int maxDegree(final Graph graph) {
    int result = 0;

    for (NodeCursor nodeIterator = graph.nodes(); nodeIterator
        .ok(); nodeIterator.next()) {
      Node node = nodeIterator.node();
      result = Math.max(result, node.degree());
    }

    return result;
  }

  static class DegreeFunction extends AbstractDataReader {
    public int getInt(final Object cell) {
      return ((Node) cell).degree();
    }
  }

  static class MarkedCounter extends AbstractDataReader {
    /**
     * Internal field: marks made.
     */
    NodeMap marks;

    MarkedCounter(final NodeMap marks) {
      this.marks = marks;
    }

    public int getInt(final Object cell) {
      int result = 0;

      for (NodeCursor nodeIterator = ((Node) cell)
          .neighbors(); nodeIterator.ok(); nodeIterator.next()) {
        if (this.marks.get(nodeIterator.node()) != null) {
          result++;
        }
      }

      return result;
    }

    public boolean getBoolean(final Object cell) {
      // This is true only for nodes not yet ordered.
      return this.marks.get((Node) cell) == null;
    }
  }

}
