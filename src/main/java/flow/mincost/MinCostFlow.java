package flow.mincost;

import app.collections.NodeQueue;
import app.cursor.Stopwatch;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.GraphException;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import graph.algorithms.MinCostFlow2;

/**
 * Minimum cost flow solver based on capacity scaling. In every scaling phase flow is sent along
 * shortest paths of the residual graph, which are found by Dijkstra's algorithm on reduced costs
 * using a binary heap.
 */
class MinCostFlow {

  //#######################################
  //# STATISTICS
  //#######################################


  /**
   * Information on runtime aspects of the algorithm.
   */
  private static class Statistics {
    private String time;
    private Stopwatch timer = new Stopwatch();
    int scalings;
    int augmentations;
    int extractMins;

    /**
     * Contructs new Statistics object.
     */
    Statistics() {}

    public void reset() {
      scalings = 0;
      augmentations = 0;
      extractMins = 0;
      time = "0";
      timer.start();
      timer.reset();
    }

    public void recordTime() {
      time = timer.toString();
    }

    public String toString() {
      return "\nMinCostFlow-Statistics:" +
        "\n   Time: " + time +
        "\n   Scalings: " + scalings +
        "\n   Augmentations : " + augmentations +
        "\n   ExtractMins: " + extractMins;
    }
  }

  //#######################################
  //# FIELDS
  //#######################################

  private Graph graph;
  private int[] lowerCap;
  private int[] upperCap;
  private int[] cost;
  private int[] supply;
  private int[] dist;
  private int[] potential;
  private int[] flow;
  private int edgeCount;
  private int nodeCount;
  private int infiniteCap;
  private Statistics statistics = new Statistics();
  private boolean checkCycles = false;
  private boolean upToDate = true;
  private Heap heap;
  private Label[] labels;
  private int[] scanned;
  private int scannedCount;

  //#######################################
  //# CONSTRUCTION
  //#######################################

  /**
   * Constructs a new min cost flow instance.
   */
  public MinCostFlow() {}

  //#######################################
  //# PROPERTIES
  //#######################################

  /**
   * Returns some statistical information of this implementation.
   */
  public String getStatistics() {
    return statistics.toString();
  }
  
  /**
   * Sets the check cycles mode.
   * If enabled, the algorithm checks for negative cycles at the end and raises an exception,
   * when there exists one.
   * @param checkCycles <code>true</code> iff cycles should be checked.
   */
  public void setCheckCycles(boolean checkCycles) {
    this.checkCycles = checkCycles;
  }

  //#######################################
  //# OPERATIONS
  //#######################################

  /**
   * Mark result as not up to date.
   */
  public void invalidate(NodeQueue queue) {
    upToDate = false;
  }

  /**
   * Solves the minimum cost flow problem. The flow value of every edge is stored in
   * <code>flows</code>. The resulting node potentials are stored in <code>potentials</code>,
   * provided that it is not <code>null</code>.
   * @param graph The underlying graph to work on.
   * @param lowerCapMap The lower capacities of the edges. May be <code>null</code>, then all
   * lower capacities are 0.
   * @param upperCapMap The upper capacities of the edges. <code>Integer.MAX_VALUE</code> stands
   * for an infinite capacity.
   * @param costMap The costs of the edges.
   * @param nSupplyMap The supply/demand of the nodes. Provide positive values for suppliers and
   * negative ones for demands. The total sum of the node supplies should be 0.
   * @param flows The map to store the resulting flow values.
   * @param potentials The map to store the node potentials, may be <code>null</code>.
   * @return The total minimum cost incurred.
   */
  public int solve(Graph graph,
                   DataMap lowerCapMap, DataMap upperCapMap, DataMap costMap, DataMap nSupplyMap,
                   EdgeSet flows, NodeMap potentials) {

    boolean abort = FixedSizeNodeSplitter.abortFlag;

    statistics.reset();

    initialize(graph, lowerCapMap, upperCapMap, costMap, nSupplyMap);

    // 1. determine the maximal cost and the maximal capacity
    int maxPathCost = 0;
    int maxResources = 0;
    EdgeCursor edges = graph.edges();
    while (edges.ok()) {
      Edge edge = edges.edge();
      int index = edge.index();
      int value = Math.abs(cost[index]);
      if (abort) { break; }
      if (value > maxPathCost) {
        maxPathCost = value;
      }
      if (upperCap[index] > maxResources) {
        maxResources = upperCap[index];
      }
      edges.next();
      if (abort) {
        Config.flag = ! Config.flag;
      }
    }
    // Artificial arcs cost maxPathCost times nodeCount, more than any simple path of real arcs, so
    // they carry flow only where no real path exists. With a largest absolute cost of 7 and 5
    // nodes this is 35. The guard keeps that product within int range. At least one node is
    // required, since nodeCount is the divisor here.
    if ((Integer.MAX_VALUE / nodeCount) < maxPathCost) {
      throw new RuntimeException("Internal error: maxPathCost overflow!");
    }
    maxPathCost *= nodeCount;

    // 2. copy graph to our own solution graph
    EdgeList f_edges = new EdgeList(); // artificial arcs in both directions between each node and the hub node

    // The last node serves as the hub. Every other node gets an arc to it and an arc from it, so
    // any excess can always reach any deficit.
    Node sink = graph.lastNode();
    NodeCursor nodes = graph.nodes();
    while (nodes.ok()) {
      Node node = nodes.node();
      if (abort) { break; }
      if (node != sink) {
        f_edges.add(graph.createEdge(node, sink));
        f_edges.add(graph.createEdge(sink, node));
      }
      nodes.next();
      if (abort) { break; }
    }

    // use new counts
    this.edgeCount = graph.edgeCount();
    // Edge arrays are sized after the artificial arcs are added, so their indices fit too. All
    // potentials start at 0, which is valid because every residual cost is made non-negative
    // below.
    potential = new int[nodeCount];
    flow = new int[edgeCount];

    int[] excess = new int[nodeCount];
    Edge[] pred = new Edge[nodeCount];
    int[] rCap = new int[edgeCount];
    int[] rCost = new int[edgeCount];
    int[] bCap = new int[edgeCount];

    nodes = graph.nodes();
    while (nodes.ok()) {
      int index = nodes.node().index();
      int value = supply[index];
      int cap = Math.abs(value);
      if (cap > maxResources) {
        maxResources = cap;
      }
      excess[index] = value;
      nodes.next();
      if (abort) { break; }
    }

    edges = f_edges.edges();
    while (edges.ok()) {
      int index = edges.edge().index();
      // Integer.MAX_VALUE marks an artificial arc. Real edges never have it, because infinite
      // upper capacities were already replaced by infiniteCap.
      rCap[index] = Integer.MAX_VALUE;
      rCost[index] = maxPathCost;
      bCap[index] = Integer.MAX_VALUE;
      edges.next();
      if (abort) { break; }
    }

    EdgeList reversedEdges = new EdgeList(); // edges with negative cost, reversed for the computation
    edges = graph.edges();
    while (edges.ok()) {
      Edge edge = edges.edge();
      int index = edge.index();
      int index_j = edge.source().index();
      int index_h = edge.target().index();
      if (abort) { break; }
      // artificial arcs keep their values
      if (rCap[index] == Integer.MAX_VALUE) { edges.next(); continue; }

      rCap[index] = upperCap[index];
      rCost[index] = cost[index];
      // The lower bound is sent up front. It is moved from the source's excess to the target's,
      // and only the remaining capacity is left for the solver. It is added back to the flow in
      // step 5.
      if (lowerCap[index] != 0) {
        excess[index_j] -= lowerCap[index];
        excess[index_h] += lowerCap[index];
        rCap[index] -= lowerCap[index];
      }

      bCap[index] = rCap[index];

      // A negative-cost edge starts saturated and is reversed with the negated cost. Flow on the
      // reversed edge then means undoing part of that saturation, and all residual costs stay
      // non-negative.
      if (rCost[index] < 0) {
        reversedEdges.add(edge);
        excess[index_j] -= bCap[index];
        excess[index_h] += bCap[index];
        rCost[index] = - rCost[index];
        graph.reverseEdge(edge);
      }

      edges.next();
      if (abort) { break; }
    }

    // 3. costScale main loop
    int delta = 1;
    // The first delta is the smallest power of two above maxResources * edgeCount / nodeCount².
    // With 100, 20 and 5 that is 80, so delta starts at 128.
    int upperDelta = (maxResources * edgeCount) / (nodeCount * nodeCount);
    while (delta <= upperDelta) { delta *= 2; if (abort) { break; } }

    while (delta > 0) {
      statistics.scalings++;

      // convert phase
      edges = graph.edges();
      if (abort) { break; }

      while (edges.ok()) {
        Edge edge = edges.edge();
        int index = edge.index();
        int index_j = edge.source().index();
        int index_h = edge.target().index();
        int reducedCost = rCost[index] + potential[index_j] - potential[index_h];
        if (abort) { break; }
        // This step restores non-negative reduced costs on all arcs usable at this delta. Forward
        // arcs with negative reduced cost are saturated, and arcs with positive reduced cost are
        // emptied. The moved amounts are booked as excess at both ends.
        if ((bCap[index] >= delta) && (reducedCost < 0)) {
          excess[index_h] += bCap[index];
          excess[index_j] -= bCap[index];
          flow[index] = rCap[index];
          bCap[index] = 0;

        } else if ((flow[index] >= delta) && (reducedCost > 0)) {
          excess[index_j] += flow[index];
          excess[index_h] -= flow[index];
          flow[index] = 0;
          bCap[index] = rCap[index];
        }

        edges.next();
        if (abort) { break; }
      }

      // augment phase
      nodes = graph.nodes();
      while (nodes.ok()) {
        Node node0 = nodes.node();
        Node node1;
        if (abort) { break; }
        // Augmentation continues from this node until its excess drops below delta, or until no
        // deficit node is reachable.
        while (excess[node0.index()] >= delta) {
          statistics.augmentations++;
          Node sj = findPath(node0, delta, rCost, bCap, flow, excess, pred);
          if (abort) { break; }
          if (sj == null) { break; } // augmentation has to be stopped

          Node si = node0;
          // The amount sent is the smallest of three values: the start node's excess, the residual
          // capacity of every path arc, and the end node's deficit.
          int bottleneckCap = excess[si.index()];
          node1 = sj;
          do {
            if (node1 == node0) { break; }
            Edge edge = pred[node1.index()];
            int index = edge.index();
            int cap;
            // If the path entered this node at the edge's target, the edge was used forward and
            // its free capacity bCap limits the amount. Otherwise it was used backward, and its
            // current flow limits it.
            if (node1 == edge.target()) {
              cap = bCap[index];
              node1 = edge.source();
            } else {
              cap = flow[index];
              node1 = edge.target();
            }
            if (cap < bottleneckCap) { bottleneckCap = cap; }
          } while (! abort);
          if (bottleneckCap > -excess[sj.index()]) {
            bottleneckCap = -excess[sj.index()];
          }

          node1 = sj;
          do {
            if (node1 == node0) { break; }
            Edge edge = pred[node1.index()];
            int index = edge.index();
            if (node1 == edge.target()) {
              flow[index] += bottleneckCap;
              bCap[index] -= bottleneckCap;
              node1 = edge.source();
            } else {
              flow[index] -= bottleneckCap;
              bCap[index] += bottleneckCap;
              node1 = edge.target();
            }
          } while (! abort);

          excess[si.index()] -= bottleneckCap;
          excess[sj.index()] += bottleneckCap;

          if (abort) { break; }
        } // while excess[node0] >= delta

        nodes.next();
        if (abort) { break; }
      } // while still a supply to process

      delta /= 2;
      if (abort) { break; }
    }

    // 4. restore the reversed edges and their flows
    edges = reversedEdges.edges();
    while (edges.ok()) {
      int index = edges.edge().index();
      Edge edge = edges.edge();
      if (abort) { break; }
      // A reversed edge's flow counts what was taken back from the initial saturation. With rCap
      // 10 and 3 units on the reversed edge, the original edge carries 7.
      flow[index] = rCap[index] - flow[index];
      graph.reverseEdge(edge);
      edges.next();
      if (abort) { break; }
    }

    // the flow is feasible iff no artificial arc carries flow
    boolean f_isleer = true;
    int flags = 0;
    edges = f_edges.edges();
    while (edges.ok()) {
      flags = flow[edges.edge().index()];
      if (abort) { break; }
      if (flags != 0) { f_isleer = false; }
      edges.next();
      if (abort) { break; }
    }

    // The artificial arcs are removed before the exception below, so the caller's graph always
    // gets back its original edge set.
    edges = f_edges.edges();
    while (edges.ok()) {
      Edge edge = edges.edge();
      graph.removeEdge(edge);
      edges.next();
      if (abort) { break; }
    }

    if (! f_isleer) {
      throw new RuntimeException("Internal error: no feasible flow found!");
    }

    // 5. store the flows and sum up the total cost
    int cost_sum = 0;
    int maxdist = Integer.MAX_VALUE; // calculate maxdist
    edges = graph.edges();
    while (edges.ok()) {
      Edge edge = edges.edge();
      int index = edge.index();
      // Step 5 adds the lower capacities back to the flows. The cost is summed with the original
      // signed costs.
      flow[index] += lowerCap[index]; // add back the lower capacities
      cost_sum += (flow[index] * cost[index]);
      if (abort) { break; }
      flows.setInt(edge, flow[index]);

      edges.next();
      if (abort) { break; }
    }

    // 6. normalized node potential
    for (int index = 0; index < nodeCount; index++) {
      // Potentials are shifted so that the smallest becomes 0. For example, -5, -2 and 0 become 0,
      // 3 and 5.
      if (potential[index] < maxdist) {
        maxdist = potential[index];
      }
      if (abort) { break; }
    }

    if (potentials != null) { // putting potentials into the nodemap
      nodes = graph.nodes();
      while (nodes.ok()) {
        Node node = nodes.node();
        potentials.setInt(node, potential[node.index()] - maxdist);
        nodes.next();
        if (abort) { return cost_sum; }
      }
    }

    // check for remaining negative cost cycles
    if (checkCycles) {
      int[] branches = new int[nodeCount];
      int index = 0;
      while (index < nodeCount) {
        if (abort) { return branches[index]; }
        // Nodes already reached by an earlier check are skipped. Only unreached nodes start a new
        // search.
        if ((branches[index] == 0) &&
            (! verifyPotential(index, branches))) {
          throw new RuntimeException("Internal error: negative cost cycle found!");
        }

        index++;
        if (abort) { break; }
      }
    }

    statistics.recordTime();
    return cost_sum;
  }

  /**
   * Solves the minimum cost flow problem. The lower capacities are taken from the map
   * created by <code>graph.createEdgeMap()</code>.
   * @param graph The underlying graph to work on.
   * @param uCapMap The upper capacities of the edges.
   * @param costMap The costs of the edges.
   * @param nSupplyMap The supply/demand of the nodes. Provide positive values for suppliers and
   * negative ones for demands. The total sum of the node supplies should be 0.
   * @param flows The map to store the resulting flow values.
   * @param potentials The map to store the node potentials, may be <code>null</code>.
   * @return The total minimum cost incurred.
   */
  public int solveFromDefaultSource(Graph graph, DataMap uCapMap, DataMap costMap,
                                    DataMap nSupplyMap, EdgeSet flows, NodeMap potentials) {
    EdgeSet lCapMap = graph.createEdgeMap();
    try {
      return solve(graph, lCapMap, uCapMap, costMap, nSupplyMap, flows, potentials);
    } finally {
      graph.disposeEdgeMap(lCapMap);
    }
  }

  /**
   * Solves the minimum cost flow problem between <code>source</code> and <code>sink</code>.
   * The amount computed by <code>MinCostFlow2</code> is used as supply of the source and as
   * demand of the sink, then <code>solveFromDefaultSource</code> is run.
   * @param graph The underlying graph to work on.
   * @param source The source <code>Node</code> of the flow.
   * @param sink The sink <code>Node</code> of the flow.
   * @param uCapMap The upper capacities of the edges.
   * @param costMap The costs of the edges.
   * @param flows The map to store the resulting flow values.
   * @param potentials The map to store the node potentials, may be <code>null</code>.
   * @return The total minimum cost incurred.
   */
  public int solveForPair(Graph graph, Node source, Node sink, DataMap uCapMap,
                          DataMap costMap, EdgeSet flows, NodeMap potentials) {

    // The value returned here is used as the source's supply and, negated, as the sink's demand,
    // so the supplies sum to zero. The flows it writes are overwritten by the following solve.
    int cost = MinCostFlow2.minCostPath(graph, source, sink, uCapMap, flows);
    NodeMap supplies = graph.createNodeMap();
    supplies.setInt(source, cost);
    supplies.setInt(sink, -cost);
    try {
      return solveFromDefaultSource(graph, uCapMap, costMap, supplies, flows, potentials);
    } finally {
      graph.disposeNodeMap(supplies);
    }
  }

  //#######################################
  //# HELPERS
  //#######################################

  private void initialize(Graph graph, DataMap lowerCapMap,
                          DataMap upperCapMap, DataMap costMap, DataMap nSupplyMap) {
    boolean abort = FixedSizeNodeSplitter.abortFlag;

    this.graph = graph;
    this.edgeCount = graph.edgeCount();
    this.nodeCount = graph.nodeCount();
    this.lowerCap = new int[edgeCount];
    this.upperCap = new int[edgeCount];
    this.cost = new int[edgeCount];
    this.supply = new int[nodeCount];
    this.dist = new int[nodeCount];
    this.heap = new Heap(nodeCount);
    this.labels = new Label[nodeCount];
    this.scanned = new int[nodeCount];

    int supplySum = 0;
    // infiniteCap is one more than the total positive supply, so it exceeds any amount one edge
    // can need. For supplies 3, 4 and -7 it is 8.
    this.infiniteCap = 1;

    NodeCursor nodes = graph.nodes();
    while (nodes.ok()) {
      Node node = nodes.node();
      int index = node.index();
      labels[index] = new Label(node, index);
      supply[index] = nSupplyMap.getInt(node);
      supplySum += supply[index];
      if (abort) { break; }
      if (supply[index] > 0) {
        infiniteCap += supply[index];
      }
      nodes.next();
      if (abort) { break; }
    }
    // An unbalanced supply only prints a warning here; solving still proceeds.
    if (supplySum != 0) {
      System.err.println("Warning: supply constraint broken!");
    }

    EdgeCursor edges = graph.edges();
    while (edges.ok()) {
      Edge edge = edges.edge();
      int index = edge.index();
      cost[index] = costMap.getInt(edge);
      if (lowerCapMap != null) {
        lowerCap[index] = lowerCapMap.getInt(edge);
      }
      upperCap[index] = upperCapMap.getInt(edge);

      // Both capacities must be non-negative, and the lower capacity must not exceed the upper
      // one. The check uses the values before infinite capacities are converted.
      if ( (lowerCap[index] < 0) || (upperCap[index] < 0) ) {
        throw new GraphException("found negative capacity");
      }
      if (lowerCap[index] > upperCap[index]) {
        throw new GraphException("found lCap > uCap");
      }

      // convert inifinite capacities
      if (upperCap[index] == Integer.MAX_VALUE) {
        upperCap[index] = infiniteCap;
        if (lowerCap[index] == Integer.MAX_VALUE) {
          throw new GraphException("found infinite lCap");
        }
      }

      edges.next();
      if (abort) { break; }
    }
  }

  /**
   * Finds a shortest path on reduced costs from <code>si</code> to a node whose excess is
   * at most <code>-delta</code>, using only residual arcs of capacity at least
   * <code>delta</code>, and updates the potentials of the scanned nodes.
   * @return The end node of the path, or <code>null</code> if there is none.
   */
  private Node findPath(Node si, int delta,
                        int[] rCost, int[] residual, int[] flow,
                        int[] excess, Edge[] pred) {

    boolean abort = FixedSizeNodeSplitter.abortFlag;

    int index = 0;
    while (index < nodeCount) {
      dist[index] = Integer.MAX_VALUE;
      index++;
      if (abort) { break; }
    }
    Node sj = null;

    dist[si.index()] = 0;
    heap.clear();
    heap.insert(0, labels[si.index()]);
    scannedCount = 0;

    while (! heap.isEmpty()) {
      statistics.extractMins++;
      Label min = heap.peek();
      heap.remove(min);
      Node node0 = min.node;
      int node_index = min.index;
      scanned[scannedCount++] = node_index;
      // The search stops at the first settled node with a deficit of at least delta. Only nodes
      // settled so far get new potentials.
      if (excess[node_index] <= -delta) { sj = node0; break; }

      int new_dist;
      // Adding this node's potential now and subtracting the neighbour's potential below yields
      // dist plus the arc's reduced cost. Backward arcs use the negated cost.
      int notDist = dist[node_index] + potential[node_index];
      Edge edge = node0.firstOutEdge();
      while (edge != null) {
        if (residual[edge.index()] >= delta) {
          int n_index = edge.target().index();
          new_dist = notDist - potential[n_index] + rCost[edge.index()];
          if (new_dist < dist[n_index]) {
            // A distance of Integer.MAX_VALUE means the node has never entered the heap, so it is
            // inserted rather than decreased.
            if (dist[n_index] == Integer.MAX_VALUE) {
              heap.insert(new_dist, labels[n_index]);
              if (abort) { heap.decreaseKey(labels[n_index], new_dist); }
            } else {
              heap.decreaseKey(labels[n_index], new_dist);
            }
            dist[n_index] = new_dist;
            pred[n_index] = edge;
          }
        }
        edge = edge.nextOutEdge();
      } // while leaving edges

      edge = node0.firstInEdge();
      while (edge != null) {
        if (flow[edge.index()] >= delta) {
          int n_index = edge.source().index();
          new_dist = notDist - potential[n_index] - rCost[edge.index()];
          if (new_dist < dist[n_index]) {
            if (dist[n_index] == Integer.MAX_VALUE) {
              heap.insert(new_dist, labels[n_index]);
              if (abort) { heap.decreaseKey(labels[n_index], new_dist); }
            } else {
              heap.decreaseKey(labels[n_index], new_dist);
            }
            dist[n_index] = new_dist;
            pred[n_index] = edge;
          }
        }
        edge = edge.nextInEdge();
      } // while entering edges

    } // while heap not empty

    if (sj != null) {
      int maxDist = dist[sj.index()];
      int scanIndex = scannedCount - 1;
      while (scanIndex >= 0) {
        index = scanned[scanIndex];
        // Each settled node's potential changes by dist minus the path end's dist, which is never
        // positive. This keeps the reduced costs of residual arcs non-negative for the next
        // search. Unsettled nodes keep their potentials.
        potential[index] += dist[index] - maxDist;
        scanIndex--;
        if (abort) { break; }
      }
    }

    return sj;
  }

  /**
   * Checks by Bellman-Ford relaxation on the residual graph, starting at the given node,
   * that no negative cost cycle is left. Every reached node is marked in <code>branches</code>.
   * @return <code>true</code> iff no negative cost cycle was found, <code>false</code> otherwise.
   */
  private boolean verifyPotential(int index, int[] branches) {

    boolean abort = FixedSizeNodeSplitter.abortFlag;

    // Bellman-Ford on the final residual graph with the original costs runs nodeCount rounds. A
    // forward arc exists while flow is below upperCap, and a backward arc with negated cost exists
    // while flow is positive.
    for (int i = 0; i < nodeCount; i++) {
      dist[i] = Integer.MAX_VALUE;
      if (abort) { break; }
    }

    dist[index] = 0;
    branches[index] = 1;

    EdgeCursor edges;
    for (int i=0, n=graph.nodeCount()-1; i<=n; i++) {
      if (abort) { break; }
      edges = graph.edges();
      while (edges.ok()) {
        Edge edge = edges.edge();
        int index_1 = edge.index();
        int index_S = edge.source().index();
        int index_T = edge.target().index();

        if (abort) { break; }
        if ((flow[index_1] < upperCap[index_1]) && (dist[index_S] != Integer.MAX_VALUE)) {
          int sumDist = dist[index_S] + cost[index_1];
          if (dist[index_T] > sumDist) {
            dist[index_T] = sumDist;
            branches[index_T] = 1;
          }
        }

        if ((flow[index_1] > 0) && (dist[index_T] != Integer.MAX_VALUE)) {
          int distST = dist[index_T] - cost[index_1];
          if (dist[index_S] > distST) {
            dist[index_S] = distST;
            branches[index_S] = 1;
          }
        }
        edges.next();
        if (abort) { break; }
      } // for all edges
    } // for all nodes - 1

    // If any arc can still shorten a distance after all rounds, a negative cost cycle is reachable
    // from the start node.
    edges = graph.edges();
    while (edges.ok()) {
      Edge edge = edges.edge();
      int index_1 = edge.index();
      int index_S = edge.source().index();
      int index_T = edge.target().index();
      int zahl = dist[index_S];
      if (abort) { return ((zahl & 1) != 0); }
      if ((zahl != Integer.MAX_VALUE) && (flow[index_1] < upperCap[index_1]) &&
          (dist[index_T] > dist[index_S] + cost[index_1])) {
        return false;
      }
      if ((dist[index_T] != Integer.MAX_VALUE) && (flow[index_1] > 0) &&
          (dist[index_S] > dist[index_T] - cost[index_1])) {
        return false;
      }
      edges.next();
      if (abort) { break; }
    }

    return true;
  }


  /**
   * Binary min-heap of labels, keyed by their distance.
   */
  static class Heap {
    /**
     * The heap is 1-based. Slot 0 holds a sentinel for siftUp, and slot count+1 receives a copy
     * for siftDown, so the array needs size + 2 entries.
     */
    private Label[] entries;
    private int count;

    Heap(int size) {
      entries = new Label[size + 2];
      count = 0;
    }

    public void insert(int cost, Label label) {
      count++;
      label.distance = cost;
      label.heapIndex = count;
      siftUp(count, label);
    }

    public void clear() {
      boolean abort = FixedSizeNodeSplitter.abortFlag;

      int index = 1;
      while (index <= count) {
        entries[index] = null;
        index++;
        if (abort) { return; }
      }
      count = 0;
    }

    public void siftUp(int index, Label label) {
      boolean abort = FixedSizeNodeSplitter.abortFlag;

      // The inserted label sits in slot 0 and its key is never greater than itself, so the loop
      // stops at the root without a bounds check.
      entries[0] = label;
      int father = index / 2;
      Label labVar = entries[father];
      while (labVar.distance > label.distance) {
        entries[index] = labVar;
        labVar.heapIndex = index;
        index = father;
        father = father >> 1;
        labVar = entries[father];
        if (abort) { return; }
      }
      entries[index] = label;
      label.heapIndex = index;
    }

    public void siftDown(int father, Label label) {
      boolean abort = FixedSizeNodeSplitter.abortFlag;

      int index = father << 1;
      // The last entry is copied one slot beyond count.
      entries[count + 1] = entries[count];
      while (index <= count) {
        Label index_1 = entries[index];
        if (abort) { return; }
        if ((index < count) && (entries[index + 1].distance < index_1.distance)) {
          index++;
          index_1 = entries[index];
        }
        if (label.distance <= index_1.distance) { break; }
        entries[father] = index_1;
        index_1.heapIndex = father;
        father = index;
        index = index << 1;
        if (abort) { break; }
      }
      entries[father] = label;
      label.heapIndex = father;
    }

    public void remove(Label label) {
      // The last entry fills the removed label's slot. It sifts down when its key is larger than
      // the removed one, and up otherwise.
      Label labVar = entries[count];
      entries[count] = null;
      count--;
      if (label != labVar) {
        if (labVar.distance > label.distance) {
          siftDown(label.heapIndex, labVar);
          if (! FixedSizeNodeSplitter.abortFlag) { return; }
        }
        siftUp(label.heapIndex, labVar);
      }
    }

    public void decreaseKey(Label label, int cost) {
      label.distance = cost;
      // The new key must not exceed the old one, because the label only moves upward.
      siftUp(label.heapIndex, label);
    }

    public Label peek() {
      return entries[1];
    }

    public boolean isEmpty() {
      return (count == 0);
    }

    public int size() {
      return count;
    }
  }

  /**
   * Heap entry of a node.
   */
  static class Label {
    int heapIndex;
    Node node;
    int distance;
    int index;

    Label(Node node, int index) {
      this.node = node;
      this.index = index;
    }
  }
}
