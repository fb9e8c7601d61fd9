package app.layout;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.cursor.ArraySorter2;
import app.cursor.SeededRandom;
import y.util.Maps;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import layout.grouping.ContainmentMap;

/**
 * Optimizes the positions of nodes relative to each other.
 *
 * The nodes of the graph are mapped to slots. Slots for which {@link NodeSlot#isFixed()} returns <code>true</code>
 * are placed freely, all other slots keep their relative order. The ordering minimizes the weighted sum of the
 * squared distances between connected slots by repeatedly swapping neighbouring slots. This is done for several
 * random starting orders and the best ordering found is kept.
 *
 * Parallel edges between slots are replaced by a single edge whose weight is the number of edges it represents.
 * Slots of nodes that belong to the same group are connected by edges with a larger weight.
 */
public class OrderingOptimizer {
  /**
   * Selects the edge weights: MODE_NONE only counts edges between slots, MODE_FIRST only adds
   * group penalties, and MODE_SECOND adds both. With any other value no edges are added, so every
   * order costs zero and no swap ever happens.
   */
  public static final byte MODE_NONE = 0;
  public static final byte MODE_FIRST = 1;
  public static final byte MODE_SECOND = 2;

  /**
   * Added once per group for each pair of slots that the group's children share. It is ten times
   * the weight of a single connecting edge.
   */
  private static final int CROSSING_WEIGHT = 10;
  /**
   * Weight of the first edge between two slots. Each further parallel edge adds 1.
   */
  private static final int DEFAULT_WEIGHT = 1;

  /**
   * Several graph nodes may share one slot object and are then moved together as one mini-node.
   */
  public static class NodeSlot {
    private int order;
    private boolean fixed;

    public NodeSlot(int order, boolean fixed) {
      this.order = order;
      this.fixed = fixed;
    }

    public int getOrder() {
      return order;
    }

    public void setOrder(int order) {
      this.order = order;
    }

    public boolean isFixed() {
      return fixed;
    }

    public void setFixed(boolean fixed) {
      this.fixed = fixed;
    }
  }

  /**
   * Runs five random starting orders and uses both kinds of weights.
   */
  public static void orderNodes(Graph graph, DataMap nodeOrder) {
    orderNodesWithPasses(graph, nodeOrder, 5, MODE_SECOND);
  }

  /**
   * Optimizes the order of the slots that <code>nodeOrder</code> assigns to the nodes of <code>graph</code>
   * and writes the best order found into these slots.
   * @param graph the graph to  reorder
   * @param nodeOrder the current/initial ordering of nodes
   * @param  maxPermutations number of runs to be done
   * @param mode which kinds of edge weights are used
   */
  public static void orderNodesWithPasses(Graph graph, DataMap nodeOrder, int maxPermutations, int mode) {
    // Null arguments leave every slot unchanged. Nodes whose slot in nodeOrder is null take no
    // part.
    if (graph == null || nodeOrder == null) {
      return;
    }
    // build the mini-graph with multi-edges being replaced by one edge and a weight
    Graph miniGraph = new Graph();
    EdgeSet weight = miniGraph.createEdgeMap();
    // each mini-node belongs to a slot and is associated to the slot by this map
    NodeMap swimNode2Swimlane = miniGraph.createNodeMap();
    mapNodes(miniGraph, weight, graph, nodeOrder, swimNode2Swimlane, mode);
    // this array holds the best order found so far
    int[] bestOrderTable = new int[miniGraph.nodeCount()];
    // this array holds the order of the current run
    int[] orderTable = new int[miniGraph.nodeCount()];
    // the cost of the best order
    double minCost = Double.MAX_VALUE;
    // object for pseudo-randomly permuting the nodes
    SeededRandom random = new SeededRandom(7);
    // the movable nodes and the nodes that keep their relative order
    Node[] preOrdered;
    Node[] preFixed;
    // a map which tells us if a node is fixed
    NodeMap fixed = Maps.createBoolNodeMap(new boolean[miniGraph.nodeCount()]);
    NodeList movingNodes = new NodeList();
    NodeList unmovingNodes = new NodeList();
    {
      NodeCursor nodes = miniGraph.nodes();
      while(nodes.ok())
      {
        // get the current mini-node
        Node node = nodes.node();
        // distinguish between moving and non-moving nodes
        if(((NodeSlot) swimNode2Swimlane.get(node)).isFixed())
        {
          // the node may be placed freely
          movingNodes.add(node);
          // A slot whose isFixed() is true may move anywhere, so this map marks it false and the
          // swap loop may move it past any node.
          fixed.setBool(node, false);
        }
        else
        {
          // These slots keep their relative order. They are sorted by their current order below
          // and are never swapped with each other.
          unmovingNodes.add(node);
          fixed.setBool(node, true);
        }
        nodes.next();
      }
    }
    // create the initial pre-order
    preOrdered = movingNodes.toNodeArray();
    preFixed = unmovingNodes.toNodeArray();
    // sort the fixed-order-nodes by their order slots
    ArraySorter2.sort(preFixed, new Comparator() {
      // Sorts ascending by the current order value of the slot.
      public int compare(Object obj1, Object obj2) {
        NodeSlot slot1 = (NodeSlot) swimNode2Swimlane.get(obj1);
        NodeSlot slot2 = (NodeSlot) swimNode2Swimlane.get(obj2);
        if (slot1.getOrder() > slot2.getOrder()) {
          return 1;
        } else if (slot1.getOrder() < slot2.getOrder()) {
          return -1;
        } else {
          return 0;
        }
      }
    });
    // merge the ordered fixed nodes with the movable ones such that the relative order of the fixed nodes is kept
    Node[] test = mergeSequences(preOrdered, preFixed, random);
    // the outer loop runs until we have gone through the requested number of permutations
    for (int permutations = 0; permutations < maxPermutations; permutations++) {
      // initialize the order table with the current permutations
      for (int x = 0; x < test.length; x++) {
        // Position x of the sequence becomes the order of that mini-node, so orderTable always
        // mirrors test.
        orderTable[test[x].index()] = x;
      }
      // swap neighbours as long as this lowers the cost
      double cost = computeTotalCost(miniGraph, weight, orderTable);
      // Full passes repeat until one pass makes no swap. Each accepted swap lowers the cost by at
      // least 1, because the difference is a negative integer. The cost never drops below 0, so
      // the loop ends.
      boolean changed;
      do {
        changed = false;
        // Two neighbouring preserved-order nodes are never exchanged, and only neighbours are ever
        // swapped. Those nodes therefore cannot pass each other, and their relative order
        // survives.
        for (int i = 1; i < test.length; i++) {
          // skip positions that are occupied by two fixed nodes
          if ((fixed.getBool(test[i - 1])) &&
                  (fixed.getBool(test[i])))
            continue;
          double difference = computeSwapCost(test[i - 1], test[i], orderTable, weight);
          if (difference < 0) {
            // Keeps orderTable in step with the swap: the left node moves right by one and the
            // right node moves left by one.
            orderTable[test[i - 1].index()]++;
            orderTable[test[i].index()]--;
            Node temp = test[i - 1];
            test[i - 1] = test[i];
            test[i] = temp;
            // The cost is tracked incrementally instead of being recomputed with computeTotalCost.
            cost += difference;
            changed = true;
          }
        }
      } while (changed);
      // remember the current permutation as our best minimum if appropriate
      if (minCost > cost) {
        // Only a strictly lower cost replaces the best order, so on ties the earlier run is kept.
        for (int i = 0; i < orderTable.length; i++) {
          bestOrderTable[i] = orderTable[i];
        }
        minCost = cost;
      }
      // permute the pre-order to have a new testset starting point
      test = mergeSequences(preOrdered, preFixed, random);
    }
    // write the best order found back into the slots
    {
      // The orders written are dense, from 0 to n-1, and replace the previous order values. If
      // maxPermutations is 0 or less, no run happens and every slot gets order 0.
      NodeCursor continued = miniGraph.nodes();
      while(continued.ok())
      {
        Node node = continued.node();
        ((NodeSlot) swimNode2Swimlane.get(node)).setOrder(bestOrderTable[node.index()]);
        continued.next();
      }
    }
    // cleanup
    miniGraph.disposeNodeMap(swimNode2Swimlane);
    miniGraph.disposeEdgeMap(weight);
    miniGraph.clear();
  }

  // shuffles the first sequence and merges it randomly with the second one, whereby the relative order of the
  // elements of the second sequence is preserved
  private static Node[] mergeSequences(Node[] seq1, Node[] seq2, SeededRandom random) {
    // seq1 is shuffled in place, so preOrdered changes between runs. seq2 is only read.
    random.permute(seq1);
    // do the merge
    int index1 = 0;
    int index2 = 0;
    Node[] randomSequence = new Node[seq1.length + seq2.length];
    // stop running through the arrays as soon as both are exhausted
    int index3 = 0;
    while (index3 < randomSequence.length) {
      // If nextInt(n) draws from 0 to n-1, seq1 is taken with a chance equal to its share of the
      // elements still left; for example, 2 of 5 remaining gives 2/5. Once seq1 is exhausted the
      // draw is compared with 0 and seq2 is always taken.
      if (random.nextInt(seq1.length - index1 + seq2.length - index2) < seq1.length - index1) {
        randomSequence[index3] = seq1[index1++];
      } else {
        randomSequence[index3] = seq2[index2++];
      }
      index3++;
    }
    return randomSequence;
  }

  // builds the mapping between the slots of the original graph and the nodes of the mini-graph
  // and connects the mini-nodes by weighted edges
  private static void mapNodes(Graph miniGraph, EdgeSet weight, Graph graph, DataMap nodeOrder, NodeMap slotMap, int mode)
  {
    // Keyed by slot object, so all graph nodes that map to the same slot share one mini-node.
    // Nodes with a null slot get no mini-node.
    Map node2NodeMap = new HashMap();
    NodeCursor nc = graph.nodes();
    while (nc.ok())
    {
      Node node = nc.node();
      Object key = nodeOrder.get(node);
      if (key != null)
      {
        if (!node2NodeMap.containsKey(key))
        {
          Node mnode = miniGraph.createNode();
          node2NodeMap.put(key, mnode);
          // associate the mini-node with its slot
          slotMap.set(mnode, key);
        }
      }
      nc.next();
    }
    // Holds the edge for each slot pair at [lower index][higher index], so both weight passes add
    // to one shared edge per pair. Memory grows with the square of the slot count.
    Edge[][] matrix = new Edge[miniGraph.nodeCount()][miniGraph.nodeCount()];
    if ((mode == MODE_FIRST) || (mode == MODE_SECOND)) {
      addPenaltyWeights(graph, miniGraph, nodeOrder, node2NodeMap, weight, matrix);
    }
    if (mode == MODE_NONE || mode == MODE_SECOND) {
      addMultiEdgeWeights(graph, miniGraph, nodeOrder, node2NodeMap, weight, matrix);
    }
  }

  /**
   * Adds one edge per connected slot pair, weighted by the number of graph edges between them; for
   * example, three edges between slots A and B give weight 3. Edges with an end that has no slot,
   * or whose ends share a slot, are ignored.
   */
  private static void addMultiEdgeWeights(Graph graph, Graph miniGraph,
          DataMap nodeOrder, Map node2NodeMap,
          EdgeSet weight,
          Edge[][] matrix) {
    Node[] mnodes = miniGraph.getNodeArray();
    // go through the edges of the original graph
    Edge newEdge;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      Edge edge = ec.edge();
      // get the mNodes corresponding to the endpoints of the edge
      Object srcKey = nodeOrder.get(edge.source());
      Object tgtKey = nodeOrder.get(edge.target());
      if (srcKey == null || tgtKey == null)
        continue;
      Node sourceNode = (Node) node2NodeMap.get(srcKey);
      Node targetNode = (Node) node2NodeMap.get(tgtKey);
      if (sourceNode == targetNode)
        continue;
      // Edges always run from the lower to the higher mini-node index, so computeTotalCost counts
      // each pair once.
      int min = Math.min(sourceNode.index(), targetNode.index());
      int max = Math.max(sourceNode.index(), targetNode.index());
      // draw one edge between the mNodes, increment corresponding weight by 1
      if (matrix[min][max] == null) {
        newEdge = miniGraph.createEdge(mnodes[min], mnodes[max]);
        matrix[min][max] = newEdge;
        weight.setInt(newEdge, DEFAULT_WEIGHT);
      } else {
        newEdge = matrix[min][max];
        weight.setInt(newEdge, weight.getInt(newEdge) + 1);
      }
    }
  }

  /**
   * For each group node, ties every pair of distinct slots used by its direct non-group children
   * with CROSSING_WEIGHT. For example, children in slots A, B and C add 10 to AB, AC and BC. An
   * ungrouped graph gets no penalties.
   */
  private static void addPenaltyWeights(Graph graph, Graph miniGraph,
          DataMap nodeOrder, Map node2NodeMap,
          EdgeSet weight,
          Edge[][] matrix) {
    // penalty for separating the nodes of the same group
    if (!ContainmentMap.isGrouped(graph)) {
      return;
    }
    ContainmentMap hierarchy = new ContainmentMap(graph);
    NodeMap nodeDirty = miniGraph.createNodeMap();
    Edge newEdge;
    NodeList dirtyNodes;
    for (NodeCursor nc = graph.nodes(); nc.ok();) {
      Node child = nc.node();
      if (hierarchy.isGroupNode(child)) {
        // create the slot list
        dirtyNodes = new NodeList();
        for (NodeCursor cc = hierarchy.getChildren(child).nodes(); cc.ok();) {
          Node node = cc.node();
          if ((hierarchy.isGroupNode(node))) {
            cc.next();
            continue;
          }
          Object key = nodeOrder.get(node);
          if (key == null) {
            cc.next();
            continue;
          }
          // Never null here, because mapNodes created a mini-node for every non-null slot.
          Node mSource = (Node) node2NodeMap.get(key);
          // Two children in the same slot add that slot only once, so no self-edge is created.
          if (nodeDirty.getBool(mSource) == false) {
            dirtyNodes.add(mSource);
            nodeDirty.setBool(mSource, true);
          }
          cc.next();
        }
        Node[] nodes = dirtyNodes.toNodeArray();
        // A group whose children use fewer than two distinct slots produces no pair.
        for (int x = 0; x < nodes.length - 1; x++) {
          for (int y = x + 1; y < nodes.length; y++) {
            //let source be the node with the lower index and target the other one
            Node sourceNode = nodes[x].index() < nodes[y].index() ? nodes[x] : nodes[y];
            Node targetNode = nodes[x].index() < nodes[y].index() ? nodes[y] : nodes[x];
            if (matrix[sourceNode.index()][targetNode.index()] == null) {
              newEdge = miniGraph.createEdge(sourceNode, targetNode);
              matrix[sourceNode.index()][targetNode.index()] = newEdge;
              weight.setInt(newEdge, CROSSING_WEIGHT);
            } else {
              newEdge = matrix[sourceNode.index()][targetNode.index()];
              weight.setInt(newEdge, weight.getInt(newEdge) + CROSSING_WEIGHT);
            }
          }
        }
        // dispose the slot list
        for (NodeCursor cc = dirtyNodes.nodes(); cc.ok(); cc.next()) {
          // The marks are reset so the next group starts with a clean map.
          Node currentCursor = cc.node();
          nodeDirty.setBool(currentCursor, false);
        }
      }
      nc.next();
    }
    miniGraph.disposeNodeMap(nodeDirty);
  }

  /* computes the cost difference of swapping the two neighbouring nodes n1 and n2,
   * i.e. of moving n1 one position to the right and n2 one position to the left,
   * considering only the edges that touch n1 or n2
   */
  private static double computeSwapCost(Node n1, Node n2, int[] orderTable, DataMap weight) {
    // Expects n2 directly right of n1. For example, if n1 is at 3 with an edge of weight 2 to a
    // node at 0, the cost changes by 2*(16-9)=14. The edge between n1 and n2 is skipped because
    // their distance stays 1. Sums are truncated to int.
    int costChange = 0;
    int position1 = orderTable[n1.index()];
    int position2 = orderTable[n2.index()];
    for (EdgeCursor ac = n1.edges(); ac.ok(); ac.next()) {
      Edge currentEdge = ac.edge();
      int otherPosition = orderTable[currentEdge.opposite(n1).index()];
      if (otherPosition != position2) {
        costChange = (int) (costChange + weight.getInt(currentEdge) *
                (squaredDistance(position1 + 1, otherPosition) - squaredDistance(position1, otherPosition)));
      }
    }
    for (EdgeCursor ac = n2.edges(); ac.ok(); ac.next()) {
      Edge currentEdge = ac.edge();
      int otherPosition = orderTable[currentEdge.opposite(n2).index()];
      if (otherPosition != position1) {
        costChange = (int) (costChange + weight.getInt(currentEdge) *
                (squaredDistance(position2 - 1, otherPosition) - squaredDistance(position2, otherPosition)));
      }
    }

    return costChange;
  }

  // answers the cost of the specified ordering, defined as the weighted sum of the squared edge lengths
  private static double computeTotalCost(Graph graph, DataMap weight, int[] orderTable) {
    // Each edge is visited once, through the out-edges of its lower-index end.
    int pos;
    double tcl = 0.0;
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      pos = orderTable[node.index()];
      for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        tcl += weight.getInt(edge) * squaredDistance(pos, orderTable[edge.target().index()]);
      }
      nc.next();
    }

    return tcl;
  }

  private static double squaredDistance(int position1, int position2) {
    // Exact for integer positions as long as the square stays below 2^53.
    return Math.pow(Math.abs(position1 - position2), 2);
  }
}
