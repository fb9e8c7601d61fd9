/*
 * Enumerates the simple paths between a source and a target node, each returned as an EdgeList,
 * with an iterator that runs an explicit depth-first search. Before the search starts, the
 * iterator builds an edge mask of edges that no such path can use. The mask comes from strong
 * components for directed search and from biconnected components otherwise. The iterator always
 * holds the next path, found one step ahead. findPaths drains a filtered iterator into an array,
 * and size counts the paths by walking a second iterator.
 */
package graph.algorithms;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import app.cursor.EdgeFilter;
import y.util.Maps;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.NodeMap;

final class PathEnumerator {

  /**
   * Builds an unfiltered iterator whose first path has already been computed.
   */
  static NodeIterator iteratePaths(Graph G, Node v, Node w, boolean isDirected) {
    return new PathIterator2(G, v, w, isDirected, null);
  }

  /**
   * Depth-first enumeration of the simple paths from source to target.
   */
  static class PathIterator2 implements NodeIterator {
    final Graph graph;
    final Node source;
    final Node target;
    final boolean directed;
    /**
     * The path the iterator is on, found one step ahead; it is null once no paths are left.
     */
    EdgeList current;

    private EdgeList       path;
    private NodeList       stack;
    /**
     * Marks only the nodes on the current partial path, so a node can appear on many of the
     * returned paths.
     */
    private NodeMap        visited;
    /**
     * One persistent edge cursor per node (out edges when directed, all edges otherwise), so a
     * node popped from the stack resumes at its next untried edge.
     */
    private NodeMap        incidence;
    private EdgeFilter     pathFilter;
    private DataMap edgeMask;

    PathIterator2(Graph graph, Node source, Node target, boolean isDirected, EdgeFilter f) {
      if (graph == null || source == null || target == null) {
        throw new IllegalArgumentException("Arguments need to be non-null");
      }

      // The mask is built first and prunes edges that no simple source–target path can use, so the
      // search never explores them.
      edgeMask = computeMask(graph, source, target, isDirected);

      this.graph = graph;
      this.source = source;
      this.target = target;
      this.directed = isDirected;
      this.pathFilter = f;

      initialize();
    }

    public void initialize() {
      // Rebuilds all of the search state, so calling it again restarts the enumeration at the
      // first path.
      visited = Maps.createBoolNodeMap(new boolean[graph.nodeCount()]);
      incidence = Maps.createNodeMap(new EdgeCursor[graph.nodeCount()]);
      for (NodeCursor nc = graph.nodes(); nc.hasNext(); nc.advance()) {
        Node n = nc.node();
        incidence.set(n, directed ? n.outEdges() : n.edges());
      }
      stack = new NodeList();
      // The target is tested before the visited flag in nextPath, so when the source equals the
      // target the search can still close a cycle back to it.
      visited.setBool(source, true);
      stack.push(source);
      path = new EdgeList();
      current = nextPath();
    }

    public void next() {
      current = nextPath();
    }

    public Object current() {
      return current;
    }

    public boolean ok() {
      return current != null;
    }

    public int size() {
      boolean stop = Deadline.stopRequested;
      int result = 0;
      // Counts by walking a new iterator over the same arguments, which leaves this iterator's
      // position unchanged but repeats the whole enumeration.
      NodeIterator it = new PathIterator2(graph, source, target, directed, pathFilter);

      while (it.hasNext()) {
        result++;
        it.advance();
        if (stop) {
          break;
        }
      }

      return result;
    }

    /**
     * This method is not supported and will throw an {@link UnsupportedOperationException} when called.
     */
    public void prev() {
      throw new UnsupportedOperationException();
    }

    /**
     * This method is not supported and will throw an {@link UnsupportedOperationException} when called.
     */
    public void toFirst() {
      throw new UnsupportedOperationException();
    }

    /**
     * This method is not supported and will throw an {@link UnsupportedOperationException} when called.
     */
    public void toLast() {
      throw new UnsupportedOperationException();
    }

    /**
     * Resumes the depth-first search from the top of the stack; each stacked node below the
     * current one owns the edge on the path that leads to the next node.
     */
    private EdgeList nextPath() {
      final boolean stop = Deadline.stopRequested;
      while (!stack.isEmpty()) {
        Node v = stack.pop();
        EdgeCursor c; // incidence cursor of v, rewound once v is finished
        for (c = (EdgeCursor) incidence.get(v); c.hasNext(); ) {
          Edge e = c.edge();
          if (stop) {
            break;
          }
          if (edgeMask != null && edgeMask.getBool(e)) {
            c.advance();
            continue;
          }
          Node neighbor = e.opposite(v);
          if (neighbor == target) {
            // When searching for cycles through the source, skip going straight back along the
            // edge just walked, which would use one edge twice.
            if (source == target && !path.isEmpty() && e == path.lastEdge()) {
              c.advance();
              continue;
            }
            path.add(e);
            c.advance();
            if (pathFilter == null || pathFilter.accept(path)) {
              // v goes back on the stack with its cursor already advanced, so the next call goes
              // on with v's other edges; a copy is returned because path keeps changing.
              stack.push(v);
              EdgeList nextPath = new EdgeList(path);
              path.dropLast();
              return nextPath;
            }
            // The filter rejected this path: remove the edge again and try v's next edge.
            path.dropLast();
            continue;
          } else if (!visited.getBool(neighbor)) {
            visited.setBool(neighbor, true);
            stack.push(v);
            path.add(e);
            c.advance();

            // Descend by going on with the same loop over the neighbour's cursor, while v waits on
            // the stack.
            c = (EdgeCursor) incidence.get(neighbor);
            v = neighbor;
          } else {
            c.advance();
          }
        }
        // v has no untried edges left: drop the edge that led into it, unmark it and rewind its
        // cursor so later branches may pass through v again.
        if (!path.isEmpty()) {
          path.removeCell(path.lastCell());
        }

        visited.setBool(v, false);
        c.toFirst();
        if (stop) {
          return null;
        }
      }
      return null;
    }
  }

  /**
   * Collects all simple paths between the nodes v and w that the filter accepts.
   */
  static EdgeList[] findPaths(Graph graph, Node v, Node w, boolean isDirected, EdgeFilter filter) {
    final boolean stop = Deadline.stopRequested;
    List result = new ArrayList();

    NodeIterator it = new PathIterator2(graph, v, w, isDirected, filter);
    while (it.hasNext()) {
      if (stop) {
        break;
      }
      result.add(it.current());
      it.advance();
    }
    return (EdgeList[]) result.toArray(new EdgeList[result.size()]);
  }

  /**
   * Returns a flagmap with the edges that cannot lie on a simple path between <code>v</code>/<code>w</code> marked <tt>true</tt>.
   */

  static DataMap computeMask(Graph graph, Node v, Node w, boolean isDirected) {
    final boolean stop = Deadline.stopRequested;
    EdgeSet edgeMask = Maps.createBoolEdgeMap(new boolean[graph.edgeCount()]);
    
    // Directed search uses only the strong-component marking and returns it unless the stop flag
    // is set.
    if (isDirected) {
      markEdgesOnPaths(graph, v, w, edgeMask);
      if(!stop) {
        return edgeMask;
      }
    }

    markOtherEdges(graph, v, w, edgeMask);
    return edgeMask;
  }

  private static void markEdgesOnPaths(Graph graph, Node v, Node w, EdgeSet edgeMask) {
    boolean stop = Deadline.stopRequested;
    // with the extra edge (w,v), v and w share a strong component exactly if w is reachable from v
    Edge e = graph.createEdge(w, v);

    NodeMap scc = Maps.createIntNodeMap(new int[graph.nodeCount()]);
    Connectivity.labelStrongComponents(graph, scc);

    // The extra edge exists only while the components are labelled; removing it restores the
    // graph's edge set.
    graph.removeEdge(e); // remove the temporary edge (w,v) again

    final int sccV = scc.getInt(v);
    final int sccW = scc.getInt(w);

    int numEdgesMarked = 0;
    for (EdgeCursor ec = graph.edges(); ec.hasNext(); ec.advance()) {
      Edge newEdge = ec.edge();
      // When v and w lie in different strong components every edge is marked; otherwise each edge
      // with an endpoint outside their shared component is marked.
      if ((sccV != sccW)
              || (scc.getInt(newEdge.source()) != sccV)
              || (scc.getInt(newEdge.target()) != sccV)) {
        edgeMask.setBool(newEdge, true);
      }
      if (edgeMask.getBool(newEdge)) {
        numEdgesMarked++;
      }
      if (stop) {
        break;
      }
    }
  }

  private static void markOtherEdges(Graph graph, Node v, Node w, EdgeSet edgeMask) {
    boolean stop = Deadline.stopRequested;
    EdgeSet ebcIDs = Maps.createIntEdgeMap(new int[graph.edgeCount()]);

    Connectivity.countBiconnectedComponents(graph, ebcIDs); // determine biconnected components

    EdgeList simplePath = null;
    if (w == v) {
      // For v == w the edges at v stand in for a path, which picks up every biconnected component
      // that contains v.
      simplePath = new EdgeList(v.edges());
    } else {
      // One v–w path is enough, because every simple path between two nodes passes through the
      // same chain of biconnected components.
      simplePath = GraphAlgorithms.findPath(graph, v, w, false);
    }

    Set pathEBCIds = new HashSet();

    for (EdgeCursor ec = simplePath.edges(); ec.hasNext(); ec.advance()) {
      Edge pathEdge = ec.edge();
      pathEBCIds.add(new Integer(ebcIDs.getInt(pathEdge)));
      if (stop) {
        break;
      }
    }


    int pathEdgeCount = 0;
    for (EdgeCursor ec = graph.edges(); ec.hasNext(); ec.advance()) {
      Edge newEdge = ec.edge();
      // Edges in biconnected components that the path never touches are masked.
      if (!pathEBCIds.contains(new Integer(ebcIDs.getInt(newEdge)))) {
        edgeMask.setBool(newEdge, true);
      }
      if (edgeMask.getBool(newEdge)) {
        pathEdgeCount++;
      }
      if (stop) {
        break;
      }
    }

  }
}
