package y.layout.hierarchic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.geometry.Point2;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import layout.hierarchic.Drawer;
import layout.hierarchic.EdgeCounter;
import layout.hierarchic.LabelLayering;
import layout.routing.BaseSequence;
import layout.routing.CoreLayouter;
import layout.routing.CrossingMinimizer;
import layout.routing.LayerCoordinateAssigner;
import layout.routing.Layering;
import layout.routing.GroupLayering;
import layout.routing.LayoutSettings;
import layout.routing.NodeSequence;
import layout.routing.ProperLayering;
import layout.routing.SegmentLayering;
import layout.routing.SequenceMemento;
import layout.routing.SpacingConfig;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Layered (hierarchic) layouter. Edges point from top to bottom: cycles are broken by reversing
 * the edges that close them, every node gets a layer below the sources of its incoming edges, long
 * edges pass the layers between their ends through a slot of their own, the nodes of each layer
 * are ordered to have few crossings (and as the sequence constraints ask), placed without overlaps,
 * and each edge is routed from its source to its target through its slots.
 * <p>
 * In routing mode 1 (the default) the layout is made from scratch. In routing mode 0 the layers
 * and the order within them are taken from the current drawing: nodes that overlap in y share a
 * layer, and they keep their order in x.
 */
public class HierarchicLayouter extends AbstractLayouter {

  /** Key under which a sequence constraint memento made by {@link #createSequenceMemento} is registered. */
  public static final Object SEQUENCE_MEMENTO_KEY = SequenceMemento.MEMENTO_KEY;

  private final LayoutSettings layoutSettings = new LayoutSettings();
  private final SpacingConfig spacingConfig = new SpacingConfig();
  private byte routingMode = 1;
  private Drawer drawer;
  private EdgeCounter layerer = new DefaultLayerer();
  private int crossingRounds = 8;

  /** The self-loops are routed by the layout itself, around their nodes, so the self-loop stage is off. */
  public HierarchicLayouter() {
    setSelfLoopLayouterEnabled(false);
  }

  /**
   * When the graph carries the group, node id and parent id maps, the layering handles the group
   * nodes itself (see {@link GroupLayering}): the content of each group is laid out inside it, so
   * the stage that would take the group nodes out is off for this run.
   */
  public void doLayout(LayoutGraph graph) {
    boolean stage = isStageEnabled();
    setStageEnabled(stage && !GroupLayering.canHandle(graph));
    try {
      super.doLayout(graph);
    } finally {
      setStageEnabled(stage);
    }
  }

  /** The most restarts of the crossing reduction, 8 by default; 0 keeps the first order. */
  public void setCrossingRounds(int crossingRounds) {
    this.crossingRounds = crossingRounds;
  }

  /** The node, edge and layer spacings. */
  public LayoutSettings getLayoutSettings() {
    return layoutSettings;
  }

  /** The alignment of the nodes within their layer: ratio 0 is top, 0.5 center, 1 bottom. */
  public SpacingConfig getSpacingConfig() {
    return spacingConfig;
  }

  /** 1 lays out from scratch, 0 keeps the layers and the order of the current drawing. */
  public void setRoutingMode(byte routingMode) {
    this.routingMode = routingMode;
  }

  /**
   * The drawer of layout.hierarchic (a BalancedLayouter or PolylineLayouter, or an AlignmentDrawer
   * around one, or a NodeAligner) that gives the nodes and slots of the layers their x coordinates. With none, the
   * default, this layouter places them itself.
   */
  public void setDrawer(Drawer drawer) {
    this.drawer = drawer;
  }

  /**
   * The layerer that gives the nodes their layers when the layout is made from scratch (routing
   * mode 1), a {@link DefaultLayerer} by default; the layerers of layout.hierarchic (such as
   * CompactLayouter) fit here too. The edges it turns are turned back before the drawing.
   */
  public void setLayerer(EdgeCounter layerer) {
    if (layerer == null) {
      throw new NullPointerException();
    }
    this.layerer = layerer;
  }

  /**
   * Creates a memento for sequence constraints on the given graph and registers it under
   * {@link #SEQUENCE_MEMENTO_KEY}. <code>setValue(a, b)</code> places b after a,
   * <code>setEntry(a, b)</code> places b before a, <code>removeEntry(a)</code> puts a at the head
   * of its layer and <code>getValue(a)</code> at its tail.
   */
  public SequenceMemento createSequenceMemento(Graph graph) {
    return new NodeSequence(graph);
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  /** A node, or the slot of a long edge in one layer. */
  static final class Item {
    Node node;
    int layer;
    double width;
    double height;
    double x;
    ArrayList up = new ArrayList();
    ArrayList down = new ArrayList();
  }

  protected void doLayoutCore(LayoutGraph graph) {
    if (routingMode == 1 && !(layerer instanceof SegmentLayering) && SegmentLayering.hasEdgeGroups(graph)
        && !GroupLayering.canHandle(graph)) {
      // the edges of an edge group meet at a group node in a layer of its own, laid out with the
      // others; with group nodes the edge groups are not kept
      EdgeCounter own = layerer;
      SegmentLayering segments = new SegmentLayering(graph, own, layoutSettings);
      layerer = segments;
      try {
        doLayoutCore(graph);
      } finally {
        layerer = own;
      }
      segments.finish();
      return;
    }
    if (routingMode == 1 && !(layerer instanceof LabelLayering) && !(layerer instanceof SegmentLayering)
        && LabelLayering.hasEdgeLabels(graph) && !GroupLayering.canHandle(graph)) {
      // the edge labels get layers of their own between the layers of the nodes
      EdgeCounter own = layerer;
      LabelLayering labels = new LabelLayering(graph, own);
      layerer = labels;
      try {
        doLayoutCore(graph);
      } finally {
        layerer = own;
      }
      labels.finish();
      return;
    }
    groups = GroupLayering.create(graph);
    Node[] nodes = graph.getNodeArray();
    if (nodes.length == 0) {
      return;
    }
    Edge[] edges = graph.getEdgeArray();
    int[] layerOf = new int[graph.nodeCount()];
    boolean[] reversed = new boolean[graph.edgeCount()];
    if (routingMode == 0) {
      layerFromSketch(graph, nodes, layerOf);
    } else {
      // from scratch: the default layerer turns the edges of cycles around while it works
      NodeMap layers = graph.createNodeMap();
      EdgeList turned = new EdgeList();
      layerer.assignLayers(graph, layers, turned);
      // the drawing keeps the edges' directions: the turned edges get their direction back here
      for (EdgeCursor ec = turned.edges(); ec.ok(); ec.next()) {
        graph.reverseEdge(ec.edge());
      }
      for (int i = 0; i < nodes.length; i++) {
        layerOf[nodes[i].index()] = layers.getInt(nodes[i]);
      }
      graph.disposeNodeMap(layers);
    }
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      reversed[e.index()] = layerOf[e.source().index()] > layerOf[e.target().index()];
    }

    // the items of each layer, nodes first in their initial order
    int layerCount = 0;
    for (int i = 0; i < nodes.length; i++) {
      layerCount = Math.max(layerCount, layerOf[nodes[i].index()] + 1);
    }
    ArrayList[] layers = new ArrayList[layerCount];
    for (int i = 0; i < layerCount; i++) {
      layers[i] = new ArrayList();
    }
    Node[] ordered = nodes.clone();
    if (routingMode == 0) {
      final LayoutGraph g = graph;
      java.util.Arrays.sort(ordered, new Comparator() {
        public int compare(Object a, Object b) {
          return Double.compare(g.getCenterX((Node) a), g.getCenterX((Node) b));
        }
      });
    }
    Item[] itemOf = new Item[graph.nodeCount()];
    for (int i = 0; i < ordered.length; i++) {
      Node v = ordered[i];
      Item it = new Item();
      it.node = v;
      it.layer = layerOf[v.index()];
      it.width = graph.getWidth(v);
      it.height = graph.getHeight(v);
      it.x = graph.getCenterX(v);
      itemOf[v.index()] = it;
      layers[it.layer].add(it);
    }

    // each edge between layers becomes a chain of items from the upper to the lower end
    ArrayList[] chains = new ArrayList[graph.edgeCount()];
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      Item top = itemOf[(reversed[e.index()] ? e.target() : e.source()).index()];
      Item bottom = itemOf[(reversed[e.index()] ? e.source() : e.target()).index()];
      if (top.layer == bottom.layer) {
        continue;
      }
      ArrayList chain = new ArrayList();
      chain.add(top);
      for (int l = top.layer + 1; l < bottom.layer; l++) {
        Item slot = new Item();
        slot.layer = l;
        slot.x = (top.x + bottom.x) / 2;
        layers[l].add(slot);
        chain.add(slot);
      }
      chain.add(bottom);
      for (int k = 0; k + 1 < chain.size(); k++) {
        ((Item) chain.get(k)).down.add(chain.get(k + 1));
        ((Item) chain.get(k + 1)).up.add(chain.get(k));
      }
      chains[e.index()] = chain;
    }

    Constraints constraints = new Constraints(graph, itemOf);
    if (routingMode == 0) {
      orderFromSketch(graph, layers, chains, edges, reversed);
    } else if (crossingRounds > 0) {
      reduceCrossings(layers, itemOf, chains, edges, crossingRounds);
    }
    for (int l = 0; l < layerCount; l++) {
      constraints.apply(layers[l]);
    }
    borders = groups != null ? groupLayers(layers, chains, edges, groups) : null;
    placeNodes(graph, layers, layerCount);
    for (Iterator it = groups != null ? borders.keySet().iterator() : null; it != null && it.hasNext();) {
      Item item = (Item) it.next();
      double[] range = (double[]) layerTops.get(item.layer);
      graph.setSize((Node) borders.get(item), 0, range[1] - range[0]);
      graph.setLocationCoords((Node) borders.get(item), item.x, range[0]);
    }
    routeEdges(graph, edges, chains, reversed, layers, itemOf);
    if (groups != null) {
      groups.finish(layoutSettings.getLayerSpacing() / 4);
      groups = null;
      borders = null;
    }
  }

  /** The group handling and the border items of the groups with their nodes, while a layout with groups runs. */
  private GroupLayering groups;
  private HashMap borders;

  /**
   * Moves items to the right until the begin borders of each group share one x and so do its end
   * borders, so that no other item stands in the group's rectangle; items keep their order and
   * spacing. Groups in crossed orders in two layers stop the moving after 100 rounds.
   */
  private void alignGroups(ArrayList[] layers, double nodeSpacing, double edgeSpacing) {
    // first each border moves up to the content beside it: begin borders from the right, end borders from the left
    for (int l = 0; l < layers.length; l++) {
      ArrayList layer = layers[l];
      for (int i = layer.size() - 2; i >= 0; i--) {
        Item it = (Item) layer.get(i);
        if (borders.containsKey(it) && groups.isBegin((Node) borders.get(it))) {
          Item next = (Item) layer.get(i + 1);
          it.x = Math.max(it.x, next.x - gap(it, next, nodeSpacing, edgeSpacing));
        }
      }
      for (int i = 1; i < layer.size(); i++) {
        Item it = (Item) layer.get(i);
        if (borders.containsKey(it) && !groups.isBegin((Node) borders.get(it))) {
          Item prev = (Item) layer.get(i - 1);
          it.x = Math.min(it.x, prev.x + gap(prev, it, nodeSpacing, edgeSpacing));
        }
      }
    }
    boolean moved = true;
    for (int round = 0; moved && round < 100; round++) {
      HashMap line = new HashMap();
      for (Iterator it = borders.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        Object key = groups.borderKey((Node) e.getValue());
        Double x = (Double) line.get(key);
        line.put(key, Double.valueOf(Math.max(((Item) e.getKey()).x, x == null ? Double.NEGATIVE_INFINITY : x.doubleValue())));
      }
      moved = false;
      for (int l = 0; l < layers.length; l++) {
        for (int i = 0; i < layers[l].size(); i++) {
          Item it = (Item) layers[l].get(i);
          double x = it.x;
          if (i > 0) {
            Item prev = (Item) layers[l].get(i - 1);
            x = Math.max(x, prev.x + gap(prev, it, nodeSpacing, edgeSpacing));
          }
          if (borders.containsKey(it)) {
            x = Math.max(x, ((Double) line.get(groups.borderKey((Node) borders.get(it)))).doubleValue());
          }
          if (x > it.x + 1e-9) {
            it.x = x;
            moved = true;
          }
        }
      }
    }
  }

  /**
   * Orders the layers so that the content of each group stands together between the group's
   * border items, which are added to every layer the group spans; returns the border items with
   * their nodes.
   */
  private static HashMap groupLayers(ArrayList[] layers, ArrayList[] chains, Edge[] edges, GroupLayering groups) {
    HashMap slotNode = new HashMap();
    for (int i = 0; i < edges.length; i++) {
      ArrayList chain = chains[edges[i].index()];
      for (int k = 1; chain != null && k + 1 < chain.size(); k++) {
        slotNode.put(chain.get(k), groups.createSlot(edges[i]));
      }
    }
    HashMap itemOfNode = new HashMap();
    NodeList[] lists = new NodeList[layers.length];
    for (int l = 0; l < layers.length; l++) {
      lists[l] = new NodeList();
      for (Iterator it = layers[l].iterator(); it.hasNext();) {
        Item item = (Item) it.next();
        Node v = item.node != null ? item.node : (Node) slotNode.get(item);
        itemOfNode.put(v, item);
        lists[l].add(v);
      }
    }
    groups.order(lists);
    HashMap borders = new HashMap();
    for (int l = 0; l < layers.length; l++) {
      layers[l].clear();
      for (ListCell c = lists[l].firstCell(); c != null; c = c.succ()) {
        Item item = (Item) itemOfNode.get(c.getInfo());
        if (item == null) {
          item = new Item();
          item.layer = l;
          borders.put(item, c.getInfo());
        }
        layers[l].add(item);
      }
    }
    return borders;
  }

  /** Nodes whose boxes overlap in y share a layer; layers are numbered from the top. */
  private static void layerFromSketch(final LayoutGraph graph, Node[] nodes, int[] layerOf) {
    Node[] byY = nodes.clone();
    java.util.Arrays.sort(byY, new Comparator() {
      public int compare(Object a, Object b) {
        return Double.compare(graph.getCenterY((Node) a), graph.getCenterY((Node) b));
      }
    });
    int layer = 0;
    double bottom = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < byY.length; i++) {
      Node v = byY[i];
      double top = graph.getY(v);
      if (i > 0 && top >= bottom) {
        layer++;
        bottom = Double.POSITIVE_INFINITY;
      }
      bottom = i == 0 ? graph.getY(v) + graph.getHeight(v) : Math.min(bottom, graph.getY(v) + graph.getHeight(v));
      layerOf[v.index()] = layer;
    }
  }

  /**
   * Orders the layers for few crossings: the layering goes to a {@link ProperLayering}, where each
   * edge between two items of one layer is kept at its ends, and the {@link CrossingMinimizer}
   * runs on it with at most the given number of restarts.
   */
  private static void reduceCrossings(ArrayList[] layers, Item[] itemOf, ArrayList[] chains, Edge[] edges, int rounds) {
    ProperLayering layering = new ProperLayering(layers.length);
    HashMap nodeOf = new HashMap();
    for (int l = 0; l < layers.length; l++) {
      for (Iterator it = layers[l].iterator(); it.hasNext();) {
        Item item = (Item) it.next();
        nodeOf.put(item, layering.addNode(l, item.node == null, 0, 0, Math.max(1, item.width), Math.max(1, item.height)));
      }
    }
    for (int l = 0; l < layers.length; l++) {
      for (Iterator it = layers[l].iterator(); it.hasNext();) {
        Item item = (Item) it.next();
        for (Iterator d = item.down.iterator(); d.hasNext();) {
          layering.addEdge((Node) nodeOf.get(item), (Node) nodeOf.get(d.next()));
        }
      }
    }
    for (int i = 0; i < edges.length; i++) {
      if (chains[edges[i].index()] == null && !edges[i].isSelfLoop()) {
        layering.addSameLayerEdge((Node) nodeOf.get(itemOf[edges[i].source().index()]), (Node) nodeOf.get(itemOf[edges[i].target().index()]));
      }
    }
    // the sequence constraints of the drawing, read for the node each item stands for
    HashMap drawingNodeOf = new HashMap();
    for (Iterator it = nodeOf.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      drawingNodeOf.put(e.getValue(), ((Item) e.getKey()).node);
    }
    layering.keepSequence(itemOf[0].node.getGraph(), drawingNodeOf);
    layering.minimizeCrossings(rounds);
    readOrder(layering, layers, nodeOf);
  }

  /**
   * Orders the layers as the current drawing does: on a {@link ProperLayering} that holds the
   * nodes' boxes and each long edge's current path, the {@link LayerCoordinateAssigner} puts the
   * slots of the edge where its path crosses their layers and orders every layer by x.
   */
  private static void orderFromSketch(LayoutGraph graph, ArrayList[] layers, ArrayList[] chains, Edge[] edges, boolean[] reversed) {
    ProperLayering layering = new ProperLayering(layers.length);
    HashMap nodeOf = new HashMap();
    for (int l = 0; l < layers.length; l++) {
      for (Iterator it = layers[l].iterator(); it.hasNext();) {
        Item item = (Item) it.next();
        nodeOf.put(item, item.node == null ? layering.addNode(l, true, item.x, 0, 1, 1)
            : layering.addNode(l, false, graph.getX(item.node), graph.getY(item.node), item.width, item.height));
      }
    }
    for (int i = 0; i < edges.length; i++) {
      ArrayList chain = chains[edges[i].index()];
      if (chain == null) {
        continue;
      }
      Node[] nodes = new Node[chain.size()];
      for (int k = 0; k < nodes.length; k++) {
        nodes[k] = (Node) nodeOf.get(chain.get(k));
        if (k > 0) {
          layering.addEdge(nodes[k - 1], nodes[k]);
        }
      }
      if (nodes.length > 2) {
        Config points = graph.getEdgePoints(edges[i]);
        if (reversed[edges[i].index()]) {
          points.reverse();
        }
        Node[] slots = new Node[nodes.length - 2];
        System.arraycopy(nodes, 1, slots, 0, slots.length);
        layering.addRoute(nodes[0], nodes[nodes.length - 1], points, slots);
      }
    }
    layering.assignCoordinates();
    readOrder(layering, layers, nodeOf);
    for (Iterator it = nodeOf.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      ((Item) e.getKey()).x = layering.getGraph().getCenterX((Node) e.getValue());
    }
  }

  /** Puts the items of each layer in the order of the layering's chain. */
  private static void readOrder(ProperLayering layering, ArrayList[] layers, HashMap nodeOf) {
    HashMap itemOf = new HashMap();
    for (Iterator it = nodeOf.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      itemOf.put(e.getValue(), e.getKey());
    }
    for (int l = 0; l < layers.length; l++) {
      layers[l].clear();
      for (ListCell c = layering.getChain(l).getNodes().firstCell(); c != null; c = c.succ()) {
        layers[l].add(itemOf.get(c.getInfo()));
      }
    }
  }

  /**
   * Gives the layers their y range and the items their x: every item is moved toward the mean of
   * its neighbours while each keeps its spacing to the items beside it.
   */
  private void placeNodes(LayoutGraph graph, ArrayList[] layers, int layerCount) {
    double nodeSpacing = layoutSettings.getNodeSpacing();
    double edgeSpacing = layoutSettings.getEdgeSpacing();
    for (int l = 0; drawer == null && l < layerCount; l++) {
      double x = 0;
      for (int i = 0; i < layers[l].size(); i++) {
        Item it = (Item) layers[l].get(i);
        if (i > 0) {
          x += gap((Item) layers[l].get(i - 1), it, nodeSpacing, edgeSpacing);
        }
        it.x = x;
      }
    }
    if (drawer != null) {
      drawWithDrawer(graph, layers, layerCount, nodeSpacing);
    }
    for (int round = 0; drawer == null && round < 12; round++) {
      boolean down = round % 2 == 0;
      for (int k = 0; k < layerCount; k++) {
        int l = down ? k : layerCount - 1 - k;
        balance(layers[l], nodeSpacing, edgeSpacing, down);
      }
    }
    if (borders != null) {
      alignGroups(layers, nodeSpacing, edgeSpacing);
    }
    double minX = Double.POSITIVE_INFINITY;
    for (int l = 0; l < layerCount; l++) {
      for (Iterator it = layers[l].iterator(); it.hasNext();) {
        Item item = (Item) it.next();
        minX = Math.min(minX, item.x - item.width / 2);
      }
    }
    double y = 0;
    double ratio = spacingConfig.getRatio();
    for (int l = 0; l < layerCount; l++) {
      double height = 0;
      for (Iterator it = layers[l].iterator(); it.hasNext();) {
        height = Math.max(height, ((Item) it.next()).height);
      }
      for (Iterator it = layers[l].iterator(); it.hasNext();) {
        Item item = (Item) it.next();
        item.x -= minX;
        if (item.node != null) {
          graph.setLocationCoords(item.node, item.x - item.width / 2, y + ratio * (height - item.height));
        } else {
          item.height = height;
        }
      }
      layerTops.add(new double[] {y, y + height});
      y += height + layoutSettings.getLayerSpacing();
    }
  }

  private final ArrayList layerTops = new ArrayList();

  /**
   * Runs the drawer on the layering: the graph's edges are taken out while it works, every slot
   * becomes a small node of its layer, and each pair of neighbouring items in adjacent layers an
   * edge, so the drawer sees a proper layering with its order. The drawer's x coordinates are read
   * back into the items and the graph is restored.
   */
  private void drawWithDrawer(LayoutGraph graph, ArrayList[] layers, int layerCount, double nodeSpacing) {
    EdgeList original = new EdgeList(graph.edges());
    for (EdgeCursor ec = original.edges(); ec.ok(); ec.next()) {
      graph.removeEdge(ec.edge());
    }
    HashMap nodeOf = new HashMap();
    NodeList slots = new NodeList();
    NodeMap layerId = graph.createNodeMap();
    NodeMap slotMarks = graph.createNodeMap();
    NodeList[] lists = new NodeList[layerCount];
    for (int l = 0; l < layerCount; l++) {
      lists[l] = new NodeList();
      for (Iterator it = layers[l].iterator(); it.hasNext();) {
        Item item = (Item) it.next();
        Node v = item.node;
        if (v == null) {
          v = graph.createNode();
          graph.setSize(v, 1, 1);
          slots.add(v);
          slotMarks.set(v, item);
        }
        nodeOf.put(item, v);
        layerId.setInt(v, l);
        lists[l].add(v);
      }
    }
    EdgeList helpers = new EdgeList();
    for (int l = 0; l < layerCount; l++) {
      for (Iterator it = layers[l].iterator(); it.hasNext();) {
        Item item = (Item) it.next();
        for (Iterator d = item.down.iterator(); d.hasNext();) {
          helpers.add(graph.createEdge((Node) nodeOf.get(item), (Node) nodeOf.get(d.next())));
        }
      }
    }
    drawer.setMinimumDistance(nodeSpacing);
    drawer.applyOrdering(slotMarks);
    drawer.drawLayout(graph, lists, layerId);
    for (int l = 0; l < layerCount; l++) {
      for (Iterator it = layers[l].iterator(); it.hasNext();) {
        Item item = (Item) it.next();
        item.x = graph.getCenterX((Node) nodeOf.get(item));
      }
    }
    for (EdgeCursor ec = helpers.edges(); ec.ok(); ec.next()) {
      graph.removeEdge(ec.edge());
    }
    for (ListCell c = slots.firstCell(); c != null; c = c.succ()) {
      graph.removeNode((Node) c.getInfo());
    }
    graph.disposeNodeMap(layerId);
    graph.disposeNodeMap(slotMarks);
    for (EdgeCursor ec = original.edges(); ec.ok(); ec.next()) {
      graph.reInsertEdge(ec.edge());
    }
  }

  private static double gap(Item left, Item right, double nodeSpacing, double edgeSpacing) {
    double space = left.node != null && right.node != null ? nodeSpacing : edgeSpacing;
    return left.width / 2 + space + right.width / 2;
  }

  private static void balance(ArrayList layer, double nodeSpacing, double edgeSpacing, boolean fromAbove) {
    int n = layer.size();
    if (n == 0) {
      return;
    }
    double[] wish = new double[n];
    for (int i = 0; i < n; i++) {
      Item it = (Item) layer.get(i);
      ArrayList nb = fromAbove ? it.up : it.down;
      if (nb.isEmpty()) {
        nb = fromAbove ? it.down : it.up;
      }
      double sum = 0;
      for (Iterator k = nb.iterator(); k.hasNext();) {
        sum += ((Item) k.next()).x;
      }
      wish[i] = nb.isEmpty() ? it.x : sum / nb.size();
    }
    double[] left = new double[n];
    double[] right = new double[n];
    for (int i = 0; i < n; i++) {
      left[i] = i == 0 ? wish[i] : Math.max(wish[i], left[i - 1] + gap((Item) layer.get(i - 1), (Item) layer.get(i), nodeSpacing, edgeSpacing));
    }
    for (int i = n - 1; i >= 0; i--) {
      right[i] = i == n - 1 ? wish[i] : Math.min(wish[i], right[i + 1] - gap((Item) layer.get(i), (Item) layer.get(i + 1), nodeSpacing, edgeSpacing));
    }
    // both are feasible, so their mean is too
    for (int i = 0; i < n; i++) {
      ((Item) layer.get(i)).x = (left[i] + right[i]) / 2;
    }
  }

  /**
   * Routes each edge from the bottom of its upper end through its slots to the top of its lower
   * end, with vertical pieces inside the layers; the ports of a node are spread along its side.
   */
  private void routeEdges(LayoutGraph graph, Edge[] edges, ArrayList[] chains, boolean[] reversed, ArrayList[] layers, Item[] itemOf) {
    double[][] ports = spreadPorts(graph, edges, chains, layers, itemOf);
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      if (e.isSelfLoop()) {
        continue;
      }
      ArrayList chain = chains[e.index()];
      Config points = new Config();
      if (chain == null) {
        // both ends in one layer: routed by the same-layer step below, from the x of its spread ports
        graph.setSourcePoint(e, new Point2(ports[e.index()][0], graph.getCenterY(e.source())));
        graph.setTargetPoint(e, new Point2(ports[e.index()][1], graph.getCenterY(e.target())));
        continue;
      } else {
        Item top = (Item) chain.get(0);
        Item bottom = (Item) chain.get(chain.size() - 1);
        double sx = ports[e.index()][0];
        double tx = ports[e.index()][1];
        // the one edge into and out of a label's dummy node keeps the port offset the label layouter gave it
        if (!reversed[e.index()] && layerer instanceof LabelLayering && ((LabelLayering) layerer).isDummy(top.node)) {
          sx = graph.getSourcePoint(e).getX();
        }
        if (!reversed[e.index()] && layerer instanceof LabelLayering && ((LabelLayering) layerer).isDummy(bottom.node)) {
          tx = graph.getTargetPoint(e).getX();
        }
        double[] topRange = (double[]) layerTops.get(top.layer);
        double nodeBottom = graph.getY(top.node) + graph.getHeight(top.node);
        points.add(new Point2(sx, nodeBottom));
        if (nodeBottom < topRange[1]) {
          points.add(new Point2(sx, topRange[1]));
        }
        for (int k = 1; k + 1 < chain.size(); k++) {
          Item slot = (Item) chain.get(k);
          double[] range = (double[]) layerTops.get(slot.layer);
          points.add(new Point2(slot.x, range[0]));
          points.add(new Point2(slot.x, range[1]));
        }
        double[] bottomRange = (double[]) layerTops.get(bottom.layer);
        double nodeTop = graph.getY(bottom.node);
        if (nodeTop > bottomRange[0]) {
          points.add(new Point2(tx, bottomRange[0]));
        }
        points.add(new Point2(tx, nodeTop));
        if (reversed[e.index()]) {
          points.reverse();
        }
      }
      graph.setEdgePoints(e, points);
    }
    layerTops.clear();
    // the edges within a layer run in channels beside it, the self-loops around their nodes
    NodeList[] layerNodes = new NodeList[layers.length];
    for (int l = 0; l < layers.length; l++) {
      layerNodes[l] = new NodeList();
      for (Iterator it = layers[l].iterator(); it.hasNext();) {
        Item item = (Item) it.next();
        if (item.node != null) {
          layerNodes[l].add(item.node);
        }
      }
    }
    CoreLayouter core = new CoreLayouter(graph, layerNodes, layoutSettings);
    core.routeSameLayerEdges(graph);
    core.routeSelfLoops(graph);
  }

  /**
   * The x of the upper and the lower end of each edge between layers, and of the source and the
   * target end of each other edge but a self-loop: on a {@link ProperLayering} of the placed
   * layers, where each edge within a layer is kept at its ends, {@link Layering} spreads the ends
   * along the sides of the nodes in the order of the nodes at their other ends.
   */
  private double[][] spreadPorts(LayoutGraph graph, Edge[] edges, ArrayList[] chains, ArrayList[] layers, Item[] itemOf) {
    ProperLayering layering = new ProperLayering(layers.length);
    HashMap nodeOf = new HashMap();
    for (int l = 0; l < layers.length; l++) {
      double top = ((double[]) layerTops.get(l))[0];
      for (Iterator it = layers[l].iterator(); it.hasNext();) {
        Item item = (Item) it.next();
        nodeOf.put(item, item.node == null ? layering.addNode(l, true, item.x, top, 1, 1)
            : layering.addNode(l, false, graph.getX(item.node), graph.getY(item.node), item.width, item.height));
      }
    }
    Edge[][] ends = new Edge[graph.edgeCount()][];
    for (int i = 0; i < edges.length; i++) {
      ArrayList chain = chains[edges[i].index()];
      if (chain == null) {
        if (!edges[i].isSelfLoop()) {
          Edge same = layering.addSameLayerEdge((Node) nodeOf.get(itemOf[edges[i].source().index()]), (Node) nodeOf.get(itemOf[edges[i].target().index()]));
          ends[edges[i].index()] = new Edge[] {same, same};
        }
        continue;
      }
      Edge[] path = new Edge[chain.size() - 1];
      for (int k = 0; k < path.length; k++) {
        path[k] = layering.addEdge((Node) nodeOf.get(chain.get(k)), (Node) nodeOf.get(chain.get(k + 1)));
      }
      ends[edges[i].index()] = new Edge[] {path[0], path[path.length - 1]};
    }
    layering.spreadPorts();
    double[][] ports = new double[ends.length][];
    for (int i = 0; i < ends.length; i++) {
      if (ends[i] != null) {
        ports[i] = new double[] {layering.getGraph().getSourcePoint(ends[i][0]).getX(), layering.getGraph().getTargetPoint(ends[i][1]).getX()};
      }
    }
    return ports;
  }

  /** The sequence constraints of a memento registered under {@link #SEQUENCE_MEMENTO_KEY}. */
  static final class Constraints {
    /** Pairs {before, after} of items. */
    private final ArrayList pairs = new ArrayList();
    private final HashMap head = new HashMap();

    Constraints(LayoutGraph graph, Item[] itemOf) {
      DataMap provider = graph.getDataProvider(SEQUENCE_MEMENTO_KEY);
      if (provider == null || !(provider.get(null) instanceof Graph)) {
        return;
      }
      Graph chainGraph = (Graph) provider.get(null);
      DataMap nodesProvider = chainGraph.getDataProvider(BaseSequence.KEY_NODES);
      if (nodesProvider == null) {
        return;
      }
      HashMap items = new HashMap();
      for (Iterator it = ((Map) nodesProvider.get(null)).entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        if (entry.getKey() instanceof Node && ((Node) entry.getKey()).getGraph() == graph) {
          items.put(entry.getValue(), itemOf[((Node) entry.getKey()).index()]);
        }
      }
      DataMap heads = chainGraph.getDataProvider(BaseSequence.KEY_HEAD);
      for (Iterator it = items.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        Object mark = heads != null ? heads.get(entry.getKey()) : null;
        if (mark instanceof Boolean) {
          head.put(entry.getValue(), mark);
        }
      }
      for (EdgeCursor ec = chainGraph.edges(); ec.ok(); ec.next()) {
        Item before = (Item) items.get(ec.edge().source());
        Item after = (Item) items.get(ec.edge().target());
        if (before != null && after != null && before.layer == after.layer) {
          pairs.add(new Item[] {before, after});
        }
      }
    }

    /** Moves the marked items to the head or tail, then each "before" item ahead of its "after" item. */
    void apply(ArrayList layer) {
      if (pairs.isEmpty() && head.isEmpty()) {
        return;
      }
      for (Iterator it = new ArrayList(layer).iterator(); it.hasNext();) {
        Object item = it.next();
        Object mark = head.get(item);
        if (mark != null) {
          layer.remove(item);
          if (((Boolean) mark).booleanValue()) {
            layer.add(0, item);
          } else {
            layer.add(item);
          }
        }
      }
      for (int round = 0; round <= pairs.size(); round++) {
        boolean moved = false;
        for (Iterator it = pairs.iterator(); it.hasNext();) {
          Item[] p = (Item[]) it.next();
          int b = layer.indexOf(p[0]);
          int a = layer.indexOf(p[1]);
          if (b > a && a >= 0) {
            layer.remove(b);
            layer.add(a, p[0]);
            moved = true;
          }
        }
        if (!moved) {
          break;
        }
      }
    }
  }
}
