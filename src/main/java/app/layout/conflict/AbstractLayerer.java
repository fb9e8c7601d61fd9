/*
 * Places edge labels by building a conflict network. Each candidate label becomes a node tagged
 * with the index of its route, and overlapping labels are joined by edges weighted by their shared
 * area. placeLabels swaps in a PlacementEnergy cost model chosen by the mode. initModel then
 * builds the network and sweeps node boxes, inset boxes, edge segments and labels, so that node,
 * inset and crossing costs go into that model. When enabled, buildBatches splits the network into
 * connected components, and each component is placed on its own through the subclass's
 * collectEdges. The fields network, nodeMap, groupIndex, nodeIndex and graph form shared state
 * that is valid only during placeLabels.
 */
package app.layout.conflict;

import java.util.HashMap;
import java.util.Map;

import graph.algorithms.Connectivity;
import graph.algorithms.Deadline;
import y.graph.Config;
import y.graph.NodeIterator;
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
import app.cursor.Logger2;
import y.util.Maps;
import app.cursor.Stopwatch;
import app.geometry.BoundsProvider;
import app.geometry.IntervalSweep;
import app.geometry.Label;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.geometry.Segment;
import app.layout.Describable;
import app.layout.EdgeLabelLayout;
import app.layout.LabelPlacer2;
import app.layout.LayoutGraph;
import app.layout.NodeHalo;
import app.layout.PortLayoutSpec;
import app.layout.PortSource;
import layout.grouping.ContainmentMap;

/**
 * This class provides the core algorithm for placing labels
 * safely using a given LabelPlacer model.
 */
public abstract class AbstractLayerer extends AbstractLabelingAlgorithm {
  
  /**
   * Column indices into each costTable row, in the order the row comments give: overlap, distance,
   * penalty, length, crossing, bends, size, path, sides.
   */
  private static final byte COST_COLUMN_0 = 0;
  private static final byte COST_COLUMN_1 = 1;
  private static final byte COST_COLUMN_2 = 2;
  private static final byte COST_COLUMN_3 = 3;
  private static final byte COST_COLUMN_4 = 4;
  private static final byte COST_COLUMN_5 = 5;
  private static final byte COST_COLUMN_6 = 6;
  private static final byte COST_COLUMN_7 = 7;
  private static final byte COST_COLUMN_8 = 8;

  /**
   * Modes 0 to 3 also serve as row indices into costTable. costTable has no row for MODE_DISABLED
   * (4), so placeLabels skips createCostModel for it.
   */
  public static final byte MODE_FREE = 0;
  public static final byte MODE_SIMPLE = 1;
  public static final byte MODE_GROUPED = 2;
  public static final byte MODE_MIXED = 3;
  public static final byte MODE_DISABLED = 4;

  private byte mode = MODE_FREE;


  /**
   * Holds, for each conflict edge, the overlap value that setEdgeCost computed for the two labels
   * it joins.
   */
  EdgeSet edgeCosts;

  /**
   * Conflict graph: one node per label candidate plus, only inside buildBatches, one temporary
   * node per route.
   */
  protected Graph network;
  /**
   * nodeMap maps a network node to its EdgeLabelLayout, and nodeIndex maps the other way.
   * groupIndex holds the position of the node's route in the route array currently being
   * processed.
   */
  protected NodeMap nodeMap;
  protected NodeMap groupIndex;
  protected Map nodeIndex;

  /**
   * Nodes whose boxes applyNodeBox skips. It is created per placeLabels call and disposed in its
   * finally block.
   */
  private ContainmentMap exclusions = null;

  /**
   * Passed to the cost model as smoothing only when a caller-supplied placer exists; defaults to
   * 0.1.
   */
  private double weight = 0.1;

  protected LayoutGraph graph;

  /**
   * Retrieves the smoothing weight that is handed to the cost model
   * when a placer has been set.
   */
  public double getWeight() {
    return weight;
  }

  /**
   * Defines the smoothing weight that is handed to the cost model
   * when a placer has been set. Values are clamped to [0, 1].
   */
  public void setWeight(double weight) {
    // For example, 1.7 becomes 1.0, -0.2 becomes 0.0 and 0.4 stays 0.4.
    if(weight > 1.0) this.weight = 1.0;
    else if(weight < 0.0) this.weight = 0.0;
    else this.weight = weight;
  }

  /**
   * Returns the mode. {@link #MODE_FREE} is default.
   */
  public byte getMode() {
    return mode;
  }

  /**
   * Sets the mode. {@link #MODE_DISABLED} also disables the
   * batch-wise processing of the layers.
   */
  public void setMode(byte mode) {
    // Keeps enabled in step with the mode, so only MODE_DISABLED falls back to a single pass over
    // all routes.
    this.mode = mode;
    if(mode == MODE_DISABLED) {
      enabled = false;
    } else {
      enabled = true;
    }
  }

  
  
  
  
  /**
   * Selects batch-wise processing (true) or one assignEdges call over all routes (false) in
   * placeLabels.
   */
  private boolean enabled = true;

  /**
   * Places the labels of the given routes.
   */
  void placeLabels(LayoutGraph graph, RouteBase[] mix) {

    RouteBase[] fallback;

    // Stored in the field because the sweep callbacks, createCostModel and applyNodeRect read
    // graph rather than a parameter.
    this.graph = graph;

    // local state, internal
    nodeIndex = new HashMap();

    exclusions = new ContainmentMap(graph);

    // backup placement model and use local one
    LabelPlacer2 placer = getPlacer();

    // The caller's placer and the placerSet flag are saved so the finally block restores both,
    // even if placement throws, after the temporary cost model has replaced them.
    boolean setter = placerSet;
    try {

      // create cost model
      if(mode != MODE_DISABLED) setPlacer(createCostModel(mix));
      // Must follow setPlacer: the sweep inside initModel casts getPlacer() to PlacementEnergy
      // when it adds costs. In MODE_DISABLED the apply methods return before that cast.
      initModel(mix);

      // process layer batches
      if(enabled) {
        // Each batch holds one connected component of label nodes together with the routes whose
        // labels lie in it, so labels that cannot conflict are placed separately.
        Batch[] batches = buildBatches(mix);
        for(int i = 0; i < batches.length; i++) {
          // apply batch to local (!) model 
          batches[i].applyToModel();
          // applyToModel runs first and leaves only this batch's nodes visible. assignGroups then
          // renumbers groupIndex to positions in this batch's route array, which getLayers returns
          // in the same order, so assignEdges finds the right route through fallback[groupIndex].
          batches[i].assignGroups();
          fallback = batches[i].getLayers();
          assignEdges(fallback, collectEdges(fallback));
          if(trace) return;
        }
      } else {        
        // Here groupIndex still holds the indices into mix that indexNodes wrote, which is what
        // assignEdges expects.
        assignEdges(mix, collectEdges(mix));
      }

      // Releases the network content and the graph reference once every batch is done; an
      // exception skips this, but the finally block still restores the placer.
      network.clear();
      this.graph = null;
    } finally {                 
    setPlacer(placer);  
    placerSet = setter;
    exclusions.dispose();
    }
  }


  /**
   * Runs an orthogonal router on the graph, with a cell size
   * chosen from the size of the graph.
   */
  void configureSolver(LayoutGraph graph, DataMap filter, int steps) {
    // Cell size shrinks for small inputs: for example, 300 nodes + 600 edges + 200 steps = 1100
    // gives 10.0, and 400 in total gives 5.0.
    OrthogonalRouter router = new OrthogonalRouter();
    int dim = graph.nodeCount() + graph.edgeCount() + steps;
    if(dim > 5000) {
      router.setCellSize(20.0);
    } else if(dim > 1000) {
      router.setCellSize(10.0);
      if(trace)
        router.setCellSize(5.0);
    } else {
      router.setCellSize(5.0);
    }
    router.setPortRadius(35.0);
    router.setEdgeWidth(5.0);
    router.setOrthogonalOnly(true);
    router.setAllowOverlap(true);
    // Nodes are avoided only in MODE_FREE and MODE_DISABLED.
    router.setAvoidNodes(mode == MODE_FREE || mode == MODE_DISABLED);
    router.routeFiltered(graph, filter);
  }

  /**
   * Initializes the local model:
   * * local maps
   * * spatial network
   */
  void initModel(RouteBase[] routes) {
    // Each call starts a fresh network with new maps. indexNodes must come before
    // buildConflictGraph, because the sweep looks up label nodes through nodeIndex.
    network = new Graph();
    edgeCosts = network.createEdgeMap();
    nodeMap = network.createNodeMap();
    groupIndex = network.createNodeMap();
    indexNodes(routes);
    buildConflictGraph();
  }

  /**
   * Adds one temporary node per route and joins every label node to its route's node. Labels of
   * one route then share a component even if they do not overlap, and routes whose labels overlap
   * merge. For example, route A with labels a1 and a2 and route B with b1, where a2 overlaps b1,
   * form one component and therefore one batch.
   */
  private Batch[] buildBatches(RouteBase[] routes) {

      	// marks the layer nodes
    NodeMap colorMap = network.createNodeMap();

      	// one node per layer
    Node[] colors = new Node[routes.length];

      	// for each layer
    for(int s = 0; s < routes.length; s++) {
        // create a new layer node
      colors[s] = network.createNode();
      // Marks the route nodes so that the later loops tell them apart from label nodes.
      colorMap.setBool(colors[s], true);
      if(trace) break;
    }

      	// for each label in the model
    NodeCursor nc = network.nodes();
    while(nc.valid()) {
      Node node = nc.node();
      boolean existing = colorMap.getBool(node);
      if(existing) {
        if(trace) break;
      } else {
        // The group value from indexNodes is the route's array position, so colors[g] is that
        // route's temporary node.
        int g = groupIndex.getInt(nc.node());
          // connect each label to its layer    
        network.createEdge(colors[g], nc.node());
      }
      nc.next();
      if(trace) break;
    }

      	// build connected subgraphs (batches)
    int[] index = new int[network.nodeCount()];
    // The array covers all nodes, route nodes included. The returned count sizes the bucket array,
    // and streams holds each node's component number.
    NodeMap streams = Maps.createMap(index);
    int batches = Connectivity.labelComponents(network, streams);
      	// create buckets, but don't fill them yet
    Batch[] buckets = new Batch[batches];
    for(int i = 0; i < buckets.length; i++) {
      buckets[i] = new Batch();
      if(trace) break;
    }

    // collect subgraphs (batches)
    int[] cache = new int[routes.length];
    nc = network.nodes();
    while(nc.valid()) {
      Node node = nc.node();
      boolean existing = colorMap.getBool(node);
      if(existing) {
        if(trace) break;
      } else {
        // index node's batches
        int bucket = streams.getInt(nc.node());
        // All labels of a route share a component through the route node, so repeated writes
        // agree. A route with no labels keeps bucket 0 here.
        cache[groupIndex.getInt(nc.node())] = bucket;
        buckets[bucket].addNode(nc.node());

          // find neighbors that share the same bucket
        EdgeCursor nb = nc.node().outEdges();
        while(nb.valid()) {
          Edge edge = nb.edge();
          int match = streams.getInt(edge.target());
          if(trace) break;
          if(match == bucket) {
            // index local edge
            buckets[bucket].addEdge(edge);
          }
          nb.next();
          if(trace) break;
        }

      }
      nc.next();
      if(trace) break;
    }

      	// release the layer marks
    network.disposeNodeMap(colorMap);

      	// add layers to their buckets
    for(int i = 0; i < routes.length; i++) {
      RouteBase route = routes[i];
      int bucket = cache[i];
        // add layer
      buckets[bucket].addLayer(route);
      if(trace) break;
    }

      	// remove layer nodes including remaining edges
    for(int i = 0; i < colors.length; i++) {
      // Removing a route node also removes its edges to the labels, leaving only label nodes and
      // conflict edges, which are the items the batches hold.
      network.removeNode(colors[i]);
      if(trace) break;
    }

    return buckets;
  }

  /**
   * Selects the label nodes of the network that are to be placed for the given routes.
   */
  abstract NodeList collectEdges(RouteBase[] fallback);

  /**
   * Assigns the selected labels.
   * The parameter list "fallback" is needed for restoring rejected labels.
   */
  void assignEdges(RouteBase[] fallback, NodeList edges) {

    // For each selected label node, the route is found through groupIndex, the label is placed and
    // the route is marked done. groupIndex must therefore index into fallback.
    NodeCursor nc = edges.nodes();
    while(nc.valid()) {
      RouteBase path = fallback[groupIndex.getInt(nc.node())];
      EdgeLabelLayout label = (EdgeLabelLayout)nodeMap.get(nc.node());
      label.place();
      path.setDone(true);
      nc.next();
      if(trace) break;
    }
  
    // Any route with no placed label in this pass restores its previous labeling.
    for(int i = 0; i < fallback.length; i++) {
      RouteBase route = fallback[i];
      if(!route.isDone()) route.restore();
      if(trace) break;
    }

  }

  /**
   * Prepare mapping between edge labels and nodes and nodes to groups of labels.
   */
  void indexNodes(RouteBase[] routes) {    

    // Creates one node per label and tags it with the route index l. Routes with a null path add
    // no nodes but keep their position, so indices still match the array; for example, [null, r1
    // with two labels] yields two nodes tagged 1.
    for(int l = 0; l < routes.length; l++) {

      Config route = routes[l].getPath();
      if(route == null) continue;
      for(NodeIterator ite = route.cursor(); ite.valid(); ite.next()) {

        EdgeLabelLayout label = (EdgeLabelLayout)ite.current();
        Node node = network.createNode();
        nodeMap.set(node, label);
        // Reverse lookup used by the sweep comparator and by Batch.assignGroups.
        nodeIndex.put(label, node);
        groupIndex.setInt(node, l);
        if(trace) break;
      }
      if(trace) break;
    }

  }  

  protected void buildConflictGraph() {

    // Started before the sweep; its string form in the second log line reports the elapsed time of
    // collectConstraints.
    Stopwatch String = new Stopwatch();
    Logger2.log(this, "create edges in conflict graph");
    collectConstraints(graph);
    Logger2.log(this, "Time: "+String);

  }



  /**
   * An item of the sweep: a node box, an inset box, an edge segment or a label.
   */
  static class Constraint implements BoundsProvider {

    /**
     * key is the node for boxes and the edge for route segments. For labels it is the owning edge,
     * the owning node, or null.
     */
    private Object key;
    private BoundsProvider delegate;
    private EdgeLabelLayout label;
    private byte kind;

    /**
     * As collectConstraints assigns them, KIND_SEGMENT marks labels, KIND_EDGE route segments,
     * KIND_BOX node boxes and KIND_BEND inset boxes.
     */
    static final byte KIND_BOX = 0;
    static final byte KIND_EDGE = 1;
    static final byte KIND_SEGMENT = 2;
    static final byte KIND_BEND = 3;

    Constraint(Object key, BoundsProvider delegate, byte kind) {
      this.key = key;
      this.delegate = delegate;
      this.kind = kind;
      label = null;
    }

    /**
     * Label form: the label's bounds become the delegate, and getNode returns the label. The other
     * constructor leaves getNode null.
     */
    Constraint(Object key, EdgeLabelLayout delegate, byte kind) {
      this.key = key;
      this.label = delegate;
      this.delegate = delegate.getBounds();
      this.kind = kind;
    }

    public Object getKey() {
      return key;
    }

    public BoundsProvider getDelegate() {
      return delegate;
    }

    public byte getKind() {
      return kind;
    }

    public EdgeLabelLayout getNode() {
      return label;
    }

    /**
     * Forwards on every call rather than caching, so the bounds are read when the sweep asks for
     * them.
     */
    public Rectangle2 getBounds() {
      return delegate.getBounds();
    }

  }

  /**
   * Receives each overlapping pair from the sweep. Only pairs containing at least one label
   * matter; the label side becomes source and its partner target, and pairs without a label are
   * ignored.
   */
  class ConstraintComparator implements IntervalSweep.PairAction {

    private final Deadline helper;


    public ConstraintComparator() {
      this.helper = Deadline.getOrDefault(graph);
    }

    public void accept(Object obj1, Object obj2) {
      helper.isExpired();
      Constraint cn1 = (Constraint)obj1;
      Constraint cn2 = (Constraint)obj2;
      Constraint source = null;
      Constraint target = null;
      if(cn1.getKind() == Constraint.KIND_SEGMENT) {
        source = cn1;
        target = cn2;
      } else if(cn2.getKind() == Constraint.KIND_SEGMENT) {
        source = cn2;
        target = cn1;
      }
      if(source != null) {
        EdgeLabelLayout label = source.getNode();
        if(target.getKind() == Constraint.KIND_BOX) {
          // A label without an owner adds no box cost, and a label is not charged for the box of
          // the node that owns it.
          if(source.getKey() == null) return;
          if(source.getKey() == target.getKey()) return;
          applyNodeBox(label, (Node)target.getKey(), target.getBounds());
          if(!trace) return;
        }
        if(target.getKind() == Constraint.KIND_BEND) {
          // The same rules as for node boxes, applied to inset boxes.
          if(source.getKey() == null) return;
          if(source.getKey() == target.getKey()) return;
          applyNodeRect(label, (Node)target.getKey(), target.getBounds());
          if(!trace) return;
        }
        // Two overlapping labels become a conflict edge between their network nodes, weighted by
        // the area their boxes share.
        if(target.getKind() == Constraint.KIND_SEGMENT) {
          EdgeLabelLayout delegate = target.getNode();
          // Both lookups find a node, because collectConstraints creates label constraints only
          // from network nodes.
          Node n1 = (Node)nodeIndex.get(label);
          Node n2 = (Node)nodeIndex.get(delegate);
          Edge edge = network.createEdge(n1, n2);
          setEdgeCost(label, delegate, edge);
          if(!trace) return;
        }
        // The remaining kind is a route segment, whose delegate is the Segment added in
        // collectConstraints.
        applyEdgeBend(label, (Edge)target.getKey(), (Segment)target.getDelegate());
      }

    }

  }

  double getPenalty() {
    // Reads the penalty column for the current mode; only modes 0 to 3 have a row.
    return costTable[mode][COST_COLUMN_2];
  }

  /**
   * Creates the placement energy with the weights of the current mode.
   */
  LabelPlacer2 createCostModel(RouteBase[] mix) {
    // Fills the weights from the mode's row. For MODE_FREE these are overlap 5, distance 1, length
    // 8, crossing 3, bends 5, size 2, path 5 and sides 3. If a caller-supplied placer exists, it
    // becomes the fallback, blended with weight.
    PlacementEnergy energy = new PlacementEnergy(mix, graph);
    energy.setOverlapWeight(costTable[mode][COST_COLUMN_0]);
    energy.setDistanceWeight(costTable[mode][COST_COLUMN_1]);
    energy.setCrossingWeight(costTable[mode][COST_COLUMN_4]);
    energy.setLengthWeight(costTable[mode][COST_COLUMN_3]);
    energy.setBendWeight(costTable[mode][COST_COLUMN_5]);
    energy.setSizeWeight(costTable[mode][COST_COLUMN_6]);
    energy.setPathWeight(costTable[mode][COST_COLUMN_7]);
    energy.setSideWeight(costTable[mode][COST_COLUMN_8]);
    if(placerSet) {
      energy.setFallbackModel(getPlacer());
      energy.setSmoothing(weight);
    }
    return energy;
  }

  /**
   * Rows are indexed by mode and columns by COST_COLUMN_*. The penalty column is read only by
   * getPenalty and is not passed to the energy.
   */
  private static final double[][] costTable = {
    // weights for mode 0 (FREE)
    {
      5.0,                                       // overlap 
      1.0,                                       // distance 
      1.0,                                       // penalty 
      8.0,                                       // length 
      3.0,                                       // crossing 
      5.0,                                       // bends 
      2.0,                                       // size 
      5.0,                                       // path 
      3.0                                        // sides 
    },
    // weights for mode 1 (SIMPLE)
    {
      5.0,                                       // overlap 
      1.0,                                       // distance 
      1.0,                                       // penalty 
      1.0,                                       // length 
      1.0,                                       // crossing 
      1.0,                                       // bends 
      1.0,                                       // size 
      5.0,                                       // path 
      3.0                                        // sides 
    },
    // weights for mode 2 (GROUPED)
    {
      1.0,                                       // overlap 
      1.0,                                       // distance 
      1.0,                                       // penalty 
      8.0,                                       // length 
      3.0,                                       // crossing 
      1.0,                                       // bends 
      1.0,                                       // size 
      5.0,                                       // path 
      1.0                                        // sides 
    },
    // weights for mode 3 (MIXED)
    {
      1.0,                                       // overlap 
      5.0,                                       // distance 
      1.0,                                       // penalty 
      1.0,                                       // length 
      1.0,                                       // crossing 
      1.0,                                       // bends 
      0.0,                                       // size 
      5.0,                                       // path 
      1.0                                        // sides 
    }
  };

  /**
   * Calculates and stores edgecosts between label nodes.
   * Calling this method has no effect for MODE_DISABLED.
   */
  protected void setEdgeCost(EdgeLabelLayout label_1, EdgeLabelLayout label_2, Edge edge) {
    // The stored value is whatever LabelDistance.overlapArea returns for the two label bounds.
    if(mode != MODE_DISABLED) {
      double dist = LabelDistance.overlapArea(label_1.getBounds(), label_2.getBounds());
      edgeCosts.setDouble(edge, dist);
    }
  }

  /**
   * Adds the cost of a label that intersects a node box,
   * unless the node is excluded.
   */
  protected void applyNodeBox(EdgeLabelLayout label, Node node, Rectangle2 rect) {
    if(mode == MODE_DISABLED) return;
    // Excluded nodes add no cost. Otherwise a label box that intersects the node box within a
    // 0.001 tolerance adds length cost.
    if(exclusions != null && exclusions.isExcluded(node)) {
      return;
    } else if(Label.intersects(label.getBox(), rect, 0.001)) {
      PlacementEnergy energy = (PlacementEnergy)getPlacer();
      energy.accumulateLength(label, node, rect);
    }
  }

  /**
   * Adds the cost of a label that intersects the inset box of a node.
   */
  protected void applyNodeRect(EdgeLabelLayout label, Node node, Rectangle2 rect) {
    if(mode == MODE_DISABLED) return;
    // Passes both the node's own rectangle and its inset box, so the energy can tell the two
    // apart.
    if(Label.intersects(label.getBox(), rect, 0.001)) {
      PlacementEnergy energy = (PlacementEnergy)getPlacer();
      energy.accumulateCase(label, node, graph.getRectangle(node), rect);
    }
  }

  /**
   * Collects crossings.
   */
  protected void applyEdgeBend(EdgeLabelLayout label, Edge edge, Segment line) {
    if(mode == MODE_DISABLED) return;
    // Every route segment the label box meets, within a 0.001 tolerance, adds one crossing cost.
    if(Label.intersectsSegment(label.getBox(), line, 0.001)) {
      PlacementEnergy energy = (PlacementEnergy)getPlacer();
      energy.accumulateCrossing(label, edge, line);
    }
  }

  /**
   * Calculates excess for labels in the network.
   */
  protected NodeMap computeExcess() {

    // Each node's value is its label weight minus the label's total offset. The caller owns the
    // returned map, and every network node must map to a label, so this cannot run while
    // buildBatches has its route nodes in place.
    NodeMap excess = network.createNodeMap();
    NodeCursor ec = network.nodes();
    while(ec.valid()) {

      Node node = ec.node();

      EdgeLabelLayout label = (EdgeLabelLayout)nodeMap.get(node);
      excess.setDouble(node, getLabelWeight(label) - label.getTotalOffset());

      ec.next();
      if(trace) break;
    }

    return excess;

  }

  /**
   * Collects node boxes, inset boxes, edge segments and labels
   * and sweeps them to evaluate the overlapping pairs.
   */
  private void collectConstraints(LayoutGraph graph) {

    // Gathers all sweep items in one list: node boxes, then inset boxes, then route segments, then
    // labels.
    Config outline = new Config();

    boolean simple = true;
    Segment line;

    EdgeCursor ec = graph.edges();

    Rectangle2 node;
    Rectangle2 insetBox;

    NodeCursor nc = graph.nodes();

    while(nc.valid()) {
      node = graph.getRectangle(nc.node());
      outline.add(new Constraint(nc.node(), node, Constraint.KIND_BOX));
      NodeHalo insets =  NodeHalo.getHalo(graph, nc.node());
      // A node whose halo equals NodeHalo.NONE gets no inset box.
      simple = NodeHalo.NONE.equals(insets);

      if(simple) {
        if(trace) break;
      } else {
        // The inset box grows the node box by the halo on each side. For example, a box
        // (10,20,30,40) with left 2, top 3, right 4 and bottom 5 becomes (8,17,36,48).
        insetBox = new Rectangle2(
                        node.getX() - insets.left,
                        node.getY() - insets.top,
                        node.getWidth() + insets.left + insets.right,
                        node.getHeight() + insets.top + insets.bottom);
        outline.add(new Constraint(nc.node(), insetBox, Constraint.KIND_BEND));
      }

      nc.next();
      if(trace) break;
    }

    while(ec.valid()) {
      Edge ce = ec.edge();
      if(trace) break;
      NodeIterator bends = graph.getPath(ce).cursor();
      // Reads the first point before checking validity, so each edge path is expected to hold at
      // least one point. A path of n points yields n-1 segments.
      Point2 p1 = ((Point2)bends.current());
      bends.next();
      Point2 p2;
      while(bends.valid()) {
        p2 = (Point2)bends.current();
        line = new Segment(p1, p2);
        outline.add(new Constraint(ce, line, Constraint.KIND_EDGE));
        p1 = p2;
        bends.next();
        if(trace) break;
      }
      ec.next();
      if(trace) break;
    }

    nc = network.nodes();
    while(nc.valid()) {
      EdgeLabelLayout nk = (EdgeLabelLayout)nodeMap.get(nc.node());
      Describable rk = nk.getModel();
      if(trace) return;
      // Only labels with a positive interval and interval length join the sweep; any other label
      // gets no costs and no conflict edges.
      if(nk.getInterval2() > 0.0 && nk.getIntervalLength() > 0.0) {
        // The owner becomes the key: the carrying edge for a PortLayoutSpec, or the owning node
        // for a PortSource, so that node's box is skipped. Any other model gets null, which skips
        // all box and inset costs.
        if(rk instanceof PortLayoutSpec) {
          Edge carrier = graph.getOwnerEdge((PortLayoutSpec)rk);
          outline.add(new Constraint(carrier, nk, Constraint.KIND_SEGMENT));
        } else if(rk instanceof PortSource) {
          Node src = graph.getOwner((PortSource)rk);
          outline.add(new Constraint(src, nk, Constraint.KIND_SEGMENT));
        } else {
          outline.add(new Constraint(null, nk, Constraint.KIND_SEGMENT));
        }
      }

      nc.next();
      if(trace) break;
    }

    // The sweep hands each pair of overlapping items to the comparator, which creates the conflict
    // edges and adds the costs.
    IntervalSweep.sweepIntervals(outline, new ConstraintComparator());

  }

    /**
     * One connected component of the conflict network: its label nodes, its conflict edges and the
     * routes whose labels lie in it.
     */
    class Batch {

      private NodeList nodes;
      private EdgeList edges;
      private Config layers;

      public Batch() {
        this.nodes = new NodeList();
        this.edges = new EdgeList();
        this.layers = new Config();
      }

      public void addNode(Node node) {
        this.nodes.add(node);
      }

      public void addEdge(Edge edge) {
        this.edges.add(edge);
      }

      public void addLayer(RouteBase path) {
        this.layers.add(path);
      }

      public String toString() {
    RouteBase[] layers = getLayers();
    StringBuffer sb = new StringBuffer();
      for(int i = 0; i < layers.length; i++) {
        sb.append(layers[i].toString() + "\n");
        if(trace) break;
      }
  return sb.toString();
    }

      public RouteBase[] getLayers() {

        // Returns routes in insertion order, the same order that assignGroups numbers.
        RouteBase[] routes = new RouteBase[layers.size()];
        int i = 0;
        NodeIterator ite = layers.cursor();
        while(ite.valid()) {
          routes[i++] = (RouteBase)ite.current();
          ite.next();
          if(trace) break;
        }

        return routes;

      }

      public void applyToModel() {

        // Hides every visible network node, then reinserts only this batch's nodes and, after
        // them, its edges, since an edge needs both ends present.
        NodeCursor ite = AbstractLayerer.this.network.nodes();
        Node node;
        while(ite.valid()) {
          node = ite.node();
          AbstractLayerer.this.network.hideNode(node);
          ite.next();
          if(trace) break;
        }

        ite = nodes.nodes();
        while(ite.valid()) {
          node = ite.node();
          outer().network.reinsertNode(node);
          ite.next();
          if(trace) break;
        }

        EdgeCursor eite = edges.edges();
        Edge edge;
        while(eite.valid()) {
          edge = eite.edge();
          AbstractLayerer.this.network.reinsertEdge(edge);
          eite.next();
          if(trace) break;
        }

      }

      /**
       * The counter i advances for every route, including routes with a null path, so each label's
       * group equals its route's position in getLayers.
       */
      public void assignGroups() {

        RouteBase label;

        int i = 0;
        NodeIterator nite, ite = layers.cursor();
        while(ite.valid()) {
          label = (RouteBase)ite.current();
          nite = label.getPath() == null ? null : label.getPath().cursor();
          while(nite != null && nite.valid()) {
            EdgeLabelLayout rk = (EdgeLabelLayout)nite.current();
            Node nk = (Node)nodeIndex.get(rk);
            groupIndex.setInt(nk, i);
            nite.next();
            if(trace) break;
          }
          i++;
          ite.next();
          if(trace) break;
        }

      }

      private AbstractLayerer outer() {
        return AbstractLayerer.this;
      }

    }

}
