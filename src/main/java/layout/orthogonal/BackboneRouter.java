/*
 * Connects the movable nodes of a bus to segment boxes and ties those segments together, using the
 * orthogonal router in the layouter chain for every path. For each movable bus node, an artificial
 * edge is added to every segment node and routed. The edges are then ranked by cost, and segment
 * nodes that few bus nodes pick are pruned until the remaining ones are shared often enough. Next,
 * each pair of remaining segments is joined by a routed edge, and only a least-cost spanning tree
 * of those edges is kept. Finally, the end legs are aligned to each segment's coordinate and every
 * segment node is split into one node per edge end. Each route call rebuilds the segment lookup
 * that cost computations read, and swaps several graph data providers in and out around the
 * routing passes.
 */
package layout.orthogonal;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.cursor.AbstractDataReader;
import app.cursor.ArraySorter2;
import app.cursor.GraphEditor;
import app.geometry.Point2;
import app.geometry.PointPath;
import y.graph.DataMap;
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
import app.layout.ChainedLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.PortCandidateSet;
import app.layout.PortConstraint2;
import layout.grouping.GroupingKeys;

/**
 * Helper class for SingleBusRouter that handles the construction of a routing path
 * between bus nodes and calls an OrthogonalEdgeRouter algorithm to perform
 * a detailed edge routing.
 */
class BackboneRouter {
  /**
   * Data key under which the set of edges to route is registered for the orthogonal router; both
   * the backbone pass and the connecting pass install their own edge set here and remove it
   * afterwards.
   */
  private static final String BACKBONE_KEY = "y.layout.router.SingleBusRouter.BACKBONE_SUBGRAPH_DPKEY";

  /**
   * Receives the selection settings, while the actual layout runs through coreLayouter so that the
   * whole chain is executed.
   */
  private final OrthogonalEdgeRouter orthogonalRouter;
  private final ChainedLayouter coreLayouter;

  /**
   * Maps each segment node to its SegmentBox; it is rebuilt by every route call, and edgeLength
   * reads it to find the reversal flag of a tree edge's target.
   */
  private Map nodeToRoute;
  /**
   * Cost per path point in edgeLength, so a route with more points costs more than a route of
   * equal length with fewer points.
   */
  private double spacing;
  /**
   * Threshold for pruning: pruning stops once the front segment node in the queue is the best
   * target of at least this many bus nodes.
   */
  private int minBackboneNodes;
  /**
   * Extra cost added to a tree edge whose target segment reports isReversed.
   */
  private double penalty;

  /**
   * Construction fails fast with IllegalArgumentException when no OrthogonalEdgeRouter can be
   * found in the given chain.
   */
  BackboneRouter(final ChainedLayouter coreLayouter) {
    this.coreLayouter = coreLayouter;
    this.orthogonalRouter = findOrthogonalRouter(coreLayouter);
    if (this.orthogonalRouter == null) {
      throw new IllegalArgumentException("No OrthogonalEdgeRouter set as core layouter.");
    }
  }

  double getSpacing() {
    return spacing;
  }

  void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  int getMinBackboneNodes() {
    return minBackboneNodes;
  }

  void setMinBackboneNodes(int minBackboneNodes) {
    this.minBackboneNodes = minBackboneNodes;
  }

  double getPenalty() {
    return penalty;
  }

  void setPenalty(double penalty) {
    this.penalty = penalty;
  }

  /**
   * Returns the nodes created by splitting the segment nodes. The edges list holds SegmentBox
   * entries, and segments whose node ends up with no edges are removed from this list during the
   * call.
   */
  NodeList route(final BusRouter.Bus bus, final List edges) {
    // The static abort flag is read once before it is reset; while it was set, the loops in this
    // class stop early or are skipped.
    final boolean wasAborted = OrthogonalEdgeRouter.abortFlag;
    orthogonalRouter.setAborted(false);

    final LayoutGraph layout = bus.getGraph();
    nodeToRoute = new HashMap();

    //nodes without id fall back to the node itself as id
    final DataMap oldNodeId = layout.getDataMap(GroupingKeys.nodeIdKey);
    // Wraps the node id provider so that any node without an id uses itself as id; the original
    // provider is put back after routing.
    if (oldNodeId != null) {
      layout.setData(GroupingKeys.nodeIdKey, new AbstractDataReader() {
        public Object get(Object dataHolder) {
          final Object nodeId = oldNodeId.get(dataHolder);
          return nodeId != null ? nodeId : dataHolder;
        }
      });
    }

    //set node track information
    final DataMap oldPortCandidates = layout.getDataMap(PortCandidateSet.DP_KEY);
    // The bus's node track map becomes the port-candidate provider, so the candidate sets stored
    // on segment nodes below are what the router sees; those entries are cleared and the old
    // provider restored once routing is done.
    final NodeMap nodeToTracks = bus.getNodeTracks();
    layout.setData(PortCandidateSet.DP_KEY, nodeToTracks);

    // A single id is shared by all candidates of all segments. For example, 3 movable nodes and 4
    // segments give id 7.
    final int candidateId = bus.getMovableNodes().size() + edges.size();
    for (final Iterator it = edges.iterator(); it.hasNext() && !wasAborted; ) {
      final SegmentBox segment = (SegmentBox)it.next();
      nodeToRoute.put(segment.getNode(), segment);
      nodeToTracks.set(segment.getNode(), createPortConstraints(segment, candidateId));
    }

    // The backbone runs first because it can drop segments from edges, so the connecting pass only
    // joins segments that are still in use.
    buildBackbone(bus, edges);
    insertCrossingBends(layout, edges);

    if (oldNodeId != null) {
      layout.setData(GroupingKeys.nodeIdKey, oldNodeId);
    }
    for (final Iterator it = edges.iterator(); it.hasNext() && !wasAborted; ) {
      final SegmentBox segment = (SegmentBox)it.next();
      nodeToTracks.set(segment.getNode(), null);
    }
    layout.removeData(PortCandidateSet.DP_KEY);
    if (oldPortCandidates != null) {
      layout.setData(PortCandidateSet.DP_KEY, oldPortCandidates);
    }

    // Alignment and splitting run after the port candidates are removed and work on the final
    // routed paths.
    alignBendSegments(layout, edges);
    //split nodes
    return splitEdgeNodes(layout, edges);
  }

  private void buildBackbone(final BusRouter.Bus bus, final List edges) {
    final boolean wasAborted = OrthogonalEdgeRouter.abortFlag;

    // With no segments there is nothing to connect, and the port constraint provider is left
    // untouched.
    if (edges.size() == 0) {
      return;
    }

    final LayoutGraph graph = bus.getGraph();

    //save port constraint information
    final DataMap oldPortConstraints = graph.getDataMap(PortConstraint2.PORT_CONSTRAINT_KEY);
    // Every artificial edge carries its bus node's tracks as port constraint through this map; the
    // previous provider is restored after routing.
    final EdgeSet edgeToTrack = graph.createEdgeMap();
    graph.setData(PortConstraint2.PORT_CONSTRAINT_KEY, edgeToTrack);

    //do the routing
    final NodeMap nodeToLevel = graph.createNodeMap();
    final EdgeSet edgeToTreeEdge = graph.createEdgeMap();
    final EdgeSet corePathEdges = graph.createEdgeMap();

    final EdgeList treeEdges = new EdgeList();

    final NodeList backboneNodes = new NodeList();

    //rank the segment nodes by their order in the list
    int level = 0;
    // Segments earlier in the list get higher levels. With 3 segments the levels are 3, 2 and 1,
    // and ties in both comparators below use this level.
    for (Iterator iterator = edges.iterator(); iterator.hasNext() && !wasAborted; ) {
      SegmentBox segment = (SegmentBox)iterator.next();
      Node node = segment.getNode();
      nodeToLevel.setInt(node, edges.size() - level);
      backboneNodes.add(node);
      level++;
    }

    //create artificial edges
    for (Iterator iterator = bus.getMovableNodes().iterator(); iterator.hasNext() && !wasAborted; ) {
      // Every movable bus node is joined to every segment node, so 2 bus nodes and 3 segments give
      // 6 edges. Each edge gets an EdgeEntry, which also registers the edge in the bus node's edge
      // list.
      BusRouter.BusNode busNode = (BusRouter.BusNode)iterator.next();
      for (NodeCursor nodeCursor = backboneNodes.cursor(); nodeCursor.valid(); nodeCursor.next()) {
        Node node = nodeCursor.node();

        Edge treeEdge = graph.createEdge(busNode.getNode(), node);
        treeEdges.add(treeEdge);
        edgeToTreeEdge.set(treeEdge, new EdgeEntry(treeEdge, busNode, nodeToLevel.getInt(node)));
        corePathEdges.setBool(treeEdge, true);
        edgeToTrack.set(treeEdge, busNode.getTracks());

        if (wasAborted) {
          break;
        }
      }
    }

    //use the same layouter instance to build the backbone
    orthogonalRouter.setSelectionMode(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
    // The router routes only the edges marked true in corePathEdges.
    orthogonalRouter.setSelectedEdgesKey(BACKBONE_KEY);
    graph.setData(BACKBONE_KEY, corePathEdges);

    // All segment nodes are hidden, then each one in turn is shown alone while the layout runs, so
    // every pass routes with only one segment node present.
    GraphEditor editor = new GraphEditor(graph);
    editor.hideNodes(backboneNodes.cursor());

    for (NodeCursor nodeCursor = backboneNodes.cursor(); nodeCursor.valid() && !wasAborted; nodeCursor.next()) {
      Node node = nodeCursor.node();
      editor.unhide(node);
      coreLayouter.doLayout(graph);
      editor.hide(node);
    }
    editor.unhideAll();
    graph.dispose(corePathEdges);

    //restore port constraint information
    graph.dispose(edgeToTrack);
    // Both temporary data keys are removed before the old port constraints come back, so later
    // passes do not route with the backbone tracks.
    graph.removeData(BACKBONE_KEY);
    graph.removeData(PortConstraint2.PORT_CONSTRAINT_KEY);
    if (oldPortConstraints != null) {
      graph.setData(PortConstraint2.PORT_CONSTRAINT_KEY, oldPortConstraints);
    }

    //compute priorities
    EdgeEntry entry;
    // Each edge's weight is its routed cost from edgeLength, including the reversal penalty of its
    // target segment.
    for (EdgeCursor edgeCursor = treeEdges.cursor(); edgeCursor.valid(); edgeCursor.next()) {
      Edge edge = edgeCursor.edge();
      entry = (EdgeEntry)edgeToTreeEdge.get(edge);

      double priority = edgeLength(graph, edge, false);
      entry.weight = priority;

      if (wasAborted) {
        break;
      }
    }

    //determine position of bus edges
    Comparator edgeComparator = new Comparator() {
      // Orders tree edges by ascending weight; equal weights are ordered by descending rank, so
      // the edge to the earlier segment in the list comes first.
      public int compare(Object o1, Object o2) {
        EdgeEntry entry1 = (EdgeEntry)edgeToTreeEdge.get(o1);
        EdgeEntry entry2 = (EdgeEntry)edgeToTreeEdge.get(o2);
        int cmp = 0;
        cmp = BusRouter.compareDoubles(entry1.weight, entry2.weight);
        if (cmp != 0) {
          return cmp;
        }
        return ArraySorter2.compare(entry2.rank, entry1.rank);
      }
    };
    // After sorting, each entry's cell is refreshed, because release unlinks the edge through that
    // cell.
    for (Iterator nodeIterator = bus.getMovableNodes().iterator(); nodeIterator.hasNext() && !wasAborted; ) {
      BusRouter.BusNode busNode = (BusRouter.BusNode)nodeIterator.next();
      busNode.sortEdges(edgeComparator);

      ListCell cell = busNode.getRightEdges().firstCell();
      while (cell != null) {
        ((EdgeEntry)edgeToTreeEdge.get(cell.getInfo())).position = cell;
        cell = cell.next();
        if (wasAborted) {
          break;
        }
      }
    }

    //determine neighbors
    final NodeMap nodeToBestNeighbor = graph.createNodeMap();   //<Node,Set<Node>>
    // Groups bus nodes by the segment node that their last right edge targets; each set holds the
    // bus nodes that picked that segment.
    for (Iterator nodeIterator = bus.getMovableNodes().iterator(); nodeIterator.hasNext() && !wasAborted; ) {
      BusRouter.BusNode busNode = (BusRouter.BusNode)nodeIterator.next();

      Node bestNode = busNode.getLastRightEdge().getTarget();
      Set nodeList = (Set)nodeToBestNeighbor.get(bestNode);
      if (nodeList == null) {
        nodeList = new HashSet();
        nodeToBestNeighbor.set(bestNode, nodeList);
      }
      nodeList.add(busNode.getNode());
    }

    //sort nodes to remove the most plausible ones first
    Comparator nodeComparator = new Comparator() {
      // Segment nodes that no bus node picked come first, then smaller sets, then lower levels.
      // The front of the queue is therefore the node that can be dropped with the least loss.
      public int compare(Object o1, Object o2) {
        int cmp = 0;
        final Set nodeSet1 = (Set)nodeToBestNeighbor.get(o1);
        final Set nodeSet2 = (Set)nodeToBestNeighbor.get(o2);
        cmp = nodeSet1 == null && nodeSet2 == null ? 0 : (nodeSet1 == null || nodeSet2 == null ? (nodeSet1 == null ? -1 : 1) :
            ArraySorter2.compare(nodeSet1.size(), nodeSet2.size()));
        return cmp != 0 ? cmp : ArraySorter2.compare(nodeToLevel.getInt(o1), nodeToLevel.getInt(o2));
      }
    };

    backboneNodes.sort(nodeComparator);

    // At least one segment node is always kept. For example, with a threshold of 2 and set sizes
    // none, 1 and 3, the first two nodes are dropped and the loop stops at the node whose set now
    // has 3 or more members.
    while (backboneNodes.size() > 1) {
      //take first node from the queue and determine priority
      Node node = backboneNodes.first();
      Set nodeList = (Set)nodeToBestNeighbor.get(node);

      // Stops as soon as the front node is shared by enough bus nodes; any node after it in the
      // sorted queue is also kept.
      if (nodeList != null && nodeList.size() >= minBackboneNodes) {
        break;
      }

      // The dropped node's set is emptied so that it no longer counts toward the ordering when the
      // queue is re-sorted.
      backboneNodes.removeFirst();
      if (nodeList != null) {
        nodeList.clear();
      }
      //drop node
      for (EdgeCursor edgeCursor = node.edges(); edgeCursor.valid(); edgeCursor.next()) {
        // Each removed edge also leaves its bus node's edge list through release.
        Edge edge = edgeCursor.edge();
        entry = (EdgeEntry)edgeToTreeEdge.get(edge);

        // This check must run before removal and release, because release changes which edge is
        // last. If the removed edge was the last one, the bus node is registered under the target
        // of its new last edge.
        boolean moveLastEdgeIncident = edge.equals(entry.candidate.getLastRightEdge());
        graph.removeEdge(edge);
        entry.release();
        if (moveLastEdgeIncident) {
          final Node bestNode = entry.candidate.getLastRightEdge().getTarget();
          nodeList = (Set)nodeToBestNeighbor.get(bestNode);
          if (nodeList == null) {
            nodeList = new HashSet();
            nodeToBestNeighbor.set(bestNode, nodeList);
          }
          nodeList.add(entry.candidate.getNode());
        }
        if (wasAborted) {
          break;
        }
      }

      //sort the remaining backbone nodes
      backboneNodes.sort(nodeComparator);
      // The queue is re-sorted every round because the set sizes change as bus nodes move to other
      // segments.
      if (wasAborted) {
        break;
      }
    }

    //fix identical paths
    final Map alignedPositions = new HashMap();
    // Maps each snapped start point of a last right edge to the bus node that owns it. When a
    // second bus node lands on an occupied point, the pair is passed to balancePair.
    for (Iterator nodeIterator = bus.getMovableNodes().iterator(); nodeIterator.hasNext() && !wasAborted; ) {
      BusRouter.BusNode busNode = (BusRouter.BusNode)nodeIterator.next();
      Point2 pos = BusRouter.snapPoint(graph.getSourcePoint(busNode.getLastRightEdge()));
      if (alignedPositions.containsKey(pos)) {
        balancePair(graph, new BusRouter.BusNode[]{
          (BusRouter.BusNode)alignedPositions.get(pos),
          busNode
        }, alignedPositions, edgeToTreeEdge);
        continue;
      }
      alignedPositions.put(pos, busNode);
    }
    // The temporary maps are disposed only after balancePair, because it reads the weights from
    // edgeToTreeEdge.
    graph.dispose(edgeToTreeEdge);
    graph.dispose(nodeToLevel);
    graph.dispose(nodeToBestNeighbor);

    //set the bus node positions and remove the remaining artificial edges
    for (Iterator nodeIterator = bus.getMovableNodes().iterator(); nodeIterator.hasNext() && !wasAborted; ) {
      BusRouter.BusNode busNode = (BusRouter.BusNode)nodeIterator.next();
      // Each bus node takes the snapped start of its chosen right edge as position; that edge links
      // it to the backbone, and its other artificial edges are removed.
      final Edge chosen = busNode.getLastRightEdge();
      busNode.setPosition(BusRouter.snapPoint(graph.getSourcePoint(chosen)));

      for (EdgeCursor edgeCursor = busNode.rightEdgeCursor(); edgeCursor.valid() && !wasAborted; edgeCursor.next()) {
        if (edgeCursor.edge() != chosen) graph.removeEdge(edgeCursor.edge());
      }
    }

    // Segments whose node lost every edge during pruning are deleted from the graph, from
    // nodeToRoute and from the caller's list through the iterator.
    for (Iterator it = edges.iterator(); it.hasNext() && !wasAborted; ) {
      SegmentBox segment = (SegmentBox)it.next();
      if (segment.getNode().degree() == 0) {
        nodeToRoute.remove(segment.getNode());
        graph.removeNode(segment.getNode());
        it.remove();
      }
    }
  }

  /**
   * A bus node is preserved when it reports a shared position or when every right edge starts at
   * its own point or at an already registered point. If both nodes are preserved, nothing is
   * trimmed. If only one is preserved, the other is trimmed. If neither is, the node with the
   * smaller slack is trimmed.
   */
  private static void balancePair(final LayoutGraph graph, final BusRouter.BusNode busNodes[], 
                                  final Map alignedPositions, final EdgeSet priorities) {
    final boolean wasAborted = OrthogonalEdgeRouter.abortFlag;

    final boolean preserve[] = new boolean[]{
      busNodes[0].sharesPosition() || allNeighborsResolved(graph, alignedPositions, busNodes[0]),
      busNodes[1].sharesPosition() || allNeighborsResolved(graph, alignedPositions, busNodes[1])
    };

    if (!preserve[0] || !preserve[1]) {
      if (!preserve[0] && !preserve[1]) {
        //trim the node with the smaller slack
        if (edgeSlack(busNodes[0], priorities) < edgeSlack(busNodes[1], priorities)) {
          trimIncidentEdges(graph, alignedPositions, busNodes[0]);
          if (wasAborted) {
            trimIncidentEdges(graph, alignedPositions, busNodes[1]);
          }
        } else {
          trimIncidentEdges(graph, alignedPositions, busNodes[1]);
        }
      } else if (!preserve[0]) {
        trimIncidentEdges(graph, alignedPositions, busNodes[0]);
      } else {
        trimIncidentEdges(graph, alignedPositions, busNodes[1]);
      }
    }

    //register the positions of the last edges of both nodes
    for (int i = 0; i < busNodes.length && !wasAborted; ++i) {
      final BusRouter.BusNode busNode = busNodes[i];
      alignedPositions.put(BusRouter.snapPoint(graph.getSourcePoint(busNode.getLastRightEdge())), busNode);
    }
  }

  /**
   * Slack is the weight of the edge at index 1 in the right-edge list minus the weight of the last
   * edge. With weights 12 and 10, the slack is 2.
   */
  private static double edgeSlack(final BusRouter.BusNode busNode, final EdgeSet priorities) {
    final Edge lastEdge = busNode.getLastRightEdge();
    return ((EdgeEntry)priorities.get((Edge)busNode.getRightEdges().get(1))).weight -
        ((EdgeEntry)priorities.get(lastEdge)).weight;
  }

  private static void trimIncidentEdges(final LayoutGraph graph, final Map alignedPositions,
                                        final BusRouter.BusNode busNode) {
    final boolean wasAborted = OrthogonalEdgeRouter.abortFlag;
    final Point2 pos = BusRouter.snapPoint(graph.getSourcePoint(busNode.getLastRightEdge()));
    // Walks the right edges from the front and stops at the first edge that starts at a new,
    // unregistered point. Each edge visited before that is removed from the list unless it is the
    // list's last element, so the list keeps at least one edge.
    for (Iterator it2 = busNode.getRightEdges().iterator(); it2.hasNext(); ) {
      Point2 sharedPosition = BusRouter.snapPoint(graph.getSourcePoint((Edge)it2.next()));
      // Only the list entry is removed here; the graph edge itself is not touched.
      if (!pos.equals(sharedPosition) && !alignedPositions.containsKey(sharedPosition)) {
        break;
      }
      if (it2.hasNext()) {
        it2.remove();
      }
      if (wasAborted) {
        return;
      }
    }
  }

  private static boolean assignPartner(final LayoutGraph graph, final Map alignedPositions,
                                       final BusRouter.BusNode busNode) {
    final Point2 pos = BusRouter.snapPoint(graph.getSourcePoint(busNode.getLastRightEdge()));
    Edge neighbor = null;
    for (EdgeCursor leftIt = busNode.leftEdgeCursor(); leftIt.valid(); leftIt.next()) {
      final Edge checkEdge = leftIt.edge();
      final Point2 neighPos = BusRouter.snapPoint(graph.getSourcePoint(checkEdge));
      if (!pos.equals(neighPos) && !alignedPositions.containsKey(neighPos)) {
        neighbor = checkEdge;
        break;
      }
    }

    if (neighbor != null) {
      busNode.getRightEdges().append(neighbor);
      alignedPositions.put(BusRouter.snapPoint(graph.getSourcePoint(neighbor)), busNode);
      return true;
    } else {
      return false;
    }

  }

  /**
   * Returns false at the first right edge that starts neither at the last edge's start point nor
   * at a key of pathByPosition, and true if every edge passes.
   */
  private static boolean allNeighborsResolved(final LayoutGraph graph, final Map pathByPosition, final BusRouter.BusNode busNode) {
    final boolean wasAborted = OrthogonalEdgeRouter.abortFlag;
    final EdgeCursor ec = busNode.rightEdgeCursor();
    final Point2 lastPos = BusRouter.snapPoint(graph.getSourcePoint(busNode.getLastRightEdge()));
    while (ec.valid()) {
      final Edge candidate = ec.edge();

      final Point2 neighPos = BusRouter.snapPoint(graph.getSourcePoint(candidate));
      final boolean indexedHere = neighPos.equals(lastPos);
      if (wasAborted) {
        return indexedHere;
      }
      if (!indexedHere && !pathByPosition.containsKey(neighPos)) {
        return false;
      }

      ec.next();
      if (wasAborted) {
        break;
      }
    }
    return true;
  }

  /**
   * Routes a connecting edge between every pair of bus segments and then
   * keeps only the connecting edges selected from their lengths.
   */
  private void insertCrossingBends(final LayoutGraph graph, final Collection edges) {
    final boolean wasAborted = OrthogonalEdgeRouter.abortFlag;

    // Fewer than two segments form no pair, so there is nothing to connect.
    if (edges.size() < 2) {
      return;
    }

    //create a connecting edge for each pair of segments
    final EdgeSet crossingEdges = graph.createEdgeMap();
    // A temporary graph mirrors the segments as nodes and the virtual edges as edges, so the
    // spanning tree is computed on a plain graph. The map translates each temporary edge back to
    // its virtual edge.
    final Graph tmpGraph = new Graph();
    final Map node2tmpnode = new HashMap();

    final SegmentBox[] segments = new SegmentBox[edges.size()];
    edges.toArray(segments);
    final Node[] tmpNodes = new Node[segments.length];
    for (int i = 0; i < segments.length; ++i) {
      tmpNodes[i] = tmpGraph.createNode();
      // Only j below i is visited, so each unordered pair gets one edge. For example, 4 segments
      // give 6 edges.
      for (int j = 0; j < i; ++j) {
        final Edge virtualEdge = graph.createEdge(segments[j].getNode(), segments[i].getNode());

        // Intersecting segments get a fixed path with both bends at the crossing point and are not
        // marked for routing. Segments that do not intersect are marked so that the router
        // computes their path.
        final Point2D x = BusRouter.intersect(segments[i].getSegment(), segments[j].getSegment(), true);
        if (wasAborted) {
          break;
        }
        if (x != null) {
          final Point2 intersect = new Point2(x.getX(), x.getY());
          graph.setBends(virtualEdge, new PointPath(new Point2[]{intersect, intersect}));
          if (wasAborted) {
            crossingEdges.setBool(virtualEdge, true);
          }
        } else {
          crossingEdges.setBool(virtualEdge, true);
        }
        node2tmpnode.put(tmpGraph.createEdge(tmpNodes[j], tmpNodes[i]), virtualEdge);
      }
    }

    //route the connecting edges
    orthogonalRouter.setSelectionMode(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
    orthogonalRouter.setSelectedEdgesKey(BACKBONE_KEY);
    graph.setData(BACKBONE_KEY, crossingEdges);
    // All marked connecting edges are routed in a single layout pass.
    coreLayouter.doLayout(graph);
    graph.removeData(BACKBONE_KEY);
    graph.dispose(crossingEdges);


    //remove the connecting edges that were not selected
    final EdgeSet len = tmpGraph.createEdgeMap();
    // Costs are computed with pathEdge true, so no reversal penalty applies: only path length plus
    // point count times spacing.
    for (EdgeCursor edgeCursor = tmpGraph.edges(); edgeCursor.valid(); edgeCursor.next()) {
      final Edge candidate = edgeCursor.edge();
      len.setDouble(candidate, edgeLength(graph, (Edge)node2tmpnode.get(candidate), true));

      if (wasAborted) {
        break;
      }
    }

    // Every pair has an edge, so the temporary graph is complete and the tree keeps one edge fewer
    // than there are segments. Every connecting edge outside the tree is removed from the layout
    // graph.
    final EdgeList tmpMst = spanningTree(tmpGraph, len);
    final EdgeSet tmpEdges = tmpGraph.createEdgeMap();
    BusRouter.markNodes(tmpEdges, tmpMst);
    for (EdgeCursor edgeCursor = tmpGraph.edges(); edgeCursor.valid() && !wasAborted; edgeCursor.next()) {
      final Edge candidate = edgeCursor.edge();
      if (!tmpEdges.contains(candidate)) {
        final Edge edge = (Edge)node2tmpnode.get(candidate);
        graph.removeEdge(edge);
      }
    }
    tmpGraph.dispose(len);
    tmpGraph.dispose(tmpEdges);
  }

  /**
   * Aligns the bend segments at the segment nodes with the segment coordinate.
   */
  private void alignBendSegments(final LayoutGraph graph, final Collection edges) {
    final boolean wasAborted = OrthogonalEdgeRouter.abortFlag;
    // The first leg of each out-edge, and the last leg of each in-edge, counts as horizontal only
    // when its x extent exceeds its y extent; equal extents count as vertical.
    for (Iterator iterator = edges.iterator(); iterator.hasNext(); ) {
      SegmentBox segment = (SegmentBox)iterator.next();

      // For a flipped segment this coordinate is used as y, and otherwise as x.
      double position = segment.getCoordinate();
      int dir = 0;

      int straight;
      EdgeCursor edgeCursor = segment.getNode().outEdges();
      for (
          straight = 0;
          edgeCursor.valid();
          edgeCursor.next()
          ) {
        Edge forwardEdge = edgeCursor.edge();
        final Point2[] bends = graph.getEdgePath(forwardEdge).toArray();

        // Uses the first two points of the edge path, which form the leg that leaves the segment
        // node.
        final double dy = Math.abs(bends[0].y - bends[1].y);
        final double dx = Math.abs(bends[0].x - bends[1].x);
        dir = dy < dx ? -1 : (dy == dx ? 0 : +1);
        if (wasAborted) {
          straight = 1;
          break;
        }
        boolean horizontal = dir < 0;
        // For a leg that runs across the segment axis, both points are moved onto the segment
        // coordinate. For example, with an unflipped segment at 50, the leg (40,10)-(40,80)
        // becomes (50,10)-(50,80). For a leg parallel to the axis, only the matching component of
        // the port offset is reset to zero.
        if (segment.isFlipped() && horizontal) {
          bends[0] = new Point2(bends[0].x, position);
          bends[1] = new Point2(bends[1].x, position);
          graph.setBends(forwardEdge, new PointPath(bends));
        } else if (!segment.isFlipped() && !horizontal) {
          bends[0] = new Point2(position, bends[0].y);
          bends[1] = new Point2(position, bends[1].y);
          graph.setBends(forwardEdge, new PointPath(bends));
        } else if (segment.isFlipped()) {
          Point2 offset = graph.getSourcePortOffset(forwardEdge);
          graph.setSourceOffset(forwardEdge, new Point2(offset.x, 0));
        } else {
          Point2 offset = graph.getSourcePortOffset(forwardEdge);
          graph.setSourceOffset(forwardEdge, new Point2(0, offset.y));
        }
        if (wasAborted) {
          break;
        }
      }

      //check reverse edge list
      edgeCursor = segment.getNode().inEdges();
      // Does the same for in-edges, using the last two path points and the target port offset.
      while (straight == 0 && edgeCursor.valid()) {
        Edge reverseEdge = edgeCursor.edge();
        final Point2[] revBends = graph.getEdgePath(reverseEdge).toArray();
        int idx = revBends.length - 1;

        final double dy = Math.abs(revBends[idx - 1].y - revBends[idx].y);
        final double dx = Math.abs(revBends[idx - 1].x - revBends[idx].x);
        dir = dy < dx ? -1 : (dy == dx ? 0 : +1);
        if (wasAborted) {
          break;
        }
        boolean horizontal = dir < 0;
        if (segment.isFlipped() && horizontal) {
          revBends[idx] = new Point2(revBends[idx].x, position);
          revBends[idx - 1] = new Point2(revBends[idx - 1].x, position);
          graph.setBends(reverseEdge, new PointPath(revBends));
        } else if (!segment.isFlipped() && !horizontal) {
          revBends[idx] = new Point2(position, revBends[idx].y);
          revBends[idx - 1] = new Point2(position, revBends[idx - 1].y);
          graph.setBends(reverseEdge, new PointPath(revBends));
        } else if (segment.isFlipped()) {
          Point2 offset = graph.getTargetPortOffset(reverseEdge);
          graph.setTargetOffset(reverseEdge, new Point2(offset.x, 0));
        } else {
          Point2 offset = graph.getTargetPortOffset(reverseEdge);
          graph.setTargetOffset(reverseEdge, new Point2(0, offset.y));
        }
        edgeCursor.next();
        if (wasAborted) {
          break;
        }
      }
    }
  }


  /**
   * Replaces each used bus segment node by one new node per incident edge,
   * placed at the edge's end point, and connects the outermost of them.
   */
  private NodeList splitEdgeNodes(final LayoutGraph graph, final Collection edges) {
    final boolean wasAborted = OrthogonalEdgeRouter.abortFlag;

    final NodeList nodes = new NodeList();
    for (Iterator iterator = edges.iterator(); iterator.hasNext(); ) {
      SegmentBox segment = (SegmentBox)iterator.next();
      Node node = segment.getNode();
      // An unused segment contributes no nodes and no connecting edge.
      if (node.edgeCount() == 0) {
        //skip unused segments
        continue;
      }

      // The sentinels ensure that the first edge end sets both minNode and maxNode.
      Point2 minPoint = new Point2(Double.MAX_VALUE, Double.MAX_VALUE);
      Point2 maxPoint = new Point2(-Double.MAX_VALUE, -Double.MAX_VALUE);
      Node minNode = null;
      Node maxNode = null;
      // Iterates over a copy of the incident edges because each edge is reconnected away from node
      // inside the loop.
      for (EdgeCursor ec = new EdgeList(node.incidentEdges()).cursor(); ec.valid(); ec.next()) {
        Edge edge = ec.edge();

        Node oppNode = edge.getOpposite(node);
        final boolean left = edge.getTarget().equals(node);
        if (wasAborted) {
          break;
        }
        // The new node is placed at the snapped end point of the edge at the segment; the edge is
        // then reconnected to that node with its offset at that end reset to zero.
        final Point2 pos = left ?
            BusRouter.snapPoint(graph.getTargetPoint(edge)) :
            BusRouter.snapPoint(graph.getSourcePoint(edge));

        Node edgeNode = graph.createNode();
        nodes.add(edgeNode);
        graph.setLocation(edgeNode, pos);

        if (edge.getTarget().equals(node)) {
          graph.reconnect(edge, oppNode, edgeNode);
          graph.setTargetOffset(edge, new Point2(0.0, 0.0));
        } else {
          graph.reconnect(edge, edgeNode, oppNode);
          graph.setSourceOffset(edge, new Point2(0.0, 0.0));
        }

        // Tracks the edge ends with the smallest and largest coordinate along the segment axis.
        double coordinate = BusRouter.getCoordinate(pos, segment.isFlipped());
        if (coordinate < BusRouter.getCoordinate(minPoint, segment.isFlipped())) {
          minPoint = pos;
          minNode = edgeNode;
        }
        if (coordinate > BusRouter.getCoordinate(maxPoint, segment.isFlipped())) {
          maxPoint = pos;
          maxNode = edgeNode;
        }
      }

      // A single edge end gives no connecting edge. For ends at coordinates 10, 30 and 70, only
      // the nodes at 10 and 70 are joined, while all three nodes are returned.
      if (minNode != null && !minNode.equals(maxNode)) {
        graph.createEdge(minNode, maxNode);
        if (wasAborted) {
          break;
        }
      }
    }
    return nodes;
  }

  /**
   * Returns the cost of the given edge: its path length plus the weighted spacing
   * and, for tree edges to reversed segments, the penalty.
   */
  private double edgeLength(final LayoutGraph graph, final Edge edge, boolean pathEdge) {
    // With pathEdge false, the edge's target must be a key in nodeToRoute.
    double reversePenalty = !pathEdge &&
        ((SegmentBox)nodeToRoute.get(edge.getTarget())).isReversed() ? penalty : 0;

    // Example: a layout path of 4 points with spacing 10 and a path length of 120, to a reversed
    // segment with penalty 50, gives 120 + 40 + 50 = 210.
    double rankingDistance = graph.getLayoutPath(edge).pointCount() * spacing;
    return graph.getEdgePath(edge).length() + rankingDistance + reversePenalty;
  }

  /**
   * Bookkeeping for an artificial edge between a backbone node and a bus node.
   */
  /**
   * The edges of a spanning tree of least total cost (Kruskal), or of a spanning forest when the
   * graph is not connected.
   */
  private static EdgeList spanningTree(final Graph graph, final DataMap costs) {
    final Edge[] edges = new Edge[graph.edgeCount()];
    int k = 0;
    for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
      edges[k++] = ec.edge();
    }
    // Edges are sorted by ascending cost so that the cheapest edge joining two parts of the forest
    // is taken first.
    java.util.Arrays.sort(edges, new Comparator() {
      public int compare(Object o1, Object o2) {
        return BusRouter.compareDoubles(costs.getDouble(o1), costs.getDouble(o2));
      }
    });
    // Union-find over node indices, where each entry starts as its own root; this requires node
    // indices in 0..nodeCount-1.
    final int[] parent = new int[graph.nodeCount()];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    final EdgeList tree = new EdgeList();
    for (int i = 0; i < edges.length; i++) {
      // Both ends are followed up to their roots. An edge is kept only if the roots differ, and
      // then one tree is linked under the other.
      int a = edges[i].source().index();
      int b = edges[i].target().index();
      while (parent[a] != a) a = parent[a];
      while (parent[b] != b) b = parent[b];
      if (a != b) {
        parent[a] = b;
        tree.add(edges[i]);
      }
    }
    return tree;
  }

  /**
   * Holds an artificial edge's bus node, its target's level as rank, its cell in the bus node's
   * edge list, and its routed cost as weight.
   */
  private static class EdgeEntry {
    private final BusRouter.BusNode candidate;
    private final int rank;

    private ListCell position;
    private double weight;

    private EdgeEntry(final Edge edge, final BusRouter.BusNode candidate, final int rank) {
      this.candidate = candidate;
      this.rank = rank;
      // Adding the edge to the bus node returns the cell that later lets release unlink this edge
      // without searching the list.
      this.position = candidate.addEdge(edge);
    }

    private void release() {
      candidate.removeEdgeLink(position);
    }
  }

  /**
   * Builds four port candidates, all sharing the same id; the direction codes are passed as given.
   * For a flipped segment of length 40, two candidates sit at x offsets +20 and -20; otherwise the
   * offsets lie on the y axis.
   */
  static PortCandidateSet createPortConstraints(final SegmentBox segment, final int candidateId) {
    final PortCandidateSet candidates = new PortCandidateSet();
    // For a flipped segment, the return below skips the y-axis candidates, since the abort flag
    // was reset in route before this is called.
    if (segment.isFlipped()) {
      candidates.addCandidate(PortConstraint2.createConstraint(0.5 * segment.getLength(), 0, 4), candidateId);
      candidates.addCandidate(PortConstraint2.fromDirection(2), candidateId);
      candidates.addCandidate(PortConstraint2.createConstraint(-0.5 * segment.getLength(), 0, 8), candidateId);
      candidates.addCandidate(PortConstraint2.fromDirection(1), candidateId);
      if (!OrthogonalEdgeRouter.abortFlag) {
        return candidates;
      }
    }
    candidates.addCandidate(PortConstraint2.fromDirection(4), candidateId);
    candidates.addCandidate(PortConstraint2.createConstraint(0, 0.5 * segment.getLength(), 2), candidateId);
    candidates.addCandidate(PortConstraint2.fromDirection(8), candidateId);
    candidates.addCandidate(PortConstraint2.createConstraint(0, -0.5 * segment.getLength(), 1), candidateId);

    return candidates;
  }

  static OrthogonalEdgeRouter findOrthogonalRouter(final LayouterKeys layouter) {
    final boolean wasAborted = OrthogonalEdgeRouter.abortFlag;
    LayouterKeys test = layouter;
    // Follows getChild down the chain while the current layouter is a ChainedLayouter and returns
    // the first OrthogonalEdgeRouter found, or null once the chain ends.
    while (test instanceof ChainedLayouter) {
      if (test instanceof OrthogonalEdgeRouter) {
        return (OrthogonalEdgeRouter)test;
      }
      test = ((ChainedLayouter)test).getChild();
      if (wasAborted) {
        break;
      }
    }
    return null;
  }

}
