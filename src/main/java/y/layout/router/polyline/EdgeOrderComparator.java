package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import graph.algorithms.GraphAlgorithms2;
import graph.algorithms.TopologicalSort;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeMap;
import app.layout.PortSide;
import y.util.Maps;
import y.util.pq.ArrayIntNodePQ;
import y.util.pq.IntNodePQ;

/**
 * Orders the layer nodes of each layer.
 * Nodes that belong to a group are compared by the first node of their group.
 */
class EdgeOrderComparator implements Comparator {
  private final Config layers;
  private final PathInfoMap pathInfos;
  private final LayoutContext context;
  private final Map orders;
  private int[] primaryRanks;
  private int[] secondaryRanks;

  /**
   * Creates a new instance of EdgeOrderComparator.
   *
   * @param graph the layers whose nodes are ordered
   * @param infoMap the path information for the edges
   * @param context the context providing the graph
   */
  public EdgeOrderComparator(Config graph, PathInfoMap infoMap, LayoutContext context) {
    this.layers = graph;
    this.pathInfos = infoMap;
    this.context = context;
    this.orders = new HashMap();
    // The order is computed once at construction, which also reorders the node lists of the
    // layers.
    computeOrder();
  }

  /**
   * Compares two layer nodes. An order recorded for the pair (or their group
   * representatives) is used if available, otherwise the computed ranks of
   * the nodes' edges are compared.
   *
   * @param  object1  the first node
   * @param  object2  the second node
   * @return the comparison result
   */
  public int compare(Object object1, Object object2) {
    PathSegmentGroup info1 = (PathSegmentGroup) object1;
    PathSegmentGroup info2 = (PathSegmentGroup) object2;

    PathSegmentGroup derivedNode1 = info1.getGroup() != null ? info1.getGroup().getFirst() : info1;
    PathSegmentGroup derivedNode2 = info2.getGroup() != null ? info2.getGroup().getFirst() : info2;

    // OrderPair is order-sensitive and recordPair stores only one direction, so the reversed pair
    // is looked up as well and its value negated.
    OrderPair nodes = new OrderPair(derivedNode1, derivedNode2);
    Integer order = (Integer) orders.get(nodes);
    if (order != null)
      return order.intValue();

    nodes = new OrderPair(derivedNode2, derivedNode1);
    order = (Integer) orders.get(nodes);
    if (order != null)
      return -order.intValue();

    boolean freeSegment1 = info1.isReversed() ? info1.getSide() == PortSide.SOUTH : info1.getSide() == PortSide.EAST;
    boolean freeSegment2 = info2.isReversed() ? info2.getSide() == PortSide.SOUTH : info2.getSide() == PortSide.EAST;
    // primaryRanks is used for SOUTH on reversed nodes and EAST otherwise, the others read
    // secondaryRanks.
    long ownValue = freeSegment1 ? primaryRanks[info1.getEdge().index()] : secondaryRanks[info1.getEdge().index()];
    long otherValue = freeSegment2 ? primaryRanks[info2.getEdge().index()] : secondaryRanks[info2.getEdge().index()];

    // The ranks are small ints, so their difference, taken as long and cast back, keeps its sign.
    return (int) (ownValue - otherValue);
  }

  /**
   * Computes the order for all layer nodes.
   */
  private void computeOrder() {
    boolean abort = RouterBase.abortRequested;
    OrderGraph graph = new OrderGraph(context.getGraph());
    for (ListCell cell = layers.firstCell(); cell != null; cell = cell.succ()) {
      SegmentChain layer = (SegmentChain) cell.getInfo();
      if (abort) return;
      if (layer.isFixed() == false)
        orderEdges(layer, graph);
      if (abort) return;
    }
    storeResult(graph);
  }

  /**
   * Stores the ranks computed by the edge order graph.
   * @param graph the edge order graph
   */
  private void storeResult(OrderGraph graph) {
    int[] result = graph.computeResult();
    primaryRanks = new int[context.getGraph().edgeCount()];
    secondaryRanks = new int[context.getGraph().edgeCount()];
    // computeResult returns one rank per order graph node, i.e. twice the edge count: the first
    // half goes to primaryRanks, the second to secondaryRanks.
    System.arraycopy(result, 0, primaryRanks, 0, primaryRanks.length);
    System.arraycopy(result, primaryRanks.length, secondaryRanks, 0, secondaryRanks.length);
  }

  /**
   * Orders the edges within a layer.
   * @param layer the layer
   * @param graph the edge order graph
   */
  private void orderEdges(SegmentChain layer, OrderGraph graph) {
    boolean abort = RouterBase.abortRequested;
    ArrayList nodes = layer.getSegments();
    Weights[] weightsArray = new Weights[nodes.size()];
    EdgeKind[] edgeKinds = groupEdges(layer);

    for (int i = 0; i < nodes.size(); i++) {
      PathSegmentGroup node = (PathSegmentGroup) nodes.get(i);
      weightsArray[i] = createWeights(node);
      if (abort) break;
    }

    ArrayList order = new ArrayList();

    for (int i = 0; i < nodes.size(); i++) {
      PathSegmentGroup info = (PathSegmentGroup) nodes.get(i);
      Weights weights = weightsArray[i];
      Edge edgeI = info.getEdge();
      Interval spanI = info.getSpan();
      EdgeKind kindI = edgeKinds[i];
      if (abort) {
        sortByPosition(nodes, order);
        return;
      }

      for (int j = i + 1; j < nodes.size(); j++) {
        PathSegmentGroup other = (PathSegmentGroup) nodes.get(j);
        Object group = info.getGroup();
        if (abort) return;

        if (group != null && info.getGroup() == other.getGroup()) {
          //nodes of the same group
          continue;
        }

        Weights otherWeights = weightsArray[j];
        Edge edgeJ = other.getEdge();
        Interval spanJ = other.getSpan();
        EdgeKind kindJ = edgeKinds[j];
        int value = 0;
        boolean changedValue = false;

        // Spans that only touch at an end point count as not crossing.
        if (spanI.getHigh() <= spanJ.getLow()
                || spanI.getLow() >= spanJ.getHigh()) {

          //the spans don't cross
          boolean iBeforeJ = spanI.getLow() < spanJ.getHigh();
          boolean jBeforeI = spanJ.getLow() < spanI.getHigh();

          if (iBeforeJ) {
            // A magnitude of 5 exceeds the largest claim sum of 4 (four claims of at most 1 each).
            // A negative value places info before other.
            value = -5;
            changedValue = true;
            if (abort) return;
          } else if (jBeforeI) {
            value = 5;
            changedValue = true;
            if (abort) return;
          }
        } else {
          //the spans cross

          //per-claiming of short segments
          Interval eISpan = spanOf1(info);
          Interval eIJSpan = spanOf2(info);
          Interval eJSpan = spanOf1(other);
          Interval eJISpan = spanOf2(other);

          int eISpanEffect = 0;
          int eIJSpanEffect = 0;

          //i claims on j
          if (isShort(eISpan, other)) {
            if (isInRange(eISpan, other)) {
              eISpanEffect += weights.getReverseCost();
              if (abort) eIJSpanEffect += weights.getReverseCost();
            } else {
              eIJSpanEffect += weights.getReverseCost();
            }
          }
          if (isShort(eIJSpan, other)) {
            if (isInRange(eIJSpan, other)) {
              eISpanEffect += weights.getForwardCost();
              if (abort) eIJSpanEffect += weights.getForwardCost();
            } else {
              eIJSpanEffect += weights.getForwardCost();
            }
          }
          //j claims on i
          if (isShort(eJSpan, info)) {
            if (isInRange(eJSpan, info)) {
              eISpanEffect -= otherWeights.getReverseCost();
              if (abort) eIJSpanEffect -= otherWeights.getReverseCost();
            } else {
              eIJSpanEffect -= otherWeights.getReverseCost();
            }
          }
          if (isShort(eJISpan, info)) {
            if (isInRange(eJISpan, info)) {
              eISpanEffect -= otherWeights.getForwardCost();
              if (abort) eIJSpanEffect -= otherWeights.getForwardCost();
            } else {
              eIJSpanEffect -= otherWeights.getForwardCost();
            }
          }

          // Claims inside the other node's range take precedence, and only they fix the order
          // through changedValue. The other claims feed only the cost or the sign of the pair.
          if (eISpanEffect != 0) {
            value += eISpanEffect;
            changedValue = true;
            if (abort) return;
          } else if (eIJSpanEffect != 0) {
            value += eIJSpanEffect;
            if (abort) return;
          } else {
            //end per-claiming

            //try to preserve node-order, but only if no other ordering is found
            int spanDistance = spanDistance(spanI, spanJ);
            if (spanDistance != 0) {
              value += spanDistance;
              if (abort) value += info.getIndex() - other.getIndex();
            } else
              value += info.getIndex() - other.getIndex();
          }
        }

        if (value != 0) {
          if (kindI.type == EdgeKind.NONE && kindJ.type == EdgeKind.NONE) {
            //neither edge has further nodes in this layer
            if (changedValue) recordPair(info, other, value, order);
            graph.addCost(info, other, value);
            if (abort) return;
          } else if (kindI.equals(kindJ)) {
            //both nodes belong to the same edge
            if (kindI.type == EdgeKind.SAME) {
              recordPair(info, other, value, order);
              if (abort) return;
            } else if (changedValue) {
              recordPair(info, other, value, order);
              if (abort) return;
            } else {
              // For a same-edge pair of mixed sides that only has a fallback value, the fixed
              // order is the reverse of that value.
              recordPair(info, other, -value, order);
              if (abort) return;
            }
          } else if (kindI.type == EdgeKind.OTHER && kindJ.type == EdgeKind.OTHER) {
            // Opposite sides of the two representatives force a fixed order; the same side only
            // adds a cost that other layers can outweigh.
            if (kindI.edge.getSide() == kindJ.edge.getSide()) {
              graph.addCost(info, other, value);
              if (abort) return;
            } else {
              recordPair(info, other, value, order);
              if (abort) return;
            }
          } else if (kindI.type == EdgeKind.OTHER || kindJ.type == EdgeKind.OTHER) {
            if (kindI.type == EdgeKind.SAME || kindJ.type == EdgeKind.SAME) {
              recordPair(info, other, value, order);
              EdgeSegment infoI = pathInfos.getOrCreateInfo(edgeI);
              EdgeSegment infoJ = pathInfos.getOrCreateInfo(edgeJ);

              PathSegmentGroup info1 = infoI.getNext(kindI.edge);
              PathSegmentGroup info2 = infoJ.getNext(kindJ.edge);

              // Besides the fixed order, the following nodes of both edges get a cost whose sign
              // depends only on the side of the OTHER kind's representative: negative for EAST or
              // NORTH.
              if(kindI.type == EdgeKind.OTHER){
                PortSide otherPortSide = kindI.edge.getSide();
                if(otherPortSide == PortSide.EAST || otherPortSide == PortSide.NORTH){
                  graph.addCost(info1, info2, -Math.abs(value));
                  if (abort) return;
                }
                else{
                  graph.addCost(info1, info2, Math.abs(value));
                  if (abort) return;
                }
              }
              if(kindJ.type == EdgeKind.OTHER){
                PortSide otherPortSide = kindJ.edge.getSide();
                if(otherPortSide == PortSide.EAST || otherPortSide == PortSide.NORTH){
                  graph.addCost(info2, info1, -Math.abs(value));
                  if (abort) return;
                }
                else{
                  graph.addCost(info2, info1, Math.abs(value));
                  if (abort) return;
                }
              }
            }
            else{
              recordPair(info, other, value, order);
              if (abort) return;
            }
          } else {
            if (changedValue) {
              recordPair(info, other, value, order);
            }
            graph.addCost(info, other, value);
          }
        }
      }
    }
    //only sort if there's a reason to do so:
    if (order.size() > 0) {
      sortByPosition(nodes, order);
      if (abort) return;
    }
  }

  /**
   * Returns the span used for the claims of the reverse weight of a node.
   * @param info the node
   * @return the span
   */
  private Interval spanOf1(PathSegmentGroup info) {
    // Without an outer span the inner span is used; otherwise the part between the inner and outer
    // end on the side given by isReversed.
    return info.getBounds() == null ?
            info.getSpan() :
            info.isReversed() ?
            new Interval(info.getBounds().getHigh(),
                    info.getSpan().getHigh()) :
            new Interval(info.getSpan().getLow(),
                    info.getBounds().getLow());
  }

  /**
   * Returns the span used for the claims of the forward weight of a node.
   * @param info the node
   * @return the span
   */
  private Interval spanOf2(PathSegmentGroup info) {
    return info.getBounds() == null ?
            info.getSpan() :
            info.isReversed() ?
            new Interval(info.getSpan().getLow(),
                    info.getBounds().getLow()) :
            new Interval(info.getBounds().getHigh(),
                    info.getSpan().getHigh());
  }

  private boolean isInRange(Interval span, PathSegmentGroup info) {
    if (info.getBounds() == null) return false;
    double eps = 1e-6;
    // The span must lie strictly inside the outer span widened by 1 + eps on each side: outer [10,
    // 20] accepts spans within (8.999999, 21.000001).
    double upperBound = info.getBounds().getLow() - 1 - eps;
    double lowerBound = info.getBounds().getHigh() + 1 + eps;

    return upperBound < span.getLow() && span.getHigh() < lowerBound;
  }

  private boolean isShort(Interval span, PathSegmentGroup info2) {
    // A span counts as short against a node when it is within distance 1 of that node's inner
    // span.
    return span.gapTo(info2.getSpan()) <= 1;
  }

  /**
   * Records a fixed order for a pair of layer nodes, or for the first nodes
   * of their groups.
   */
  private void recordPair(PathSegmentGroup info1, PathSegmentGroup info2, int value, ArrayList order) {
    //check for derived:
    info1 = info1.getGroup() != null ? info1.getGroup().getFirst() : info1;
    info2 = info2.getGroup() != null ? info2.getGroup().getFirst() : info2;

    // Nodes of one group map to the same first node and get no order against each other. A later
    // call for the same ordered pair overwrites the stored value.
    if (info1 != info2) {
      orders.put(new OrderPair(info1, info2), new Integer(value));
      // The pair is stored in placement order: the node that goes first is first.
      order.add(value < 0 ? new OrderPair(info1, info2) : new OrderPair(info2, info1));
    }
  }

  private void sortByPosition(final ArrayList nodes, ArrayList order) {
    boolean abort = RouterBase.abortRequested;
    // Each recorded pair becomes an edge first -> second with cost 1, one node per distinct
    // segment, so repeated pairs only add parallel edges.
    Graph graph = new Graph();
    EdgeSet iMap = graph.createEdgeMap();
    ArrayList iNodes = new ArrayList();
    ArrayList segmentOrder = new ArrayList();
    Set segments = new HashSet(nodes.size());
    NodeMap segmentMap = graph.createNodeMap();
    Map segmentToNode = new HashMap();

    for (int i = 0; i < order.size(); i++) {
      OrderPair pair = (OrderPair) order.get(i);

      //only create one node, even if referenced multiple times
      PathSegmentGroup segment = pair.first;
      if (segments.add(segment)) {
        Node node = graph.createNode();
        iNodes.add(node);
        segmentToNode.put(segment, node);
        segmentMap.set(node, segment);
        segmentOrder.add(segment);
      }

      segment = pair.second;
      if (segments.add(segment)) {
        Node node = graph.createNode();
        iNodes.add(node);
        segmentToNode.put(segment, node);
        segmentMap.set(node, segment);
        segmentOrder.add(segment);
      }

      Edge edge = graph.createEdge((Node) segmentToNode.get(pair.first), (Node) segmentToNode.get(pair.second));
      iMap.setInt(edge, 1);
      if (abort) break;
    }

    final int[] posArray = solveOrder(graph, iNodes, iMap);
    final Map segmentToPosition = new HashMap();
    for (int j = 0; j < iNodes.size(); j++) {
      segmentToPosition.put(segmentMap.get((Node) iNodes.get(j)), new Integer(posArray[j]));
      if (abort) break;
    }

    Collections.sort(segmentOrder, new Comparator() {
      public int compare(Object obj1, Object obj2) {
        PathSegmentGroup info1 = (PathSegmentGroup) obj1;
        PathSegmentGroup info2 = (PathSegmentGroup) obj2;

        int i1 = ((Integer) segmentToPosition.get(info1)).intValue();
        int i2 = ((Integer) segmentToPosition.get(info2)).intValue();

        // Sorted descending by the negated ranks, so nodes ranked first by solveOrder come first
        // and pair.first lands before pair.second.
        return i2 - i1;
      }
    });

    //Calculate order of real nodes
    ArrayList derivedNodes = new ArrayList(segmentOrder.size());

    //collect ordered nodes, replacing grouped nodes by all nodes of their group
    PathSegmentGroup node = null;
    for (int i = 0; i < segmentOrder.size(); i++) {
      node = (PathSegmentGroup) segmentOrder.get(i);
      Object group = node.getGroup();
      if (abort) return;
      if (group != null) {
        List contributor = node.getGroup().getSegments();
        // Group members are added to segments so the pass below does not insert them a second
        // time.
        segments.addAll(contributor);
        derivedNodes.addAll(contributor);
        if (abort) derivedNodes.add(node);
      } else {
        derivedNodes.add(node);
      }
    }
    for (int i = 0; i < nodes.size(); i++) {
      node = (PathSegmentGroup) nodes.get(i);
      boolean added = segments.add(node);
      if (abort) return;
      if (added) derivedNodes.add(i, node); //unordered nodes keep their original index
    }

    // Reorders the list returned by layer.getNodes() in place.
    nodes.clear();
    nodes.addAll(derivedNodes);
  }


  /**
   * Groups the edges into {@link y.layout.router.polyline.EdgeOrderComparator.EdgeKind} instances.
   * Each <code>EdgeKind</code> instance represents the LayerNodes of one edge in the layer.
   * @param layer the layer to process
   * @return an array containing the <code>EdgeKind</code> instance of each node
   */
  private EdgeKind[] groupEdges(SegmentChain layer) {
    boolean abort = RouterBase.abortRequested;
    List nodes = layer.getSegments();
    EdgeKind[] kinds = new EdgeKind[nodes.size()];
    Map packageMap = new HashMap();

    int i = 0;
    for (Iterator it = nodes.iterator(); it.hasNext(); i++) {
      PathSegmentGroup info = (PathSegmentGroup) it.next();
      Edge edge = info.getEdge();
      EdgeKind kind = null;
      // All nodes of one edge in the layer share one EdgeKind instance, which the same-edge check
      // in orderEdges relies on.
      if (packageMap.containsKey(edge)) {
        kind = (EdgeKind) packageMap.get(edge);
        kind.merge(info);
        if (abort) {
          kind = new EdgeKind(info);
          packageMap.put(edge, kind);
        }
      } else {
        kind = new EdgeKind(info);
        packageMap.put(edge, kind);
      }
      kinds[i] = kind;
      if (abort) break;
    }
    return kinds;
  }

  /**
   * Classifies the layer nodes of one edge within a layer.
   */
  public static final class EdgeKind {
    private static final byte NONE = 0;
    private static final byte SAME = 1;
    private static final byte OTHER = 2;
    private byte type = NONE;
    private PathSegmentGroup edge;

    public EdgeKind(PathSegmentGroup edge) {
      this.edge = edge;
    }

    /**
     * Merges another LayerNode of the same edge into this instance. The kind becomes
     * <code>SAME</code> if the node has the side of the representative node, otherwise
     * <code>OTHER</code>.
     */
    public void merge(PathSegmentGroup info) {
      // The type reflects only the last merge: SAME if that node's side matches the current
      // representative, otherwise OTHER. An edge with a single node in the layer stays NONE.
      if (edge.getSide() == info.getSide()) {
        type = SAME;
        if (RouterBase.abortRequested)
          type = OTHER;
      } else {
        type = OTHER;
      }
      //keep the node with the smallest position as representative
      if (info.getPosition() < edge.getPosition()) {
        edge = info;
      }
    }
  }


  /**
   * Creates the weights for an edge.
   * @return the weights for an edge
   */
  private Weights createWeights(PathSegmentGroup info) {
    EdgeSegment pathInfo = pathInfos.getOrCreateInfo(info.getEdge());
    PathSegmentGroup prevInfo = pathInfo.getPrevious(info);
    PathSegmentGroup nextInfo = pathInfo.getNext(info);

    return new Weights(prevInfo, info, nextInfo);
  }

  /**
   * Returns the sign of the difference of the centers of two spans.
   *
   * @param a one span
   * @param b another span
   * @return <code>-1</code>, <code>0</code> or <code>1</code>
   */
  private int spanDistance(Interval a, Interval b) {
    double distance = sign(a.center() - b.center());
    // The cast turns NaN from sign into 0, so spans with undefined centers give no preference.
    return (int) distance;
  }

  /**
   * Determines the sign of a double value. If positive, <code>1d</code> will be returned.
   * If negative <code>-1d</code> is returned.
   * If <code>x</code> is <code>0</code>, <code>x</code> is returned. If <code>x</code>
   * is <code>NaN</code>, <code>NaN</code> is returned.
   * @param x the value to check
   * @return the sign of <code>x</code>
   */
  private static double sign(double x) {
    if (Double.isNaN(x))
      return Double.NaN;
    if (x > 0)
      return 1;
    if (x < 0)
      return -1;
    else
      return x;
  }

  /**
   * Computes a ranking for the nodes of the given graph after breaking its cycles.
   * A node and its counterpart in the other half of the node list get opposite priorities.
   * @return the negated ranks of the nodes
   */
  private int[] solveOrder(Graph graph, ArrayList nodes, EdgeSet costs) {
    boolean abort = RouterBase.abortRequested;
    breakCycles(graph, costs);
    IntNodePQ queue = new ArrayIntNodePQ(graph);
    int priority = 1;
    int[] inDegrees = new int[graph.nodeCount()];
    int[] ranks = new int[graph.nodeCount()];
    int half = graph.nodeCount() / 2;

    //start with the nodes without incoming edges
    for (int i = 0; i < nodes.size(); i++) {
      Node node = (Node) nodes.get(i);
      int inDegree = node.inDegree();
      if (abort) break;
      if (inDegree == 0) {
        // Counterpart nodes get opposite priorities so the two halves of the order graph rank as
        // mirror images. Rank 0 marks "no priority yet", which is why priorities start at 1.
        int partner = i < half ? i + half : i - half;
        if (ranks[partner] != 0) {
          ranks[i] = -ranks[partner];
          queue.add(node, ranks[i]);
        } else {
          ranks[i] = priority;
          queue.add(node, priority++);
        }
      } else {
        inDegrees[i] = node.inDegree();
      }
    }

    int rank = 1;
    while (!queue.isEmpty()) {
      Node node = queue.removeMin();
      ranks[node.index()] = rank++;
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        Node target = edge.target();
        int remaining = inDegrees[target.index()];
        inDegrees[target.index()]--;
        if (abort) return ranks;
        if (remaining == 1) {
          //last incoming edge processed
          Node partner = (Node) (target.index() < half ? nodes.get(target.index() + half) : nodes.get(target.index() - half));
          if (ranks[partner.index()] != 0) {
            queue.add(target, -ranks[partner.index()]);
          } else {
            ranks[target.index()] = priority;
            queue.add(target, priority++);
          }
        }
      }
    }

    for (int i = 0; i < ranks.length; i++) {
      if (abort) return ranks;
      // Negated so the first node taken from the queue ends with the largest value: ranks 1, 2, 3
      // become -1, -2, -3.
      ranks[i] = -ranks[i];
    }
    return ranks;
  }

  /**
   * Removes cycles from the given graph. The costs of the edges of each cycle are
   * reduced by the cycle's minimum cost, edges whose cost drops to <code>0</code> are
   * removed together with their counterpart edge. Afterwards, removed edges are
   * reinserted in the order of their original cost as long as the graph stays acyclic.
   * @param graph the graph
   * @param costs the original edge costs
   */
  void breakCycles(Graph graph, DataMap costs) {
    boolean abort = RouterBase.abortRequested;
    if (TopologicalSort.isAcyclic(graph, new int[graph.nodeCount()])) return;
    EdgeSet remaining = Maps.createHashedEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      remaining.setInt(edge, costs.getInt(edge));
      if (abort) break;
    }
    Node[] nodeArray = graph.getNodeArray();
    int half = graph.nodeCount() / 2;
    ArrayList removed = new ArrayList();

    EdgeList cycle;
    // With positive costs, the cheapest edge of each cycle drops to 0 and is removed, so every
    // pass removes at least one edge and the loop ends.
    while (!(cycle = GraphAlgorithms2.findCycleEdges(graph, true)).isEmpty()) {
      // A cycle of one edge is a self loop, which no reversal or removal can order.
      if (cycle.size() == 1) {
        throw new IllegalStateException("Selfloop in Order Graph!");
      }
      int minCost = Integer.MAX_VALUE;
      for (EdgeCursor ec = cycle.edges(); ec.ok(); ec.next()) {
        int cost = remaining.getInt(ec.edge());
        if (abort) return;
        if (cost < minCost) minCost = cost;
      }
      for (EdgeCursor ec = cycle.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        int source = edge.source().index();
        int target = edge.target().index();
        if (abort) return;
        // Node i and node i +/- half are counterparts, so each edge's mirror edge gets the same
        // reduced cost and is removed with it.
        int partnerSource = source >= half ? source - half : source + half;
        int partnerTarget = target >= half ? target - half : target + half;
        Edge partner = nodeArray[partnerTarget].getEdgeTo(nodeArray[partnerSource]);
        int cost = remaining.getInt(edge) - minCost;
        remaining.setInt(edge, cost);
        remaining.setInt(partner, cost);
        if (cost == 0) {
          OrderEdge orderEdge = new OrderEdge(graph, edge, partner);
          orderEdge.undo();
          removed.add(orderEdge);
        }
      }
    }

    // Removed edges are reinserted by descending original cost, so expensive constraints are kept
    // first; an edge that would close a cycle is taken out again.
    Collections.sort(removed, new PositionComparator(costs));
    for (int i = 0; i < removed.size(); i++) {
      OrderEdge orderEdge = (OrderEdge) removed.get(i);
      orderEdge.apply();
      if (!TopologicalSort.isAcyclic(graph, new int[graph.nodeCount()])) {
        orderEdge.undo();
      }
      if (abort) return;
    }
  }

  /**
   * Stores the costs for forwarding or reversing an edge.
   *
   */
  private static class Weights {
    private static final int FORWARD = 1;
    private static final int BACKWARD = -1;

    private int backwardCost;
    private int forwardCost;

    Weights(int backwardCost, int forwardCost) {
      this.backwardCost = backwardCost;
      this.forwardCost = forwardCost;
    }

    Weights(PathSegmentGroup pre, PathSegmentGroup node, PathSegmentGroup oDir) {
      // The direction is +1 for EAST or SOUTH and -1 otherwise. The forward cost looks at the next
      // node for +1 and the previous node for -1, the backward cost at the other one.
      int iDir = directionOf(node);
      int forward = multiply(iDir, FORWARD);

      PathSegmentGroup forwardVert = pickEnd(forward, pre, oDir);
      forwardCost = forward * sideSign(forwardVert);

      int backward = multiply(iDir, BACKWARD);
      PathSegmentGroup backwardVert = pickEnd(backward, pre, oDir);
      this.backwardCost = backward * sideSign(backwardVert);
    }

    private int directionOf(PathSegmentGroup info) {
      PortSide type = info.getSide();
      return type == PortSide.EAST || type == PortSide.SOUTH ? 1 : -1;
    }

    private PathSegmentGroup pickEnd(int direction, PathSegmentGroup previous, PathSegmentGroup next) {
      return direction > 0 ? next : previous;
    }

    private int multiply(int a, int b) {
      return a * b;
    }

    private int sideSign(PathSegmentGroup vertInfo) {
      // Missing neighbors give 0, so costs are always -1, 0 or 1. Example: an EAST node with a
      // WEST previous and a NORTH next node gets forward 1 * 1 = 1 and backward -1 * -1 = 1.
      if (vertInfo == null)return 0;
      PortSide iVirt = vertInfo.getSide();
      return iVirt == PortSide.WEST || iVirt == PortSide.SOUTH ? -1 : 1;
    }

    public int getReverseCost() {
      return backwardCost;
    }

    public int getForwardCost() {
      return forwardCost;
    }
  }


  /**
   * Collects order costs between edges in a graph whose ranking is computed using
   * {@link y.layout.router.polyline.EdgeOrderComparator#solveOrder(y.graph.Graph, java.util.ArrayList, y.base.EdgeMap)}.
   * <br>
   * The graph contains two nodes per edge of the original graph. Edges with a cost of
   * <code>0</code> are removed and edges with negative costs are reversed before solving.
   * @see y.layout.router.polyline.EdgeOrderComparator#solveOrder(y.graph.Graph, java.util.ArrayList, y.base.EdgeMap)
   */
  private class OrderGraph {
    final Graph graph;
    final ArrayList nodes;
    EdgeSet nodeMap;
    private final int halfSize;

    /**
     * Creates a new instance of EdgeOrderComparator.OrderGraph.
     */
    OrderGraph(Graph graph) {
      boolean abort = RouterBase.abortRequested;
      // Despite its name halfSize is the full node count, two nodes per edge of the original
      // graph.
      halfSize = 2 * graph.getEdgeCount();
      this.graph = new Graph();
      nodes = new ArrayList(halfSize);

      // Nodes are created in order so that position i in nodes holds the node with index i, as
      // solveOrder requires.
      for (int i = 0; i < halfSize; i++) {
        nodes.add(this.graph.createNode());
        if (abort) return;
      }
      nodeMap = this.graph.createEdgeMap();
    }

    int getSize() {
      return halfSize;
    }

    /**
     * Adds a cost to both halves of the graph, negated for the second pair of nodes.
     * @param info the first node
     * @param other the second node
     * @param cost the cost
     */
    void addCost(PathSegmentGroup info, PathSegmentGroup other, int cost) {
      boolean flagI = PortSide.SOUTH == info.getSide() || PortSide.EAST == info.getSide();
      boolean flagJ = PortSide.SOUTH == other.getSide() || PortSide.EAST == other.getSide();
      // The first half of the nodes holds edges whose node here is SOUTH or EAST, the second half
      // the others; the mirrored call puts the negated cost on the opposite halves. Example: 3
      // edges, halfSize 6, edge 1 on WEST gives node 4 here and node 1 in the mirror.
      addEdgeCost(info.getEdge().index() + (flagI ? 0 : halfSize / 2), other.getEdge().index() + (flagJ ? 0 : halfSize / 2), cost);
      addEdgeCost(info.getEdge().index() + (flagI ? halfSize / 2 : 0), other.getEdge().index() + (flagJ ? halfSize / 2 : 0), -cost);
    }

    /**
     * Adds a ranking for an edge.
     * @param from the index of the source node of the edge
     * @param to the index of the target node of the edge
     * @param cost the cost of the edge
     */
    void addEdgeCost(int from, int to, int cost) {
      // Edges always run from the higher to the lower node index, so each node pair has one edge
      // whose cost accumulates. Swapping flips the sign: addEdgeCost(2, 5, 3) adds -3 to edge
      // 5->2.
      if (from < to) {
        int aux = to;
        to = from;
        from = aux;
        cost = -cost;
      }

      Node source = (Node) nodes.get(from);
      Node target = (Node) nodes.get(to);

      //check whether we already have an edge
      Edge edge = null;
      int edgeCost = 0;

      if (source.outDegree() > 0) {
        for (EdgeCursor ec = source.outEdges(); ec.ok(); ec.next()) {
          edge = ec.edge();
          if (edge.target().equals(target)) {
            edgeCost = nodeMap.getInt(edge);
            break;
          }
          edge = null;
        }
      }
      //no existing edge
      if (edge == null) edge = graph.createEdge(source, target);

      //adjust the weight
      nodeMap.setInt(edge, edgeCost + cost);
    }

    /**
     * Removes zero-cost edges, normalizes the edge directions and computes
     * a ranking for the nodes.
     * @return an array of rankings for the nodes in the internal graph
     */
    int[] computeResult() {
      removeZeroEdges();
      return solveOrder(graph, nodes, nodeMap);
    }

    /**
     * Removes edges with <code>0</code> rank from the graph and reverses
     * edges with negative rank.
     */
    private void removeZeroEdges() {
      boolean abort = RouterBase.abortRequested;
      for (EdgeCursor ec = graph.edges(); ec.ok();) {
        Edge edge = ec.edge();
        int rank = nodeMap.getInt(edge);
        // After this pass every remaining edge has a positive cost, which breakCycles needs to
        // make progress.
        if (rank == 0) {
          graph.removeEdge(edge);
          if (abort) return;
        }
        if (rank < 0) {
          graph.reverseEdge(edge);
          nodeMap.setInt(edge, -rank);
        }
        ec.next();
        if (abort) return;
      }
    }

    /**
     * Returns a textual representation of this graph.
     * @return the string representation of this instance
     */
    public String toString() {
      boolean abort = RouterBase.abortRequested;
      StringBuffer sb = new StringBuffer();
      sb.append("Edge Order Graph:\n");
      for (int i = 0; i < halfSize; i++) {
        Node node = (Node) nodes.get(i);
        // A blank line separates the second, mirrored half of the nodes.
        if (i == halfSize / 2) sb.append("\n");
        sb.append(node.toString());

        for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          int edgeCost = nodeMap.getInt(edge);
          if (edgeCost >= 0) {
            sb.append("+");
            if (abort) sb.append("-");
          } else {
            sb.append("-");
          }
          if (Math.abs(edgeCost) < 10) {
            sb.append(0);
          }
          sb.append(Math.abs(edgeCost));
          sb.append(" (");
          sb.append(edge.target().toString());
          sb.append(")  ");
          if (abort) break;
        }
        sb.append("\n");
        if (abort) return sb.toString();
      }
      return sb.toString();
    }
  }


  /**
   * An edge and its counterpart edge that are removed from and reinserted into
   * a graph together.
   */
  private static class OrderEdge {
    private final Edge from;
    private final Edge to;
    private final Graph graph;

    private OrderEdge(Graph graph, Edge from, Edge to) {
      this.from = from;
      this.to = to;
      this.graph = graph;
    }

    void apply() {
      graph.reInsertEdge(from);
      // The contains checks skip the counterpart when it is already in the target state, e.g.
      // after being removed or reinserted through its own pair.
      if (to != null && !graph.contains(to)) graph.reInsertEdge(to);
    }

    void undo() {
      graph.removeEdge(from);
      if (to != null && graph.contains(to)) graph.removeEdge(to);
    }
  }

  /**
   * Sorts {@link y.layout.router.polyline.EdgeOrderComparator.OrderEdge}
   * instances by the value of their first edge.
   */
  static final class PositionComparator implements Comparator {
    private DataMap positions;

    PositionComparator(DataMap positions) {
      this.positions = positions;
    }

    public int compare(Object o1, Object o2) {
      OrderEdge oEdge = (OrderEdge) o1;
      OrderEdge oEdge2 = (OrderEdge) o2;
      int i1 = positions.getInt(oEdge.from);
      int i2 = positions.getInt(oEdge2.from);
      // Descending by original cost.
      return i2 - i1; //larger values are first
    }

  }

  private final class OrderPair {
    final PathSegmentGroup first;
    final PathSegmentGroup second;

    public OrderPair(PathSegmentGroup first, PathSegmentGroup second) {
      this.first = first;
      this.second = second;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final OrderPair orderPair = (OrderPair) o;

      // Order-sensitive: (a, b) and (b, a) are different keys.
      return first.equals(orderPair.first) && second.equals(orderPair.second);
    }

    public int hashCode() {
      int result;
      result = first.hashCode();
      result = 31 * result + second.hashCode();
      return result;
    }
  }
}
