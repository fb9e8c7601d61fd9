package layout.routing;

import y.graph.Config;
import y.graph.DataWriter;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeList;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.cursor.ArraySorter2;
import y.util.maps.IndexMap;
import app.collections.IntKeyQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class EdgeRouter2{
  /* only internal inits per layout instance. -------------------------- */
  private boolean          useCosts; 
  private NodeMap          scratchNodes; 
  private IndexMap         orderMap; 
  private QueueItem[][]    items;

  /* implicit member variables ----------------------------------------- */
  private int              columnCount;
  private int              stamp;
  private LayoutGraph      graph;
  private NodeLayer        layout;
  private ElementResolver  nodeInfo;
  private DataMap          sink;
  private GraphOperations  bundler;
  private IntKeyQueue      queue;
  private NodeList[]       edgePaths; 
  /** per node the int[] {left, right} change of the crossing costs across it */
  private final Map        nodeCrossings = new HashMap();

  public EdgeRouter2(){
    super();
  }

  /**
   * Inserts all new nodes and edges into the existing layout. Each inserted
   * node is placed on the layer position that causes the lowest costs for its
   * inserted edges. Inserted edges between nodes that are already placed are
   * routed afterwards.
   *
   * @param graph            the graph that contains the inserted elements.
   * @param layout           the current layering of <code>graph</code>.
   * @param resolver         provides the layer and edge data of the elements.
   * @param bundler          provides the edge lists of routed edges.
   * @param insertedElements holds the inserted Nodes and Edges.
   * @param sink             is queried for each routed edge.
   */
  public void route(
    LayoutGraph       graph, 
    NodeLayer         layout, 
    ElementResolver   resolver,
    GraphOperations   bundler, 
    List              insertedElements, 
    DataMap           sink
  ){
    if (insertedElements == null || insertedElements.size() < 1) {
      return;
    }

    if (graph == null) {
      throw new NullPointerException();
    }

    this.layout = layout;
    this.sink = sink;
    this.bundler = bundler;
    // implicit
    this.graph = graph;
    this.columnCount = layout.size();
    this.nodeInfo = resolver;
    this.useCosts = true;
    
    this.scratchNodes = this.graph.createNodeMap();
    final NodeMap tmp = this.graph.createNodeMap();
    this.orderMap = new IndexMap(tmp, tmp, 0);
    try {
      ItemAccessor ia = new ItemAccessor();
      // The capacity allows one item per node plus one per layer.
      this.queue = new IntKeyQueue(this.graph.nodeCount() + this.columnCount, ia, ia);
      this.stamp = 1;
      initLayers();
      
      // --- Incremental placement ---
      
      int insertedNodesCount = 0;
      int insertedEdgesCount = 0;
      final Map newNodesWithEdges = new HashMap();
      // The first pass registers every inserted node with no edge list yet, so the second pass can
      // recognise inserted edge ends regardless of list order.
      for(int i = insertedElements.size() - 1; i >= 0; i--) {    	
        final Object o = insertedElements.get(i);
        if(o instanceof Node) {
          newNodesWithEdges.put(o, null);
          insertedNodesCount++;
        }
        if(o instanceof Edge) {
          insertedEdgesCount++;
        }
      }
      final List newNodes = new ArrayList(insertedNodesCount);
      final List insertedEdges = new ArrayList(insertedEdgesCount);
      
      for(int i = insertedElements.size() - 1; i >= 0; i--) {    	
        final Object o = insertedElements.get(i);
        if(o instanceof Node) {
          if(!newNodesWithEdges.containsKey(o)) {
            placeNode((Node) o, Collections.EMPTY_LIST, 1);
          } else {
            newNodes.add(o);
          }
        } else if(o instanceof Edge) {
          // Edges with both ends inserted go to their source's list. Edges with no inserted end
          // are routed after all nodes are placed.
          final Edge e = (Edge) o;
          // edges at inserted nodes are routed when their node is placed
          if(newNodesWithEdges.containsKey(e.source())) {
            List l = (List) newNodesWithEdges.get(e.source());
            if(l == null) {
              l = new ArrayList();
              newNodesWithEdges.put(e.source(), l);
            }
            l.add(e);
          } else if(newNodesWithEdges.containsKey(e.target())) {
            List l = (List) newNodesWithEdges.get(e.target());
            if(l == null) {
              l = new ArrayList();
              newNodesWithEdges.put(e.target(), l);
            }
            l.add(e);
          } else {
            insertedEdges.add(e);
          }
        } else {
          throw new IllegalArgumentException("Don't know how to insert " + o + " incrementally!");
        }
      }
      
      for(int i = 0; i < newNodes.size(); i++) {
        final Node n = (Node) newNodes.get(i);
        // Each node may go on any layer. Nodes without edges get a null list and are appended to
        // layer 0.
        placeNodeRange(n, (List) newNodesWithEdges.get(n), 0, columnCount - 1);
      }
      
      for(int i = 0; i < insertedEdges.size(); i++) {
        final Edge e = (Edge) insertedEdges.get(i);
        routeEdge(e);
      }
      
      // The chains are replaced by the working copies only once every node and edge is in place.
      for(int i = 0; i < this.layout.size(); i++) {
        this.layout.getChain(i).setSequence(this.edgePaths[i]);
      }
    } finally {
      // The node maps are released even when placement throws.
      this.graph.disposeNodeMap(scratchNodes);
      this.graph.disposeNodeMap(tmp);
      this.orderMap = null;
      this.edgePaths = null;
      this.queue = null;
      this.sink = null;
      this.nodeInfo = null;
      this.graph = null;
      this.layout = null;
      this.bundler = null;
      this.orderMap = null;
      this.scratchNodes = null;
      this.items = null;
      this.nodeCrossings.clear();
    }
  }

  /**
   * Copies the node order of each layer and sets up the item slots and the
   * crossing costs of the positions.
   */
  private void initLayers() {
    this.edgePaths = new NodeList[this.layout.size()];
    this.items = new QueueItem[this.columnCount][];
  
    for(int i = 0; i < this.edgePaths.length; i++) {
      this.edgePaths[i] = new NodeList(this.layout.getChain(i).getNodes().nodes());
      int index = 0;
      for(ListCell cell = this.edgePaths[i].firstCell(); cell != null; cell = cell.next()) {
        final Node n = (Node)cell.getInfo();      
        this.orderMap.set(n, index++);
        this.scratchNodes.set(n, cell);
      }
    }
  
    for(int i = 0; i < this.edgePaths.length; i++) {
      // Each layer row has two parts. Slots 0..size are the insertion gaps: slot k lies left of
      // the node with order k, and slot size lies right of the last node. The slots from size+1 on
      // hold target items for nodes of that layer, filled by obtainItem. For 4 nodes the row has 8
      // slots: 5 gaps and 3 target slots.
      this.items[i] = new QueueItem[this.edgePaths[i].size() * 2];
    }
  
    // setup crossing costs between layers
    for(int i = 0; i < this.layout.size(); i++) {
      // Position starts at 1 because the running sums after a node are the costs of the gap right
      // of it, so gap 0 gets no cost. Edges whose other end has an order at or beyond the gap add
      // one, and the others subtract one. Reversed edges count towards leftCost, the rest towards
      // rightCost.
      int position = 1;
      int leftCost = 0;
      int rightCost = 0;
      ListCell cell = this.edgePaths[i].firstCell();
      for(; cell != null; cell = cell.next(), position++) {
        final Node n = (Node)cell.getInfo();        
        final int left0 = leftCost, right0 = rightCost;
        ListCell e = this.nodeInfo.getInfo(n).getCursor();
        for(; e != null; e = e.next()) {        
          final Edge edge = (Edge) e.getInfo();
          final int other = this.orderMap.get(edge.opposite(n));
          final boolean isReversedEdge = this.nodeInfo.getEdgeContext(edge).isReversed();
  
          if(isReversedEdge) {
            if(other >= position) {
              leftCost++;
            } else {
              leftCost--;
            }
          } else {
            if(other >= position) {
              rightCost++;
            } else {
              rightCost--;
            }
          }
        }
        this.nodeCrossings.put(n, new int[] {leftCost - left0, rightCost - right0});
        // Only positive sums are stored; the other gaps stay at 0.
        if(leftCost > 0 || rightCost > 0) {
          final QueueItem item = itemAt(i, position);
          item.leftCost = leftCost;
          item.rightCost = rightCost;
        }
      }    
    }
  }
  
  private void countLayers(final int layer, final Edge edge) {
    final int sourcePos = this.orderMap.get(edge.source());
    final int targetPos = this.orderMap.get(edge.target());
    int p = ((sourcePos < targetPos) ? sourcePos + 1 : targetPos + 1);
    final int toPos = ((sourcePos < targetPos) ? targetPos : sourcePos);
    
    final boolean isReversedEdge = this.nodeInfo.getEdgeContext(edge).isReversed();
    if(isReversedEdge) {
      for(; p <= toPos; p++) {
        final QueueItem item = itemAt(layer, p);
        item.leftCost++;
      }
      return;
    }
    
   for(; p <= toPos; p++) {
      final QueueItem item = itemAt(layer, p);
      item.rightCost++;
    }   
  }

  /**
  * Relaxes costs for the items on the layer of <code>item</code>.
  *
  * @param item   the item for which costs should be relaxed.
  */
  private void relaxItems(final QueueItem item) {
    final int lowerBound = 0;
    final int size = this.edgePaths[item.layer].size();
    int oneFromIndex;
    int oneToIndex;
    
    if(item.node == null) {
      oneFromIndex = item.index;
      oneToIndex = item.index + 1;    
    } else {
      oneFromIndex = item.index;
      oneToIndex = item.index + 1;
    }
    
    int leftCrossings = 0;
    int rightCrossings = 0;
    
    ListCell cell = this.edgePaths[item.layer].firstCell();
    for(int idx = 0; idx < oneFromIndex; idx++) {
      cell = cell.next();
    }
    
    // Moving along the layer costs the smaller of the two running sums over the nodes passed,
    // excluding the item's own node.
    QueueItem other = null;
    Node traversal = null;
    
    // scan left of item
    for(int i = oneFromIndex; i >= lowerBound; i--) {
      other = itemAt(item.layer, i);          
      traversal = (Node) cell.getInfo();
      
      if(traversal != item.node) {
        leftCrossings += leftCount(traversal);
        rightCrossings += rightCount(traversal);
      }
      final int min = Math.min(leftCrossings, rightCrossings);
      updateItem(item, other, item.cost + min);
      cell = cell.prev();
    }
    
    // scan right of item
    leftCrossings = 0;
    rightCrossings = 0;
    
    cell = this.edgePaths[item.layer].firstCell();
    for(int idx = 0; idx < oneToIndex - 1; idx++) {
      cell = cell.next();
    }
    
    for(int j = oneToIndex; j <= size; j++) {
      other = itemAt(item.layer, j);          
      traversal = (Node) cell.getInfo();
      
      if(traversal != item.node) {
        leftCrossings += leftCount(traversal);
        rightCrossings += rightCount(traversal);
      }
      
      final int min = Math.min(leftCrossings, rightCrossings);
      updateItem(item, other, item.cost + min);
      cell = cell.next();
    }
  }

  /**
   * Inserts a node <code>nodeToInsert</code> on the specified layer of the
   * current layout and modifies its structures to include it. The insertion
   * point is determined using the best of several examined insertion points by
   * evaluating the costs of the routes to the connected nodes.
   *
   * @param nodeToInsert the node which has no layout information.
   * @param connections lists all Edges that are connected to the nodeToInsert.
   * @param layer        the layer which the <code>nodeToInsert</code> shall be
   * inserted on.
   */
  private void placeNode(final Node nodeToInsert, final List connections, final int layer) {
    // There are two strategies. With more connections than gaps, one search per gap collects the
    // costs to all neighbours. Otherwise, one search per neighbour adds its cost to every gap.
    // Either way, the number of searches is the smaller count.
    int index = 0;
    
    // more connections than positions: search from each position
    if(this.edgePaths[layer].size() +1 < connections.size()) {
      int minCost = Integer.MAX_VALUE;
      index = -1;
      
      for(int column = 0; column < this.edgePaths[layer].size() + 1; column++) {       
        // increment the stamp for each column
        this.stamp++;
        
        // The stamp was just bumped, so the target items of the previous column are stale and
        // their slots are refilled.
        final List l = new ArrayList(connections.size());
        for(Iterator it = connections.iterator(); it.hasNext(); ) {
          Edge e = (Edge) it.next();
          // get the item for the other node: creates a new item if necessary, always returns an item
          l.add(obtainItem(e, e.opposite(nodeToInsert)));
        }
        
        enqueue(itemAt(layer, column), 0);
        pollQueue(connections.size());
        
        int costS = 0;
        for(Iterator it = l.iterator(); it.hasNext(); ) {
          QueueItem itemInConnections = (QueueItem) it.next();
          costS += itemInConnections.cost;
        }
        
        // check if we have a new min.
        if(costS < minCost) {
          minCost = costS;
          index = column;
        }      
      }
      placeNodeAt(nodeToInsert, layer, index, connections);
      return;
    }
    
    // Gaps are targets that do not expand. Their score starts at 0 and is kept across the stamp
    // changes below.
    this.stamp++;
    for(int h = 0; h < this.edgePaths[layer].size() + 1; h++) {
      final QueueItem it = itemAt(layer, h);
      it.flags = QueueItem.FLAG_16 | QueueItem.FLAG_8;
      it.score = 0;        
    }
    
    // search from each connected node and sum up the costs per position
    for(Iterator it = connections.iterator(); it.hasNext();) {
      final Edge e = (Edge) it.next();
      final Node m = e.opposite(nodeToInsert);
      final QueueItem root = createItem(e, m);
      // The neighbour searches towards the insertion layer, upwards when that layer lies above it.
      root.flags = ((layer < root.layer) ? QueueItem.FLAG_1 : QueueItem.FLAG_2);
      
      enqueue(root, 0);
      pollQueue(this.edgePaths[layer].size() + 1);
      
      for(int i = 0; i < this.edgePaths[layer].size() + 1; i++) {
        QueueItem item = itemAt(layer, i);
        item.score += item.cost;
      }
      
      // Bumping the stamp resets the gaps, so their flags are set again for the next neighbour's
      // search.
      this.stamp++;
      for(int l = 0; l < this.edgePaths[layer].size() + 1; l++) {
        QueueItem it2 = itemAt(layer, l);      
        it2.flags = QueueItem.FLAG_16 | QueueItem.FLAG_8;
      }
    }
    
    // Ties keep the leftmost gap.
    QueueItem minItem = itemAt(layer, index);
    int minCost = minItem.score;
    
    for(int j = 1; j < this.edgePaths[layer].size() + 1; j++) {
      QueueItem it = itemAt(layer, j);
      if(it.score < minCost) {
        minCost = it.score;
        index = j;
      }
    }
  
    placeNodeAt(nodeToInsert, layer, index, connections);
  }

  /**
   * Inserts a node <code>nodeToInsert</code> on one of the layers between
   * <code>startLayer</code> and <code>endLayer</code> of the current layout
   * and modifies its structures to include it. The insertion point is
   * determined using the best of several examined insertion points by
   * evaluating the costs of the routes to the connected nodes.
   * <p>
   * If the <code>connections</code> are empty, the <code>nodeToInsert</code>
   * is appended to <code>startLayer</code>.
   * </p>
   *
   * @param nodeToInsert   the node to be inserted.
   * @param connections    lists all Edges that are connected to the
   * <code>nodeToInsert</code>.
   * @param startLayer     the start layer.
   * @param endLayer       the end layer.
   */
  private void placeNodeRange(
    final Node nodeToInsert, final List connections, 
    final int startLayer, final int endLayer
  ) {
    // Without connections the node is appended to startLayer, right of its last node.
    if(connections == null || connections.size() < 1) {
      setNodeLayer(nodeToInsert, startLayer, this.edgePaths[startLayer].size() + 1);
      return;
    }
  
    if(startLayer == endLayer) {
      placeNode(nodeToInsert, connections, startLayer);
      return;
    }
  
    // Swapped bounds are put in order.
    if(startLayer > endLayer) {
      placeNodeRange(nodeToInsert, connections, endLayer, startLayer);
      return;
    }
  
    // reset the scores of all positions in the range
    int maxColumnCount = 0;
    int columnCount = 0;
    
    for(int i = startLayer; i <= endLayer; i++) {
      maxColumnCount = Math.max(maxColumnCount, this.edgePaths[i].size() + 1);
      columnCount += this.edgePaths[i].size() + 1;
    
      for(int j = 0; j < this.edgePaths[i].size() + 1; j++) {
        final QueueItem qi = itemAt(i, j);
        qi.score = 0;
      }
    } 
  
    // Each weight is connectionFactor*layers times the one before. With 2 connections over 3
    // layers: factor 3, routingStraight 9, positioning 81, depth 729. Route costs are multiplied
    // by depth, while the layer penalties use the smaller weights.
    final int connectionFactor = connections.size() + 1;
    final int layers = endLayer - startLayer + 1;
    final int routingStraight = 1 * connectionFactor * layers;
    final int positioning = routingStraight * connectionFactor * layers;
    final int depth = layers * connectionFactor * positioning;
  
    // score each layer of the range by its distance to the connected nodes
    this.stamp++;
    final int[] score = new int[endLayer - startLayer + 1];
    for(Iterator it = connections.iterator(); it.hasNext();) {
      final Edge e = (Edge) it.next();
      final Node m = e.opposite(nodeToInsert);
      final int tLayer = this.nodeInfo.getInfo(m).getLayer();
      final boolean isSource = m == e.source();
      
      // The preferred layer is one below a source neighbour or one above a target neighbour. It is
      // clamped to one layer outside the range, so distances are measured from the range edge.
      int refLayer = isSource ? tLayer + 1 : tLayer - 1;
      if(refLayer < startLayer) {
        refLayer = startLayer - 1;
      } else if(refLayer > endLayer) {
        refLayer = endLayer + 1;
      }
      
      // Sharing a layer with the neighbour costs routingStraight. A layer on the wrong side of it
      // (above a source, below a target) costs the distance plus positioning; the right side costs
      // only the distance.
      for(int c = startLayer; c <= endLayer; c++) {         
        final int distance = c - refLayer;

        if(c == tLayer) {
          score[c - startLayer] += routingStraight;
        } else if(distance < 0) {
          if(isSource) {              
            score[c - startLayer] -= distance - positioning;             
          } else {
            score[c - startLayer] -= distance;
          }
        } else if(distance > 0) {
          if(isSource) {              
            score[c - startLayer] += distance;
          } else {
            score[c - startLayer] += distance + positioning;
          }
        }
      }
    }
  
    // search from each connected node and add the route costs to the positions
    for(Iterator it = connections.iterator(); it.hasNext();) {
      final Edge e = (Edge) it.next();
      final Node m = e.opposite(nodeToInsert);
      QueueItem item = createItem(e, m);
  
      // Every gap in the range is a target. Gaps on layers away from the root expand further away
      // from it, and gaps on the root's own layer stop. The outer layers of the range also stop,
      // so the search stays inside the range unless the root lies beyond it.
      for(int b = startLayer; b <= endLayer; b++) {
        int flags = 0;
  
        // the outer layers of the range stop the search unless the item lies beyond them
        if(b == startLayer && item.layer >= startLayer || b == endLayer && item.layer <= endLayer) {
          flags = QueueItem.FLAG_8;
        }
  
        for(int j = 0; j < this.edgePaths[b].size() + 1; j++) {
          final QueueItem qi = itemAt(b, j);
          qi.flags = (byte) (flags | (b > item.layer ? (QueueItem.FLAG_16 | QueueItem.FLAG_2)
              : b < item.layer ? (QueueItem.FLAG_16 | QueueItem.FLAG_1) : (QueueItem.FLAG_16 | QueueItem.FLAG_8)));
        }
      }
  
      // A root above the range searches downwards, a root below it upwards, and a root inside it
      // in both directions and along its own layer.
      if(item.layer < startLayer) {
        item.flags = QueueItem.FLAG_2;
      } else if(item.layer > endLayer) {
        item.flags = QueueItem.FLAG_1;
      } else {
        item.flags = QueueItem.FLAG_7;
      }
    
      enqueue(item, 0);
  
      // Here columnCount is the local sum of gaps over the range, so every gap must be reached or
      // pollQueue throws.
      pollQueue(columnCount);
  
      for(int i = startLayer; i <= endLayer; i++) {
        for(int j = 0; j < this.edgePaths[i].size() + 1; j++) {
          final QueueItem it2 = itemAt(i, j);
          // Unreached gaps are locked out with score MAX_VALUE. They stay excluded for later
          // connections and for the final choice.
          if(it2.cost == Integer.MAX_VALUE) {
            it2.score = Integer.MAX_VALUE;
          } else if(it2.score < Integer.MAX_VALUE) {
            // On the neighbour's own layer, gaps index and index+1 flank it, and other gaps pay
            // their distance to those two. For a neighbour at index 3, gap 1 adds 2 and gap 6 adds
            // 2.
            if(it2.layer == item.layer) {
              if(it2.index < item.index) {
                // penalize items that are left from the item in this layer
                it2.score = addCapped(it2.score, item.index - it2.index);
              } else if(it2.index > (item.index + 1)) {
                // penalize items that are right from the item in this layer
                it2.score = addCapped(it2.score, it2.index - (item.index + 1));
              }
            }
            // add depth score
            it2.score = addCapped(it2.score, (long) it2.cost * depth);
          }
        }
      }
      // Bumping the stamp resets cost and flags for the next connection's search while keeping the
      // summed scores.
      this.stamp++;
    }
      
    int minCost = Integer.MAX_VALUE;
    int minColumn = 0;
    int minLayer = 0;
    
    for(int i = startLayer; i <= endLayer; i++) {
      for(int j = 0; j < this.edgePaths[i].size() + 1; j++) {
        final QueueItem it2 = itemAt(i, j);
        if(it2.score < Integer.MAX_VALUE) {
          it2.score = addCapped(it2.score, score[i - startLayer]);
        
          // Strict comparison keeps the first minimum: the lowest layer, then the leftmost gap.
          if(it2.score < minCost) {
            minCost = it2.score;
            minColumn = j;
            minLayer = i;
          }
        }
      }
    }
    
    placeNodeAt(nodeToInsert, minLayer, minColumn, connections);
  }

  /** Adds b to a, capped below the MAX_VALUE that marks unreached gaps. */
  private static int addCapped(int a, long b) {
    return (int) Math.min((long) a + b, Integer.MAX_VALUE - 1);
  }

  /**
   * Inserts the <code>nodeToInsert</code> on the <code>layer</code> layer at
   * the <code>index</code> column and routes its edges.
   *
   * @param nodeToInsert the node that is to be inserted.
   * @param layer      the layer of the node.
   * @param index      the index of the column in the <code>layer</code>.
   * @param edges      lists all Edges that are connected to the
   * <code>nodeToInsert</code>.
   */
  private void placeNodeAt(
    final Node nodeToInsert, final int layer, final int index, List edges
  ) {

    // add node to chain
    this.layout.getChain(layer).addNode(nodeToInsert);
    this.setNodeLayer(nodeToInsert, layer, index);
    
    final Map nodeToItem = new HashMap();
    this.stamp++;
    
    // The new node is the root and expands both ways. Neighbours on its own layer get no target
    // and so no route.
    QueueItem root = createItem(null, nodeToInsert);
    
    enqueue(root, 0);
    root.flags = QueueItem.FLAG_3;
    
    int stopAt = 0;
    for(Iterator it = edges.iterator(); it.hasNext(); ) {
      final Edge e = (Edge) it.next();
      
      final Node m = e.opposite(nodeToInsert);
      if(this.nodeInfo.getInfo(m).getLayer() == layer) {
        // edges within the same layer get no route
        continue;
      }
      final QueueItem item = obtainItem(e, m);
      stopAt++;
      // Several edges to the same neighbour share the target item obtained last.
      nodeToItem.put(m, item);
    }
        
    if(stopAt > 0) {
      pollQueue(stopAt);
    }
    
    // Edges are sorted by their routes before the dummies are placed.
    ArraySorter2.sort(edges, new PathComparator(nodeToInsert, layer, nodeToItem));

    for(Iterator it = edges.iterator(); it.hasNext();) {
      final Edge e = (Edge) it.next();
      final Node m = e.opposite(nodeToInsert);
      final QueueItem item = (QueueItem) nodeToItem.get(m);
      final Config route;
      if(item != null) {
        route = collectRoute(item);
      } else {
        route = null;
      }
      applyRoute(e, route);
    }
  }

  /**
   * Routes an inserted edge whose source and target are already placed.
   * Edges that span more than one layer get a route through the layers.
   *
   * @param edge  the edge to route.
   */
  private void routeEdge(final Edge edge) {
    this.sink.get(edge);
    
    // only route edges where source and target are already placed
    if(isLaidOut(edge.source()) && isLaidOut(edge.target())) {
      Node sourceNode = edge.source();
      Node targetNode = edge.target();
      
      int layer1 = this.nodeInfo.getInfo(targetNode).getLayer();
      int layer2 = this.nodeInfo.getInfo(sourceNode).getLayer();    
      int distance = layer1 - layer2;
      
      // Layer distance is target minus source. Spans of more than one layer get a route built from
      // the upper end; neighbours on an adjacent or the same layer need none.
      if(distance > 1) {
        // route edges that span layers
        applyRoute(edge, buildRouteBetween(edge, sourceNode, targetNode));
      } else if(distance == 1) {
        bundler.getEdgeData(edge);
      } else if(distance == 0) {
        bundler.getEdgeData(edge);
      } else if(distance == -1) {
        bundler.getEdgeData(edge);
      } else if(distance < 0) {
        applyRoute(edge, buildRouteBetween(edge, targetNode, sourceNode));        
      }
    }
  }

  /**
   * Places the dummy nodes of the edge on the positions of the route.
   *
   * @param edge   the edge to apply the route to.
   * @param routeItems contains the routed items in sorted order.
   */
  private void applyRoute(final Edge edge, final Config routeItems) {

    final EdgeList egList = this.bundler.getEdgeData(edge);
    if(egList == null || routeItems == null) {
      return;
    }

    ListCell routCur = routeItems.lastCell();
    ListCell edgeCur = egList.lastCell();

    // The first edge of the list starts at the real end node, so an edge list of n edges has n-1
    // dummy nodes. These are matched from the last one backwards to the last n-1 route items; with
    // 3 edges, 2 route items are used.
    for(; edgeCur != egList.firstCell(); edgeCur = edgeCur.prev(), routCur = routCur.prev()) {
      final Edge e = (Edge) edgeCur.getInfo();
      final Node dummyNode = e.source(); // Dummy node lying on the Edge
      
      final QueueItem item = (QueueItem) routCur.getInfo();
      this.setNodeLayer(dummyNode, item.layer, item.index);
    }
  }

  /**
   * Computes a route for <code>edge</code> from <code>sourceNode</code> to
   * the first reached position on <code>targetLayer</code> using a shortest
   * path search.
   *
   * @param edge       Edge to be routed.
   * @param sourceNode Source node.
   * @param targetLayer Target layer.
   * @return A config object, containing the route of this edge.
   */
  private Config buildRoute(
    final Edge edge, final Node sourceNode, final int targetLayer) {

    this.stamp++;
    int stopAt = 1;
    
    QueueItem root = createItem(edge, sourceNode);
    enqueue(root, 0);
    
    // The first gap reached on targetLayer ends the search.
    for(int h = 0; h < this.edgePaths[targetLayer].size() + 1; h++) {
      final QueueItem it = itemAt(targetLayer, h);
      it.flags = QueueItem.FLAG_16 | QueueItem.FLAG_8;
    }
    
    root.flags = ((root.layer < targetLayer) ? QueueItem.FLAG_2 : QueueItem.FLAG_1);
    final QueueItem item = pollQueue(stopAt);
    return collectRoute(item);
  }

  private Config buildRouteBetween(
    final Edge edge, final Node sourceNode, final Node targetNode
  ) {
    this.stamp++;
    QueueItem start = createItem(edge, sourceNode);    
    //stores the start node       
    QueueItem end = obtainItem(edge, targetNode);    
    //stores the end node       
    int layer = end.layer;
  
    // Gaps on the target layer only stop expansion and are not targets. The search therefore ends
    // only at end, reached from the layer before through the target slots behind the gaps.
    for(int k = 0; k < this.edgePaths[layer].size() + 1; k++) {
      final QueueItem it = itemAt(layer, k);
      it.flags = QueueItem.FLAG_8;
    }
    
    // The start searches towards end's layer.
    start.flags = (layer < start.layer ? QueueItem.FLAG_1 : QueueItem.FLAG_2);
    enqueue(start, 0);
    
    // end is the only target, so one hit ends the search.
    pollQueue(1);
    return collectRoute(end);
  }

  /**
   * Use this method to search for up to count paths in the queue that have the
   * flag FLAG_16 set.
   * @param count the number of target items to reach.
   * @return the last reached target item, or <code>null</code> if none was needed.
   */
  private QueueItem pollQueue(int count) {
    while(!isQueueEmpty()) {
      final QueueItem item = dequeue();

      // A target is counted when it is dequeued, before the FLAG_8 check, so an item can both end
      // the search and never be expanded. Reaching the count clears the queue, leaving other items
      // of this stamp unvisited.
      if((item.flags & QueueItem.FLAG_16) == QueueItem.FLAG_16) {
        count--;
        if(count <= 0) {
          this.queue.clear();
          return item;
        }
      }

      if((item.flags & QueueItem.FLAG_8) == QueueItem.FLAG_8) {
        continue;
      }

      if((item.flags & QueueItem.FLAG_4) == QueueItem.FLAG_4) {
        relaxItems(item);
      }

      if((item.flags & QueueItem.FLAG_2) == QueueItem.FLAG_2) {
        propagateLayer(item, item.layer + 1);
      }

      if((item.flags & QueueItem.FLAG_1) == QueueItem.FLAG_1) {
        propagateLayer(item, item.layer - 1);
      }
      continue;
    }

    // The queue ran dry before enough targets were reached, so some requested gap or node was
    // unreachable under the current flags.
    if(count > 0) {
      throw new IllegalStateException("Could not find route to " + count + " items!");
    }
    return null;
  }

  /**
   * Computes the crossing costs for reaching the item <code>to</code> from
   * <code>from</code>.
   *
   * @param from   the item the route comes from.
   * @param to    the item for which costs are computed.
   * @return the local costs created by <code>from</code> for
   * <code>to</code>.
   */
  private int computeCost(
    final QueueItem from, final QueueItem to
  ) {
    // Reaching a layer above from means counting the outgoing edges of to's layer; otherwise the
    // incoming ones are counted. to.node must lie on that layer, since the scan stops at it.
    final boolean isReversedEdge = to.layer < from.layer;

    int crossings = 0;
    int subordinate = 0;
    int fIndex = from.index;
    ListCell listcell = this.edgePaths[to.layer].firstCell();

    // nodes left of the node of to
    Node tmp = null;
    
    // Left of to's node, edges ending left of from cross the route. subordinate adds one for every
    // edge ending at or right of from and subtracts one for every edge ending left of it.
    while(true) {
      tmp = (Node) listcell.getInfo();      
      if(tmp == to.node) {
        break;
      }
      
      if(isReversedEdge) {
        for(Edge e = tmp.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          int sIndex = this.orderMap.get(e.target());      
          if(sIndex < fIndex) {
            crossings++;
            subordinate--;
          } else {
            subordinate++;
          }
        }
      } else {
        for(Edge e = tmp.firstInEdge(); e != null; e = e.nextInEdge()) {
          int sIndex = this.orderMap.get(e.source());
          if(sIndex < fIndex) {
            crossings++;
            subordinate--;
          } else {
            subordinate++;
          }
        }
      }
      
      listcell = listcell.next();
    }
    
    // edges of the node of to
    if(this.useCosts) {
      Node n = (Node) listcell.getInfo();
      if(isReversedEdge) {
        for(Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          int cs = computeEdgeCost(e.source(), e, from.index, to.sourceRange);
          if(cs != 0) {
            crossings++;
          }
        }
      } else {
        for(Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
          int cs = computeEdgeCost(e.target(), e, from.index, to.sourceRange);        
          if(cs != 0) {
            crossings++;
          }
        }
      }
    }
    
    // nodes right of the node of to
    for(ListCell c = listcell.next(); c != null; c = c.next()) {
      // Right of to's node, only edges ending left of from cross.
      Node n = (Node) c.getInfo();
      if(isReversedEdge) {
        for(Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          int sIndex = this.orderMap.get(e.target());
          if(sIndex < fIndex) {
            crossings++;
          }
        }
      } else {
        for(Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
          int sIndex = this.orderMap.get(e.source());
          if(sIndex < fIndex) {
            crossings++;
          }
        }
      }
    }
    
    // from's own side cost in the direction of travel is added.
    return crossings + subordinate + (isReversedEdge ? from.leftCost : from.rightCost);
  }

  private int computeEdgeCost(
    Node sNode, Edge e, 
    int fIndex, ArrowEnd anchor
  ) {
    boolean out = (sNode == e.source());
    int sIndex = this.orderMap.get(out ? e.target() : e.source());
    int anchorDiff;

    if(fIndex == sIndex) {
      anchorDiff = -1;
    } else {
      anchorDiff = fIndex - sIndex;
    }

    ArrowEnd targetAnchor = (out
            ? this.nodeInfo.getEdgeContext(e).getSourceConstraint()
            : this.nodeInfo.getEdgeContext(e).getTargetConstraint());

    // the anchor difference is always 0
    int diff = 0 - 0;
    if(diff == 0) {
      return 0;
    }

    if(diff > 0) {
      if(anchorDiff > 0) {
        return 0;
      } else {
        return -1;
      }
    } else {
      if(anchorDiff < 0) {
        return 0;
      } else {
        return 1;
      }
    }
  }

  /**
   * Propagates the route of <code>item</code> to the positions of the
   * given adjacent layer.
   * @param item     the item which is subject to be relaxed.
   * @param layer    the layerNr for relaxing.
   */
  private void propagateLayer(final QueueItem item, final int layer) {

    // out of bounds?
    if(layer < 0 || layer >= this.items.length) {
      return;
    }

    final boolean isReversedEdge = layer < item.layer;

    int valueStraight = 0;
    int crossStraight = 0;
    int column = 0;
    int convert = item.index;
    // The loop below never writes slot 0, so it is zeroed here before valueStraight is added.
    // Slots 1..size are overwritten on each call.
    itemAt(layer, column).layerCrossings = 0;
    column++;

    // Slot k's crossings are the edges of this layer whose other end lies left of item
    // (valueStraight, added below to every slot), plus the running sum crossStraight over the
    // first k nodes. Each passed node removes its edges ending left of item and adds those ending
    // right of it. Example: one node with one edge ending left of item gives slot 0 a count of 1
    // and slot 1 a count of 0.
    ListCell cell = this.edgePaths[layer].firstCell();
    for(; cell != null; cell = cell.next()) {
      final Node n = (Node) cell.getInfo();
      Edge e;
      
      if(isReversedEdge) {
        for(e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          // For a gap item, t == 0 means the node lies right of the gap and counts as crossed. For
          // a node item it means the edge ends at that node itself, and it is not counted.
          final int t = this.orderMap.get(e.target()) - convert;
          if(t < 0) {
            valueStraight++;
            crossStraight--;
          } else if(t > 0 || item.node == null) {
            crossStraight++;            
          } else if(this.useCosts) {
            // the dominance of an edge at the same position is always 0
            final int dominance = 0;
            if(dominance < 0) {
              valueStraight++;
              crossStraight--;
            } else if(dominance > 0) {
              crossStraight++;
            }
          }
        }
      } else {
        for(e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
          final int t = this.orderMap.get(e.source()) - convert;
          if(t < 0) {
            valueStraight++;
            crossStraight--;
          } else if(t > 0 || item.node == null) {
            crossStraight++;
          } else if(this.useCosts) {
            // the dominance of an edge at the same position is always 0
            final int dominance = 0;
            if(dominance < 0) {
              valueStraight++;
              crossStraight--;
            } else if(dominance > 0) {
              crossStraight++;
            }
          }
        }
      }

      itemAt(layer, column).layerCrossings = crossStraight;
      column++;
    }

    for(int i = 0; i < this.edgePaths[layer].size() + 1; i++) {
      final QueueItem it = itemAt(layer, i);

      it.layerCrossings += valueStraight;

      // Going up charges item's leftCost and the target gap's rightCost; going down charges the
      // other pair.
      if(isReversedEdge) {
        updateItem(item, it, it.layerCrossings + item.cost + item.leftCost + it.rightCost);
      } else {
        updateItem(item, it, it.layerCrossings + item.cost + item.rightCost + it.leftCost);
      }
    }

    // target items stored behind the positions of the layer
    final QueueItem[] qi = this.items[layer];
    // Target items follow the gaps; an empty or stale slot ends the list.
    for(int i = this.edgePaths[layer].size() + 1; i < qi.length; i++) {
      if(qi[i]==null || qi[i].stamp != this.stamp)
        break;

      final QueueItem it = qi[i];
      final int value = computeCost(item, it);
      updateItem(item, it, item.cost + value);
    }
  }

  /**
   * Updates the item <code>item</code> if it is reached by <code>parent</code>
   * with lower costs than before.
   * @param parent the item that reached <code>item</code>.
   * @param item the item that has been reached by <code>parent</code>.
   * @param costs  the current costs for reaching <code>item</code>.
   */
  private void updateItem(
    final QueueItem parent, final QueueItem item, 
    final int costs
  ) {
    // Only a strictly cheaper cost replaces the parent, so among equal-cost routes the first one
    // found is kept.
    if(isQueued(item)) {
      if(costs >= item.cost) {
        return;
      }
      requeue(item, costs);
      item.parent = parent;
    } else if(item.state != QueueItem.STATE_DONE) {
      // An item that still carries both direction bits (the reset default) takes on the direction
      // it was reached in. That is down for a higher layer, up for a lower one, and the parent's
      // bits when reached within the same layer. A route therefore keeps going one way once it has
      // left its root. Items already dequeued are never reopened.
      enqueue(item, costs);
      // set the ROUTING_DOWN/UP flag
      if((item.flags & QueueItem.FLAG_3) == QueueItem.FLAG_3) {
        item.flags &= (byte) ~3;
        final int r = item.layer - parent.layer;
        item.flags |= (byte) (r < 0 ? QueueItem.FLAG_1 : (r > 0) ? QueueItem.FLAG_2 : (parent.flags & QueueItem.FLAG_3));
      }
      item.parent = parent;
    }
  }

  private final boolean isQueueEmpty() {
    return this.queue.isEmpty();
  }

  private final boolean isQueued(final QueueItem item) {
    return this.queue.contains(item);
  }

  private final QueueItem enqueue(final QueueItem item, final int cost) {
    this.queue.insert(item, cost);
    item.stamp = this.stamp;
    item.state = QueueItem.STATE_QUEUED;
    item.cost = cost;
    return item;
  }

  private final QueueItem requeue(final QueueItem item, final int cost) {
    item.cost = cost;
    this.queue.decreaseKey(item, cost);
    return item;
  }

  private final QueueItem dequeue() {
    QueueItem item = (QueueItem) this.queue.poll();
    item.state = QueueItem.STATE_DONE;
    return item;
  }

  /**
   * Slots are created lazily on first access.
   */
  private QueueItem itemAt(int layer, int index) {
    QueueItem item = this.items[layer][index];
    if(item == null) {
      item = new QueueItem();
      item.reset();
      item.layer = layer;
      item.index = index;
      item.stamp = this.stamp;
      this.items[layer][index] = item; 
    } 
    // An item whose stamp differs from the current one belongs to an earlier search and is reset
    // here. Bumping the stamp therefore invalidates every slot without touching the arrays.
    // reset() leaves score, leftCost and rightCost alone, so the crossing costs from initLayers
    // and the scores summed over several searches survive a stamp change. Cost, parent, flags and
    // state do not.
    if(item.stamp != this.stamp) {
      item.reset();
      item.index = index;
      item.stamp = this.stamp;
    }
    return item;
  }

  /**
   * Items from createItem live outside the slot rows, so propagateLayer never reaches them as
   * targets. Their index is the node's order in its layer.
   */
  private QueueItem createItem(Edge e, Node m) {
    QueueItem itemToCompute = new QueueItem();
    itemToCompute.reset();
    itemToCompute.node = m;
    itemToCompute.index = this.orderMap.get(m);
    itemToCompute.layer = this.nodeInfo.getInfo(m).getLayer();
    itemToCompute.stamp = this.stamp;
    if(e != null && this.useCosts) {
      itemToCompute.sourceRange = e.source() == m ? this.nodeInfo.getEdgeContext(e).getSourceConstraint() : this.nodeInfo.getEdgeContext(e).getTargetConstraint();
    }
    return itemToCompute;
  }

  /**
   * Obtains a target item for node m in the first free slot behind the
   * positions of its layer.
   *
   * @param e the edge
   * @param m the node
   * @return the corresponding item
   */
  private QueueItem obtainItem(Edge e, Node m) {
    int layer = this.nodeInfo.getInfo(m).getLayer();
    // Target slots for the current stamp are packed contiguously from size+1, because
    // propagateLayer stops at the first empty or stale one. A stale slot is reused; otherwise the
    // row grows. With k equal to a row length of 10, growItems(layer, 13) gives 26 slots.
    int k = this.edgePaths[layer].size() + 1;
    QueueItem[] slots = this.items[layer];

    // skip the slots already used for the current stamp
    while(k < slots.length && slots[k] != null && slots[k].stamp == this.stamp) {
      k++;
    }

    if(k < slots.length && slots[k] != null) {
      QueueItem itemToCompute = slots[k];
      itemToCompute.reset();
      itemToCompute.node = m;
      itemToCompute.stamp = this.stamp;
      itemToCompute.layer = layer;
      itemToCompute.index = this.orderMap.get(m);
      itemToCompute.cost = Integer.MAX_VALUE;
      itemToCompute.flags = QueueItem.FLAG_16 | QueueItem.FLAG_8;

      if(e != null && this.useCosts) {
        itemToCompute.sourceRange = e.source() == m ? this.nodeInfo.getEdgeContext(e).getSourceConstraint() : this.nodeInfo.getEdgeContext(e).getTargetConstraint();
      }
      return itemToCompute;
    }

    QueueItem itemToCompute = createItem(null, m);
    itemToCompute.stamp = this.stamp;
    itemToCompute.cost = Integer.MAX_VALUE;
    itemToCompute.flags = QueueItem.FLAG_16 | QueueItem.FLAG_8;
    if(k >= slots.length) {
      growItems(layer, k + 3);
    }
    this.items[layer][k] = itemToCompute;

    if(e != null && this.useCosts) {
      itemToCompute.sourceRange = e.source() == m ? this.nodeInfo.getEdgeContext(e).getSourceConstraint() : this.nodeInfo.getEdgeContext(e).getTargetConstraint();
    }
    return itemToCompute;
  }


  /**
   * The new row has amount*2 slots and must be at least as long as the old one for the copy to
   * fit. Both callers only grow a row that is too short, so this holds.
   */
  private void growItems(int depth, int amount) {
      final QueueItem[] data;
      data = new QueueItem[amount*2];
      System.arraycopy(this.items[depth], 0, data, 0, this.items[depth].length);
      this.items[depth] = data;
  }

  /**
   * Collects the items of the route that ends at <code>item</code>.
   *
   * @param item       Queue Item
   * @return A Config with the items of the route.
   */
  private Config collectRoute(QueueItem item) {
    // Following parents from item back to the root, items are prepended when the route came from a
    // lower layer and appended otherwise. The list therefore always runs in ascending layer order.
    // The root, having no parent, is left out, and item must have a parent.
    final boolean isReversedEdge = item.layer > item.parent.layer;
    final Config edges = new Config();

    if(item.node == null) {
      if(item.stamp != this.stamp) {
        throw new IllegalStateException();
      }
      if(isReversedEdge) {
        edges.addFirst(item);
      } else {
        edges.addLast(item);
      }
    }

    QueueItem cur = item.parent;
    while(cur != null && cur.parent != null) {
      // Every item on the route must belong to the current search and be a gap, not a node.
      if(cur.stamp != this.stamp) {
        throw new IllegalStateException();
      }
      if(cur.node != null) {
        throw new IllegalStateException();
      }
      if(isReversedEdge) {
        edges.addFirst(cur);
      } else {
        edges.addLast(cur);
      }
      cur = cur.parent;
      if(cur.stamp != this.stamp) {
        throw new IllegalStateException();
      }
    }

    return edges;
  }

  private void onNodeVisited(Node n) {
  }

  /**
   * Sets the layer and the index number in the layer of <code>node</code>.
   * @param node  the node that has been inserted into a new layer.
   * @param layer the layer in which the node has been inserted.
   * @param index the index in the <code>layer</code>.
   */
  private void setNodeLayer(Node node, int layer, int index) {
    final Config np = this.edgePaths[layer];
    int size = np.size();

    // After the insert the layer has size+1 nodes and thus size+2 gaps, and itemAt(layer, size)
    // below needs slot size to exist.
    if(this.items[layer].length < np.size() + 2) {
      growItems(layer, np.size() + 2);
    }

    final QueueItem[] qi = this.items[layer];

    // An index past the last node appends; placeNodeRange passes size+1 for nodes without
    // connections.
    if(index >= size) {
      this.scratchNodes.set(node, np.addLast(node));
      this.orderMap.set(node, size);
      return;
    }

    // shift all nodes that are placed right of node and adjust qi 
    ListCell c = np.lastCell();
    // Walking from the last node back to index, each node's order grows by one. The left/right
    // costs of slot size-1 move to slot size, so each gap keeps the costs of its neighbour.
    // Example: size 3, index 1: nodes 2 and 1 become 3 and 2, slots 2 and 1 are copied to 3 and 2,
    // and the node goes after node 0. For index 0, c ends as null and the node goes first.
    while(index < size) {
      this.orderMap.set(c.getInfo(), size);
      if(size > 0 && qi[size - 1] != null) {
        QueueItem ci = qi[size - 1];
        QueueItem cp = itemAt(layer, size);
        cp.leftCost = ci.leftCost;
        cp.rightCost = ci.rightCost;       
      }
      size--;
      c = c.prev();
    }

    if(c == null) {
      this.scratchNodes.set(node, np.addFirst(node));
    } else {
      this.scratchNodes.set(node, np.insertAfter(node, c));
    }

    this.orderMap.set(node, index);
  }

  public Object getLayer(int layer) {
    return null;
  }

  public Object getLayerCosts(int layer) {
    return null;
  }

  public Object getItem(int layer, int index) {
    return null;
  }

  public Object getRoute() {
    return null;
  }

  public Object getQueue() {
    return null;
  }

  /**
   * Orders the edges of an inserted node by the routes found for their
   * opposite nodes.
   */
  final class PathComparator implements Comparator {
    private final Map keys = new HashMap();
    private final Node node;
    private final Map itemByNode;
    private final int layer;

    PathComparator(Node sourceNode, int layer, Map nodeToItem) {
      this.itemByNode = nodeToItem;
      this.layer = layer;
      this.node = sourceNode;
    }

    public int compare(Object o1, Object o2) {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      Node n1 = e1.opposite(this.node);
      Node n2 = e2.opposite(this.node);
      QueueItem qi1 = (QueueItem) this.itemByNode.get(n1);
      QueueItem qi2 = (QueueItem) this.itemByNode.get(n2);
      
      // Edges without a route item sort last.
      if(qi1 == null) {
        if(qi2 == null) {
          return 0;
        }
        return 1;
      }
      
      if(qi2 == null) {
        return -1;
      }

      // Edges whose neighbour lies above the node come first.
      final boolean r1 = qi1.layer < this.layer;
      final boolean r2 = qi2.layer < this.layer;

      // if one edge is reversed, and not the other, then return
      if(r2 != r1) {
        return r1 ? -1 : 1;
      }

      // Keys are cached per edge, since the sort compares an edge many times.
      int[] u = (int[]) this.keys.get(e1);
      if(u == null) {
        u = computeKey(e1);
        this.keys.put(e1, u);
      }

      int[] v = (int[]) this.keys.get(e2);
      if(v == null) {
        v = computeKey(e2);
        this.keys.put(e2, v);
      }

      int k = 0;
      while(k < u.length && k < v.length && u[k] == v[k]) {
        k++;
      }

      // The first differing index is compared with the arguments swapped. When one key is a prefix
      // of the other, the longer one sorts after.
      if(k < u.length) {
        if(k < v.length) {
          return ArraySorter2.compare(v[k], u[k]);
        } else {
          return 1;
        }
      } else if(k < v.length) {
        return -1;
      } else {
        return 0;
      }

    }

    private final int[] computeKey(Edge edge) {
      Node m = edge.opposite(this.node);
      int idx = 0;
      int layerNodeToInsert = EdgeRouter2.this.nodeInfo.getInfo(this.node).getLayer();
      int layerM = EdgeRouter2.this.nodeInfo.getInfo(m).getLayer();
      int layersToBridge = Math.abs(layerNodeToInsert - layerM);

      // The key has one entry per layer between the node and its neighbour, filled from the end
      // while walking back to the root. The route must have exactly that many items with a parent.
      // For a span of 3 layers these are two gaps and the neighbour's item.
      int[] key = new int[layersToBridge];

      QueueItem current = (QueueItem) this.itemByNode.get(edge.opposite(this.node));
      idx = key.length - 1;
      while(current.parent != null) {
        key[idx] = current.index;
        current = current.parent;
        idx--;
      }
      
      return key;
    }
  }

  /** How the crossings of reversed edges change across the node; 0 for a node placed later. */
  private int leftCount(Node n) {
    final int[] counts = (int[]) this.nodeCrossings.get(n);
    return counts == null ? 0 : counts[0];
  }

  /** How the crossings of the other edges change across the node. */
  private int rightCount(Node n) {
    final int[] counts = (int[]) this.nodeCrossings.get(n);
    return counts == null ? 0 : counts[1];
  }

  /** A node is laid out once it has a cell in the working copy of its layer. */
  private boolean isLaidOut(Node n) {
    return this.scratchNodes.get(n) != null;
  }

  /**
   * The queue keeps its per-item data in QueueItem.data; the numeric accessors are inert.
   */
  final static class ItemAccessor implements y.graph.EdgeSink {
  
    public int getInt(Object item) {
      return 0;
    }
  
    public double getDouble(Object item) {
      return 0.0;
    }
  
    public boolean getBool(Object item) {
      return false;
    }
    
    public void setInt(final Object node, final int value) {
    }
    
    public void setDouble(final Object node, final double value) {
    }
    
    public void setBool(final Object node, final boolean value) {
    }
  
    public void set(final Object item, final Object value) {
      ((QueueItem) item).data = value;
    }
  
    public Object get(final Object item) {
      return ((QueueItem) item).data;
    }    
  }

  final static class RouteCounter {
    final static int KIND_FORWARD = 1;

    final static int KIND_BACKWARD = 2;

    int count;
  }

  final static class QueueItem {
    /**
     * Flag bits: 1 expands to layer-1, 2 expands to layer+1, 4 expands along the own layer, 8
     * stops expansion, 16 marks a target. FLAG_3 is 1|2 and FLAG_7 is 1|2|4.
     */
    static final byte FLAG_1 = 1;

    static final byte FLAG_2 = 2;

    static final byte FLAG_4 = 4;

    static final byte FLAG_3 = 3;

    static final byte FLAG_7 = 7;

    static final byte FLAG_8 = 8;

    static final byte FLAG_16 = 0x10;

    static final byte STATE_NEW = 0;

    static final byte STATE_QUEUED = 1;

    static final byte STATE_DONE = 2;

    int leftCost;
    
    int rightCost;
    int stamp;
    int layer;
    int index;
    Node node;
    int cost;
    int score;
    byte flags = FLAG_3;
    byte state = STATE_NEW;
    ArrowEnd sourceRange;
    /** crossings caused by this position on its layer */
    int layerCrossings;

    QueueItem parent;    
    Object data;

    /**
     * layer, index, stamp, score, leftCost and rightCost survive a reset.
     */
    public void reset() {
      node = null;
      cost = Integer.MAX_VALUE;
      state = STATE_NEW;
      parent = null;
      flags = FLAG_3;
      layerCrossings = 0;
      sourceRange = null;
      data = null;
    }

    public String toString() {
      return "QueueItem [" + layer + ":" + index + "]" + " costs: " + cost + " score: " + score;
    }
  }
}
