package graph.algorithms;

import y.util.DataProviders;
import app.cursor.GraphEditor;
import y.util.Maps;
import graph.cursor.NodeQueue;
import app.collections.NodeDoubleQueue;
import app.collections.WeightedNodeQueue;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import y.graph.Config;
import y.graph.NodeIterator;

/**
 * Shortest path algorithms. Results can be stored in plain Java arrays indexed
 * by node or edge indices, or in graph-associated data maps through the
 * map-based convenience methods. A distance of
 * {@code Double.POSITIVE_INFINITY} indicates a node that is not reachable
 * from the source node.
 */
public class ShortestPaths
{
  /**
   * Only static methods; no instances.
   */
  private ShortestPaths ()
  {
  }

  /**
   * Computes breadth-first shortest path distances from {@code source}.
   * The output array must have one entry per node. Predecessor edges are
   * stored internally and are not returned.
   *
   * @param graph the graph
   * @param source the source node
   * @param directed true for directed graphs
   * @param dist array where the distances will be stored
   */
  public static void breadthFirstDistances (Graph graph, Node source,
      boolean directed, double[] dist)
  {
    breadthFirstDistancesInto (graph, source, directed, dist,
      new Edge[graph.nodeCount()]);
  }

  /**
   * Computes breadth-first shortest path distances from a source node and
   * stores predecessor edges in an array indexed by node index. The
   * predecessor of the source node is {@code null}.
   *
   * @param graph the graph
   * @param source the source node
   * @param directed true if we take directed graphs into account
   * @param dist array to store the distances
   * @param preds array to store predecessor edges
   */
  public static void breadthFirstDistancesInto (Graph graph, Node source,
      boolean directed, double[] dist, Edge[] preds)
  {
    int n = graph.nodeCount();
    // Each node is enqueued at most once because its predecessor is set before it is added, so n +
    // 1 slots always suffice.
    NodeQueue queue = new NodeQueue (n + 1);
    for (int i = 0; i < n; i++)
    {
      preds[i] = null;
      dist[i] = Double.POSITIVE_INFINITY;
    }
    dist[source.index()] = 0.0;
    // The source gets a non-null placeholder so the null test below treats it as already reached
    // and never enqueues it again. It is reset to null at the end.
    preds[source.index()] = graph.firstEdge();
    queue.addLast (source);
    while (!queue.isEmpty())
    {
      Node node = (Node) queue.poll();
      double nextDist = dist[node.index()] + 1.0;
      for (Edge e = node.firstOut(); e != null; e = e.nextOut())
      {
        int y = e.target().index();
        if (preds[y] == null)
        {
          preds[y] = e;
          dist[y] = nextDist;
          queue.addLast (e.target());
        }
      }
      if (!directed)
      {
        for (Edge e = node.firstIn(); e != null; e = e.nextIn())
        {
          int y = e.source().index();
          if (preds[y] == null)
          {
            preds[y] = e;
            dist[y] = nextDist;
            queue.addLast (e.source());
          }
        }
      }
    }
    // Clear the placeholder so the source reports no predecessor, as documented.
    preds[source.index()] = null;
  }

  /**
   * Computes breadth-first shortest path distances from a source node. Both
   * the distance maps and the predecessor edge maps are provided as source
   * node associated node map objects.
   *
   * @param graph
   *          graph to work on
   * @param source
   *          source node
   * @param directed
   *          if you want to take only directed paths into account
   * @param distMap
   *          distance map
   * @param predMap
   *          predecessor edge map
   */
  public static void breadthFirstToMaps (Graph graph, Node source,
      boolean directed, NodeMap distMap, NodeMap predMap)
  {
    double[] dist = newNodeDoubles (graph);
    Edge[] preds = newPredecessorArray (graph);
    breadthFirstDistancesInto (graph, source, directed, dist, preds);
    storeNodeValues (graph, dist, distMap);
    storePredecessors (graph, preds, predMap);
  }

  /**
   * Computes the shortest path distances from a source node in a directed
   * acyclic graph (DAG) in linear time. The output array must have one
   * entry per node. The algorithm can compute shortest paths in graphs with
   * negative costs, but returns false if the graph is cyclic.
   *
   * @param graph the input digraph
   * @param source the source node
   * @param weights an array containing edge weights indexed by edge indices
   * @param dist the array where the distances will be stored
   * @return true if the graph is acyclic and all edges have been processed
   */
  public static boolean dagShortestPaths (Graph graph, Node source,
      double[] weights, double[] dist)
  {
    return dagShortestPathsInto (graph, source, weights, dist,
      new Edge[graph.nodeCount()]);
  }

  /**
   * Computes the shortest path distances from a source node in a directed
   * acyclic graph (DAG) in linear time. The output arrays must have one
   * entry per node. The algorithm can compute shortest paths in graphs with
   * negative costs, but returns {@code false} if the graph is cyclic.
   *
   * @param graph the input digraph
   * @param source the source node
   * @param weights an array containing edge weights indexed by edge indices
   * @param dist the array where the distances will be stored
   * @param preds the array where the predecessor edges will be stored
   * @return true if the graph is acyclic and all edges have been processed
   */
  public static boolean dagShortestPathsInto (Graph graph, Node source,
      double[] weights, double[] dist, Edge[] preds)
  {
    int n = graph.nodeCount();
    int[] sort = new int[n];
    // isAcyclic fills sort with each node's topological position, indexed by node index. The
    // output arrays are left untouched when it fails.
    if (!TopologicalSort.isAcyclic (graph, sort))
      return false;
    Node[] nodes = new Node[n];
    for (NodeCursor v = graph.nodes(); v.valid(); v.next())
    {
      Node node = v.node();
      // Invert the sort: nodes[k] is the node at topological position k.
      nodes[sort[node.index()]] = node;
    }
    for (int i = 0; i < n; i++)
    {
      dist[i] = Double.POSITIVE_INFINITY;
      preds[i] = null;
    }
    dist[source.index()] = 0.0;
    // With no edges there is nothing to relax, so leaving the source's entry null has no effect.
    preds[source.index()] = graph.edgeCount() == 0 ?
      null : graph.firstEdge();
    for (int i = 0; i < n; i++)
    {
      Node v = nodes[i];
      int index = v.index();
      // A null predecessor means unreached. Nodes come in topological order, so every reached
      // node's distance is final when it is visited.
      if (preds[index] == null)
        continue;
      double d = dist[index];
      for (Edge w = v.firstOut(); w != null; w = w.nextOut())
      {
        int eIndex = w.index();
        int hIndex = w.target().index();
        // The first reach always sets a value. Later edges replace it only when strictly shorter,
        // which also holds for negative weights.
        if ((preds[hIndex] == null) || (d + weights[eIndex] < dist[hIndex]))
        {
          preds[hIndex] = w;
          dist[hIndex] = d + weights[eIndex];
        }
      }
    }
    preds[source.index()] = null;
    return true;
  }

  /**
   * Computes the shortest path distances from a source node in a directed
   * acyclic graph (DAG). The algorithm can compute shortest paths in graphs
   * with negative costs, but returns {@code false} if the graph is cyclic.
   * Weights and result maps are source-node associated node map objects.
   *
   * @param graph to work on
   * @param source node to compute distances from
   * @param weightMap maps each edge to a double-precision weight
   * @param distMap receives the shortest path distance to each node
   * @param predMap receives the predecessor edge to each node
   * @return true if the graph is acyclic and all edges have been processed
   */
  public static boolean dagShortestPathsToMaps (Graph graph, Node source,
      DataMap weightMap, NodeMap distMap, NodeMap predMap)
  {
    double[] weights = edgeWeights (graph, weightMap);
    double[] dist = newNodeDoubles (graph);
    Edge[] preds = newPredecessorArray (graph);
    boolean result = dagShortestPathsInto (graph, source, weights, dist, preds);
    storeNodeValues (graph, dist, distMap);
    storePredecessors (graph, preds, predMap);
    return result;
  }

  /**
   * Computes the shortest path distances from a source node to all nodes in a
   * digraph using Dijkstra's algorithm. The graph should not contain any edges
   * with negative costs. The output array must have one entry per node.
   *
   * @param graph the input digraph
   * @param source the source node
   * @param directed true for directed and false for undirected graphs
   * @param weights an array containing edge weights indexed by edge indices
   * @param dist the array where the distances will be stored
   */
  public static void dijkstra (Graph graph, Node source, boolean directed,
      double[] weights, double[] dist)
  {
    dijkstraInto (graph, source, directed, weights, dist,
      new Edge[graph.nodeCount()]);
  }

  /**
   * Computes the shortest path distances from a source node to all nodes in
   * a digraph using Dijkstra's algorithm. The graph should not contain any
   * edges with negative costs. The output arrays must have one entry per node.
   *
   * @param graph the input directed or undirected graph
   * @param source the source node
   * @param directed {@code true} if we take directed graphs into account
   * @param weights an array containing edge weights indexed by edge indices;
   *                weights must be non-negative
   * @param dist the array to store the distances
   * @param preds the array to store predecessor edges
   */
  public static void dijkstraInto (Graph graph, Node source, boolean directed,
      double[] weights, double[] dist, Edge[] preds)
  {
    // The queue holds each node at most once. Later improvements change its key through update.
    WeightedNodeQueue queue = new NodeDoubleQueue (graph);
    for (int i = 0, n = graph.nodeCount(); i < n; i++)
    {
      preds[i] = null;
      dist[i] = Double.POSITIVE_INFINITY;
    }
    dist[source.index()] = 0.0;
    queue.put (source, 0.0);
    while (!queue.isEmpty())
    {
      Node node = queue.poll();
      double d = dist[node.index()];
      for (Edge e = node.firstOut(); e != null; e = e.nextOut())
      {
        Node t = e.target();
        int index = t.index();
        double dd = d + weights[e.index()];
        // The first reach puts the node in the queue. Later improvements only change its key. The
        // source is excluded because its predecessor stays null.
        if ((preds[index] == null) && (t != source))
        {
          dist[index] = dd;
          queue.put (t, dd);
          preds[index] = e;
        }
        else if (dd < dist[index])
        {
          dist[index] = dd;
          queue.update (t, dd);
          preds[index] = e;
        }
      }
      if (!directed)
      {
        // Undirected: in-edges are walked backwards with the same weights.
        for (Edge e = node.firstIn(); e != null; e = e.nextIn())
        {
          Node t = e.source();
          int index = t.index();
          double dd = d + weights[e.index()];
          if ((preds[index] == null) && (t != source))
          {
            dist[index] = dd;
            queue.put (t, dd);
            preds[index] = e;
          }
          else if (dd < dist[index])
          {
            dist[index] = dd;
            queue.update (t, dd);
            preds[index] = e;
          }
        }
      }
    }
  }

  /**
   * Computes the shortest path distances from a source node to all nodes in a
   * digraph using Dijkstra's algorithm. The graph should not contain any edges
   * with negative costs. Weights and result maps are source-node associated
   * node map objects.
   *
   * @param graph to work on
   * @param source node to compute distances from
   * @param directed if you want to take only directed paths into account
   * @param weightMap maps each edge to a non-negative double-precision weight
   * @param distMap receives the shortest path distance to each node
   * @param predMap receives the predecessor edge to each node
   */
  public static void dijkstraToMaps (Graph graph, Node source,
      boolean directed, DataMap weightMap, NodeMap distMap, NodeMap predMap)
  {
    double[] weights = edgeWeights (graph, weightMap);
    double[] dist = newNodeDoubles (graph);
    Edge[] preds = newPredecessorArray (graph);
    dijkstraInto (graph, source, directed, weights, dist, preds);
    storeNodeValues (graph, dist, distMap);
    storePredecessors (graph, preds, predMap);
  }

  /**
   * Computes a shortest path between two given nodes, and stores
   * the predecessor edges in the given array. Uses a bidirectional version
   * of Dijkstra's algorithm.
   * @param graph the input digraph
   * @param source the source node
   * @param target the target node
   * @param directed true if we take directed paths into account
   * @param weights the edge weights, indexed by edge indices
   * @param preds the array where the predecessor edges will be stored
   * @return cost of the shortest path, or {@code Double.POSITIVE_INFINITY}
   *         if there is none
   * @see #dijkstra (Graph, Node, boolean, double[], double[])
   */
  public static double pathCost (Graph graph, Node source, Node target,
      boolean directed, double[] weights, Edge[] preds)
  {
    return bidirectionalCost (graph, source, target, directed, weights, preds);
  }

  /**
   * Computes a shortest path between two given nodes.
   * Uses bidirectional version of Dijkstra's algorithm.
   * @param graph the input digraph
   * @param source the source node
   * @param target the target node
   * @param directed true if we take directed paths into account
   * @param weights the edge weights, indexed by edge indices
   * @return the computed shortest path, empty if there is none
   * @see #dijkstra(Graph, Node, boolean, double[], double[])
   */
  public static EdgeList shortestPath (Graph graph, Node source, Node target,
      boolean directed, double[] weights)
  {
    Edge[] preds = new Edge[graph.nodeCount()];
    if (pathCost (graph, source, target, directed, weights, preds)
        != Double.POSITIVE_INFINITY)
      return edgePath (source, target, preds);
    return new EdgeList();
  }

  /**
   * Computes a shortest path between two given nodes.
   * Uses bidirectional version of Dijkstra's algorithm. Weights are assigned
   * to edges through a data map. Predecessor edges are stored internally and
   * are not returned to the caller.
   *
   * @param graph the input digraph
   * @param source the source node
   * @param target the target node
   * @param directed true if we take directed paths into account
   * @param weightMap the weights assigned to edges
   * @return the computed shortest path
   * @see #dijkstraToMaps(Graph, Node, boolean, DataMap, NodeMap, NodeMap)
   */
  public static EdgeList shortestPathWithWeights (Graph graph, Node source,
      Node target, boolean directed, DataMap weightMap)
  {
    return shortestPath (graph, source, target, directed,
      edgeWeights (graph, weightMap));
  }

  /**
   * Computes the cost of the shortest path between two given nodes.
   * Uses bidirectional version of Dijkstra's algorithm. Weights are assigned
   * to edges through a data map, and the predecessor edges are stored in a
   * node-associated node map.
   * @param graph the input digraph
   * @param source the source node
   * @param target the target node
   * @param directed true if we take directed paths into account
   * @param weightMap the weights assigned to edges
   * @param predMap the node map to hold the predecessor edges
   * @return the cost of the shortest path
   * @see #dijkstraToMaps(Graph, Node, boolean, DataMap, NodeMap, NodeMap)
   */
  public static double pathCostToMap (Graph graph, Node source, Node target,
      boolean directed, DataMap weightMap, NodeMap predMap)
  {
    double[] weights = edgeWeights (graph, weightMap);
    Edge[] preds = newPredecessorArray (graph);
    double result = bidirectionalCost (graph, source, target, directed,
      weights, preds);
    storePredecessors (graph, preds, predMap);
    return result;
  }

  /**
   * Extended bidirectional version of Dijkstra algorithm for the shortest path
   * problem. The computed path is completely rewritten to the predecessor array.
   *
   * @param graph the input digraph
   * @param source the source node
   * @param target the target node
   * @param directed true if we take directed paths into account
   * @param weights edge weights, indexed by edge indices
   * @param preds array for storing predecessor edges
   * @return the computed distance
   */
  private static double bidirectionalCost (Graph graph, Node source,
      Node target, boolean directed, double[] weights, Edge[] preds)
  {
    Node[] nodes = new Node[] {source, target};
    // Entries for unreached nodes stay 0.0, not infinity. The code always checks preds2 (or the
    // start node) before it trusts a distance.
    double[][] dist = new double[2][graph.nodeCount()];
    Edge[][] preds2 = new Edge[2][graph.nodeCount()];
    WeightedNodeQueue[] queue = new WeightedNodeQueue[]
      {new NodeDoubleQueue (graph), new NodeDoubleQueue (graph)};
    queue[0].put (nodes[0], 0.0);
    queue[1].put (nodes[1], 0.0);
    // firstBest is true while no meeting node has been found. When source and target coincide it
    // starts false with best 0.0, so that node is joined as soon as both queues have polled it.
    boolean firstBest = source != target;
    double best = 0.0;
    while (!queue[0].isEmpty() || !queue[1].isEmpty())
    {
      // alternate between the search from the source and the one from the target
      for (int i = 0; i < 2; i++)
      {
        if (queue[i].isEmpty())
          continue;
        Node node = queue[i].poll();
        int nIndex = node.index();
        // The two searches have met at this node only when the other search reached it (or started
        // there), has already settled it, and the sum of both half distances equals the best
        // meeting cost seen so far.
        if (((node == nodes[1 - i]) || (preds2[1 - i][nIndex] != null))
            && !queue[1 - i].contains (node)
            && (dist[0][nIndex] + dist[1][nIndex] == best))
        {
          // both searches met: join the two half paths
          Node v = node;
          int vIndex = v.index();
          // Copy the source-side half: follow the forward predecessors back from the meeting node
          // to the source.
          while (v != source)
          {
            preds[vIndex] = preds2[0][vIndex];
            v = preds[vIndex].opposite (v);
            vIndex = v.index();
          }
          v = node;
          vIndex = v.index();
          Edge e;
          // Copy the target-side half. Each edge is stored as the predecessor of the node farther
          // from the source, so the whole array reads as one path ending at the target.
          while ((e = preds2[1][vIndex]) != null)
          {
            v = e.opposite (v);
            vIndex = v.index();
            preds[vIndex] = e;
          }
          return best;
        }
        Edge f;
        boolean useInEdges = false;
        // Undirected: both searches walk out-edges and then in-edges. Directed: the source search
        // follows out-edges and the target search walks in-edges backwards.
        if (!directed)
        {
          f = node.firstOut();
          if (f == null)
          {
            f = node.firstIn();
            useInEdges = true;
          }
        }
        else if (i == 0)
          f = node.firstOut();
        else
        {
          f = node.firstIn();
          useInEdges = true;
        }
        while (f != null)
        {
          Node t = f.opposite (node);
          int index = t.index();
          double dd = dist[i][nIndex] + weights[f.index()];
          boolean improved = true;
          if ((preds2[i][index] == null) && (t != nodes[i]))
          {
            dist[i][index] = dd;
            queue[i].put (t, dd);
          }
          else if (dd < dist[i][index])
          {
            queue[i].update (t, dd);
            dist[i][index] = dd;
          }
          else
            improved = false;
          if (improved)
          {
            preds2[i][index] = f;
            // A node reached by both searches yields a candidate path. For the opposite endpoint
            // itself, its own dist entry is still the default 0.0, so the sum is just this side's
            // distance.
            if (((t == nodes[1 - i])
                || (preds2[1 - i][index] != null))
                && (firstBest || (dist[0][index] + dist[1][index] < best)))
            {
              firstBest = false;
              best = dist[0][index] + dist[1][index];
            }
          }
          f = useInEdges ? f.nextIn() : f.nextOut();
          // undirected only: continue with the incoming edges
          if ((f == null) && !directed && !useInEdges)
          {
            f = node.firstIn();
            useInEdges = true;
          }
        }
      }
    }
    // On failure the target is left without a predecessor, so path extraction from the target
    // yields nothing.
    preds[target.index()] = null;
    return Double.POSITIVE_INFINITY;
  }

  /**
   * Single-source shortest path algorithm (Bellman-Ford).
   * Can run on graphs with negative edge weights.
   *
   * @param graph the input digraph
   * @param source the source node
   * @param directed if we take only directed paths into account
   * @param weights the edge weights, indexed by edge indices
   * @param dist an array for storing distances from the source
   * @return true if the algorithm succeeded, false if there is a negative cycle
   */
  public static boolean bellmanFord (Graph graph, Node source, boolean directed,
      double[] weights, double[] dist)
  {
    return bellmanFordInto (graph, source, directed, weights, dist,
      new Edge[graph.nodeCount()]);
  }

  /**
   * Single-source shortest path algorithm (Bellman-Ford). Can run on graphs
   * with negative edge weights. The output arrays must have one entry per node.
   *
   * @param graph the input digraph
   * @param source the source node
   * @param directed if we take only directed paths into account
   * @param weights the edge weights, indexed by edge indices
   * @param dist array for storing distances from the source node
   * @param preds array for storing predecessor edges
   * @return true if the algorithm succeeded, false if there is a negative cycle
   */
  public static boolean bellmanFordInto (Graph graph, Node source,
      boolean directed, double[] weights, double[] dist, Edge[] preds)
  {
    int n = graph.nodeCount();
    // Capacity n + 1: each node at most once, plus the pass separator.
    NodeQueue queue = new NodeQueue (n + 1);
    boolean[] queued = new boolean[n];
    for (int i = 0; i < n; i++)
    {
      preds[i] = null;
      dist[i] = Double.POSITIVE_INFINITY;
    }
    dist[source.index()] = 0.0;
    queue.addLast (source);
    queued[source.index()] = true;
    // null separates the passes in the queue
    queue.addLast (null);
    for (int pass = 0; pass < n; pass++)
    {
      Node node;
      for (;;)
      {
        node = (Node) queue.poll();
        if (node == null)
          break;
        int nIndex = node.index();
        queued[nIndex] = false;
        double d = dist[nIndex];
        for (Edge e = node.firstOut(); e != null; e = e.nextOut())
        {
          Node t = e.target();
          int index = t.index();
          double dd = d + weights[e.index()];
          // The t != source test keeps the source's predecessor null on first reach. Only a
          // strictly shorter distance, which needs a negative cycle, can set it.
          if (((preds[index] == null) && (t != source)) || (dd < dist[index]))
          {
            dist[index] = dd;
            preds[index] = e;
            if (!queued[index])
            {
              queue.addLast (t);
              queued[index] = true;
            }
          }
        }
        if (!directed)
        {
          for (Edge e = node.firstIn(); e != null; e = e.nextIn())
          {
            Node t = e.source();
            int index = t.index();
            double dd = d + weights[e.index()];
            if (((preds[index] == null) && (t != source)) || (dd < dist[index]))
            {
              dist[index] = dd;
              preds[index] = e;
              if (!queued[index])
              {
                queue.addLast (t);
                queued[index] = true;
              }
            }
          }
        }
      }
      // If a whole pass relaxed nothing, the queue is empty and all distances are final.
      if (queue.isEmpty())
        return true;
      queue.addLast (null);
    }
    // A predecessor on the source means some pass lowered the source below 0.0, which only a
    // negative cycle through the source can do.
    if (preds[source.index()] != null)
      return false;
    boolean[] tight = new boolean[graph.nodeCount()];
    boolean[] excluded = new boolean[graph.edgeCount()];
    for (EdgeCursor e = graph.edges(); e.valid(); e.next())
    {
      Edge h = e.edge();
      if (h != preds[h.target().index()])
        excluded[h.index()] = true;
    }
    if (!directed)
    {
      for (EdgeCursor e = graph.edges(); e.valid(); e.next())
      {
        Edge h = e.edge();
        if (h != preds[h.source().index()])
          excluded[h.index()] = true;
      }
    }
    Connectivity.markReachableExcluding (graph, source, directed,
      excluded, tight);
    boolean[] marked = new boolean[graph.nodeCount()];
    // Nodes still flagged as queued were still being improved after n passes. Every node reachable
    // from them is marked, and flagged nodes get the reaching edge as their predecessor.
    for (NodeCursor v = graph.nodes(); v.valid(); v.next())
    {
      Node node =  v.node();
      int mark = node.index();
      if (queued[mark] && !marked[mark])
        markReachable (graph, node, directed, tight, marked, preds);
    }
    return false;
  }

  /**
   * Single-source shortest path algorithm (Bellman-Ford). Can run on graphs
   * with negative edge weights. Weights and result maps are source-node
   * associated node map objects.
   *
   * @param graph to work on
   * @param source node to compute distances from
   * @param directed if you want to take only directed paths into account
   * @param weightMap maps each edge to a double-precision weight
   * @param distMap receives the shortest path distance to each node
   * @param predMap receives the predecessor edge to each node
   * @return true if the algorithm succeeded, false if there is a negative cycle
   */
  public static boolean bellmanFordToMaps (Graph graph, Node source,
      boolean directed, DataMap weightMap, NodeMap distMap, NodeMap predMap)
  {
    double[] weights = edgeWeights (graph, weightMap);
    double[] dist = newNodeDoubles (graph);
    Edge[] preds = newPredecessorArray (graph);
    boolean result = bellmanFordInto (graph, source, directed, weights, dist, preds);
    storeNodeValues (graph, dist, distMap);
    storePredecessors (graph, preds, predMap);
    return result;
  }

  /**
   * Visits all nodes reachable from a node by depth-first search. For every
   * newly reached node that is flagged in {@code tight}, the edge over which
   * it was reached is stored as its predecessor edge.
   *
   * @param graph the input graph
   * @param source the node from which the search starts
   * @param directed tells if the graph is directed or undirected
   * @param tight flags the nodes whose predecessor edges are replaced
   * @param visited marks those nodes that have been visited
   * @param preds stores predecessor edges
   */
  private static void markReachable (Graph graph, Node source, boolean directed,
      boolean[] tight, boolean[] visited, Edge[] preds)
  {
    // Recursive depth-first search, so stack depth grows with the longest search path.
    visited[source.index()] = true;
    for (Edge w =  source.firstOut(); w != null; w = w.nextOut())
    {
      Node t = w.target();
      int index = t.index();
      if (!visited[index])
      {
        if (tight[index])
          preds[index] = w;
        markReachable (graph, t, directed, tight, visited, preds);
      }
    }
    if (!directed)
    {
      for (Edge e = source.firstIn(); e != null; e = e.nextIn())
      {
        Node t = e.source();
        int index = t.index();
        if (!visited[index])
        {
          if (tight[index])
            preds[index] = e;
          markReachable (graph, t, directed, tight, visited, preds);
        }
      }
    }
  }

  /**
   * Computes the single-source shortest path distances from a
   * source node to all nodes in a digraph. This method works on graphs
   * with negative edge weights. The output array must have one entry
   * per node.
   *
   * @param graph the input digraph
   * @param source the source node
   * @param directed if we take only directed paths into account
   * @param weights the edge weights, indexed by edge indices
   * @param dist array for storing distances from the source node
   * @return true if there was no cycle with negative weight
   */
  public static boolean shortestPaths (Graph graph, Node source,
      boolean directed, double[] weights, double[] dist)
  {
    return shortestPathsInto (graph, source, directed, weights, dist,
      new Edge[graph.nodeCount()]);
  }

  /**
   * Computes the single-source shortest path distances from a
   * source node to all nodes in a digraph. This method works on graphs
   * with negative edge weights. The output arrays must have one entry
   * per node.
   *
   * @param graph the input digraph
   * @param source the source node
   * @param directed if we take only directed paths into account
   * @param weights the edge weights, indexed by edge indices
   * @param dist array for storing distances from the source node
   * @param preds array for storing predecessor edges
   * @return true if there was no cycle with negative weight
   */
  public static boolean shortestPathsInto (Graph graph, Node source,
      boolean directed, double[] weights, double[] dist, Edge[] preds)
  {
    // dagShortestPathsInto returns false before writing anything when the graph has a cycle, so
    // the fallbacks below start from untouched arrays.
    if (directed && dagShortestPathsInto (graph, source, weights, dist, preds))
      return true;
    boolean allNonnegative = true;
    loop: for (EdgeCursor e = graph.edges(); e.valid(); e.next())
    {
      double w = weights[e.edge().index()];
      // Only a negative weight changes the choice. Zero and positive weights leave Dijkstra
      // usable.
      switch (w < 0 ? -1 : w != 0 ? 1 : 0)
      {
      case -1: allNonnegative = false; break loop;
      case 0:
      default: break;
      }
    }
    if (allNonnegative)
    {
      dijkstraInto (graph, source, directed, weights, dist, preds);
      return true;
    }
    // In an undirected graph a single negative edge can be walked back and forth, so Bellman-Ford
    // reports a negative cycle there.
    return bellmanFordInto (graph, source, directed, weights, dist, preds);
  }

  /**
   * Computes the single-source shortest path distances from a source node to
   * all nodes in a digraph. This method works on graphs with negative edge
   * weights. Weights and result maps are source-node associated node map
   * objects.
   *
   * @param graph to work on
   * @param source node to compute distances from
   * @param directed if you want to take only directed paths into account
   * @param weightMap maps each edge to a double-precision weight
   * @param distMap receives the shortest path distance to each node
   * @param predMap receives the predecessor edge to each node
   * @return true if there was no cycle with negative weight
   */
  public static boolean shortestPathsToMaps (Graph graph, Node source,
      boolean directed, DataMap weightMap, NodeMap distMap, NodeMap predMap)
  {
    double[] weights = edgeWeights (graph, weightMap);
    double[] dist = newNodeDoubles (graph);
    Edge[] preds = newPredecessorArray (graph);
    boolean result = shortestPathsInto (graph, source, directed, weights, dist, preds);
    storeNodeValues (graph, dist, distMap);
    storePredecessors (graph, preds, predMap);
    return result;
  }

  /**
   * Computes the shortest path distances between all pairs of nodes.
   * This method works on graphs with negative edge weights. The
   * output array must have one row per node, indexed by node indices.
   *
   * @param graph the input digraph
   * @param directed if we take only directed paths into account
   * @param weights the edge weights, indexed by edge indices
   * @param dists 2D array for storing the distances between all pairs of nodes
   * @return true if there was no cycle with negative weight
   */
  public static boolean allPairsShortestPaths (Graph graph, boolean directed,
      double[] weights, double[][] dists)
  {
    // The edge count is read before the helper edges are added. Only the first m weights come from
    // the caller.
    int m = graph.edgeCount();
    // temporary node connected to all other nodes with zero-weight edges
    Node source = graph.createNode();
    EdgeList added = new EdgeList();
    for (NodeCursor v = graph.nodes(); v.valid(); v.next())
    {
      Node u = v.node();
      if (u != source)
        added.addFirst (graph.createEdge (source, u));
    }
    // The helper edges are expected to take the indices from m upwards, so their weights stay at
    // the array default of 0.0.
    double[] weights2 = new double[graph.edgeCount()];
    double[] dist = new double[graph.nodeCount()];
    Edge[] preds = new Edge[graph.nodeCount()];
    System.arraycopy (weights, 0, weights2, 0, m);
    boolean hasNegCycle = !bellmanFordInto (graph, source, directed,
      weights2, dist, preds);
    // The helper edges and node are removed before the result is checked, so the graph is restored
    // on both outcomes.
    for (; !added.isEmpty(); graph.removeEdge (added.pop()));
    graph.removeNode (source);
    if (hasNegCycle)
      return false;
    // reweight the edges so that all weights are non-negative
    for (EdgeCursor e = graph.edges(); e.valid(); e.next())
    {
      Edge h = e.edge();
      int index = h.index();
      // Reduced weight = dist[u] + w - dist[v], which is non-negative for a directed edge u->v.
      // Example: dist[u] = -3, w = 2, dist[v] = -1 gives -3 + 2 + 1 = 0.
      weights2[index] = dist[h.source().index()]
        + weights[index] - dist[h.target().index()];
    }
    for (NodeCursor v = graph.nodes(); v.valid(); v.next())
      dijkstraInto (graph, v.node(), directed, weights2,
        dists[v.node().index()], preds);
    // Undo the reweighting: true d(i,j) = reduced d(i,j) + dist[j] - dist[i]. Example: reduced 0,
    // dist[j] = -1, dist[i] = -3 gives 2. Infinite entries stay infinite.
    for (int i = 0, n = Math.min (graph.nodeCount(), dists.length); i < n; i++)
    {
      double d = dist[i];
      for (int j = 0, m2 =  Math.min (graph.nodeCount(), dist.length); j < m2; j++)
        dists[i][j] += dist[j] - d;
    }
    return true;
  }

  /**
   * Marks the edges that lie on breadth-first shortest paths from
   * {@code source} to {@code target}.
   */
  public static void markTightEdges (Graph graph, Node source, Node target,
      boolean directed, EdgeSet tight)
  {
    NodeMap order = Maps.createIntNodeMap (new int[graph.nodeCount()]);
    NodeMap marked = Maps.createBoolNodeMap (new boolean[graph.nodeCount()]);
    NodeList[] layers = PathCollector.collectPaths (graph,
      new NodeList (source), directed, order);
    int level = order.getInt (target);
    for (Edge h = target.firstIn(); h != null; h = h.nextIn())
    {
      // An edge is tight when its tail's order value plus one equals its head's order value.
      int from = 1 + order.getInt (h.source());
      int to = order.getInt (h.target());
      if (from == to)
      {
        tight.put (h, true);
        marked.set (h.source(), true);
      }
    }
    if (!directed)
    {
      for (Edge h = target.firstOut(); h != null; h = h.nextOut())
      {
        int from = 1 + order.getInt (h.target());
        int to = order.getInt (h.source());
        if (from == to)
        {
          tight.put (h, true);
          marked.set (h.target(), true);
        }
      }
    }
    // walk the layers back towards the source, marking tight edges of marked nodes
    for (int s = level - 1; s > 0; s--)
    {
      for (NodeCursor v = layers[s].cursor(); v.valid(); v.next())
      {
        if (!marked.getBool (v.current()))
          continue;
        for (Edge h = v.node().firstIn(); h != null; h = h.nextIn())
        {
          int from = 1 + order.getInt (h.source());
          int to = order.getInt (h.target());
          if (from == to)
          {
            tight.put (h, true);
            marked.set (h.source(), true);
          }
        }
        if (!directed)
        {
          for (Edge h = v.node().firstOut(); h != null; h = h.nextOut())
          {
            int from = 1 + order.getInt (h.target());
            int to = order.getInt (h.source());
            if (from == to)
            {
              tight.put (h, true);
              marked.set (h.target(), true);
            }
          }
        }
      }
    }
  }

  public static Config findPaths (Graph graph, DataMap weightMap,
      Node source, Node target, int count)
  {
    return new PathSearch().createSearch (graph, weightMap, source, target, count);
  }

  public static NodeIterator findPathsCursor (Graph graph, DataMap weightMap,
      Node source, Node target, int count)
  {
    return new PathSearch().createCursor (graph, weightMap, source, target,
      count);
  }

  /**
   * Collects the nodes and edges reached from {@code source} by breadth-first
   * search within {@code depth} levels. If a filter is given, only the nodes
   * and edges on shortest paths leading to accepted nodes are kept.
   */
  public static void collectWithinDepth (Graph graph, Node source,
      DataMap filter, boolean directed, int depth, EdgeList res2, NodeList res)
  {
    if ((source == null) || (depth < 1) || ((res2 == null) && (res == null)))
      return;
    if (res != null)
      res.clear();
    if (res2 != null)
      res2.clear();
    NodeList result = (res != null) ? res : new NodeList();
    NodeMap nMap = Maps.createIntNodeMap (new int[graph.nodeCount()]);
    NodeQueue queue = new NodeQueue (graph.nodeCount() + 1);
    Object stopper = new Object();
    queue.add (source);
    queue.add (stopper);
    // nMap holds the hop count plus one. 0 means unreached, the source gets 1, and nodes found in
    // the current round get i.
    nMap.set (source, 1);
    result.add (source);
    // breadth-first search from the source up to given depth
    int i = 2;
    // The separator always stays in the queue, so a size of 1 means only it is left.
    while (queue.size() > 1)
    {
      // At the separator one level is complete: it is moved to the back and the level counter
      // advances. Depth 1 stops right after the source's neighbours.
      if (queue.peek() == stopper)
      {
        queue.add (queue.removeFirst());
        if (i > depth)
          break;
        i++;
      }
      Node node = (Node) queue.removeFirst();
      for (Edge h = node.firstOut(); h != null; h = h.nextOut())
      {
        Node y = h.target();
        int j = nMap.getInt (y);
        if (j == 0)
        {
          queue.add (y);
          nMap.set (y, i);
          if (res2 != null)
            res2.add (h);
          result.add (y);
        }
        else if (j == i)
        {
          if (res2 != null)
            res2.add (h);
        }
      }
      if (directed)
        continue;
      for (Edge h = node.firstIn(); h != null; h = h.nextIn())
      {
        Node y = h.source();
        int j = nMap.getInt (y);
        if (j == 0)
        {
          queue.add (y);
          nMap.set (y, i);
          if (res2 != null)
            res2.add (h);
          result.add (y);
        }
        else if (j == i)
        {
          if (res2 != null)
            res2.add (h);
        }
      }
    }
    if (filter == null)
      return;
    // Empty the queue: it holds the separator and, after a depth stop, unprocessed last-level nodes.
    while (!queue.isEmpty())
      queue.removeFirst();
    for (NodeCursor v = result.cursor(); v.valid(); v.next())
    {
      Node node = v.node();
      if (filter.getBool (node))
      {
        // A negated level marks a node as kept. Accepted nodes seed the backward walk.
        nMap.set (node, -nMap.getInt (node));
        queue.add (node);
      }
    }
    if (res != null)
      res.clear();
    if (res2 != null)
      res2.clear();
    // walk back from the accepted nodes towards the source, collecting
    // the nodes and edges on the shortest paths to them
    while (!queue.isEmpty())
    {
      Node node = (Node) queue.removeFirst();
      int val = -nMap.getInt (node);
      if (res != null)
        res.add (node);
      for (Edge h = node.firstIn(); h != null; h = h.nextIn())
      {
        Node y = h.source();
        int j = nMap.getInt (y);
        // The neighbour is already kept and one level closer, so only the edge is added.
        if ((j < 0) && (-j + 1 == val))
        {
          if (res2 != null)
            res2.add (h);
        }
        // The neighbour is one level closer and not yet kept: keep the edge, and negate and
        // enqueue the node.
        if ((j > 0) && (j + 1 == val))
        {
          if (res2 != null)
            res2.add (h);
          queue.add (y);
          nMap.set (y, -j);
        }
      }
      if (directed)
        continue;
      for (Edge h = node.firstOut(); h != null; h = h.nextOut())
      {
        Node y = h.target();
        int j = nMap.getInt (y);
        if ((j < 0) && (-j + 1 == val))
        {
          if (res2 != null)
            res2.add (h);
        }
        if ((j > 0) && (j + 1 == val))
        {
          if (res2 != null)
            res2.add (h);
          queue.add (y);
          nMap.set (y, -j);
        }
      }
    }
  }

  /**
   * Computes a pair of paths from {@code source} to {@code target}.
   * Returns {@code null} if no such pair has been found.
   */
  public static final EdgeList[] shortestPathPair (Graph graph,
      Node source, Node target, boolean directed, DataMap weightMap)
  {
    GraphCopy copy = new GraphCopy (graph);
    EdgeSet newWeights = Maps.createEdgeMap();
    copy.mapOriginalValuesAlt (copy.edges(), weightMap, newWeights);
    EdgeList[] as = shortestPathPairCore (copy,
      copy.getCopyNode (source), copy.getCopyNode (target),
      directed, newWeights);
    if (as != null)
      as = new EdgeList[]{copy.toOriginalEdges (as[0]),
            copy.toOriginalEdges (as[1])};
    return as;
  }

  private static final EdgeList[] shortestPathPairCore (Graph graph,
      Node source, Node target, boolean directed, DataMap weightMap)
  {
    EdgeList added = new EdgeList();
    EdgeSet newWeights = Maps.createEdgeMap();
    EdgeSet originalEdges = null;
    if (!directed)
    {
      // add a reversed copy of every edge
      originalEdges = Maps.createEdgeMap();
      // Undirected: each edge gets a reversed twin of the same weight. The loop is bounded by the
      // original edge count, so the twins created during iteration are not visited.
      EdgeCursor z = graph.edges();
      for (int i = graph.edgeCount(); i > 0; i--)
      {
        Edge edge = z.edge(), reversed;
        newWeights.put (edge, weightMap.getDouble (edge));
        originalEdges.put (reversed = graph.createEdge (edge.target(), edge.source()), edge);
        added.add (reversed);
        newWeights.put (reversed, weightMap.getDouble (edge));
        z.next();
      }
      weightMap = newWeights;
      newWeights = Maps.createEdgeMap();
    }
    NodeMap dist = Maps.createNodeMap();
    NodeMap preds = Maps.createNodeMap();
    shortestPathsToMaps (graph, source, true, weightMap, dist, preds);
    // Without a path the twins are removed again and null is returned.
    if (preds.get (target) == null)
    {
      for (EdgeCursor e = added.cursor(); e.valid(); e.next())
        graph.removeEdge (e.edge());
      return null;
    }
    GraphEditor rev = new GraphEditor (graph);
    for (EdgeCursor e = graph.edges(); e.valid(); e.next())
    {
      Edge h = e.edge();
      double dist1 = dist.getDouble (h.source()),
             dist2 = dist.getDouble (h.target());
      // Reduced cost w - dist(head) + dist(tail). Example: w = 4, dist(tail) = 1, dist(head) = 5
      // gives 0, as on every shortest-path edge.
      newWeights.put (h, weightMap.getDouble (h) - dist2 + dist1);
      if (h.target() == source)
        rev.hide (h);
    }
    EdgeSet marks = Maps.createEdgeMap();
    for (EdgeCursor e = edgePathFromMap (source, target, preds).cursor();
         e.valid(); e.next())
    {
      Edge h = e.edge();
      graph.reverseEdge (h);
      // Mark 1 means the edge lies on the first shortest path.
      marks.put (h, 1);
    }
    NodeMap preds2 = Maps.createNodeMap();
    shortestPathsToMaps (graph, source, true, newWeights,
      Maps.createNodeMap(), preds2);
    EdgeList[] result = null;
    if (preds2.get (target) != null)
    {
      for (EdgeCursor e = edgePathFromMap (source, target, preds2).cursor();
           e.valid(); e.next())
      {
        Edge h = e.edge();
        // Mark 2 means the edge lies on both computed paths.
        if (marks.getInt (h) == 1)
          marks.put (h, 2);
      }
      result = new EdgeList[2];
      result[0] = collectPathEdges (graph, source, target, preds2, preds, marks, originalEdges);
      result[1] = collectPathEdges (graph, source, target, preds, preds2, marks, originalEdges);
    }
    // Undo the graph changes: recorded edges, then marked edges, then the twins.
    rev.restore();
    for (EdgeCursor z = graph.edges(); z.valid(); z.next())
    {
      Edge h = z.edge();
      if (marks.getInt (h) != 0)
        graph.reverseEdge (h);
    }
    for (EdgeCursor z = added.cursor(); z.valid(); z.next())
    {
      Edge h = z.edge();
      graph.removeEdge (h);
    }
    return result;
  }

  private static EdgeList collectPathEdges (Graph graph, Node source,
      Node target, NodeMap preds1, NodeMap preds2, DataMap marks,
      DataMap originals)
  {
    EdgeList result = new EdgeList();
    // retrieve path edges, switching to the other predecessor map at edges used by both paths
    Edge h = (Edge) preds1.get (target);
    result.addFirst (mapEdge (h, originals));
    Node y = h.opposite (target);
    while (y != source)
    {
      h = (Edge) preds1.get (y);
      if (marks.getInt (h) == 2)
      {
        NodeMap swap = preds1;
        preds1 = preds2;
        preds2 = swap;
        h = (Edge) preds1.get (y);
      }
      result.addFirst (mapEdge (h, originals));
      y = h.opposite (y);
    }
    return result;
  }

  private static Edge mapEdge (Edge edge, DataMap originals)
  {
    // Reversed twins are reported as the edge they were made from. Other edges, or a null map,
    // pass through unchanged.
    if (originals != null)
    {
      Edge original = (Edge) originals.get (edge);
      if (original != null)
        return original;
    }
    return edge;
  }

  /**
   * @return an array of length {@code graph.edgeCount()} containing {@code 1.0} for each edge
   */
  public static double[] unitWeights (Graph graph)
  {
    double[] weights = new double[graph.edgeCount()];
    for (int i = 0; i < graph.edgeCount(); i++)
      weights[i] = 1.0;
    return weights;
  }

  public static NodeList extractPath (Node source, Node target, Edge[] preds)
  {
    return extractPathFromMap (source, target, DataProviders.fromArray (preds));
  }

  public static NodeList extractPathFromMap (Node source, Node target, DataMap preds)
  {
    // The walk stops at the first node without a predecessor edge. The source argument is not
    // read, so the source's entry must be null. The result is empty when the target has no
    // predecessor.
    NodeList result = new NodeList();
    Edge edge = (Edge) preds.get (target);
    if (edge != null)
    {
      result.addFirst (target);
      while (edge != null)
      {
        target = edge.opposite (target);
        result.addFirst (target);
        edge = (Edge) preds.get (target);
      }
    }
    return result;
  }

  public static EdgeList edgePath (Node source, Node target, Edge[] preds)
  {
    return edgePathFromMap (source, target, DataProviders.fromArray (preds));
  }

  public static EdgeList edgePathFromMap (Node source, Node target, DataMap preds)
  {
    // The list is empty when the target has no predecessor edge, including when it is the source.
    EdgeList result = new EdgeList();
    for (Edge edge = (Edge) preds.get (target); edge != null;)
    {
      result.addFirst (edge);
      target = edge.opposite (target);
      edge = (Edge) preds.get (target);
    }
    return result;
  }

  private static double[] edgeWeights (Graph graph, DataMap weightMap)
  {
    double[] weights = new double[graph.edgeCount()];
    for (EdgeCursor z = graph.edges(); z.valid(); z.next())
    {
      Edge e = z.edge();
      weights[e.index()] = weightMap.getDouble (e);
    }
    return weights;
  }

  private static double[] nodeWeights (Graph graph, DataMap weightMap)
  {
    double[] weights = new double[graph.nodeCount()];
    for (NodeCursor z = graph.nodes(); z.valid(); z.next())
    {
      Node n = z.node();
      weights[n.index()] = weightMap.getDouble (n);
    }
    return weights;
  }

  private static double[] newNodeDoubles (Graph graph)
  {
    return new double[graph.nodeCount()];
  }

  private static Edge[] newPredecessorArray (Graph graph)
  {
    return new Edge[graph.nodeCount()];
  }

  /**
   * Values are indexed by node index, so the array needs one entry per node of this graph.
   */
  private static void storeNodeValues (Graph graph, double[] values, NodeMap map)
  {
    for (NodeCursor n = graph.nodes(); n.valid(); n.next())
    {
      Node node = n.node();
      map.set (node, values[node.index()]);
    }
  }

  private static void storePredecessors (Graph graph, Edge[] preds, NodeMap map)
  {
    for (NodeCursor n = graph.nodes(); n.valid(); n.next())
    {
      Node node = n.node();
      map.set (node, preds[node.index()]);
    }
  }

}
