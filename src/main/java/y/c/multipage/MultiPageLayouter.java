package y.c.multipage;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.cursor.af;
import app.cursor.as;
import app.geometry.Point2;
import app.geometry.Insets;
import app.layout.a0;
import app.layout.a3;
import app.layout.a5;
import app.layout.am;
import app.layout.an;
import app.layout.aw;
import app.layout.bf;
import app.layout.bh;
import app.layout.bo;
import app.layout.i_2;
import y.c.multipage.j;
import y.layout.router.polyline.ba;
import app.layout.q;
import y.graph.ab;
import y.graph.l;
import y.graph.u;
import y.graph.x;
import y.graph.y_2;
import y.graph.z;

/**
 * Layout stage that splits a graph into parts that each fit on a page of the
 * given size and lays out every part with the core layouter.
 *
 * Edges that leave a part are replaced by connector nodes. The data providers
 * registered with the id keys of this class are required.
 */
public class MultiPageLayouter extends a3 {

   public final static Object nodeClusterIdKey = "y.layout.multipage.MultiPageLayouter.NODE_CLUSTER_ID_DPKEY";
   public final static Object nodeIdKey = "y.layout.multipage.MultiPageLayouter.NODE_ID_DPKEY";
   public final static Object edgeIdKey = "y.layout.multipage.MultiPageLayouter.EDGE_ID_DPKEY";
   public final static Object edgeLabelIdKey = "y.layout.multipage.MultiPageLayouter.EDGE_LABEL_ID_DPKEY";
   public final static Object nodeLabelIdKey = "y.layout.multipage.MultiPageLayouter.NODE_LABEL_ID_DPKEY";
   public final static Object edgeTypeKey = "y.layout.multipage.MultiPageLayouter.EDGE_TYPE_DPKEY";
   public final static byte TYPE_NORMAL = 0;
   public final static byte TYPE_BORDER = 1;
   public final static byte TYPE_PORT = 2;

   /**
    * Source, target and label use distinct bits and can be combined. Their values overlap those of
    * the TYPE_NORMAL to TYPE_PORT set, so the two sets are separate value spaces.
    */
   public final static byte TYPE_SOURCE = 1;
   public final static byte TYPE_TARGET = 2;
   public final static byte TYPE_LABEL = 4;

   //data provider keys that are not wrapped when a part of the graph is copied
   private final static HashSet reservedKeys;
   static {
    // These keys are skipped when a copied part's providers are wrapped and when own values are
    // copied.
    reservedKeys = new HashSet();
    reservedKeys.add(y.c.d.c.a);
    reservedKeys.add(y.c.d.c.if_);
    reservedKeys.add(y.c.d.c.int_);
    reservedKeys.add(y.c.d.c.do_);
    reservedKeys.add(y.c.d.c.for_);
    reservedKeys.add(nodeClusterIdKey);
    reservedKeys.add(nodeIdKey);
    reservedKeys.add(edgeIdKey);
    reservedKeys.add(edgeLabelIdKey);
    reservedKeys.add(nodeLabelIdKey);
    reservedKeys.add(edgeTypeKey);
   }

   /**
    * Kept between two parts placed side by side on one page. It is added both in the fit check and
    * in the offset of the second part.
    */
   private static final double NODE_GAP = 50;

   /** The dimensions of the target page. */
   private app.geometry.NodeSize pageSize;

   private long timeLimit;

   private byte layoutMode;

   private boolean recursiveSplit;

   private int flags;

   private boolean debugMode;

   private q innerLayouter = new y.c.f.k();

   private boolean useEdgeOrdering;

   private y.c.m.h clusterStrategy;

   private y.c.m.g listener;

   //internal state
   private long startTime;

   /** The parts of the current result. */
   private ArrayList nodeList;

   private bh graph;
   private j dataStore;

   /** The original group ids that are used by each part. */
   private HashMap nodeGroups;

   /** The parts whose edges have been rerouted. */
   private HashSet pendingNodes;

   /** Caches the bounds of the parts. */
   private HashMap boundsCache;

   //storing grouping data
   private HashMap nodeMapping;
   private HashMap groupInfo;

   private final static int MAX_COST = 100;
   private final static int EDGE_COST = 100;
   private final static int BASE_COST = 2 * EDGE_COST;

   /**
    * Shared by all instances. Each method copies it into a local at its start, so setting it
    * during a call does not reach the loops already running.
    */
   public static boolean abortRequested = false;

   public MultiPageLayouter(an layouter) {
    super(layouter);
    ((y.c.f.k) innerLayouter).bm(false);

    // Defaults: a 1000 x 1000 page, no time limit, and layout mode 2, under which every node type
    // is put into groups.
    pageSize = new app.geometry.NodeSize(1000.0, 1000.0);
    timeLimit = Long.MAX_VALUE;
    layoutMode = 2;
    useEdgeOrdering = true;
   }

   public boolean isDebugMode() {
    return debugMode;
   }

   public void setDebugMode(boolean debug) {
    debugMode = debug;
   }

   protected y.c.m.h createClusterStrategy() {
    return new y.c.m.d();
   }

   public y.c.m.h getClusterStrategy() {
    if (clusterStrategy == null)
     clusterStrategy = createClusterStrategy();
    return clusterStrategy;
   }

   public void setClusterStrategy(y.c.m.h strategy) {
    clusterStrategy = strategy;
   }

   public y.c.m.g getListener() {
    return listener;
   }

   public void setListener(y.c.m.g listener) {
    this.listener = listener;
   }

   public int getFlags() {
    return flags;
   }

   public void setFlags(int flags) {
    this.flags = flags;
   }

   public byte getLayoutMode() {
    return layoutMode;
   }

   public void setLayoutMode(byte mode) {
    layoutMode = mode;
   }

   public long getTimeLimit() {
    return timeLimit;
   }

   public void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
   }

   public q getInnerLayouter() {
    return innerLayouter;
   }

   public void setInnerLayouter(q innerLayouter) {
    this.innerLayouter = innerLayouter;
   }

   private void initialize(bh graph) {
    startTime = System.currentTimeMillis();
    this.graph = graph;
    // dataStore must exist before initSubgraphs, which reads original data through it.
    dataStore = new j(graph, this);

    pendingNodes = new HashSet();
    nodeList = new ArrayList();
    boundsCache = new HashMap();

    recordStart(startTime);
    initSubgraphs();
   }

   /**
    * Example: with 10000 ms left, routing gets 7000 ms. If it uses all of them, merging gets half
    * of the remaining 3000, i.e. 1500 ms.
    */
   private void improveNodes() {
    if (hasTimeLeft())
     routeNodes(nodeList, (long)(getRemainingTime() * 0.7),
      false, true, 2);

    if (hasTimeLeft())
     mergeSmallNodes(6, (long)(getRemainingTime() * 0.5));
   }

   private void refineLayout() {
    if (hasTimeLeft())
     compactDirection(true, nodeList);
    if (hasTimeLeft())
     compactNodes(nodeList);

    if (hasTimeLeft())
     rerouteEdgeNodes(nodeList, getRemainingTime());
   }

   private y.d.h createEdge(bh graph, y_2 from, y_2 to, y.d.h data, boolean keepIds) {
    // Each create helper registers the new element and its data in dataStore before returning it.
    dataStore.a(graph);

    Object edgeData = dataStore.a(data).a();
    y.d.h edge = getClusterStrategy().a(dataStore, from, to, edgeData, keepIds);
    dataStore.a(edge, new EdgeInfo(edge, edge, edgeData, dataStore));
    dataStore.if__6(edge, edge);

    return edge;
   }

   private y_2 createEdgeNode(bh graph, y.d.a edges, y_2 label) {
    dataStore.a(graph);

    Object labelData = dataStore.if__7(label);
    y_2 node = getClusterStrategy().a(dataStore, toNodeList(edges), labelData);
    EdgeKey key = new EdgeKey(edges.b());
    dataStore.a(node, new NodeInfo(node, node, key, labelData, dataStore));
    dataStore.if__5(node, node);
    return node;
   }

   private ab toNodeList(y.d.a edges) {
    boolean aborted = abortRequested;

    ab bends = new ab();
    z ec = edges.c();
    while (ec.do_()) {
     y.c.m.a label = dataStore.a(ec.f());
     if (aborted)
      return bends;
     bends.add(label.a());
     ec.if_();
     if (aborted)
      break;
    }
    return bends;
   }

   private y_2 createPortNode(bh graph, y_2 label) {
    dataStore.a(graph);

    NodeInfo info = (NodeInfo) dataStore.a(label);
    y_2 node = getClusterStrategy().a(dataStore, info.target);
    Object nodeData = info.int_() == 0 ? info.a() : info.target;
    NodeInfo nodeInfo = new NodeInfo(node, node, null, nodeData, (byte) 2, dataStore);

    dataStore.a(node, nodeInfo);
    dataStore.if__5(node, node);
    return node;
   }

   private y_2 createDummyNode(bh graph, y_2 label) {
    y_2 node = graph.try__2();
    graph.a(node, 30.0, 30.0);

    Object nodeData = dataStore.if__7(label);
    dataStore.a(node, new NodeInfo(node, node, nodeData, dataStore));
    dataStore.if__5(node, node);
    return node;
   }

   private y.d.h createEdgeToNode(bh graph, y_2 from, y_2 to, y_2 source) {
    dataStore.a(graph);
    Object data = dataStore.if__7(source);

    y.d.h edge = getClusterStrategy().a(dataStore, from, to, data);
    dataStore.a(edge, new EdgeInfo(edge, edge, (byte) 2, dataStore));
    dataStore.if__6(edge, edge);

    return edge;
   }

   private y.d.h createEdgeBetween(bh graph, y_2 from, y_2 to, y.d.h edge, y_2 source) {
    dataStore.a(graph);

    y.c.m.a oldSpec = dataStore.a(edge);
    Object data = dataStore.if__7(source);

    y.d.h newEdge = getClusterStrategy().a(dataStore, from, to, oldSpec.a(), data);
    dataStore.a(newEdge, new EdgeInfo(newEdge, oldSpec));
    dataStore.if__6(newEdge, newEdge);
    return newEdge;
   }

   private y_2 createLabelNode(bh graph, y_2 port) {
    dataStore.a(graph);

    Object data = dataStore.if__7(port);
    y_2 node = getClusterStrategy().if_(dataStore, data);

    dataStore.a(node, new NodeInfo(node, node, data, (byte) 3, dataStore));
    dataStore.if__5(node, node);

    ((NodeInfo) dataStore.a(port)).parentKey = node;

    return node;
   }

   /**
    * Creates copies of the labels of the original edge for the new edge.
    */
   static void copyEdgeBends(y.d.h orig, y.d.h edge, j dataStore) {
    boolean aborted = abortRequested;

    i_2[] labels = ((bh) orig.n()).byte_(orig);
    if (labels == null || labels.length == 0)
     return;

    for (int idx = 0; idx < labels.length; idx++) {
     bo neu = new bo();
     neu.a(labels[idx].do_());
     neu.a(labels[idx].if_());
     neu.a(labels[idx].new_());
     neu.a(labels[idx].try_());

     y.c.m.b contents = dataStore.a(labels[idx]);
     if (contents != null)
      dataStore.a(neu, new BendInfo(neu, contents));

     dataStore.a(neu, edge);

     if (aborted)
      break;
    }
   }

   public void if_(bh graph) {
    y.c.m.f data = doLayout(graph);
    y.c.m.g listener = getListener();
    if (listener != null)
     listener.a(data);
   }

   /**
    * Lays out the graph.
    *
    * @param graph the graph
    * @return the parts of the graph together with their data
    */
   public y.c.m.f doLayout(bh graph) {
    // Only these four providers are required. edgeTypeKey may be absent, in which case EdgeKey
    // uses a null type.
    if (graph.if__2(nodeIdKey) == null)
     throw new IllegalArgumentException("DataProvider NODE_ID_DPKEY is not registered!");
    if (graph.if__2(edgeIdKey) == null)
     throw new IllegalArgumentException("DataProvider EDGE_ID_DPKEY is not registered!");
    if (graph.if__2(nodeLabelIdKey) == null)
     throw new IllegalArgumentException("DataProvider NODE_LABEL_ID_DPKEY is not registered!");
    if (graph.if__2(edgeLabelIdKey) == null)
     throw new IllegalArgumentException("DataProvider EDGE_LABEL_ID_DPKEY is not registered!");

    if (graph.k())
     return new y.c.m.f();

    initialize(graph);

    buildNodeGroups();

    improveNodes();

    refineLayout();

    finalizeNodeOrder();

    y.c.m.f result = new y.c.m.f(nodeList, dataStore);
    // The layouter keeps no reference to the result; the next call rebuilds all state in
    // initialize.
    nodeList = null;
    dataStore = null;

    return result;
   }

   private void finalizeNodeOrder() {
    boolean aborted = abortRequested;

    ArrayList result = new ArrayList();
    for (int idx = 0; idx < nodeList.size(); idx++) {
     bh part = (bh) nodeList.get(idx);
     if (aborted)
      break;

     //rerouted parts are laid out again on a copy
     if (pendingNodes.contains(part)) {
      bh unfolded = copyNode(part);
      linkGroupInfo(part, unfolded);
      registerNode(unfolded);

      // The copy replaces the part only if it still fits; its nodes and edges then get their
      // original data back. Otherwise the part itself is kept.
      if (isSmallNode(unfolded)) {
       result.add(unfolded);

       y.d.e nodes = unfolded.b();
       while (nodes.do_()) {
        NodeInfo info = (NodeInfo) dataStore.a(nodes.c());
        dataStore.if__5(info.node, info.a());
        // Each iteration adds exactly one part to result, so groupId equals the part's index in
        // the final list.
        info.groupId = idx;

        nodes.if_();
        if (aborted)
         break;
       }

       z edges = unfolded.int__3();
       while (edges.do_()) {
        EdgeInfo edgeData = (EdgeInfo) dataStore.a(edges.f());
        dataStore.if__6(edgeData.edge, edgeData.a());

        edges.if_();
        if (aborted)
         break;
       }
       continue;
      }
     }
     result.add(part);

     y.d.e nodes = part.b();
     while (nodes.do_()) {
      ((NodeInfo) dataStore.a(nodes.c())).groupId = idx;

      nodes.if_();
      if (aborted)
       break;
     }
    }
    nodeList = result;

    nodeGroups = null;
    pendingNodes = null;
    boundsCache = null;
    nodeMapping = null;
    groupInfo = null;
   }

   /**
    * Removes the group nodes without children.
    */
   private void clearNodeData(bh graph) {
    boolean aborted = abortRequested;

    if (y.c.d.k.do__3(graph)) {
     y.c.d.k groups = new y.c.d.k(graph);
     y.d.e nc = graph.b();
     while (nc.do_()) {
      y_2 node = nc.c();

      if (groups.if__2(node) && groups.int__2(node).isEmpty())
       graph.if__3(node);
      nc.if_();
      if (aborted)
       break;
     }
     groups.if__4();
    }
   }

   /**
    * Replaces pairs of connector nodes that ended up in the same part by
    * direct edges.
    */
   private void rerouteEdgeNodes(ArrayList nodes, long maxTime) {
    boolean aborted = abortRequested;

    long start = System.currentTimeMillis();

    y.d.i visited = af.do_();

    for (int idx = 0; idx < nodes.size(); idx++) {
     bh part = (bh) nodes.get(idx);
     boolean changed = false;

     // Iterates over a copy of the node list because reconnecting removes both connector nodes
     // from the part.
     y.d.e nc = new x(part.b()).f();
     while (nc.do_()) {
      y_2 node = nc.c();
      NodeInfo info = (NodeInfo) dataStore.a(node);
      if (aborted)
       break;

      if (info.int_() == 4) {
       y_2 partner = dataStore.int_(info.parentKey);
       // Marks are idx + 1, so part 0 is stored as 1 and a mark of 0 never names a part. A partner
       // carrying the same mark was met earlier in this same part.
       if (visited.a(partner) == idx + 1) {
        dataStore.a(part);
        if (reconnectEdgeNodes(partner, node, collectEdgeKeys(node), dataStore)) {
         pendingNodes.add(part);
         changed = true;
        }
       }
       visited.a(node, idx + 1);

       // Time is checked only after a connector node. On timeout the part still loses its empty
       // group nodes if it changed, and all later parts are left as they are.
       if (!isBefore(start, maxTime)) {
        if (changed)
         clearNodeData(part);
        return;
       }
      }
      nc.if_();
     }

     if (changed)
      clearNodeData(part);
     if (aborted)
      return;
    }
   }

   private ab collectEdgeKeys(y_2 node) {
    boolean aborted = abortRequested;

    ab result = new ab();
    z ec = node.char_();
    while (ec.do_()) {
     EdgeInfo info = (EdgeInfo) dataStore.a(ec.f());
     if (aborted)
      return result;

     result.add(info.labelKey);
     ec.if_();
     if (aborted)
      break;
    }
    return result;
   }

   /**
    * Joins the edges of two connector nodes and routes them within a page
    * sized box around them.
    *
    * @return true
    */
   protected boolean reconnectEdgeNodes(y_2 start, y_2 target, ab edgeKeys, j context) {
    boolean aborted = abortRequested;

    bh part = context.do_();

    y.d.a edges = mapEdges(start, target, part, true);
    HashSet edgesToRoute = new HashSet(edges);

    Rectangle2D pathBounds = getBoundingBox(part, null, new y.a.d() {
      public boolean if_(Object o) {
       return edgesToRoute.contains(o);
      }
     });

    Point2 pathCenter = new Point2(pathBounds.getCenterX(), pathBounds.getCenterY());
    app.geometry.Rectangle2 rect = new app.geometry.Rectangle2(pathCenter.x - pageSize.width * 0.5,
     pathCenter.y - pageSize.height * 0.5,
     pageSize.width, pageSize.height);

    y.a.d edgeFilter = new y.a.d() {
     public boolean if_(Object o) {
      return edgesToRoute.contains(o);
     }
    };
    dataStore.a(part);
    routeEdgesInBox(part, edgeFilter, rect);

    if (ab.do_)
     abortRequested = !aborted;
    return true;
   }

   /**
    * Checks whether the part fits on a page.
    */
   private boolean isSmallNode(bh part) {
    boolean aborted = abortRequested;

    int nodeCount = 0;
    int labelCount = 0;
    y.d.e nc = part.b();
    // Counting stops after 4 non-border nodes, since only counts up to 3 decide anything.
    while (nc.do_() && nodeCount <= 3) {
     y.c.m.e nodeInfo = dataStore.a(nc.c());
     if (nodeInfo.int_() != 1) {
      nodeCount++;
      if (nodeInfo.int_() == 3)
       labelCount++;
     }

     nc.if_();
     if (aborted)
      break;
    }
    // Up to 2 non-border nodes, or exactly 3 with at least one label node, count as fitting
    // without measuring. Otherwise the measured bounds replace the cache entry and are checked
    // against the page.
    if (nodeCount > 2 && (nodeCount != 3 || labelCount <= 0)) {
     Rectangle2D box = a5.a(part, part.b(), part.int__3(), true);
     boundsCache.put(part, box);

     return box.getWidth() <= pageSize.width && box.getHeight() <= pageSize.height;
    }
    return true;
   }

   /**
    * Both directions are tried first with the 0.8 similarity requirement and then without it, so
    * similar pairs are merged before any others.
    */
   private void compactNodes(ArrayList nodes) {
    mergeNodes(false, 0.8, 0.8, nodes);
    mergeNodes(true, 0.8, 0.8, nodes);
    mergeNodes(false, 0.8, 0.0, nodes);
    mergeNodes(true, 0.8, 0.0, nodes);
   }

   private void compactDirection(boolean onlyEdgeNodes, ArrayList nodes) {
    mergeGroups(false, 0.8, 0.0, onlyEdgeNodes, nodes);
    mergeGroups(true, 0.8, 0.0, onlyEdgeNodes, nodes);
   }

   /**
    * Places small parts that are connected to each other side by side on one page.
    */
   private void mergeGroups(boolean horizontal, double threshold, double aspectRatioThreshold, boolean useCard, ArrayList nodes) {
    boolean aborted = abortRequested;

    ArrayList parts = selectSmallNodes(horizontal, threshold, nodes);
    HashSet keep = new HashSet(parts);

    boolean merged = true;
    // After each merge the selection is rebuilt and the scan starts over, so the loop ends only
    // when a full pass finds no pair.
    while (merged && !parts.isEmpty()) {
     merged = false;

     for (int idx1 = 0; !merged && idx1 < parts.size() - 1; idx1++) {
      bh first = (bh) parts.get(idx1);

      ArrayList neighbors = findNeighbours(first, horizontal, keep, useCard);
      for (int idx2 = 0; !merged && idx2 < neighbors.size(); idx2++) {
       bh second = (bh) neighbors.get(idx2);

       bh combined = tryMerge(first, second, horizontal, aspectRatioThreshold);
       if (combined != null) {
        dissolveNode(first, nodes);
        dissolveNode(second, nodes);
        nodes.add(combined);
        pendingNodes.add(combined);
        merged = true;
       }
       if (aborted)
        break;
      }
      if (aborted)
       break;
     }
     parts = selectSmallNodes(horizontal, threshold, nodes);
     keep = new HashSet(parts);

     if (aborted)
      return;
    }
   }

   /**
    * keep may be null. The part also leaves pendingNodes, the bounds cache and nodeGroups before
    * part.for__2() runs last.
    */
   private void dissolveNode(bh part, ArrayList keep) {
    boolean aborted = abortRequested;

    y.d.e nc = part.b();
    while (nc.do_()) {
     y_2 node = nc.c();
     dataStore.a(nc.c(), null);

     am[] labels = part.case_(node);
     for (int idx = 0; idx < labels.length; idx++) {
      dataStore.a(labels[idx], (y.c.m.i) null);
      if (aborted)
       break;
     }

     nc.if_();
     if (aborted)
      break;
    }

    z ec = part.int__3();
    while (ec.do_()) {
     y.d.h edge = ec.f();
     dataStore.a(edge, null);

     i_2[] labels = part.byte_(edge);
     for (int idx = 0; idx < labels.length; idx++) {
      dataStore.a(labels[idx], (y.c.m.b) null);
      if (aborted)
       break;
     }
     ec.if_();
     if (aborted)
      break;
    }

    if (keep != null)
     keep.remove(part);
    pendingNodes.remove(part);
    boundsCache.remove(part);
    if (nodeGroups != null)
     nodeGroups.remove(part);
    part.for__2();
   }

   private void mergeNodes(boolean horizontal, double threshold, double aspectRatioThreshold, ArrayList nodes) {
    boolean aborted = abortRequested;

    ArrayList parts = selectSmallNodes(horizontal, threshold, nodes);
    boolean merged = true;
    while (merged && !parts.isEmpty()) {
     merged = false;
     // idx1 stops before the last part, which can only serve as the second partner.
     for (int idx1 = 0; !merged && idx1 < parts.size() - 1; idx1++) {
      bh first = (bh) parts.get(idx1);

      for (int idx2 = idx1 + 1; !merged && idx2 < parts.size(); idx2++) {
       bh second = (bh) parts.get(idx2);
       bh combined = tryMerge(first, second, horizontal, aspectRatioThreshold);

       if (combined != null) {
        dissolveNode(first, nodes);
        dissolveNode(second, nodes);
        nodes.add(combined);
        pendingNodes.add(combined);
        merged = true;
       }
       if (aborted)
        break;
      }
      if (aborted)
       break;
     }
     parts = selectSmallNodes(horizontal, threshold, nodes);

     if (aborted)
      return;
    }
   }

   private bh tryMerge(bh first, bh second, boolean horizontal, double aspectRatioThreshold) {
    if (horizontal) {
     // Example on a 1000 x 1000 page: widths 400 and 500 plus NODE_GAP give 950 and fit. Heights
     // 300 and 400 give a ratio of 0.75, which passes a 0.0 threshold but not 0.8. Two zero
     // extents give NaN, and the pair is rejected.
     if (getNodeWidth(first) + getNodeWidth(second) + NODE_GAP <= pageSize.width) {
      double extent = getNodeHeight(first) < getNodeHeight(second) ?
       getNodeHeight(first) / getNodeHeight(second) : getNodeHeight(second) / getNodeHeight(first);
      if (extent >= aspectRatioThreshold)
       return mergeNodePair(first, second, horizontal);
     }
    }
    else if (getNodeHeight(first) + getNodeHeight(second) + NODE_GAP <= pageSize.height) {
     double extent = getNodeWidth(first) < getNodeWidth(second) ?
      getNodeWidth(first) / getNodeWidth(second) : getNodeWidth(second) / getNodeWidth(first);
     if (extent >= aspectRatioThreshold)
      return mergeNodePair(first, second, horizontal);
    }
    return null;
   }

   private bh mergeNodePair(bh first, bh second, boolean horizontal) {
    a0 combined = new a0();
    as copier = new as(new Copier(true));
    // Both input parts are moved in place and their cached bounds are not updated. Every caller
    // dissolves them right after.
    Point2 firstPos = getNodePosition(first);
    a5.if__3(first, first.b(), -firstPos.x, -firstPos.y);

    copier.a(first, combined);

    Point2 secondPos = getNodePosition(second);
    Point2 delta;
    Rectangle bounds;
    if (horizontal) {
     // Example: a first part 420.3 wide puts the second part at an offset of ceil(470.3) = 471.
     delta = new Point2(Math.ceil(getNodeWidth(first) + NODE_GAP), 0.0);
     bounds = new Rectangle(0, 0,
      (int) Math.ceil(getNodeWidth(first) + getNodeWidth(second) + NODE_GAP),
      (int) Math.ceil(Math.max(getNodeHeight(first), getNodeHeight(second))));
    }
    else {
     delta = new Point2(0.0, Math.ceil(getNodeHeight(first) + NODE_GAP));
     bounds = new Rectangle(0, 0,
      (int) Math.ceil(Math.max(getNodeWidth(first), getNodeWidth(second))),
      (int) Math.ceil(getNodeHeight(first) + getNodeHeight(second) + NODE_GAP));
    }
    a5.if__3(second, second.b(), delta.x - secondPos.x, delta.y - secondPos.y);

    copier.a(second, combined);
    mergeGroupInfo(combined, first, second);

    // The merged bounds are cached from the computed sizes, rounded up to whole units.
    boundsCache.put(combined, bounds);
    return combined;
   }

   /**
    * Entries are not invalidated when a part moves. isSmallNode and mergeNodePair overwrite them,
    * and dissolveNode removes them.
    */
   private Rectangle2D getNodeBounds(bh graph) {
    Rectangle2D result = (Rectangle2D) boundsCache.get(graph);
    if (result == null) {
     result = a5.a(graph, graph.b(), graph.int__3(), true);
     boundsCache.put(graph, result);
    }
    return result;
   }

   private Point2 getNodePosition(bh graph) {
    Rectangle2D bounds = getNodeBounds(graph);
    return new Point2(bounds.getX(), bounds.getY());
   }

   private double getNodeWidth(bh graph) {
    return getNodeBounds(graph).getWidth();
   }

   private double getNodeHeight(bh graph) {
    return getNodeBounds(graph).getHeight();
   }

   private ArrayList selectSmallNodes(boolean horizontal, double threshold, ArrayList nodes) {
    boolean aborted = abortRequested;

    ArrayList result = new ArrayList();
    for (int idx = 0; idx < nodes.size(); idx++) {
     bh part = (bh) nodes.get(idx);

     if (aborted)
      return result;
     // A part is selected when its extent along the merge direction is below threshold times the
     // page extent. With 0.8 on a 1000 page, 700 qualifies and 850 does not.
     if (horizontal && getNodeWidth(part) / pageSize.width < threshold || !horizontal && getNodeHeight(part) / pageSize.height < threshold)
      result.add(part);
     if (aborted)
      break;
    }

    Collections.sort(result, new Comparator() {
      public int compare(Object o1, Object o2) {
       bh node1 = (bh) o1;
       bh node2 = (bh) o2;
       // The comparison passes the second part before the first, on the extent across the merge
       // direction.
       if (horizontal)
        return y.a.x.a(getNodeHeight(node2), getNodeHeight(node1));
       return y.a.x.a(getNodeWidth(node2), getNodeWidth(node1));
      }
     });

    return result;
   }

   private ArrayList findNeighbours(bh orig, boolean horizontal, HashSet keep, boolean onlyEdgeNodes) {
    boolean aborted = abortRequested;

    HashSet keptNeighbours = new HashSet();
    ArrayList result = new ArrayList();
    y.d.e nc = orig.b();
    while (nc.do_()) {
     y_2 node = nc.c();
     NodeInfo info = (NodeInfo) dataStore.a(node);
     y_2 neighbour = dataStore.int_(info.parentKey);

     if (aborted)
      return result;

     if (neighbour != null && (!onlyEdgeNodes || info.int_() == 4)) {
      y.d.d other = neighbour.case_();
      if (other != orig && keep.contains(other) && !keptNeighbours.contains(other)) {
       result.add(other);
       keptNeighbours.add(other);
      }
     }
     nc.if_();
     if (aborted)
      break;
    }

    Collections.sort(result, new Comparator() {
      public int compare(Object o1, Object o2) {
       bh node1 = (bh) o1;
       bh node2 = (bh) o2;
       if (horizontal)
        return y.a.x.a(getNodeHeight(node2), getNodeHeight(node1));
       return y.a.x.a(getNodeWidth(node2), getNodeWidth(node1));
      }
     });

    return result;
   }

   /**
    * Creates a part for every node of the input graph and splits the parts
    * that do not fit on a page.
    */
   private void buildNodeGroups() {
    boolean aborted = abortRequested;

    ab groupKeys = new ab();
    HashMap groupParts = new HashMap();

    as copier = new as(new Copier(true));
    ArrayList all = new ArrayList();

    y.d.e cursor = graph.b();
    while (cursor.do_()) {
     y_2 node = cursor.c();
     NodeInfo info = (NodeInfo) dataStore.a(node);
     if (aborted)
      break;

     // Border nodes (type 1) get no part of their own.
     if (info.int_() != 1) {
      bh part = copyNodeOf(node, copier);
      reconnectEdges(part);
      linkEdgeGroups(part);
      registerNode(part);

      // Fitting parts with a subgroup key are held back and combined with the other parts of that
      // key. Parts without a key go straight to nodeList.
      if (isSmallNode(part)) {
       if (info.subgroupKey != null) {
        if (!groupParts.containsKey(info.subgroupKey)) {
         groupParts.put(info.subgroupKey, new ArrayList());
         groupKeys.add(info.subgroupKey);
        }
        ((ArrayList) groupParts.get(info.subgroupKey)).add(part);

        if (aborted)
         nodeList.add(part);
       }
       else
        nodeList.add(part);

       all.add(part);
      }
      else {
       // The page node gets degree 0, so it is the copy kept whenever copies of it are unified in
       // mergeNodeList.
       y_2 pageNode = dataStore.int_(info.a());
       ((NodeInfo) dataStore.a(pageNode)).degree = 0;
       y_2 portNode = insertDummyNode(part, pageNode);
       ArrayList splitParts = new ArrayList();
       splitParts.addAll(splitNode((bh) portNode.case_(), pageNode, dataStore.if__7(portNode)));

       linkEdgeGroups(part);
       registerNode(part);
       splitParts.addAll(splitNodeRecursive(part, info.a()));

       if (info.subgroupKey != null) {
        bh pagePart = (bh) dataStore.int_(info.a()).case_();
        all.add(pagePart);
        splitParts.remove(pagePart);

        if (!groupParts.containsKey(info.subgroupKey)) {
         groupParts.put(info.subgroupKey, new ArrayList());
         groupKeys.add(info.subgroupKey);
        }
        ((ArrayList) groupParts.get(info.subgroupKey)).add(pagePart);
       }

       // Split parts are combined in clusters of up to two parts, and again with the cost check if
       // recursiveSplit is set.
       if (hasTimeLeft())
        routeNodes(splitParts, Long.MAX_VALUE, false, false, 2);

       if (recursiveSplit && hasTimeLeft())
        routeNodes(splitParts, Long.MAX_VALUE, true, false, 2);

       nodeList.addAll(splitParts);
       all.addAll(splitParts);
      }
     }
     cursor.if_();
     if (aborted)
      break;
    }
    // Connectors are paired only once all parts exist, since the two ends of an edge may lie in
    // parts made in different iterations.
    linkPorts(all);

    // groupKeys keeps the keys in first-seen order, so groups are processed in an order that does
    // not depend on hashing.
    for (Object key : groupKeys) {
     ArrayList parts = (ArrayList) groupParts.get(key);

     // Each group is combined in clusters of up to four parts, then pairs, then pairs with the
     // cost check, before it is compacted and added to nodeList.
     routeNodes(parts, getRemainingTime(), false, false, 4);
     routeNodes(parts, getRemainingTime(), false, false, 2);
     routeNodes(parts, getRemainingTime(), true, false, 2);

     compactDirection(false, parts);
     compactNodes(parts);

     rerouteEdgeNodes(parts, getRemainingTime());

     nodeList.addAll(parts);

     if (aborted)
      break;
    }
   }

   /**
    * Distributes the nodes alternately over two lists, nodes with a positive
    * count first.
    */
   private x[] splitEdgesByDirection(x ports) {
    boolean aborted = abortRequested;

    x[] parts = new x[2];
    parts[0] = new x();
    parts[1] = new x();

    x inPorts = new x();
    x outPorts = new x();

    y.d.e nc = ports.f();
    while (nc.do_()) {
     y_2 port = nc.c();
     int flow = port.b();
     if (aborted)
      break;

     if (flow > 0) {
      inPorts.add(port);
      if (aborted)
       outPorts.add(port);
     }
     else
      outPorts.add(port);

     nc.if_();
    }

    // counter starts at 1 and runs across both lists. Positive nodes A and B followed by C
    // therefore put A and C into parts[1] and B into parts[0].
    int counter = 1;
    nc = inPorts.f();
    while (nc.do_()) {
     parts[counter % 2].add(nc.c());
     nc.if_();
     counter++;
     if (aborted)
      break;
    }

    nc = outPorts.f();
    while (nc.do_()) {
     parts[counter % 2].add(nc.c());
     nc.if_();
     counter++;
     if (aborted)
      break;
    }

    return parts;
   }

   private final y_2 insertDummyNode(bh part, y_2 page) {
    boolean aborted = abortRequested;

    // Group nodes and grouping data are removed first, so the split copies contain only plain
    // nodes.
    clearNodeStateGroups(part);

    x others = new x();
    y.d.e nc = part.b();
    while (nc.do_()) {
     y_2 node = nc.c();
     if (node != page)
      others.add(node);

     nc.if_();
     if (aborted)
      break;
    }

    x newGroup = new x(page);

    y_2 dummy = createPortNode(part, page);
    y_2 port = createLabelNode(part, dummy);
    newGroup.add(port);

    nc = others.f();
    while (nc.do_()) {
     y_2 other = nc.c();
     if (aborted)
      break;

     z edges = new y.d.a(other.char_()).c();
     while (edges.do_()) {
      // Every edge of a moved node gets a counterpart at dummy, and dummy moves along with those
      // nodes.
      createEdgeBetween(part, dummy, other, edges.f(), page);
      edges.if_();
      if (aborted)
       break;
     }
     nc.if_();
    }

    others.add(dummy);
    createEdgeToNode(part, port, page, dummy);

    bh newPart = copyNodeSubgraph(part, others, true);
    linkEdgeGroups(newPart);
    registerNode(newPart);

    // The moved nodes are removed from the original part only after it has been copied.
    nc = others.f();
    while (nc.do_()) {
     part.if__3(nc.c());

     nc.if_();
     if (aborted)
      break;
    }

    return dataStore.int_(dummy);
   }

   private ArrayList splitNode(bh orig, y_2 start, Object startPrev) {
    boolean aborted = abortRequested;

    // Recursion stops at parts that isSmallNode accepts.
    if (isSmallNode(orig)) {
     ArrayList result = new ArrayList();
     result.add(orig);
     return result;
    }

    clearNodeStateGroups(orig);

    x edgeNodes = new x();
    y.d.e nc = orig.b();
    while (nc.do_()) {
     NodeInfo info = (NodeInfo) dataStore.a(nc.c());
     if (info.int_() == 4)
      edgeNodes.add(info.node);
     nc.if_();
     if (aborted)
      break;
    }
    bh targetGraph = (bh) start.case_();
    y_2 startPrev2 = dataStore.int_(startPrev);
    y_2 dummy = createPortNode(orig, startPrev2);
    y_2 port = createLabelNode(targetGraph, dummy);

    x[] sets = splitEdgesByDirection(edgeNodes);
    // The first set keeps startPrev2; the second set receives dummy below.
    sets[0].add(startPrev2);

    nc = sets[1].f();
    while (nc.do_()) {
     y_2 other = nc.c();
     if (aborted)
      break;
     z edges = new y.d.a(other.char_()).c();
     while (edges.do_()) {
      createEdgeBetween(orig, dummy, other, edges.f(), startPrev2);
      edges.if_();
      if (aborted)
       break;
     }

     nc.if_();
    }
    sets[1].add(dummy);

    createEdgeToNode(targetGraph, port, start, dummy);

    ArrayList results = new ArrayList();
    bh newPart1 = copyNodeSubgraph(orig, sets[0], true);
    linkEdgeGroups(newPart1);
    registerNode(newPart1);
    results.addAll(splitNode(newPart1, start, startPrev));

    bh newPart2 = copyNodeSubgraph(orig, sets[1], true);
    linkEdgeGroups(newPart2);
    registerNode(newPart2);
    results.addAll(splitNode(newPart2, start, dummy));

    return results;
   }

   private ArrayList splitNodeRecursive(bh orig, Object startPrev) {
    boolean aborted = abortRequested;

    if (isSmallNode(orig)) {
     ArrayList result = new ArrayList();
     result.add(orig);
     return result;
    }

    clearNodeStateGroups(orig);

    x ports = new x();
    y.d.e nc = orig.b();
    while (nc.do_()) {
     y_2 node = nc.c();
     y.c.m.e anInfo = dataStore.a(node);
     if (anInfo.int_() == 4 || anInfo.int_() == 3)
      ports.add(node);

     nc.if_();
     if (aborted)
      break;
    }
    y_2 startPrev2 = dataStore.int_(startPrev);
    y_2 dummy = createPortNode(orig, startPrev2);
    y_2 label = createLabelNode(orig, dummy);

    // Each split dummy gets one more than the degree of the node it splits from: 0 for the page
    // node, then 1, 2 and so on down the chain. Merges therefore keep the copy nearest the page
    // node.
    int startCount = ((NodeInfo) dataStore.a(startPrev2)).degree;
    ((NodeInfo) dataStore.a(dummy)).degree = startCount + 1;

    x[] sets = splitEdgesByDirection(ports);
    sets[0].add(startPrev2);
    sets[0].add(label);

    nc = sets[1].f();
    while (nc.do_()) {
     y_2 other = nc.c();
     if (aborted)
      break;
     z edges = new y.d.a(other.char_()).c();
     while (edges.do_()) {
      createEdgeBetween(orig, dummy, other, edges.f(), startPrev2);
      edges.if_();
      if (aborted)
       break;
     }

     nc.if_();
    }
    sets[1].add(dummy);

    createEdgeToNode(orig, label, startPrev2, dummy);

    ArrayList results = new ArrayList();
    bh newPart1 = copyNodeSubgraph(orig, sets[0], true);
    linkEdgeGroups(newPart1);
    registerNode(newPart1);
    results.addAll(splitNodeRecursive(newPart1, startPrev));

    bh newPart2 = copyNodeSubgraph(orig, sets[1], true);
    linkEdgeGroups(newPart2);
    registerNode(newPart2);
    results.addAll(splitNodeRecursive(newPart2, dummy));

    return results;
   }

   /**
    * Links the connector nodes with the same key in different parts to each other.
    */
   private void linkPorts(ArrayList nodes) {
    boolean aborted = abortRequested;

    HashMap edges = new HashMap();
    for (int idx1 = 0; idx1 < nodes.size(); idx1++) {
     bh part = (bh) nodes.get(idx1);

     y.d.e nodeCursor = part.b();
     while (nodeCursor.do_()) {
      NodeInfo info = (NodeInfo) dataStore.a(nodeCursor.c());
      if (aborted)
       break;

      if (info.int_() == 4) {
       Object key = info.portKey;

       // Only the first connector of each key stays in the map; a later one with the same key is
       // linked with that first one.
       y_2 other = (y_2) edges.get(key);
       if (other != null) {
        NodeInfo otherInfo = (NodeInfo) dataStore.a(other);

        otherInfo.parentKey = info.a();
        info.parentKey = otherInfo.a();
        if (aborted)
         edges.put(key, info.node);
       }
       else
        edges.put(key, info.node);
      }
      nodeCursor.if_();
     }
     if (aborted)
      return;
    }
   }

   /**
    * Returns false when any of the four providers required by doLayout is missing.
    */
   public boolean a(bh graph) {
    if (graph.if__2(nodeIdKey) != null &&
     graph.if__2(edgeIdKey) != null &&
     graph.if__2(nodeLabelIdKey) != null &&
     graph.if__2(edgeLabelIdKey) != null)
     return ae(graph);
    return false;
   }

   /**
    * @see #setPageSize
    */
   public app.geometry.NodeSize getPageSize() {
    return pageSize;
   }

   public void setPageSize(app.geometry.NodeSize size) {
    pageSize = size;
   }

   private boolean hasGroups(bh graph) {
    boolean aborted = abortRequested;

    if (!y.c.d.k.do__3(graph))
     return false;

    y.d.k groupData = graph.if__2(y.c.d.c.a);

    y.d.e nc = graph.b();
    while (nc.do_()) {
     boolean result = groupData.if_(nc.c());
     if (aborted)
      return result;

     if (result)
      return true;

     nc.if_();
     if (aborted)
      break;
    }
    return false;
   }

   /**
    * Records the original group of every node if groups are handled.
    */
   private void initSubgraphs() {
    boolean aborted = abortRequested;

    // Layout mode 0, or a graph without group nodes, leaves nodeMapping, groupInfo and nodeGroups
    // null. The group helpers, computeSharedCost and sharesGroups check for null and then do
    // nothing.
    if (layoutMode != 0 && hasGroups(graph)) {
     nodeMapping = new HashMap();
     groupInfo = new HashMap();
     nodeGroups = new HashMap();

     y.c.d.k groups = new y.c.d.k(graph);
     y.d.k groupData = graph.if__2(y.c.d.c.do_);

     y.d.e nc = graph.b();
     while (nc.do_()) {
      y_2 node = nc.c();
      Object origNode = dataStore.if__7(node);

      y_2 group = groups.do__2(node);
      Object origGroup = group == null ? null : dataStore.if__7(group);

      nodeMapping.put(origNode, origGroup);
      if (origGroup != null) {
       Insets info = groupData == null ? null : (Insets) groupData.for_(group);
       groupInfo.put(origGroup, info);
      }

      nc.if_();
      if (aborted)
       break;
     }
     groups.if__4();
     if (!aborted)
      return;
    }
    nodeMapping = null;
    groupInfo = null;
    nodeGroups = null;
   }

   private long getRemainingTime() {
    // Without a limit this returns Long.MAX_VALUE instead of subtracting. Once the limit has
    // passed the value is negative, and isBefore with a negative limit is always false.
    if (timeLimit == Long.MAX_VALUE)
     return Long.MAX_VALUE;
    else
     return timeLimit - (System.currentTimeMillis() - startTime);
   }

   private boolean hasTimeLeft() {
    return isBefore(startTime, timeLimit);
   }

   private boolean isBefore(long startTime, long timeLimit) {
    // With a limit of Long.MAX_VALUE the elapsed time is always below it.
    return System.currentTimeMillis() - startTime < timeLimit;
   }

   private int computeNodeCost(bh g) {
    boolean aborted = abortRequested;

    int sum = 0;
    y.d.e nc = g.b();
    while (nc.do_()) {
     y_2 node = nc.c();
     NodeInfo info = (NodeInfo) dataStore.a(node);
     int type = info.int_();
     if (aborted)
      return type;

     if (type == 4 || info.int_() == 2)
      sum += node.void_();
     else if (info.int_() == 3)
      sum += dataStore.int_(info.parentKey).void_();
     nc.if_();
     if (aborted)
      break;
    }
    return sum;
   }

   private int computeSharedCost(y.d.d g1, y.d.d g2, int base) {
    boolean aborted = abortRequested;

    if (nodeGroups == null)
     return 0;

    // When nodeGroups is non-null, both parts must have an entry in it, or size() throws
    // NullPointerException.
    HashSet set1 = (HashSet) nodeGroups.get(g1);
    HashSet set2 = (HashSet) nodeGroups.get(g2);

    HashSet smallSet = set1.size() < set2.size() ? set1 : set2;
    HashSet largeSet = set1.size() < set2.size() ? set2 : set1;

    int count = 0;
    for (Object group : smallSet) {
     if (!largeSet.contains(group))
      continue;
     count++;
     if (aborted)
      break;
    }
    // Each shared group counts 25, capped at base. Three shared groups give 75; five give 100 with
    // base 100.
    return Math.min(base, count * 25);
   }

   private static int scaleCost(int top, int middle, int bottom) {
    // Example: scaleCost(30, 120, 100) = ceil(100 * 2 * 30 / 120) = 50. With middle 0 the double
    // division yields infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
    return (int) Math.ceil(bottom * 2.0 * top / middle);
   }

   /**
    * Combines parts with few nodes with their neighbouring parts.
    */
   private void mergeSmallNodes(int maxDegree, long timeLimit) {
    boolean aborted = abortRequested;

    long start = System.currentTimeMillis();

    ab candidates = new ab();
    for (Object o : nodeList) {
     bh g = (bh) o;
     if (g.new__3() > maxDegree)
      continue;

     candidates.add(g);

     if (aborted)
      break;
    }
    HashSet remaining = new HashSet(candidates);

    // candidates is a work queue, and remaining tells which queued parts still exist. Entries for
    // parts dissolved by an earlier merge are skipped.
    main: while (!candidates.isEmpty() && isBefore(start, timeLimit)) {
     bh first = (bh) candidates.if__3();
     if (!remaining.contains(first))
      continue;

     ab neighbours = new ab();
     HashSet subgraphNodeSet = new HashSet();

     y.d.e nc = first.b();
     while (nc.do_()) {
      NodeInfo info = (NodeInfo) dataStore.a(nc.c());
      if (aborted)
       continue main;

      if (info.int_() == 4)
       neighbours.add(dataStore.int_(info.parentKey).case_());

      subgraphNodeSet.add(info.node);
      nc.if_();
      if (aborted)
       break;
     }

     for (Iterator it = neighbours.iterator(); it.hasNext(); ) {
      bh second = (bh) it.next();
      // Parts that share an original group are never merged here.
      if (sharesGroups(second, first))
       continue;

      x added = new x();
      bh combined = mergeWithSet(second, first, subgraphNodeSet, added);
      dataStore.a(combined);
      layoutPartial(combined,
       new y.a.d() {
        public boolean if_(Object o) {
         return subgraphNodeSet.contains(o);
        }
       }, dataStore);

      boolean isSmall = isSmallNode(combined);
      if (aborted)
       break;

      // The merge is kept only if the result fits on a page and no relaid node comes within 5
      // units of another node.
      if (isSmall && !hasOverlap(combined, subgraphNodeSet, 5.0)) {
       dissolveNode(second, nodeList);
       remaining.remove(second);
       dissolveNode(first, nodeList);
       remaining.remove(first);

       nodeList.add(combined);
       pendingNodes.add(combined);
       if (combined.new__3() <= maxDegree) {
        candidates.add(combined);
        remaining.add(combined);
       }

       clearNodeState(combined);
       // The nodes in added lie in other parts and are removed only now that the merge is
       // accepted.
       y.d.e addedNodes = added.f();
       while (addedNodes.do_()) {
        y_2 node = addedNodes.c();
        node.case_().if__3(node);

        addedNodes.if_();
        if (aborted)
         return;
       }
       continue main;
      }
     }
    }
   }

   /**
    * Subclasses can replace how a merged part is laid out. By default only the nodes marked by
    * shown are placed, inside a page border.
    */
   protected void layoutPartial(bh part, y.d.k shown, j dataStore) {
    insertBorderNode(part, shown, (y.d.k) null);
   }

   /**
    * Restores the data of the nodes and edges of the part.
    */
   private void clearNodeState(bh part) {
    boolean aborted = abortRequested;

    y.d.e nc = part.b();
    while (nc.do_()) {
     NodeInfo info = (NodeInfo) dataStore.a(nc.c());
     dataStore.if__5(info.node, info.data);

     nc.if_();
     if (aborted)
      break;
    }

    z ec = part.int__3();
    while (ec.do_()) {
     EdgeInfo info = (EdgeInfo) dataStore.a(ec.f());
     dataStore.if__6(info.edge, info.a());

     ec.if_();
     if (aborted)
      break;
    }
   }

   /**
    * Returns the bounding box of the nodes and edges that are not marked by
    * the given providers.
    */
   private Rectangle2D getBoundingBox(bh g, y.d.k nodeFilter, y.d.k edgeFilter) {
    boolean aborted = abortRequested;

    x nl = new x();
    y.d.e nc = g.b();
    while (nc.do_()) {
     y_2 node = nc.c();
     if (nodeFilter == null || !nodeFilter.if_(node))
      nl.add(node);

     nc.if_();
     if (aborted)
      break;
    }

    y.d.a el = new y.d.a();
    z ec = g.int__3();
    while (ec.do_()) {
     y.d.h e = ec.f();
     if ((edgeFilter == null || !edgeFilter.if_(e)) &&
      (nodeFilter == null || !nodeFilter.if_(e.j()) && !nodeFilter.if_(e.h()))) {
      el.add(e);
     }
     ec.if_();
     if (aborted)
      break;
    }
    return a5.a(g, nl.f(), el.c(), true);
   }

   /**
    * Lays out the marked nodes and edges inside a page sized group node that
    * is placed around the rest of the part.
    */
   private void insertBorderNode(bh g, y.d.k partialNodes, y.d.k partialEdges) {
    boolean aborted = abortRequested;

    Rectangle2D box = getBoundingBox(g, partialNodes, partialEdges);
    Point2 center = new Point2(box.getCenterX(), box.getCenterY());

    // The temporary node has page size and sits at the centre of the unmarked content. The wrapped
    // grouping providers make it a group and the parent of every node without a parent.
    y_2 borderDummy = g.try__2();
    g.a(borderDummy, pageSize);
    g.if__9(borderDummy, center);

    y.d.k origNode2ParentIdDP = g.if__2(y.c.d.c.if_);
    y.d.k origNode2IsGroupDP = g.if__2(y.c.d.c.a);
    y.d.k origNode2IdDP = g.if__2(y.c.d.c.int_);

    g.a(y.c.d.c.a,
     new y.a.d() {
      public boolean if_(Object o) {
       if (o == borderDummy)
        return true;
       if (origNode2IsGroupDP != null)
        return origNode2IsGroupDP.if_(o);
       return false;
      }
     });
    g.a(y.c.d.c.int_,
     new y.a.d() {
      public Object for_(Object node) {
       if (node == borderDummy)
        return borderDummy;
       if (origNode2IdDP != null)
        return origNode2IdDP.for_(node);
       return node;
      }
     });
    g.a(y.c.d.c.if_,
     new y.a.d() {
      public Object for_(Object node) {
       // The border node itself has no parent; nodes with an original parent keep it.
       if (node == borderDummy)
        return null;
       if (origNode2ParentIdDP != null) {
        Object parent = origNode2ParentIdDP.for_(node);
        return parent == null ? borderDummy : parent;
       }
       return borderDummy;
      }
     });

    y.c.j.b partialLayouter = new y.c.j.b();
    partialLayouter.x(10);
    partialLayouter.by(true);
    partialLayouter.k((byte) 1);
    partialLayouter.i((byte) 2);
    partialLayouter.g(f9() instanceof bf ? ((bf) f9()).a7() : (byte) -1);

    if (partialNodes != null) {
     g.a(y.c.j.b.sx, partialNodes);
     if (aborted)
      g.a(y.c.j.b.sx, y.a.i.a(Boolean.FALSE));
    }
    else
     g.a(y.c.j.b.sx, y.a.i.a(Boolean.FALSE));

    if (partialEdges != null) {
     g.a(y.c.j.b.sD, partialEdges);
     if (aborted)
      g.a(y.c.j.b.sD, y.a.i.a(Boolean.FALSE));
    }
    else
     g.a(y.c.j.b.sD, y.a.i.a(Boolean.FALSE));

    partialLayouter.if_(g);

    //restore the original providers
    if (origNode2IsGroupDP != null) {
     g.a(y.c.d.c.a, origNode2IsGroupDP);
     if (aborted)
      g.int__4(y.c.d.c.a);
    }
    else
     g.int__4(y.c.d.c.a);

    if (origNode2IdDP != null) {
     g.a(y.c.d.c.int_, origNode2IdDP);
     if (aborted)
      g.int__4(y.c.d.c.int_);
    }
    else
     g.int__4(y.c.d.c.int_);

    if (origNode2ParentIdDP != null) {
     g.a(y.c.d.c.if_, origNode2ParentIdDP);
     if (aborted)
      g.int__4(y.c.d.c.if_);
    }
    else
     g.int__4(y.c.d.c.if_);

    // Providers that did not exist before are removed rather than left in place, and the border
    // node goes last.
    g.int__4(y.c.j.b.sx);
    g.int__4(y.c.j.b.sD);
    g.if__3(borderDummy);
   }

   /**
    * Routes the marked edges within the given box. Edges that cannot be
    * routed there are made straight.
    */
   protected void routeEdgesInBox(bh g, y.d.k shown, app.geometry.Rectangle2 box) {
    boolean aborted = abortRequested;

    y.d.k typeRestrict = y.a.i.a(shown);
    boolean alwaysOrthogonal = a5.if_(g, typeRestrict);
    if (alwaysOrthogonal || a5.a(g, typeRestrict)) {
     ba router = new ba();
     router.bG(true);
     router.n((byte) 2);
     // The selection key is registered only for the router call and removed right after it.
     String key = "selectedEdges";
     router.i(key);
     router.bD(!alwaysOrthogonal);

     //block the area outside of the box
     y_2 n1 = g.try__2();
     g.a(n1, box.width, 30.0);
     g.if__10(n1, box.getX(), box.getY() - 30.0);

     y_2 n2 = g.try__2();
     g.a(n2, box.width, 30.0);
     g.if__10(n2, box.getX(), box.getY() + box.getHeight());

     y_2 n3 = g.try__2();
     g.a(n3, 30.0, box.height);
     g.if__10(n3, box.getX() - 30.0, box.getY());

     y_2 n4 = g.try__2();
     g.a(n4, 30.0, box.height);
     g.if__10(n4, box.getX() + box.getWidth(), box.getY());

     g.a(key, shown);
     router.if_(g);
     g.int__4(key);

     g.if__3(n1);
     g.if__3(n2);
     g.if__3(n3);
     g.if__3(n4);

     if (!aborted)
      return;
    }

    z ec = g.int__3();
    while (ec.do_()) {
     y.d.h edge = ec.f();
     if (shown.if_(edge))
      a5.do__2(g, edge);
     ec.if_();
     if (aborted)
      break;
    }
   }

   private boolean hasOverlap(bh part, HashSet nodesSet, double guard) {
    boolean aborted = abortRequested;

    y.d.e nc = part.b();
    while (nc.do_()) {
     y_2 node = nc.c();

     boolean contained = nodesSet.contains(node);
     if (aborted)
      return contained;

     if (contained) {
      app.geometry.Rectangle2 box = part.long__3(node);
      // The guard box grows by guard on every side, so c and b grow by twice the guard: 100 and 40
      // become 110 and 50.
      app.geometry.Rectangle2 guardBox = new app.geometry.Rectangle2(box.x - guard, box.y - guard, box.width + 2.0 * guard, box.height + 2.0 * guard);

      y.d.e others = part.b();
      while (others.do_()) {
       y_2 other = others.c();
       // Every other node in the part counts, marked or not.
       if (other != node && app.geometry.Rectangle2.a(part.long__3(other), guardBox))
        return true;

       others.if_();
       if (aborted)
        break;
      }
     }
     nc.if_();
     if (aborted)
      break;
    }
    return false;
   }

   private boolean sharesGroups(bh g1, bh g2) {
    if (nodeGroups == null)
     return false;

    HashSet set1 = (HashSet) nodeGroups.get(g1);
    HashSet set2 = (HashSet) nodeGroups.get(g2);

    for (Iterator it = set1.iterator(); it.hasNext(); ) {
     if (set2.contains(it.next()))
      return true;
    }
    return false;
   }

   /**
    * Lays out the part with the core layouter, wrapped by the inner layouter
    * in debug mode.
    */
   private void registerNode(bh part) {
    if (debugMode) {
     getInnerLayouter().do_(f9());
     getInnerLayouter().if_(part);
    }
    else
     f9().if_(part);
   }

   /**
    * Combines clusters of parts as long as the result fits on a page.
    */
   private void routeNodes(ArrayList nodes, long timeLimit, boolean considerCost, boolean considerBendCost, int detectEdges) {
    boolean aborted = abortRequested;

    long start = System.currentTimeMillis();

    ab parts = new ab(nodes);
    HashMap cells = new HashMap();
    for (l cell = parts.else_(); cell != null; cell = cell.do_()) {
     cells.put((bh) cell.a(), cell);
     if (aborted)
      break;
    }
    // nodes is an in-out list: it is cleared here and refilled from parts at the end, so its order
    // may change.
    nodes.clear();

    // In cost mode clusters hold at most two parts, which the two get calls below rely on.
    Layerer layerer = new Layerer(parts, considerBendCost, considerCost ? 2 : detectEdges);

    Cluster cluster;
    while (isBefore(start, timeLimit) && (cluster = layerer.nextCluster()) != null) {
     ArrayList list = cluster.getNodeObjects();
     x store = new x();

     HashSet partialNodes;
     bh combined;
     if (considerCost) {
      bh first = (bh) list.get(0);
      bh second = (bh) list.get(1);

      if (sharesGroups(first, second))
       continue;

      // The nodes of the part with the smaller o() are the ones laid out again inside a page
      // border; the other part keeps its layout.
      bh smaller = first.o() < second.o() ? first : second;
      partialNodes = new HashSet(new x(smaller.b()));

      combined = mergeNodeList(list, partialNodes, store);
      final HashSet keep = partialNodes;
      insertBorderNode(combined,
       new y.a.d() {
        public boolean if_(Object o) {
         return keep.contains(o);
        }
       }, null);
      if (aborted) {
       partialNodes = null;
       combined = mergeNodeList(list, null, store);
       registerNode(combined);
      }
     }
     else {
      partialNodes = null;
      combined = mergeNodeList(list, null, store);
      registerNode(combined);
     }

     // A cluster is accepted only if the result fits on a page and, in cost mode, the relaid nodes
     // keep 5 units clear of the others. Otherwise it goes back to the layerer.
     if (isSmallNode(combined) && (!considerCost || !hasOverlap(combined, partialNodes, 5.0))) {
      layerer.createLayerNode(cluster, combined);
      clearNodeState(combined);

      y.d.e nc = store.f();
      while (nc.do_()) {
       y_2 node = nc.c();
       node.case_().if__3(node);

       nc.if_();
       if (aborted)
        break;
      }

      for (Object o : list) {
       bh part = (bh) o;
       parts.a((l) cells.get(part));
       dissolveNode(part, null);
       if (aborted)
        break;
      }
      // The combined part replaces its inputs in both parts and cells, so a later cluster can
      // remove it as well.
      cells.put(combined, parts.int_(combined));
      continue;
     }
     layerer.assignLayer(cluster);

     if (aborted)
      break;
    }
    for (Object o : parts) {
     nodes.add(o);
     if (aborted)
      break;
    }
   }

   private boolean isOversized(bh part) {
    double width = getNodeWidth(part);
    double height = getNodeHeight(part);
    // Example on a 1000 x 1000 page: 800 x 900 covers 72% of the area and counts as oversized. 950
    // x 100 does too, because one side exceeds 90%.
    return height * width / (pageSize.width * pageSize.height) > 0.7 || width / pageSize.width > 0.9 || height / pageSize.height > 0.9;
   }

   private bh copyNodeSubgraph(bh part, x nodes, boolean keepLabels) {
    return (bh) new as(new Copier(keepLabels)).a(part, nodes.f());
   }

   private bh copyNode(bh part) {
    return (bh) new as(new Copier(false)).a(part);
   }

   private bh copyNodeOf(y_2 node, as copier) {
    return (bh) copier.a(node.case_(), new x(node).f());
   }

   /**
    * Returns the nodes of the part without the group nodes if groups are handled.
    */
   private y.d.e getFilteredEdges(bh part) {
    boolean aborted = abortRequested;

    if (nodeMapping == null)
     return part.b();

    x nodes = new x();
    y.c.d.k groups = new y.c.d.k(part);
    y.d.e nc = part.b();
    while (nc.do_()) {
     y_2 node = nc.c();
     if (aborted)
      break;
     if (!groups.if__2(node))
      nodes.add(node);

     nc.if_();
    }
    groups.if__4();
    return nodes.f();
   }

   private bh mergeWithSet(bh g1, bh g2, HashSet nodesSet, x added) {
    ArrayList parts = new ArrayList();
    parts.add(g1);
    parts.add(g2);
    return mergeNodeList(parts, nodesSet, added);
   }

   /**
    * Replaces two connector nodes by direct edges between their neighbours.
    */
   private y.d.a mapEdges(y_2 edgeNode, y_2 start, bh part, boolean keepData) {
    boolean aborted = abortRequested;

    y_2 first = edgeNode.else_().c();
    y_2 second = start.else_().c();

    HashMap labelToEdge = new HashMap();
    z neighbours = edgeNode.char_();
    while (neighbours.do_()) {
     EdgeInfo info = (EdgeInfo) dataStore.a(neighbours.f());
     labelToEdge.put(info.labelKey, info.edge);
     neighbours.if_();
     if (aborted)
      break;
    }

    y.d.a result = new y.d.a();
    neighbours = start.char_();
    while (neighbours.do_()) {
     y.d.h edge2 = neighbours.f();
     if (aborted)
      return result;
     // The new edge keeps the direction of edge2 relative to the connector: an edge into start
     // becomes second to first.
     y.d.h edge = edge2.h() == start ? part.a(second, first) : part.a(first, second);

     Object data = ((EdgeInfo) dataStore.a(edge2)).labelKey;
     dataStore.a(edge, new EdgeInfo(edge, data, (byte) 0, dataStore));
     if (keepData)
      dataStore.if__6(edge, data);
     result.add(edge);

     y.d.a collection = new y.d.a(edge2);
     y.d.h connectedEdge = (y.d.h) labelToEdge.get(data);
     if (edge2.h() == start) {
      collection.int_(connectedEdge);
      if (aborted)
       collection.do_(connectedEdge);
     }
     else
      collection.do_(connectedEdge);

     dataStore.a(part);
     copyEdgeBends(edge2, edge, dataStore);

     neighbours.if_();
     if (aborted)
      break;
    }

    // Both connector nodes are removed after all their edges have been replaced.
    part.if__3(edgeNode);
    part.if__3(start);

    return result;
   }

   /**
    * Copies the parts into one graph and unifies the nodes that stand for the
    * same original node.
    */
   private bh mergeNodeList(ArrayList parts, HashSet nodesSet, x added) {
    boolean aborted = abortRequested;

    if (parts.isEmpty())
     return null;
    as copier = new as(new Copier(false, nodesSet));

    // The Copier built with nodesSet adds the copy of every marked node to that same set, so
    // filters built on nodesSet still match after the parts are copied.
    bh first = (bh) parts.get(0);
    bh target = (bh) copier.a(first, getFilteredEdges(first));
    for (int idx = 1; idx < parts.size(); idx++) {
     bh second = (bh) parts.get(idx);
     copier.a(second, getFilteredEdges(second), target);
     if (aborted)
      break;
    }

    HashMap mergedSets = new HashMap();

    y_2[] targetNodes = target.r();

    ab matchingKeys = new ab();
    HashMap nodeMatching = new HashMap();
    HashMap keepNodes = new HashMap();

    for (int idx = 0; idx < targetNodes.length; idx++) {
     y_2 node = targetNodes[idx];
     NodeInfo info = (NodeInfo) dataStore.a(node);
     keepNodes.put(info.a(), node);

     // Port (type 2) and plain (type 0) nodes are grouped by their original target; connectors
     // (type 4) are joined by portKey.
     if (info.int_() == 2 || info.int_() == 0) {
      if (nodeMatching.containsKey(info.target)) {
       ((x) nodeMatching.get(info.target)).add(node);
      }
      else {
       nodeMatching.put(info.target, new x(node));
       matchingKeys.add(info.target);
      }
     }
     else if (info.int_() == 4) {
      //join connector nodes of the same edges
      Object key = info.portKey;
      y_2 other = (y_2) mergedSets.get(key);

      if (other != null) {
       // No data is set on the joined edges here; callers run clearNodeState on an accepted
       // result.
       mapEdges(other, node, target, false);
       if (aborted)
        mergedSets.put(key, node);
      }
      else
       mergedSets.put(key, node);
     }
     if (aborted)
      break;
    }

    for (Object key : matchingKeys) {
     x group = (x) nodeMatching.get(key);

     if (group.size() >= 2) {
      //keep the node with the lowest degree
      NodeInfo fromData = (NodeInfo) dataStore.a(group.e());
      if (aborted)
       return target;

      // The comparison is strict, so on equal degree the node picked first stays. Degree defaults
      // to Integer.MAX_VALUE, so a node whose degree was set wins over one whose degree was not.
      y.d.e nc = group.f();
      while (nc.do_()) {
       NodeInfo toData = (NodeInfo) dataStore.a(nc.c());
       if (toData.degree < fromData.degree)
        fromData = toData;
       nc.if_();
       if (aborted)
        break;
      }

      y_2 from = fromData.node;

      //redirect all edges to the kept node
      nc = group.f();
      while (nc.do_()) {
       y_2 node = nc.c();
       if (node != from) {
        z ec = new y.d.a(node.long_()).c();
        while (ec.do_()) {
         y.d.h edge = ec.f();
         if (edge.j() != from)
          target.if__4(edge, edge.j(), from);
         ec.if_();
         if (aborted)
          break;
        }

        ec = new y.d.a(node.byte_()).c();
        while (ec.do_()) {
         y.d.h edge = ec.f();
         if (edge.h() != from)
          target.if__4(edge, from, edge.h());
         ec.if_();
         if (aborted)
          break;
        }

        // The duplicate is removed after its edges have moved to the kept node. Its parentKey
        // partner is removed too: directly if it lies in this graph, otherwise it is handed back
        // in added for the caller to remove.
        target.if__3(node);

        NodeInfo info = (NodeInfo) dataStore.a(node);
        y_2 mapped = (y_2) keepNodes.get(info.parentKey);
        if (mapped != null)
         target.if__3(mapped);
        else
         added.add(dataStore.int_(info.parentKey));
       }
       nc.if_();
       if (aborted)
        break;
      }
     }
     if (aborted)
      break;
    }

    linkEdgeGroups(target);
    return target;
   }

   /**
    * Adds a group node for every original group of the nodes in the part.
    */
   private void linkEdgeGroups(bh part) {
    boolean aborted = abortRequested;

    if (nodeMapping == null)
     return;

    y.d.i groupData = af.do_();
    part.a(y.c.d.c.a, groupData);
    y.d.i parentData = af.do_();
    part.a(y.c.d.c.if_, parentData);
    y.d.i subgroupData = af.do_();
    part.a(y.c.d.c.do_, subgroupData);

    part.a(y.c.d.c.int_,
     new y.a.d() {
      public Object for_(Object node) {
       return node;
      }
     });

    HashMap group2Rep = new HashMap();

    HashSet usedGroups = new HashSet();
    // Records which original groups the part uses, for sharesGroups and computeSharedCost.
    nodeGroups.put(part, usedGroups);

    // Group nodes created below are queued too, so nested original groups get their own parent
    // group node.
    x queue = new x(part.b());
    while (!queue.isEmpty()) {
     y_2 node = queue.g();
     NodeInfo info = (NodeInfo) dataStore.a(node);

     // Unless layoutMode is 2, only plain and border nodes are put into groups.
     if (layoutMode != 2 && info.int_() != 0 && info.int_() != 1)
      continue;

     Object origGroupObj = nodeMapping.get(info.target);
     if (origGroupObj == null)
      continue;

     y_2 group = (y_2) group2Rep.get(origGroupObj);
     if (group == null) {
      group = createDummyNode(part, dataStore.a(origGroupObj));
      usedGroups.add(origGroupObj);
      group2Rep.put(origGroupObj, group);

      subgroupData.a(group, groupInfo.get(origGroupObj));
      groupData.a(group, true);
     }
     parentData.a(node, group);
     queue.add(group);

     if (aborted)
      break;
    }
   }

   private void mergeGroupInfo(bh target, bh first, bh second) {
    linkGroupInfo(first, target);
    linkGroupInfo(second, target);
   }

   /**
    * Transfers the grouping data of a part to its copy.
    */
   private void linkGroupInfo(bh part, bh newPart) {
    boolean aborted = abortRequested;

    if (nodeMapping == null || !y.c.d.k.do__3(part))
     return;

    y.d.i groupData;
    y.d.i parentData;
    y.d.i groupInfo;

    if (y.c.d.k.do__3(newPart)) {
     groupData = (y.d.i) newPart.if__2(y.c.d.c.a);
     parentData = (y.d.i) newPart.if__2(y.c.d.c.if_);
     groupInfo = (y.d.i) newPart.if__2(y.c.d.c.do_);
    }
    else {
     groupData = af.do_();
     newPart.a(y.c.d.c.a, groupData);
     parentData = af.do_();
     newPart.a(y.c.d.c.if_, parentData);
     groupInfo = af.do_();
     newPart.a(y.c.d.c.do_, groupInfo);

     newPart.a(y.c.d.c.int_,
      new y.a.d() {
       public Object for_(Object node) {
        return node;
       }
      });
    }
    // part must have an entry in nodeGroups.
    HashSet usedGroups = (HashSet) nodeGroups.get(part);

    if (nodeGroups.containsKey(newPart)) {
     ((HashSet) nodeGroups.get(newPart)).addAll(usedGroups);
     if (aborted)
      nodeGroups.put(newPart, usedGroups);
    }
    else
     nodeGroups.put(newPart, usedGroups);

    // Copies are matched to originals by their data object; if two nodes hold the same data, the
    // later one wins.
    HashMap group2Rep = new HashMap();
    y.d.e nc = newPart.b();
    while (nc.do_()) {
     NodeInfo info = (NodeInfo) dataStore.a(nc.c());
     group2Rep.put(info.a(), info.node);

     nc.if_();
     if (aborted)
      break;
    }

    y.d.k oldGroupData = part.if__2(y.c.d.c.a);
    y.d.k oldParentData = part.if__2(y.c.d.c.if_);
    y.d.k oldGroupInfo = part.if__2(y.c.d.c.do_);
    nc = part.b();
    while (nc.do_()) {
     y_2 node = nc.c();
     y_2 mappedNode = (y_2) group2Rep.get(dataStore.a(node).a());

     boolean isGroup = oldGroupData.if_(node);
     groupData.a(mappedNode, isGroup);
     if (isGroup && oldGroupInfo != null)
      groupInfo.a(mappedNode, oldGroupInfo.for_(node));

     y_2 group = (y_2) oldParentData.for_(node);
     if (group != null)
      parentData.a(mappedNode, (y_2) group2Rep.get(dataStore.a(group).a()));
     nc.if_();
     if (aborted)
      break;
    }
   }

   /**
    * Removes the group nodes and the grouping data from the part.
    */
   private void clearNodeStateGroups(bh part) {
    boolean aborted = abortRequested;

    if (nodeMapping == null)
     return;

    y.c.d.k groups = new y.c.d.k(part);
    y.d.e nc = part.b();
    while (nc.do_()) {
     y_2 node = nc.c();
     if (groups.if__2(node))
      part.if__3(node);

     nc.if_();
     if (aborted)
      break;
    }
    groups.if__4();

    // All four grouping providers are removed, so the part no longer counts as grouped.
    part.int__4(y.c.d.c.a);
    part.int__4(y.c.d.c.do_);
    part.int__4(y.c.d.c.if_);
    part.int__4(y.c.d.c.int_);
   }

   /**
    * Adds a connector node for every group of edges whose other end is
    * not in the part.
    */
   private void reconnectEdges(bh target) {
    boolean aborted = abortRequested;

    // Membership is decided by original data, not node identity, since the part holds copies.
    HashSet contained = new HashSet();
    y.d.e nc = target.b();
    while (nc.do_()) {
     Object origNode = dataStore.if__7(nc.c());
     if (aborted)
      break;
     if (origNode != null)
      contained.add(origNode);

     nc.if_();
    }

    nc = target.b();
    while (nc.do_()) {
     NodeInfo info = (NodeInfo) dataStore.a(nc.c());
     y_2 origNode = dataStore.a(info.a());
     if (origNode != null) {
      ab lostEdges = new ab();
      HashMap map = new HashMap();

      z ec = origNode.char_();
      while (ec.do_()) {
       y.d.h edge = ec.f();
       if (!contained.contains(dataStore.if__7(edge.for_(origNode)))) {
        EdgeKey key = new EdgeKey(edge);
        // Outside edges with equal EdgeKey share one connector node. lostEdges keeps them in
        // first-seen order.
        if (!map.containsKey(key)) {
         lostEdges.add(key);
         map.put(key, new y.d.a());
        }
        ((y.d.a) map.get(key)).add(edge);
       }
       ec.if_();
       if (aborted)
        break;
      }

      for (Object key : lostEdges) {
       y.d.a edges = (y.d.a) map.get(key);

       y.d.h edge = edges.b();
       y_2 standardEndNode = edge.h() == origNode ? edge.j() : edge.h();

       y_2 node = createEdgeNode(target, edges, standardEndNode);

       z edgeCursor = edges.c();
       while (edgeCursor.do_()) {
        y.d.h current = edgeCursor.f();
        // The last argument tells whether the original edge ended at the copied node.
        createEdge(target, node, info.node, current, current.h() == origNode);
        edgeCursor.if_();
        if (aborted)
         break;
       }
      }
     }
     nc.if_();
     if (aborted)
      break;
    }
   }

   /**
    * Returns for every neighbouring part the cost of the connections to it.
    */
   private HashMap computeCostMap(y.d.d graph) {
    boolean aborted = abortRequested;

    HashMap map = new HashMap();

    y.d.e nc = graph.b();
    while (nc.do_()) {
     y_2 node = nc.c();
     NodeInfo info = (NodeInfo) dataStore.a(node);
     y_2 neighbour = dataStore.int_(info.parentKey);

     if (neighbour != null) {
      y.d.d other = neighbour.case_();
      int sum = map.containsKey(other) ? ((Integer) map.get(other)).intValue() : 0;
      // Connector and port nodes add their own count, and label nodes add their neighbour's.
      if (info.int_() == 4 || info.int_() == 2)
       sum += node.void_();
      else if (info.int_() == 3)
       sum += neighbour.void_();
      map.put(other, new Integer(sum));
     }

     nc.if_();
     if (aborted)
      break;
    }
    return map;
   }

   private static void recordStart(long timePoint) {}

   /**
    * Selects clusters of parts to be combined, based on the connections
    * between the parts.
    */
   private class Layerer {
    private final y.a.a.c layerOrder;
    private final y.d.d graph;
    private final boolean useGroups;
    private final int maxLayers;

    private y.d.i nodeGroup;
    private y.d.i nodeCost;
    private y.a.a.c layering;
    private y_2 currentNode;
    private y.d.j edgeCost;

    Layerer(ab parts, boolean useGroups, int maxLayers) {
     boolean aborted = abortRequested;

     y.d.j priorities = af.if__6();
     // A capacity of parts² covers every pair edge of the layer graph.
     layerOrder = new y.a.a.c(parts.size() * parts.size(), priorities, priorities);
     this.useGroups = useGroups;

     graph = buildLayerGraph(parts);
     this.maxLayers = maxLayers;

     if (useEdgeOrdering) {
      y.d.i nodePriorities = af.do_();
      layering = new y.a.a.c(graph.o(), nodePriorities, nodePriorities);
      y.d.e nc = graph.b();
      while (nc.do_()) {
       y_2 node = nc.c();
       layering.for_(node, node.void_());
       nc.if_();
       if (aborted)
        return;
      }

      currentNode = (y_2) layering.a();
     }
    }

    public int getLayerCount() {
     return maxLayers;
    }

    private y.d.d buildLayerGraph(ab parts) {
     boolean aborted = abortRequested;

     y.d.d result = new y.d.d();
     nodeGroup = af.do_();
     nodeCost = af.do_();

     y.d.g it = parts.a();
     while (it.do_()) {
      bh part = (bh) it.for_();
      if (aborted)
       break;
      y_2 newNode = result.try__2();

      nodeGroup.a(newNode, part);
      nodeCost.a(newNode, computeNodeCost(part));

      it.if_();
     }

     y_2[] nodes = result.r();
     edgeCost = af.if__6();
     // Every pair of parts is compared, so building takes time quadratic in the number of parts.
     // The cost map is computed once per first part.
     for (int idx1 = 0; idx1 < nodes.length - 1; idx1++) {
      y.d.d first = (y.d.d) nodeGroup.for_(nodes[idx1]);
      HashMap costs = computeCostMap(first);
      for (int idx2 = idx1 + 1; idx2 < nodes.length; idx2++) {
       y.d.d second = (y.d.d) nodeGroup.for_(nodes[idx2]);
       int cost = costs.containsKey(second) ? ((Integer) costs.get(second)).intValue() : 0;
       int shared = computeSharedCost(first, second, 100);
       if (cost > 0 || shared > 0) {
        y.d.h edge = result.a(nodes[idx1], nodes[idx2]);
        edgeCost.a(edge, cost);
        // Layer cost is 200 minus the scaled connection cost and the shared-group bonus. Example:
        // cost 30 between parts with node costs 50 and 70 gives scaleCost(30, 120, 100) = 50. With
        // one shared group (25) the edge gets 200 - 75 = 125.
        setLayerCost(edge, 200 - (scaleCost(cost, nodeCost.a(edge.j()) + nodeCost.a(edge.h()), 100) + shared));
       }
       if (aborted)
        break;
      }
      if (aborted)
       break;
     }
     return result;
    }

    public void assignLayer(Cluster cluster) {
     boolean aborted = abortRequested;

     y.d.e nc = cluster.getNodeList().f();
     while (nc.do_()) {
      y_2 node = nc.c();
      bh part = (bh) nodeGroup.for_(node);

      // With useGroups set, an oversized part leaves the layer graph and is not clustered again in
      // this run.
      if (useGroups && isOversized(part))
       releaseNode(node);
      else if (layering.do__2(node))
       layering.a(node, node.void_());

      nc.if_();
      if (aborted)
       break;
     }
    }

    public void setLayerCost(y.d.h edge, int cost) {
     // Updates the priority of an edge already queued, otherwise inserts it.
     if (layerOrder.do__2(edge)) {
      layerOrder.a(edge, cost);
      if (!abortRequested)
       return;
     }
     layerOrder.for_(edge, cost);
    }

    /**
     * Returns the next cluster of parts to combine, or null if there is none.
     */
    public Cluster nextCluster() {
     boolean aborted = abortRequested;

     if (graph.case__3() == 0)
      return null;

     if (!useEdgeOrdering) {
      y.d.h minEdge = (y.d.h) layerOrder.a();
      return new Cluster(minEdge, nodeGroup);
     }

     //skip the nodes without connections
     while (true) {
      boolean remove;
      if (graph.char__2(currentNode)) {
       if (currentNode.void_() != 0)
        break;
       remove = layering.do__2(currentNode);
      }
      else
       remove = layering.do__2(currentNode);

      if (remove) {
       graph.if__3(currentNode);
       layering.a(currentNode);
      }
      currentNode = (y_2) layering.a();
      if (aborted)
       break;
     }

     x resultNodes = new x();
     HashSet resultNodesSet = new HashSet();
     resultNodes.add(currentNode);
     resultNodesSet.add(currentNode);

     int index = 1;
     x open = new x();
     // The cluster grows breadth first from currentNode until maxLayers parts are collected or no
     // open part is left. Each edge that pulls in a part leaves both layerOrder and the layer
     // graph.
     while (index < maxLayers) {
      z incident = sortedEdges(currentNode).c();
      while (incident.do_() && index < maxLayers) {
       y.d.h edge = incident.f();
       if (!resultNodesSet.contains(edge.j())) {
        index++;
        resultNodes.add(edge.j());
        resultNodesSet.add(edge.j());
        open.add(edge.j());
        layerOrder.a(edge);
        graph.byte__3(edge);
       }
       else if (!resultNodesSet.contains(edge.h())) {
        index++;
        resultNodes.add(edge.h());
        resultNodesSet.add(edge.h());
        open.add(edge.h());
        layerOrder.a(edge);
        graph.byte__3(edge);
       }
       incident.if_();
       if (aborted)
        break;
      }
      if (index < maxLayers) {
       if (open.isEmpty())
        break;
       currentNode = open.g();
       if (aborted)
        break;
      }
     }

     return new Cluster(resultNodes, resultNodesSet, nodeGroup);
    }

    private y.d.a sortedEdges(y_2 node) {
     y.d.a result = new y.d.a(node.char_());
     result.a(new Comparator() {
       public int compare(Object o1, Object o2) {
        int priority1 = layerOrder.if__3(o1);
        return y.a.x.a(layerOrder.if__3(o2), priority1);
       }
      });
     return result;
    }

    /**
     * Replaces the nodes of the cluster by a single node for the combined part.
     */
    public y_2 createLayerNode(Cluster cluster, bh part) {
     boolean aborted = abortRequested;

     y_2 node = graph.try__2();
     nodeGroup.a(node, part);

     // The combined cost is the sum of the member costs minus twice each internal edge cost.
     int combinedCost = cluster.computeCost(nodeCost, edgeCost);
     nodeCost.a(node, combinedCost);

     y.d.e nc = cluster.getNodeList().f();
     while (nc.do_()) {
      y_2 markedNode = nc.c();
      y.d.a edges = new y.d.a(markedNode.char_());
      if (aborted)
       return node;

      z ec = edges.c();
      while (ec.do_()) {
       y.d.h edge = ec.f();
       y_2 endPoint = edge.for_(markedNode);
       boolean pointsToCluster = cluster.containsNode(endPoint);
       if (aborted)
        break;

       if (!pointsToCluster) {
        y.d.d other = (y.d.d) nodeGroup.for_(endPoint);
        y.d.h replacement = node.do__2(endPoint);
        int total = nodeCost.a(endPoint) + combinedCost;

        // If the new node already has an edge to endPoint, the two connection costs are added on
        // that edge. Otherwise the old edge moves to the new node and its cost is recomputed
        // against the combined total.
        if (replacement != null) {
         int cost = edgeCost.a(edge) + edgeCost.a(replacement);
         edgeCost.a(replacement, cost);
         setLayerCost(replacement, 200 - (scaleCost(cost, total, 100) + computeSharedCost(part, other, 100)));
         if (aborted) {
          setLayerCost(edge, 200 - (scaleCost(edgeCost.a(edge), total, 100) + computeSharedCost(part, other, 100)));
          graph.if__4(edge, endPoint, node);
         }
        }
        else {
         setLayerCost(edge, 200 - (scaleCost(edgeCost.a(edge), total, 100) + computeSharedCost(part, other, 100)));
         graph.if__4(edge, endPoint, node);
        }
       }
       ec.if_();
       if (aborted)
        break;
      }
      // A member is released only after its edges were handled, because releasing removes the node
      // with its edges.
      releaseNode(markedNode);

      nc.if_();
      if (aborted)
       break;
     }

     currentNode = node;
     return node;
    }

    private void releaseNode(y_2 node) {
     boolean aborted = abortRequested;

     z ec = node.char_();
     while (ec.do_()) {
      layerOrder.a(ec.f());
      ec.if_();
      if (aborted)
       return;
     }
     if (useEdgeOrdering && layering.do__2(node))
      layering.a(node);
     graph.if__3(node);
    }
   }

   private class Cluster {
    private final x nodes;
    private final y.d.k groupData;
    private final HashSet nodeSet;

    private Cluster(y.d.h edge, y.d.k groupData) {
     this.groupData = groupData;
     nodes = new x(edge.j());
     nodes.add(edge.h());
     nodeSet = new HashSet(nodes);
    }

    private Cluster(x nodes, HashSet nodeSet, y.d.k groupData) {
     this.groupData = groupData;
     this.nodes = nodes;
     this.nodeSet = nodeSet;
    }

    private boolean containsNode(y_2 node) {
     return nodeSet.contains(node);
    }

    private ArrayList getNodeObjects() {
     boolean aborted = abortRequested;

     ArrayList results = new ArrayList();
     y.d.e nc = nodes.f();
     while (nc.do_()) {
      if (aborted)
       return results;
      results.add(groupData.for_(nc.c()));

      nc.if_();
      if (aborted)
       break;
     }
     return results;
    }

    private x getNodeList() {
     return nodes;
    }

    private y.d.a getInternalEdges() {
     boolean aborted = abortRequested;

     y.d.a collection = new y.d.a();
     y.d.e nc = nodes.f();
     while (nc.do_()) {
      z ec = nc.c().byte_();
      while (ec.do_()) {
       y.d.h edge = ec.f();
       boolean keep = nodeSet.contains(edge.h());
       if (aborted)
        break;
       if (keep)
        collection.add(edge);
       ec.if_();
      }

      nc.if_();
      if (aborted)
       return collection;
     }
     return collection;
    }

    //internal edges are counted on both of their end nodes
    private int computeCost(y.d.i nodeCost, y.d.j edgeCost) {
     boolean aborted = abortRequested;

     // Example: member costs 40 and 60 joined by one internal edge of cost 20 give 100 - 2 * 20 =
     // 60.
     int result = 0;
     y.d.e nc = nodes.f();
     while (nc.do_()) {
      result += nodeCost.a(nc.c());
      nc.if_();
      if (aborted)
       break;
     }
     z ec = getInternalEdges().c();
     while (ec.do_()) {
      result -= 2 * edgeCost.a(ec.f());
      if (aborted)
       break;
      ec.if_();
     }
     return result;
    }
   }

   static class NodeInfo implements y.c.m.e {
    //1: border node, 2: port node, 3: label node, 4: connector node
    private byte type;

    private y_2 node;
    private Object parentKey = null;
    private Object data;

    //the index of the part
    private int groupId = -1;

    private Object target = null;
    private Object portKey = null;
    /**
     * Integer.MAX_VALUE until set, so such nodes lose every lowest-degree choice in mergeNodeList.
     */
    private int degree = Integer.MAX_VALUE;
    private Object subgroupKey = null;

    private j owner;

    NodeInfo(y_2 node, Object data, Object parentKey, byte type, j owner) {
     this.node = node;
     this.data = data;
     this.parentKey = parentKey;
     this.type = type;
     this.owner = owner;
    }

    NodeInfo(y_2 node, Object data, Object parentKey, Object target, byte type, j owner) {
     this.node = node;
     this.data = data;
     this.parentKey = parentKey;
     this.target = target;
     this.type = type;
     this.owner = owner;
    }

    NodeInfo(y_2 node, Object data, Object portKey, Object target, j owner) {
     this.node = node;
     this.data = data;
     this.portKey = portKey;
     this.target = target;
     type = 4;
     this.owner = owner;
    }

    NodeInfo(y_2 node, Object data, boolean border, Object subgroupKey, j owner) {
     this.node = node;
     this.data = data;
     target = data;
     this.subgroupKey = subgroupKey;
     this.owner = owner;
     if (border)
      type = 1;
     else
      type = 0;
    }

    NodeInfo(y_2 node, Object data, Object target, j owner) {
     this.node = node;
     this.data = data;
     this.target = target;
     type = 1;
     this.owner = owner;
    }

    //copy for another node
    NodeInfo(y_2 node, y.c.m.e info) {
     NodeInfo other = (NodeInfo) info;
     this.node = node;
     data = other.data;
     subgroupKey = other.subgroupKey;
     type = other.type;
     portKey = other.portKey;
     parentKey = other.parentKey;
     groupId = other.groupId;
     degree = other.degree;
     target = other.target;
     owner = other.owner;
    }

    public y_2 for_() {
     return owner.a(target);
    }

    public int if_() {
     return groupId;
    }

    public byte int_() {
     return type;
    }

    public Object a() {
     return data;
    }

    public y_2 do_() {
     return owner.int_(parentKey);
    }
   }

   static class EdgeInfo implements y.c.m.a {
    private y.d.h edge;
    private Object data;
    private Object labelKey = null;
    private byte kind;
    private j owner;

    EdgeInfo(y.d.h edge, Object data, byte kind, j owner) {
     this.edge = edge;
     this.data = data;
     this.kind = kind;
     this.owner = owner;
    }

    EdgeInfo(y.d.h edge, Object data, Object labelKey, j owner) {
     this.edge = edge;
     this.data = data;
     this.labelKey = labelKey;
     this.owner = owner;
     kind = 1;
    }

    //copy for another edge
    EdgeInfo(y.d.h edge, y.c.m.a info) {
     EdgeInfo other = (EdgeInfo) info;
     this.edge = edge;
     data = other.data;
     kind = other.kind;
     owner = other.owner;
     labelKey = other.labelKey;
    }

    public byte do_() {
     return kind;
    }

    public Object a() {
     return data;
    }

    public y.d.h if_() {
     return owner.do__2(labelKey);
    }
   }

   static class LabelInfo implements y.c.m.i {
    private final am label;
    private final Object labelData;

    LabelInfo(am label, Object labelData) {
     this.label = label;
     this.labelData = labelData;
    }

    LabelInfo(am label, y.c.m.i other) {
     this(label, other.a());
    }

    public Object a() {
     return labelData;
    }
   }

   static class BendInfo implements y.c.m.b {
    private i_2 bend;
    private Object bendData;

    BendInfo(i_2 bend, Object bendData) {
     this.bend = bend;
     this.bendData = bendData;
    }

    BendInfo(i_2 bend, y.c.m.b other) {
     bendData = other.a();
     this.bend = bend;
    }

    public Object a() {
     return bendData;
    }
   }

   /**
    * Key for edges that are replaced by the same connector node, compared as
    * configured by the flags.
    */
   private class EdgeKey {
    private Object labelKey;
    private y.d.h edge;

    public EdgeKey(y.d.h edge) {
     this.edge = edge;
     y.d.k edgeTypes = edge.n().if__2(edgeTypeKey);
     labelKey = edgeTypes != null ? edgeTypes.for_(edge) : null;
    }

    public boolean equals(Object object) {
     if (this == object)
      return true;
     if (object == null || getClass() != object.getClass())
      return false;

     EdgeKey other = (EdgeKey) object;
     y_2 start = other.edge.j();
     y_2 end = other.edge.h();

     // Bit 2 of flags makes the key directed, so keys match only when start and end both agree.
     // Without it, an edge u→v and an edge v→u share one key.
     if ((flags & 2) != 0) {
      if (start != edge.j() || end != edge.h())
       return false;
     }
     else if ((start != edge.j() || end != edge.h()) && (start != edge.h() || end != edge.j()))
      return false;

     // Bit 4 also requires equal values from the edgeTypeKey provider, where two nulls count as
     // equal. Bit 1 makes every edge its own key.
     if ((flags & 4) != 0 && (labelKey != null ? !labelKey.equals(other.labelKey) : other.labelKey != null))
      return false;
     if ((flags & 1) != 0 && (edge != null ? !edge.equals(other.edge) : other.edge != null))
      return false;
     return true;
    }

    /**
     * The hash follows the same flag bits as equals, so equal keys hash alike. In the undirected
     * case the two end hashes are ordered by comparing e() of the ends, so u→v and v→u give the
     * same value. Flags are read at call time, so changing them while keys sit in a map changes
     * their hashes.
     */
    public int hashCode() {
     int result;
     if ((flags & 2) != 0)
      result = 31 * edge.j().hashCode() + edge.h().hashCode();
     else {
      boolean ordered = edge.j().e() < edge.h().e();
      result = 31 * (ordered ? edge.j().hashCode() : edge.h().hashCode())
       + (ordered ? edge.h().hashCode() : edge.j().hashCode());
     }

     return 31 * (31 * result + (labelKey != null && (flags & 4) != 0 ? labelKey.hashCode() : 0))
      + (edge != null && (flags & 1) != 0 ? edge.hashCode() : 0);
    }
   }

   /**
    * Data provider of a copied part that reads the values of the original
    * elements and keeps values set for the copied elements.
    */
   class ProviderWrapper implements y.d.k, y.d.f {
    private y.d.m values;
    private final y.d.k fallback;

    ProviderWrapper(y.d.k provider) {
     // Wrapping a wrapper reuses its fallback, so chains of copies read the first provider
     // directly. Values set on the inner wrapper are not taken over here; copyDataProviders copies
     // them per element.
     if (provider instanceof ProviderWrapper)
      fallback = ((ProviderWrapper) provider).fallback;
     else {
      fallback = provider;
      values = null;
     }
    }

    Object lookupOwn(Object key) {
     if (values == null)
      return null;
     return values.for_(key);
    }

    public void a(Object key, boolean value) {
     if (values == null)
      values = af.a();
     values.a(key, value);
    }

    public void a(Object key, int value) {
     if (values == null)
      values = af.a();
     values.a(key, value);
    }

    public void a(Object key, double value) {
     if (values == null)
      values = af.a();
     values.a(key, value);
    }

    public void a(Object key, Object value) {
     if (values == null)
      values = af.a();
     values.a(key, value);
    }

    public Object for_(Object key) {
     if (hasOwnValue(key))
      return values.for_(key);
     return fallback.for_(resolveKey(key));
    }

    private boolean hasOwnValue(Object key) {
     // A stored null counts as no value, and the fallback is read instead.
     return values != null && values.for_(key) != null;
    }

    protected Object getProviderOf(Object key) {
     u result = dataStore.do__2(key);
     if (result == null)
      result = dataStore.a(key);
     return result;
    }

    protected Object getDataOf(Object key) {
     if (key instanceof y_2)
      return dataStore.if__7((y_2) key);
     if (key instanceof y.d.h)
      return dataStore.a((y.d.h) key).a();
     return null;
    }

    public int a(Object key) {
     if (hasOwnValue(key))
      return values.a(key);
     return fallback.a(resolveKey(key));
    }

    public double do_(Object key) {
     if (hasOwnValue(key))
      return values.do_(key);
     return fallback.do_(resolveKey(key));
    }

    public boolean if_(Object key) {
     if (hasOwnValue(key))
      return values.if_(key);
     return fallback.if_(resolveKey(key));
    }

    /**
     * Maps a copied element through its data to the registered element, following dataStore.if__3
     * once when that returns non-null.
     */
    private Object resolveKey(Object key) {
     Object id = getDataOf(key);
     if (dataStore.if__3(id) != null)
      id = dataStore.if__3(id);

     return getProviderOf(id);
    }
   }

   private class Copier extends aw {
    private boolean keepData;
    private HashSet copiedSet;

    public Copier(boolean keepData) {
     this(keepData, null);
    }

    public Copier(boolean keepData, HashSet copiedSet) {
     this.keepData = keepData;
     this.copiedSet = copiedSet;
    }

    public y_2 a(y.d.d target, y_2 node) {
     y_2 result = super.a(target, node);
     // The copy of a node in copiedSet joins the set, so a set of original nodes also marks their
     // copies.
     if (copiedSet != null && copiedSet.contains(node))
      copiedSet.add(result);

     y.c.m.e metaInfo = dataStore.a(node);
     dataStore.a(result, new NodeInfo(result, metaInfo));
     if (keepData)
      dataStore.if__5(result, metaInfo.a());
     copyDataProviders(node, result);

     return result;
    }

    protected am a(am source) {
     am result = super.a(source);

     y.c.m.i proxy = dataStore.a(source);
     dataStore.a(result, new LabelInfo(result, proxy));
     return result;
    }

    protected i_2 a(i_2 source) {
     i_2 result = super.a(source);

     y.c.m.b contents = dataStore.a(source);
     dataStore.a(result, new BendInfo(result, contents));
     return result;
    }

    public y.d.h a(y.d.d target, y_2 sourceStart, y_2 sourceEnd, y.d.h edge) {
     y.d.h result = super.a(target, sourceStart, sourceEnd, edge);

     y.c.m.a metaInfo = dataStore.a(edge);
     dataStore.a(result, new EdgeInfo(result, metaInfo));
     if (keepData)
      dataStore.if__6(result, metaInfo.a());
     copyDataProviders(edge, result);

     return result;
    }

    public void a(y.d.d orig, y.d.d copied) {
     boolean aborted = abortRequested;

     super.a(orig, copied);

     // Every provider except the reserved keys is wrapped, so reads on the copy fall back to the
     // original element.
     Object[] keys = orig.a();
     for (int idx = 0; idx < keys.length; idx++) {
      if (!reservedKeys.contains(keys[idx])) {
       y.d.k provider = orig.if__2(keys[idx]);
       copied.a(keys[idx], new ProviderWrapper(provider));
      }
      if (aborted)
       break;
     }
    }
   }

   /**
    * Copies the values that were set for the original element in the wrapped
    * data providers to the copy.
    */
   static void copyDataProviders(Object orig, Object target) {
    // The target graph must hold a ProviderWrapper under each such key, or the cast fails; Copier
    // installs them on every copied graph. Only non-null own values are copied.
    boolean aborted = abortRequested;

    Object[] keys = getOwnerGraph(orig).a();
    for (int idx = 0; idx < keys.length; idx++) {
     if (!reservedKeys.contains(keys[idx])) {
      y.d.k provider = getOwnerGraph(orig).if__2(keys[idx]);
      if (provider instanceof ProviderWrapper) {
       Object value = ((ProviderWrapper) provider).lookupOwn(orig);
       if (value != null)
        ((ProviderWrapper) getOwnerGraph(target).if__2(keys[idx])).a(target, value);
      }
     }
     if (aborted)
      break;
    }
   }

   private static y.d.d getOwnerGraph(Object obj) {
    if (obj instanceof y_2)
     return ((y_2) obj).case_();
    if (obj instanceof y.d.h)
     return ((y.d.h) obj).n();
    return null;
   }
}
