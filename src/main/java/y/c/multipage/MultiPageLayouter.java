/*
 * Splits a layout graph into parts that each fit a page, lays each part out with the core
 * layouter, then recombines parts while the result still fits. calcLayout runs initialize,
 * buildNodeGroups, improveNodes, refineLayout and finalizeNodeOrder in that order, all within the
 * time limit. Every node and edge of every part has a NodeInfo or EdgeInfo in the shared
 * dataStore; connector, port and label nodes reach partners in other parts through parentKey, and
 * the merge steps follow it. nodeList, pendingNodes, boundsCache and nodeGroups are keyed by part,
 * and dissolveNode keeps them in step when a part is discarded.
 */
package y.c.multipage;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.cursor.GraphCopier;
import y.util.Maps;
import app.geometry.Point2;
import app.geometry.Insets;
import app.layout.GraphMappings;
import app.layout.AbstractLayoutStage;
import app.layout.EdgeRouteUtils;
import app.layout.PortSource;
import app.layout.LayouterKeys;
import app.layout.GraphCopyFactories;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.Metrics;
import app.layout.PortData;
import app.layout.PortLayoutSpec;
import y.layout.router.polyline.PolylineRouter;
import app.layout.ChainedLayouter;
import app.layout.labeling.PartialLayouter;
import app.cursor.AbstractDataReader;
import app.cursor.ArraySorter2;
import app.collections.IntKeyQueue;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;
import y.util.DataProviders;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.DataWriter;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.EdgeSink;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.Node;
import y.graph.NodeMap;

/**
 * Layout stage that splits a graph into parts that each fit on a page of the
 * given size and lays out every part with the core layouter.
 *
 * Edges that leave a part are replaced by connector nodes. The data providers
 * registered with the id keys of this class are required.
 */
public class MultiPageLayouter extends AbstractLayoutStage {

   /**
    * This key is in reservedKeys, so its provider is never wrapped when parts are copied. Unlike
    * the four id keys below, calcLayout does not require a provider for it.
    */
   public final static Object nodeClusterIdKey = "y.layout.multipage.MultiPageLayouter.NODE_CLUSTER_ID_DPKEY";
   /**
    * calcLayout and canLayout require providers for this key and the next three; calcLayout throws
    * IllegalArgumentException for the first one that is missing.
    */
   public final static Object nodeIdKey = "y.layout.multipage.MultiPageLayouter.NODE_ID_DPKEY";
   public final static Object edgeIdKey = "y.layout.multipage.MultiPageLayouter.EDGE_ID_DPKEY";
   public final static Object edgeLabelIdKey = "y.layout.multipage.MultiPageLayouter.EDGE_LABEL_ID_DPKEY";
   public final static Object nodeLabelIdKey = "y.layout.multipage.MultiPageLayouter.NODE_LABEL_ID_DPKEY";
   /**
    * Its provider is optional: EdgeKey reads it from the edge's graph to get an edge type. Edge
    * types are compared only when bit 4 of flags is set.
    */
   public final static Object edgeTypeKey = "y.layout.multipage.MultiPageLayouter.EDGE_TYPE_DPKEY";
   /**
    * These codes match values returned by NodeInfo.getType. The rest of the class compares against
    * the literals, and it also uses 3 for label nodes and 4 for connector nodes.
    */
   public final static byte TYPE_NORMAL = 0;
   public final static byte TYPE_BORDER = 1;
   public final static byte TYPE_PORT = 2;

   /**
    * These are distinct powers of two, so they can be combined as bits of one value.
    */
   public final static byte TYPE_SOURCE = 1;
   public final static byte TYPE_TARGET = 2;
   public final static byte TYPE_LABEL = 4;

   //data provider keys that are not wrapped when a part of the graph is copied
   private final static HashSet reservedKeys;
   static {
    // Copier.copyStructure and copyDataProviders skip every key in this set. The grouping keys are
    // instead rebuilt for each part by linkEdgeGroups and linkGroupInfo, and the id keys stay
    // bound to the input graph.
    reservedKeys = new HashSet();
    reservedKeys.add(GroupingKeys.groupKey);
    reservedKeys.add(GroupingKeys.parentNodeIdKey);
    reservedKeys.add(GroupingKeys.nodeIdKey);
    reservedKeys.add(GroupingKeys.groupNodeInsetsKey);
    reservedKeys.add(GroupingKeys.minimumBoundsKey);
    reservedKeys.add(nodeClusterIdKey);
    reservedKeys.add(nodeIdKey);
    reservedKeys.add(edgeIdKey);
    reservedKeys.add(edgeLabelIdKey);
    reservedKeys.add(nodeLabelIdKey);
    reservedKeys.add(edgeTypeKey);
   }

   /**
    * This gap is added between two parts placed side by side or stacked by tryMerge and
    * mergeNodePair. For example, widths 400 and 500 need a page at least 950 wide.
    */
   private static final double NODE_GAP = 50;

   /** The dimensions of the target page. */
   private app.geometry.NodeSize pageSize;

   /**
    * The limit is in milliseconds, measured from startTime. With Long.MAX_VALUE, getRemainingTime
    * returns Long.MAX_VALUE and every isBefore check passes.
    */
   private long timeLimit;

   /**
    * Mode 0 turns grouping off in initSubgraphs. Mode 2 lets linkEdgeGroups give group parents to
    * nodes of every type. Any other non-zero mode gives them only to type 0 and type 1 nodes.
    */
   private byte layoutMode;

   /**
    * When true, buildNodeGroups runs an extra cost-aware routeNodes pass on the pieces of each
    * split part.
    */
   private boolean recursiveSplit;

   /**
    * EdgeKey reads these bits at call time. Bit 2 makes edge comparison directed, bit 4 also
    * compares edge types, and bit 1 also requires the same edge object.
    */
   private int flags;

   /**
    * When set, registerNode lays out every part through innerLayouter instead of calling the core
    * layouter directly.
    */
   private boolean debugMode;

   /**
    * registerNode adds the core layouter to this layouter as a child on every call made in debug
    * mode.
    */
   private ChainedLayouter innerLayouter = new y.c.f.BufferedLayouter();

   /**
    * When true, Layerer grows each cluster outward from a node taken from its degree queue. When
    * false, a cluster is the two end nodes of the edge at the front of layerOrder.
    */
   private boolean useEdgeOrdering;

   /**
    * This field is created lazily by getClusterStrategy, so a subclass can supply a different
    * strategy through createClusterStrategy.
    */
   private EdgeBuilder clusterStrategy;

   /**
    * doLayout passes the LayoutRegistry of each run to this listener; the listener may be null.
    */
   private Configurator listener;

   //internal state
   private long startTime;

   /** The parts of the current result. */
   private ArrayList nodeList;

   /**
    * This is the input graph of the current run. buildNodeGroups iterates over it, and
    * reconnectEdges reads its original edges through dataStore.
    */
   private LayoutGraph graph;
   /**
    * This store maps the nodes, edges and labels of all parts to their info objects and ids. It is
    * created in initialize, handed to the LayoutRegistry, and then set to null.
    */
   private OrthogonalEdgeRouter dataStore;

   /** The original group ids that are used by each part. */
   private HashMap nodeGroups;

   /** The parts whose edges have been rerouted. */
   private HashSet pendingNodes;

   /** Caches the bounds of the parts. */
   private HashMap boundsCache;

   //storing grouping data
   private HashMap nodeMapping;
   /**
    * groupInfo maps an original group id to its Insets from the insets provider. The field above
    * it maps an original node id to its parent group id. Both are null when groups are not
    * handled.
    */
   private HashMap groupInfo;

   /**
    * BASE_COST works out to 200, the same value that Layerer subtracts each pair score from.
    */
   private final static int MAX_COST = 100;
   private final static int EDGE_COST = 100;
   private final static int BASE_COST = 2 * EDGE_COST;

   /**
    * Every method that reads this flag copies it into a local variable at entry, so a change takes
    * effect only in methods called after the change.
    */
   public static boolean abortRequested = false;

   /**
    * The defaults are a 1000 by 1000 page, no time limit, layout mode 2 and edge ordering.
    */
   public MultiPageLayouter(LayouterKeys layouter) {
    super(layouter);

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

   /**
    * getClusterStrategy calls this method once and then reuses the result until setClusterStrategy
    * replaces it.
    */
   protected EdgeBuilder createClusterStrategy() {
    return new EdgeRouter();
   }

   public EdgeBuilder getClusterStrategy() {
    if (clusterStrategy == null)
     clusterStrategy = createClusterStrategy();
    return clusterStrategy;
   }

   public void setClusterStrategy(EdgeBuilder strategy) {
    clusterStrategy = strategy;
   }

   public Configurator getListener() {
    return listener;
   }

   public void setListener(Configurator listener) {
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

   public ChainedLayouter getInnerLayouter() {
    return innerLayouter;
   }

   public void setInnerLayouter(ChainedLayouter innerLayouter) {
    this.innerLayouter = innerLayouter;
   }

   /**
    * startTime must be set before initSubgraphs and the time checks run, and dataStore must exist
    * before initSubgraphs, because initSubgraphs reads node ids from it.
    */
   private void initialize(LayoutGraph graph) {
    startTime = System.currentTimeMillis();
    this.graph = graph;
    dataStore = new OrthogonalEdgeRouter(graph);

    pendingNodes = new HashSet();
    nodeList = new ArrayList();
    boundsCache = new HashMap();

    recordStart(startTime);
    initSubgraphs();
   }

   /**
    * The first pass merges clusters of at most two parts with bend cost on, which makes Layerer
    * drop oversized parts from further clusters. It may use 70% of the remaining time, for example
    * 7000 ms of 10000. mergeSmallNodes then absorbs parts with at most 6 nodes into neighbours,
    * using half of the time that is left.
    */
   private void improveNodes() {
    if (hasTimeLeft())
     routeNodes(nodeList, (long)(getRemainingTime() * 0.7),
      false, true, 2);

    if (hasTimeLeft())
     mergeSmallNodes(6, (long)(getRemainingTime() * 0.5));
   }

   /**
    * First, small parts that are linked through connector nodes are packed together. Then any
    * small parts are packed side by side. Last, connector pairs that ended up in the same part are
    * turned into direct edges. Each step runs only while time is left.
    */
   private void refineLayout() {
    if (hasTimeLeft())
     compactDirection(true, nodeList);
    if (hasTimeLeft())
     compactNodes(nodeList);

    if (hasTimeLeft())
     rerouteEdgeNodes(nodeList, getRemainingTime());
   }

   /**
    * dataStore.setGraph must come first so the strategy builds the edge in the given part. The new
    * EdgeInfo uses the edge itself as data and the original edge's value as labelKey.
    * collectEdgeKeys and mapEdges use that labelKey to match edges on the two sides of a connector
    * pair.
    */
   private Edge createEdge(LayoutGraph graph, Node from, Node to, Edge data, boolean keepIds) {
    dataStore.setGraph(graph);

    Object edgeData = dataStore.labelSpec(data).getValue();
    Edge edge = getClusterStrategy().connect(dataStore, from, to, edgeData, keepIds);
    dataStore.setLabelSpec(edge, new EdgeInfo(edge, edge, edgeData, dataStore));
    dataStore.setEdgeId(edge, edge);

    return edge;
   }

   /**
    * The connector node gets a type 4 NodeInfo. Its portKey is an EdgeKey of the first grouped
    * edge, and its target is the id of the far end node. Both parts that hold a side of the same
    * edges get equal portKeys, which linkPorts and mergeNodeList use to pair the connectors.
    */
   private Node createEdgeNode(LayoutGraph graph, EdgeList edges, Node label) {
    dataStore.setGraph(graph);

    Object labelData = dataStore.getNodeId(label);
    Node node = getClusterStrategy().createNodeFromPath(dataStore, toNodeList(edges), labelData);
    EdgeKey key = new EdgeKey(edges.firstEdge());
    dataStore.setNodeInfo(node, new NodeInfo(node, node, key, labelData, dataStore));
    dataStore.setNodeId(node, node);
    return node;
   }

   /**
    * Collects the label spec value of each edge, in list order, as the path that
    * createNodeFromPath receives.
    */
   private Config toNodeList(EdgeList edges) {
    boolean aborted = abortRequested;

    Config bends = new Config();
    EdgeCursor ec = edges.edges();
    while (ec.ok()) {
     LabelSpec label = dataStore.labelSpec(ec.edge());
     if (aborted)
      return bends;
     bends.add(label.getValue());
     ec.next();
     if (aborted)
      break;
    }
    return bends;
   }

   /**
    * The port node is type 2 and has no partner yet; createLabelNode sets that partner. If the
    * given node is of type 0, its target is that node's own data; otherwise the target is carried
    * over. So every port copy of a page node shares its target, and mergeNodeList unifies type 0
    * and type 2 nodes by target.
    */
   private Node createPortNode(LayoutGraph graph, Node label) {
    dataStore.setGraph(graph);

    NodeInfo info = (NodeInfo) dataStore.nodeInfo(label);
    Node node = getClusterStrategy().createNode(dataStore, info.target);
    Object nodeData = info.getType() == 0 ? info.getOwner() : info.target;
    NodeInfo nodeInfo = new NodeInfo(node, node, null, nodeData, (byte) 2, dataStore);

    dataStore.setNodeInfo(node, nodeInfo);
    dataStore.setNodeId(node, node);
    return node;
   }

   /**
    * The node is a 30 by 30 type 1 node whose target is the id of the given node. linkEdgeGroups
    * uses it as a group node, and isSmallNode and buildNodeGroups skip type 1 nodes.
    */
   private Node createDummyNode(LayoutGraph graph, Node label) {
    Node node = graph.createNode();
    graph.setSize(node, 30.0, 30.0);

    Object nodeData = dataStore.getNodeId(label);
    dataStore.setNodeInfo(node, new NodeInfo(node, node, nodeData, dataStore));
    dataStore.setNodeId(node, node);
    return node;
   }

   /**
    * The EdgeInfo is kind 2, with the edge itself as data and no labelKey. It links a label node
    * to the page node in the part that keeps the page node.
    */
   private Edge createEdgeToNode(LayoutGraph graph, Node from, Node to, Node source) {
    dataStore.setGraph(graph);
    Object data = dataStore.getNodeId(source);

    Edge edge = getClusterStrategy().connectOriented(dataStore, from, to, data);
    dataStore.setLabelSpec(edge, new EdgeInfo(edge, edge, (byte) 2, dataStore));
    dataStore.setEdgeId(edge, edge);

    return edge;
   }

   /**
    * The copy constructor carries over the kind, data and labelKey of the replaced edge, so the
    * edge that stands in for it can still be matched by labelKey.
    */
   private Edge createEdgeBetween(LayoutGraph graph, Node from, Node to, Edge edge, Node source) {
    dataStore.setGraph(graph);

    LabelSpec oldSpec = dataStore.labelSpec(edge);
    Object data = dataStore.getNodeId(source);

    Edge newEdge = getClusterStrategy().connectWithLabel(dataStore, from, to, oldSpec.getValue(), data);
    dataStore.setLabelSpec(newEdge, new EdgeInfo(newEdge, oldSpec));
    dataStore.setEdgeId(newEdge, newEdge);
    return newEdge;
   }

   /**
    * The new type 3 label node stores the port's id as its parentKey, and the port's parentKey is
    * then set to the label node. This makes the pair refer to each other. computeNodeCost and
    * computeCostMap count a label node with its partner's degree.
    */
   private Node createLabelNode(LayoutGraph graph, Node port) {
    dataStore.setGraph(graph);

    Object data = dataStore.getNodeId(port);
    Node node = getClusterStrategy().createEndNode(dataStore, data);

    dataStore.setNodeInfo(node, new NodeInfo(node, node, data, (byte) 3, dataStore));
    dataStore.setNodeId(node, node);

    ((NodeInfo) dataStore.nodeInfo(port)).parentKey = node;

    return node;
   }

   /**
    * Creates copies of the labels of the original edge for the new edge.
    */
   static void copyEdgeBends(Edge orig, Edge edge, OrthogonalEdgeRouter dataStore) {
    // Unlike Copier.copyLabel, this method creates a BendInfo only when the source label has a
    // value supplier.
    boolean aborted = abortRequested;

    PortLayoutSpec[] labels = ((LayoutGraph) orig.getGraph()).getEdgeLabels(orig);
    if (labels == null || labels.length == 0)
     return;

    for (int idx = 0; idx < labels.length; idx++) {
     PortData neu = new PortData();
     neu.setGraph(labels[idx].createLayout());
     neu.setOwner(labels[idx].createPortCalculator());
     neu.setOrientation(labels[idx].getPortLookup());
     neu.setData(labels[idx].getData());

     ValueSupplier contents = dataStore.valueSupplier(labels[idx]);
     if (contents != null)
      dataStore.setValueSupplier(neu, new BendInfo(neu, contents));

     dataStore.addEdgeLabel(neu, edge);

     if (aborted)
      break;
    }
   }

   /**
    * The listener, if set, receives the result only after the whole run has finished.
    */
   public void doLayout(LayoutGraph graph) {
    LayoutRegistry data = calcLayout(graph);
    Configurator listener = getListener();
    if (listener != null)
     listener.configure(data);
   }

   /**
    * Lays out the graph.
    *
    * @param graph the graph
    * @return the parts of the graph together with their data
    */
   public LayoutRegistry calcLayout(LayoutGraph graph) {
    // The four checks run before the empty-graph test, so an empty graph without these providers
    // still throws.
    if (graph.getDataProvider(nodeIdKey) == null)
     throw new IllegalArgumentException("DataProvider NODE_ID_DPKEY is not registered!");
    if (graph.getDataProvider(edgeIdKey) == null)
     throw new IllegalArgumentException("DataProvider EDGE_ID_DPKEY is not registered!");
    if (graph.getDataProvider(nodeLabelIdKey) == null)
     throw new IllegalArgumentException("DataProvider NODE_LABEL_ID_DPKEY is not registered!");
    if (graph.getDataProvider(edgeLabelIdKey) == null)
     throw new IllegalArgumentException("DataProvider EDGE_LABEL_ID_DPKEY is not registered!");

    // An empty graph returns an empty registry without touching any run state.
    if (graph.isEmpty())
     return new LayoutRegistry();

    initialize(graph);

    buildNodeGroups();

    improveNodes();

    refineLayout();

    finalizeNodeOrder();

    // The result takes ownership of the parts and the store. Clearing the fields means this
    // instance keeps no references to the finished run.
    LayoutRegistry result = new LayoutRegistry(nodeList, dataStore);
    nodeList = null;
    dataStore = null;

    return result;
   }

   /**
    * Parts in pendingNodes were changed by merges or rerouting. They are copied without ids, given
    * their group data and laid out again, and the fresh copy replaces the part only if it fits a
    * page. Every node of a kept part receives the part's list index as its groupId. The per-run
    * maps are cleared at the end.
    */
   private void finalizeNodeOrder() {
    boolean aborted = abortRequested;

    ArrayList result = new ArrayList();
    for (int idx = 0; idx < nodeList.size(); idx++) {
     LayoutGraph part = (LayoutGraph) nodeList.get(idx);
     if (aborted)
      break;

     //rerouted parts are laid out again on a copy
     if (pendingNodes.contains(part)) {
      // linkGroupInfo must run before registerNode so the core layouter sees the group structure
      // on the copy.
      LayoutGraph unfolded = copyNode(part);
      linkGroupInfo(part, unfolded);
      registerNode(unfolded);

      if (isSmallNode(unfolded)) {
       result.add(unfolded);

       NodeCursor nodes = unfolded.nodes();
       while (nodes.ok()) {
        NodeInfo info = (NodeInfo) dataStore.nodeInfo(nodes.node());
        // Copier(false) did not set ids on the copy, so each node's id is restored from its
        // NodeInfo data.
        dataStore.setNodeId(info.node, info.getOwner());
        info.groupId = idx;

        nodes.next();
        if (aborted)
         break;
       }

       EdgeCursor edges = unfolded.edges();
       while (edges.ok()) {
        EdgeInfo edgeData = (EdgeInfo) dataStore.labelSpec(edges.edge());
        // This gives edge ids back to the copy in the same way, using each EdgeInfo's value.
        dataStore.setEdgeId(edgeData.edge, edgeData.getValue());

        edges.next();
        if (aborted)
         break;
       }
       continue;
      }
     }
     // If the relaid copy does not fit a page, the existing part is kept.
     result.add(part);

     NodeCursor nodes = part.nodes();
     while (nodes.ok()) {
      ((NodeInfo) dataStore.nodeInfo(nodes.node())).groupId = idx;

      nodes.next();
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
   private void clearNodeData(LayoutGraph graph) {
    boolean aborted = abortRequested;

    if (ContainmentMap.isGrouped(graph)) {
     ContainmentMap groups = new ContainmentMap(graph);
     NodeCursor nc = graph.nodes();
     while (nc.ok()) {
      Node node = nc.node();

      // Group nodes can become empty after rerouting removes connector nodes. Without this step,
      // empty group nodes would stay in the part.
      if (groups.isGroupNode(node) && groups.getChildren(node).isEmpty())
       graph.removeNode(node);
      nc.next();
      if (aborted)
       break;
     }
     groups.dispose();
    }
   }

   /**
    * Replaces pairs of connector nodes that ended up in the same part by
    * direct edges.
    */
   private void rerouteEdgeNodes(ArrayList nodes, long maxTime) {
    // visited records, for each connector, the part index plus 1. A connector is rejoined only
    // when its partner carries the same mark, meaning both lie in this part. The plus 1 keeps part
    // 0 apart from the default 0 of unvisited nodes; for example, part 3 marks its connectors with
    // 4.
    boolean aborted = abortRequested;

    long start = System.currentTimeMillis();

    NodeMap visited = Maps.createHashedNodeMap();

    for (int idx = 0; idx < nodes.size(); idx++) {
     LayoutGraph part = (LayoutGraph) nodes.get(idx);
     boolean changed = false;

     // The loop walks a snapshot of the nodes, because reconnectEdgeNodes removes both connectors
     // from the part.
     NodeCursor nc = new NodeList(part.nodes()).nodes();
     while (nc.ok()) {
      Node node = nc.node();
      NodeInfo info = (NodeInfo) dataStore.nodeInfo(node);
      if (aborted)
       break;

      if (info.getType() == 4) {
       Node partner = dataStore.findNode(info.parentKey);
       if (visited.getInt(partner) == idx + 1) {
        dataStore.setGraph(part);
        if (reconnectEdgeNodes(partner, node, collectEdgeKeys(node), dataStore)) {
         pendingNodes.add(part);
         changed = true;
        }
       }
       visited.setInt(node, idx + 1);

       // The time is checked after each connector. If time is up, a changed part still gets its
       // empty groups removed before the method returns.
       if (!isBefore(start, maxTime)) {
        if (changed)
         clearNodeData(part);
        return;
       }
      }
      nc.next();
     }

     if (changed)
      clearNodeData(part);
     if (aborted)
      return;
    }
   }

   /**
    * Returns the labelKey of each edge at the connector, in the order of the node's edges.
    */
   private Config collectEdgeKeys(Node node) {
    boolean aborted = abortRequested;

    Config result = new Config();
    EdgeCursor ec = node.edges();
    while (ec.ok()) {
     EdgeInfo info = (EdgeInfo) dataStore.labelSpec(ec.edge());
     if (aborted)
      return result;

     result.add(info.labelKey);
     ec.next();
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
   protected boolean reconnectEdgeNodes(Node start, Node target, Config edgeKeys, OrthogonalEdgeRouter context) {
    boolean aborted = abortRequested;

    // context must already be bound to the part, as rerouteEdgeNodes ensures by calling setGraph
    // first.
    LayoutGraph part = context.getGraph();

    EdgeList edges = mapEdges(start, target, part, true);
    HashSet edgesToRoute = new HashSet(edges);

    // The box covers every node and every edge except the new direct edges. Its centre becomes the
    // centre of a page-sized routing area. For example, with a 1000 by 1000 page and a centre at
    // (300, 200), the area spans (-200, -300) to (800, 700).
    Rectangle2D pathBounds = getBoundingBox(part, null, new AbstractDataReader() {
      public boolean getBool(Object o) {
       return edgesToRoute.contains(o);
      }
     });

    Point2 pathCenter = new Point2(pathBounds.getCenterX(), pathBounds.getCenterY());
    app.geometry.Rectangle2 rect = new app.geometry.Rectangle2(pathCenter.x - pageSize.width * 0.5,
     pathCenter.y - pageSize.height * 0.5,
     pageSize.width, pageSize.height);

    AbstractDataReader edgeFilter = new AbstractDataReader() {
     public boolean getBool(Object o) {
      return edgesToRoute.contains(o);
     }
    };
    dataStore.setGraph(part);
    routeEdgesInBox(part, edgeFilter, rect);

    if (Config.do_)
     abortRequested = !aborted;
    return true;
   }

   /**
    * Checks whether the part fits on a page.
    */
   private boolean isSmallNode(LayoutGraph part) {
    // Border nodes (type 1) are not counted, and counting stops after the fourth node. A part with
    // at most 2 counted nodes, or exactly 3 counted nodes including a label node, counts as small
    // without being measured. Otherwise the bounds are measured, cached in boundsCache, and
    // compared against the page size.
    boolean aborted = abortRequested;

    int nodeCount = 0;
    int labelCount = 0;
    NodeCursor nc = part.nodes();
    while (nc.ok() && nodeCount <= 3) {
     y.c.multipage.NodeInfo nodeInfo = dataStore.nodeInfo(nc.node());
     if (nodeInfo.getType() != 1) {
      nodeCount++;
      if (nodeInfo.getType() == 3)
       labelCount++;
     }

     nc.next();
     if (aborted)
      break;
    }
    // Example: a port, a label and a connector give 3 nodes with one label, so the part is small.
    // Three connector nodes give no label, so their bounds decide.
    if (nodeCount > 2 && (nodeCount != 3 || labelCount <= 0)) {
     Rectangle2D box = EdgeRouteUtils.graphBounds(part, part.nodes(), part.edges(), true);
     boundsCache.put(part, box);

     return box.getWidth() <= pageSize.width && box.getHeight() <= pageSize.height;
    }
    return true;
   }

   /**
    * The order is a vertical pass and a horizontal pass that each need similar cross extents
    * (ratio at least 0.8), then the same two passes with no ratio limit. Only parts below 80% of
    * the page along the stacking axis take part.
    */
   private void compactNodes(ArrayList nodes) {
    mergeNodes(false, 0.8, 0.8, nodes);
    mergeNodes(true, 0.8, 0.8, nodes);
    mergeNodes(false, 0.8, 0.0, nodes);
    mergeNodes(true, 0.8, 0.0, nodes);
   }

   /**
    * Each pass only considers neighbours reached through connector nodes when onlyEdgeNodes is
    * true, and it never checks the extent ratio.
    */
   private void compactDirection(boolean onlyEdgeNodes, ArrayList nodes) {
    mergeGroups(false, 0.8, 0.0, onlyEdgeNodes, nodes);
    mergeGroups(true, 0.8, 0.0, onlyEdgeNodes, nodes);
   }

   /**
    * Places small parts that are connected to each other side by side on one page.
    */
   private void mergeGroups(boolean horizontal, double threshold, double aspectRatioThreshold, boolean useCard, ArrayList nodes) {
    // After each successful merge, the candidate list is rebuilt from nodes and the scan restarts.
    // The loop ends when a full scan merges nothing. The last candidate is never tried as first,
    // but it can still appear as a neighbour.
    boolean aborted = abortRequested;

    ArrayList parts = selectSmallNodes(horizontal, threshold, nodes);
    HashSet keep = new HashSet(parts);

    boolean merged = true;
    while (merged && !parts.isEmpty()) {
     merged = false;

     for (int idx1 = 0; !merged && idx1 < parts.size() - 1; idx1++) {
      LayoutGraph first = (LayoutGraph) parts.get(idx1);

      // keep limits the neighbours to current small candidates, so a part already dissolved this
      // round cannot be merged again.
      ArrayList neighbors = findNeighbours(first, horizontal, keep, useCard);
      for (int idx2 = 0; !merged && idx2 < neighbors.size(); idx2++) {
       LayoutGraph second = (LayoutGraph) neighbors.get(idx2);

       LayoutGraph combined = tryMerge(first, second, horizontal, aspectRatioThreshold);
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
    * part.clear() runs last.
    */
   private void dissolveNode(LayoutGraph part, ArrayList keep) {
    // The NodeInfo, label markers, EdgeInfo and bend suppliers of the part are dropped from
    // dataStore while its elements still exist. After that, nothing the store holds refers to a
    // discarded part.
    boolean aborted = abortRequested;

    NodeCursor nc = part.nodes();
    while (nc.ok()) {
     Node node = nc.node();
     dataStore.setNodeInfo(nc.node(), null);

     PortSource[] labels = part.getNodeLabels(node);
     for (int idx = 0; idx < labels.length; idx++) {
      dataStore.attach(labels[idx], (Marker) null);
      if (aborted)
       break;
     }

     nc.next();
     if (aborted)
      break;
    }

    EdgeCursor ec = part.edges();
    while (ec.ok()) {
     Edge edge = ec.edge();
     dataStore.setLabelSpec(edge, null);

     PortLayoutSpec[] labels = part.getEdgeLabels(edge);
     for (int idx = 0; idx < labels.length; idx++) {
      dataStore.setValueSupplier(labels[idx], (ValueSupplier) null);
      if (aborted)
       break;
     }
     ec.next();
     if (aborted)
      break;
    }

    if (keep != null)
     keep.remove(part);
    pendingNodes.remove(part);
    boundsCache.remove(part);
    if (nodeGroups != null)
     nodeGroups.remove(part);
    part.clear();
   }

   /**
    * Candidates are tried as ordered pairs. The first pair that fits replaces both parts with the
    * combined one, and then the candidate list is recomputed.
    */
   private void mergeNodes(boolean horizontal, double threshold, double aspectRatioThreshold, ArrayList nodes) {
    boolean aborted = abortRequested;

    ArrayList parts = selectSmallNodes(horizontal, threshold, nodes);
    boolean merged = true;
    while (merged && !parts.isEmpty()) {
     merged = false;
     for (int idx1 = 0; !merged && idx1 < parts.size() - 1; idx1++) {
      LayoutGraph first = (LayoutGraph) parts.get(idx1);

      for (int idx2 = idx1 + 1; !merged && idx2 < parts.size(); idx2++) {
       LayoutGraph second = (LayoutGraph) parts.get(idx2);
       LayoutGraph combined = tryMerge(first, second, horizontal, aspectRatioThreshold);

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

   /**
    * Two parts side by side must fit the page width together with NODE_GAP, and their heights must
    * have a ratio of at least aspectRatioThreshold; stacking swaps the roles of width and height.
    * Example: widths 400 and 500 on a 1000 page fit, and heights 300 and 400 give 0.75. That pair
    * fails at 0.8 but passes at 0.0. If both extents are 0, the ratio is NaN and the pair is
    * refused.
    */
   private LayoutGraph tryMerge(LayoutGraph first, LayoutGraph second, boolean horizontal, double aspectRatioThreshold) {
    if (horizontal) {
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

   /**
    * Both inputs are moved in place. first goes to the origin, and second goes to the offset just
    * past first plus NODE_GAP. Both are then copied into one new graph. Example: a first width of
    * 400.2 gives an x offset of ceil(450.2) = 451. Their cached bounds keep the old positions, so
    * callers dissolve both inputs right afterwards.
    */
   private LayoutGraph mergeNodePair(LayoutGraph first, LayoutGraph second, boolean horizontal) {
    GraphMappings combined = new GraphMappings();
    GraphCopier copier = new GraphCopier(new Copier(true));
    Point2 firstPos = getNodePosition(first);
    EdgeRouteUtils.moveNodes(first, first.nodes(), -firstPos.x, -firstPos.y);

    copier.copyGraph(first, combined);

    Point2 secondPos = getNodePosition(second);
    Point2 delta;
    Rectangle bounds;
    if (horizontal) {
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
    EdgeRouteUtils.moveNodes(second, second.nodes(), delta.x - secondPos.x, delta.y - secondPos.y);

    copier.copyGraph(second, combined);
    mergeGroupInfo(combined, first, second);

    // The cache entry is built from the input sizes, rounded up, instead of being measured. Later
    // size checks on the combined part therefore use this rectangle.
    boundsCache.put(combined, bounds);
    return combined;
   }

   /**
    * Bounds are measured once per part and reused. Code that moves a part must replace or drop the
    * part's entry, as mergeNodePair does for its result.
    */
   private Rectangle2D getNodeBounds(LayoutGraph graph) {
    Rectangle2D result = (Rectangle2D) boundsCache.get(graph);
    if (result == null) {
     result = EdgeRouteUtils.graphBounds(graph, graph.nodes(), graph.edges(), true);
     boundsCache.put(graph, result);
    }
    return result;
   }

   private Point2 getNodePosition(LayoutGraph graph) {
    Rectangle2D bounds = getNodeBounds(graph);
    return new Point2(bounds.getX(), bounds.getY());
   }

   private double getNodeWidth(LayoutGraph graph) {
    return getNodeBounds(graph).getWidth();
   }

   private double getNodeHeight(LayoutGraph graph) {
    return getNodeBounds(graph).getHeight();
   }

   /**
    * A part is selected when its extent along the merge axis is below threshold times the page
    * size; for example, widths under 800 on a 1000 page at 0.8. The result is sorted by descending
    * cross extent, so the tallest parts, or the widest when stacking, are tried first.
    */
   private ArrayList selectSmallNodes(boolean horizontal, double threshold, ArrayList nodes) {
    boolean aborted = abortRequested;

    ArrayList result = new ArrayList();
    for (int idx = 0; idx < nodes.size(); idx++) {
     LayoutGraph part = (LayoutGraph) nodes.get(idx);

     if (aborted)
      return result;
     if (horizontal && getNodeWidth(part) / pageSize.width < threshold || !horizontal && getNodeHeight(part) / pageSize.height < threshold)
      result.add(part);
     if (aborted)
      break;
    }

    Collections.sort(result, new Comparator() {
      public int compare(Object o1, Object o2) {
       LayoutGraph node1 = (LayoutGraph) o1;
       LayoutGraph node2 = (LayoutGraph) o2;
       if (horizontal)
        return ArraySorter2.compare(getNodeHeight(node2), getNodeHeight(node1));
       return ArraySorter2.compare(getNodeWidth(node2), getNodeWidth(node1));
      }
     });

    return result;
   }

   /**
    * Each node whose parentKey resolves to a node in another candidate part adds that part once.
    * When onlyEdgeNodes is true, only connector nodes count.
    */
   private ArrayList findNeighbours(LayoutGraph orig, boolean horizontal, HashSet keep, boolean onlyEdgeNodes) {
    boolean aborted = abortRequested;

    HashSet keptNeighbours = new HashSet();
    ArrayList result = new ArrayList();
    NodeCursor nc = orig.nodes();
    while (nc.ok()) {
     Node node = nc.node();
     NodeInfo info = (NodeInfo) dataStore.nodeInfo(node);
     Node neighbour = dataStore.findNode(info.parentKey);

     if (aborted)
      return result;

     if (neighbour != null && (!onlyEdgeNodes || info.getType() == 4)) {
      Graph other = neighbour.getGraph();
      if (other != orig && keep.contains(other) && !keptNeighbours.contains(other)) {
       result.add(other);
       keptNeighbours.add(other);
      }
     }
     nc.next();
     if (aborted)
      break;
    }

    Collections.sort(result, new Comparator() {
      public int compare(Object o1, Object o2) {
       LayoutGraph node1 = (LayoutGraph) o1;
       LayoutGraph node2 = (LayoutGraph) o2;
       if (horizontal)
        return ArraySorter2.compare(getNodeHeight(node2), getNodeHeight(node1));
       return ArraySorter2.compare(getNodeWidth(node2), getNodeWidth(node1));
      }
     });

    return result;
   }

   /**
    * Creates a part for every node of the input graph and splits the parts
    * that do not fit on a page.
    */
   private void buildNodeGroups() {
    // Each non-border input node is copied alone into a part with copier, which keeps ids.
    // reconnectEdges then adds connector nodes for the node's outside edges, group nodes are
    // added, and the part is laid out. Parts that fit either go straight to nodeList or are
    // collected under their subgroupKey. Parts that do not fit are split around their page node.
    boolean aborted = abortRequested;

    Config groupKeys = new Config();
    HashMap groupParts = new HashMap();

    GraphCopier copier = new GraphCopier(new Copier(true));
    ArrayList all = new ArrayList();

    NodeCursor cursor = graph.nodes();
    while (cursor.ok()) {
     Node node = cursor.node();
     NodeInfo info = (NodeInfo) dataStore.nodeInfo(node);
     if (aborted)
      break;

     if (info.getType() != 1) {
      LayoutGraph part = copyNodeOf(node, copier);
      reconnectEdges(part);
      linkEdgeGroups(part);
      registerNode(part);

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
       // The page node is the root of the split hierarchy. A degree of 0 means mergeNodeList keeps
       // it over any port copy of it.
       Node pageNode = dataStore.findNode(info.getOwner());
       ((NodeInfo) dataStore.nodeInfo(pageNode)).degree = 0;
       Node portNode = insertDummyNode(part, pageNode);
       ArrayList splitParts = new ArrayList();
       // The part that insertDummyNode moved the other nodes into is split into page-sized pieces.
       // Each piece is anchored to the page node through port and label nodes.
       splitParts.addAll(splitNode((LayoutGraph) portNode.getGraph(), pageNode, dataStore.getNodeId(portNode)));

       // The reduced original part gets its group nodes back and is laid out again before it is
       // split further.
       linkEdgeGroups(part);
       registerNode(part);
       splitParts.addAll(splitNodeRecursive(part, info.getOwner()));

       if (info.subgroupKey != null) {
        LayoutGraph pagePart = (LayoutGraph) dataStore.findNode(info.getOwner()).getGraph();
        all.add(pagePart);
        splitParts.remove(pagePart);

        if (!groupParts.containsKey(info.subgroupKey)) {
         groupParts.put(info.subgroupKey, new ArrayList());
         groupKeys.add(info.subgroupKey);
        }
        ((ArrayList) groupParts.get(info.subgroupKey)).add(pagePart);
       }

       // The pieces are then merged back in clusters of up to two while the merged result fits. If
       // recursiveSplit is set, a cost-aware pass follows.
       if (hasTimeLeft())
        routeNodes(splitParts, Long.MAX_VALUE, false, false, 2);

       if (recursiveSplit && hasTimeLeft())
        routeNodes(splitParts, Long.MAX_VALUE, true, false, 2);

       nodeList.addAll(splitParts);
       all.addAll(splitParts);
      }
     }
     cursor.next();
     if (aborted)
      break;
    }
    // Partners are linked only after every part exists, because connectors on both sides of an
    // edge must be present to pair them.
    linkPorts(all);

    for (Object key : groupKeys) {
     ArrayList parts = (ArrayList) groupParts.get(key);

     // Each subgroup is merged with clusters of up to 4 parts, then up to 2, then cost-aware
     // pairs, and is then packed and rerouted. These calls pass getRemainingTime without checking
     // hasTimeLeft first.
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
   private NodeList[] splitEdgesByDirection(NodeList ports) {
    // Nodes with incoming edges are dealt first and the rest after them, and the counter runs on
    // across both lists. Example: in-nodes a and b and out-node c go to lists 1, 0 and 1, so the
    // two lists differ in size by at most one.
    boolean aborted = abortRequested;

    NodeList[] parts = new NodeList[2];
    parts[0] = new NodeList();
    parts[1] = new NodeList();

    NodeList inPorts = new NodeList();
    NodeList outPorts = new NodeList();

    NodeCursor nc = ports.nodes();
    while (nc.ok()) {
     Node port = nc.node();
     int flow = port.inDegree();
     if (aborted)
      break;

     if (flow > 0) {
      inPorts.add(port);
      if (aborted)
       outPorts.add(port);
     }
     else
      outPorts.add(port);

     nc.next();
    }

    int counter = 1;
    nc = inPorts.nodes();
    while (nc.ok()) {
     parts[counter % 2].add(nc.node());
     nc.next();
     counter++;
     if (aborted)
      break;
    }

    nc = outPorts.nodes();
    while (nc.ok()) {
     parts[counter % 2].add(nc.node());
     nc.next();
     counter++;
     if (aborted)
      break;
    }

    return parts;
   }

   private final Node insertDummyNode(LayoutGraph part, Node page) {
    boolean aborted = abortRequested;

    // Group nodes are removed first, so only real nodes are moved out and the new part gets fresh
    // group nodes.
    clearNodeStateGroups(part);

    NodeList others = new NodeList();
    NodeCursor nc = part.nodes();
    while (nc.ok()) {
     Node node = nc.node();
     if (node != page)
      others.add(node);

     nc.next();
     if (aborted)
      break;
    }

    NodeList newGroup = new NodeList(page);

    // The port node goes with the moved nodes into the new part and stands in for the page node
    // there. The label node stays beside the page node and is linked to it by an edge.
    Node dummy = createPortNode(part, page);
    Node port = createLabelNode(part, dummy);
    newGroup.add(port);

    nc = others.nodes();
    while (nc.ok()) {
     Node other = nc.node();
     if (aborted)
      break;

     EdgeCursor edges = new EdgeList(other.edges()).edges();
     while (edges.ok()) {
      createEdgeBetween(part, dummy, other, edges.edge(), page);
      edges.next();
      if (aborted)
       break;
     }
     nc.next();
    }

    others.add(dummy);
    createEdgeToNode(part, port, page, dummy);

    // The copy keeps ids. The originals are removed only after the copy has been registered, so
    // the part keeps just the page node and the label node.
    LayoutGraph newPart = copyNodeSubgraph(part, others, true);
    linkEdgeGroups(newPart);
    registerNode(newPart);

    nc = others.nodes();
    while (nc.ok()) {
     part.removeNode(nc.node());

     nc.next();
     if (aborted)
      break;
    }

    // The caller takes the graph of the node that findNode resolves for the dummy as the part to
    // split next.
    return dataStore.findNode(dummy);
   }

   private ArrayList splitNode(LayoutGraph orig, Node start, Object startPrev) {
    boolean aborted = abortRequested;

    // Recursion stops as soon as a piece fits a page.
    if (isSmallNode(orig)) {
     ArrayList result = new ArrayList();
     result.add(orig);
     return result;
    }

    clearNodeStateGroups(orig);

    // Only connector nodes are divided here, half to each new piece. The anchor goes to the first
    // piece, and a new port node goes to the second.
    NodeList edgeNodes = new NodeList();
    NodeCursor nc = orig.nodes();
    while (nc.ok()) {
     NodeInfo info = (NodeInfo) dataStore.nodeInfo(nc.node());
     if (info.getType() == 4)
      edgeNodes.add(info.node);
     nc.next();
     if (aborted)
      break;
    }
    LayoutGraph targetGraph = (LayoutGraph) start.getGraph();
    Node startPrev2 = dataStore.findNode(startPrev);
    Node dummy = createPortNode(orig, startPrev2);
    // The label node and its edge to start are created in start's graph, not in the piece being
    // split, so every level of splitting hangs off that graph.
    Node port = createLabelNode(targetGraph, dummy);

    NodeList[] sets = splitEdgesByDirection(edgeNodes);
    sets[0].add(startPrev2);

    nc = sets[1].nodes();
    while (nc.ok()) {
     Node other = nc.node();
     if (aborted)
      break;
     EdgeCursor edges = new EdgeList(other.edges()).edges();
     while (edges.ok()) {
      createEdgeBetween(orig, dummy, other, edges.edge(), startPrev2);
      edges.next();
      if (aborted)
       break;
     }

     nc.next();
    }
    sets[1].add(dummy);

    createEdgeToNode(targetGraph, port, start, dummy);

    ArrayList results = new ArrayList();
    LayoutGraph newPart1 = copyNodeSubgraph(orig, sets[0], true);
    linkEdgeGroups(newPart1);
    registerNode(newPart1);
    // The first half keeps the old anchor, and the second half recurses with the new port node as
    // its anchor.
    results.addAll(splitNode(newPart1, start, startPrev));

    LayoutGraph newPart2 = copyNodeSubgraph(orig, sets[1], true);
    linkEdgeGroups(newPart2);
    registerNode(newPart2);
    results.addAll(splitNode(newPart2, start, dummy));

    return results;
   }

   private ArrayList splitNodeRecursive(LayoutGraph orig, Object startPrev) {
    boolean aborted = abortRequested;

    if (isSmallNode(orig)) {
     ArrayList result = new ArrayList();
     result.add(orig);
     return result;
    }

    clearNodeStateGroups(orig);

    NodeList ports = new NodeList();
    NodeCursor nc = orig.nodes();
    while (nc.ok()) {
     Node node = nc.node();
     y.c.multipage.NodeInfo anInfo = dataStore.nodeInfo(node);
     // Unlike splitNode, label nodes are divided along with connectors, and the new label node
     // stays in the first half with the old anchor.
     if (anInfo.getType() == 4 || anInfo.getType() == 3)
      ports.add(node);

     nc.next();
     if (aborted)
      break;
    }
    Node startPrev2 = dataStore.findNode(startPrev);
    Node dummy = createPortNode(orig, startPrev2);
    Node label = createLabelNode(orig, dummy);

    // Each port node gets a degree one higher than its anchor, for example 0, 1, 2 going down the
    // levels. When copies are unified, mergeNodeList therefore keeps the copy closest to the page
    // node.
    int startCount = ((NodeInfo) dataStore.nodeInfo(startPrev2)).degree;
    ((NodeInfo) dataStore.nodeInfo(dummy)).degree = startCount + 1;

    NodeList[] sets = splitEdgesByDirection(ports);
    sets[0].add(startPrev2);
    sets[0].add(label);

    nc = sets[1].nodes();
    while (nc.ok()) {
     Node other = nc.node();
     if (aborted)
      break;
     EdgeCursor edges = new EdgeList(other.edges()).edges();
     while (edges.ok()) {
      createEdgeBetween(orig, dummy, other, edges.edge(), startPrev2);
      edges.next();
      if (aborted)
       break;
     }

     nc.next();
    }
    sets[1].add(dummy);

    // The label node, inside the first half, is linked to the anchor; the new port node in the
    // second half stands in for that anchor.
    createEdgeToNode(orig, label, startPrev2, dummy);

    ArrayList results = new ArrayList();
    LayoutGraph newPart1 = copyNodeSubgraph(orig, sets[0], true);
    linkEdgeGroups(newPart1);
    registerNode(newPart1);
    results.addAll(splitNodeRecursive(newPart1, startPrev));

    LayoutGraph newPart2 = copyNodeSubgraph(orig, sets[1], true);
    linkEdgeGroups(newPart2);
    registerNode(newPart2);
    results.addAll(splitNodeRecursive(newPart2, dummy));

    return results;
   }

   /**
    * Links the connector nodes with the same key in different parts to each other.
    */
   private void linkPorts(ArrayList nodes) {
    // The first connector seen for a portKey is stored. A later connector with the same key
    // exchanges ids with the stored one through parentKey, so each can find the other with
    // findNode.
    boolean aborted = abortRequested;

    HashMap edges = new HashMap();
    for (int idx1 = 0; idx1 < nodes.size(); idx1++) {
     LayoutGraph part = (LayoutGraph) nodes.get(idx1);

     NodeCursor nodeCursor = part.nodes();
     while (nodeCursor.ok()) {
      NodeInfo info = (NodeInfo) dataStore.nodeInfo(nodeCursor.node());
      if (aborted)
       break;

      if (info.getType() == 4) {
       Object key = info.portKey;

       Node other = (Node) edges.get(key);
       if (other != null) {
        NodeInfo otherInfo = (NodeInfo) dataStore.nodeInfo(other);

        otherInfo.parentKey = info.getOwner();
        info.parentKey = otherInfo.getOwner();
        if (aborted)
         edges.put(key, info.node);
       }
       else
        edges.put(key, info.node);
      }
      nodeCursor.next();
     }
     if (aborted)
      return;
    }
   }

   public boolean canLayout(LayoutGraph graph) {
    // The check needs all four id providers and the core layouter's canLayout; no data is changed.
    if (graph.getDataProvider(nodeIdKey) != null &&
     graph.getDataProvider(edgeIdKey) != null &&
     graph.getDataProvider(nodeLabelIdKey) != null &&
     graph.getDataProvider(edgeLabelIdKey) != null)
     return canLayoutCore(graph);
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

   private boolean hasGroups(LayoutGraph graph) {
    // Returns false without reading providers when the graph is not grouped, and true at the first
    // node flagged as a group.
    boolean aborted = abortRequested;

    if (!ContainmentMap.isGrouped(graph))
     return false;

    DataMap groupData = graph.getDataProvider(GroupingKeys.groupKey);

    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
     boolean result = groupData.getBool(nc.node());
     if (aborted)
      return result;

     if (result)
      return true;

     nc.next();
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

    // Groups are handled only when the layout mode is not 0 and at least one group node exists.
    // Otherwise all three maps are set to null, and every group-aware method checks that before
    // doing anything.
    if (layoutMode != 0 && hasGroups(graph)) {
     nodeMapping = new HashMap();
     groupInfo = new HashMap();
     nodeGroups = new HashMap();

     ContainmentMap groups = new ContainmentMap(graph);
     DataMap groupData = graph.getDataProvider(GroupingKeys.groupNodeInsetsKey);

     NodeCursor nc = graph.nodes();
     while (nc.ok()) {
      Node node = nc.node();
      Object origNode = dataStore.getNodeId(node);

      Node group = groups.getParent(node);
      // Top-level nodes map to null, so linkEdgeGroups gives them no parent.
      Object origGroup = group == null ? null : dataStore.getNodeId(group);

      nodeMapping.put(origNode, origGroup);
      if (origGroup != null) {
       // The insets provider is optional; without it each group maps to null insets.
       Insets info = groupData == null ? null : (Insets) groupData.get(group);
       groupInfo.put(origGroup, info);
      }

      nc.next();
      if (aborted)
       break;
     }
     groups.dispose();
     if (!aborted)
      return;
    }
    nodeMapping = null;
    groupInfo = null;
    nodeGroups = null;
   }

   /**
    * The result becomes negative once the limit has passed; for example, a 5000 ms limit after
    * 6000 ms gives -1000.
    */
   private long getRemainingTime() {
    if (timeLimit == Long.MAX_VALUE)
     return Long.MAX_VALUE;
    else
     return timeLimit - (System.currentTimeMillis() - startTime);
   }

   private boolean hasTimeLeft() {
    return isBefore(startTime, timeLimit);
   }

   /**
    * Returns whether fewer than timeLimit milliseconds have passed since the given start. With
    * Long.MAX_VALUE it always returns true.
    */
   private boolean isBefore(long startTime, long timeLimit) {
    return System.currentTimeMillis() - startTime < timeLimit;
   }

   /**
    * Adds the degree of each connector and port node, and the degree of the partner for each label
    * node. Example: a connector of degree 3 plus a label node whose port has degree 2 gives 5.
    */
   private int computeNodeCost(LayoutGraph g) {
    boolean aborted = abortRequested;

    int sum = 0;
    NodeCursor nc = g.nodes();
    while (nc.ok()) {
     Node node = nc.node();
     NodeInfo info = (NodeInfo) dataStore.nodeInfo(node);
     int type = info.getType();
     if (aborted)
      return type;

     if (type == 4 || info.getType() == 2)
      sum += node.degree();
     else if (info.getType() == 3)
      sum += dataStore.findNode(info.parentKey).degree();
     nc.next();
     if (aborted)
      break;
    }
    return sum;
   }

   /**
    * Each original group used by both parts adds 25, up to base. With 3 shared groups the result
    * is 75, and with 5 it is capped at 100. Without grouping the result is 0.
    */
   private int computeSharedCost(Graph g1, Graph g2, int base) {
    boolean aborted = abortRequested;

    if (nodeGroups == null)
     return 0;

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
    return Math.min(base, count * 25);
   }

   /**
    * Computes ceil(bottom * 2 * top / middle). Example: top 3, middle 10 and bottom 100 give 60.
    */
   private static int scaleCost(int top, int middle, int bottom) {
    return (int) Math.ceil(bottom * 2.0 * top / middle);
   }

   /**
    * Combines parts with few nodes with their neighbouring parts.
    */
   private void mergeSmallNodes(int maxDegree, long timeLimit) {
    // maxDegree bounds the node count of a part, not a degree. Each candidate is merged with the
    // first neighbour part that shares no original group and for which the combined layout fits
    // with clearance. After that the loop moves on to the next candidate. A combined part that is
    // still small goes back into the queue.
    boolean aborted = abortRequested;

    long start = System.currentTimeMillis();

    Config candidates = new Config();
    for (Object o : nodeList) {
     LayoutGraph g = (LayoutGraph) o;
     if (g.nodeCount() > maxDegree)
      continue;

     candidates.add(g);

     if (aborted)
      break;
    }
    // remaining tracks which candidates still exist, so a part dissolved by an earlier merge is
    // skipped when it is popped later.
    HashSet remaining = new HashSet(candidates);

    main: while (!candidates.isEmpty() && isBefore(start, timeLimit)) {
     LayoutGraph first = (LayoutGraph) candidates.pop();
     if (!remaining.contains(first))
      continue;

     Config neighbours = new Config();
     HashSet subgraphNodeSet = new HashSet();

     NodeCursor nc = first.nodes();
     while (nc.ok()) {
      NodeInfo info = (NodeInfo) dataStore.nodeInfo(nc.node());
      if (aborted)
       continue main;

      if (info.getType() == 4)
       neighbours.add(dataStore.findNode(info.parentKey).getGraph());

      subgraphNodeSet.add(info.node);
      nc.next();
      if (aborted)
       break;
     }

     for (Iterator it = neighbours.iterator(); it.hasNext(); ) {
      LayoutGraph second = (LayoutGraph) it.next();
      if (sharesGroups(second, first))
       continue;

      NodeList added = new NodeList();
      // The Copier adds the copies of first's nodes to subgraphNodeSet. The filter below therefore
      // marks the nodes of the combined graph, which layoutPartial places inside a page-sized
      // border while the neighbour keeps its layout.
      LayoutGraph combined = mergeWithSet(second, first, subgraphNodeSet, added);
      dataStore.setGraph(combined);
      layoutPartial(combined,
       new AbstractDataReader() {
        public boolean getBool(Object o) {
         return subgraphNodeSet.contains(o);
        }
       }, dataStore);

      boolean isSmall = isSmallNode(combined);
      if (aborted)
       break;

      // The merge is kept only when the result fits a page and every moved node keeps 5 units of
      // clearance from every other node.
      if (isSmall && !hasOverlap(combined, subgraphNodeSet, 5.0)) {
       dissolveNode(second, nodeList);
       remaining.remove(second);
       dissolveNode(first, nodeList);
       remaining.remove(first);

       nodeList.add(combined);
       pendingNodes.add(combined);
       if (combined.nodeCount() <= maxDegree) {
        candidates.add(combined);
        remaining.add(combined);
       }

       // Copier(false) set no ids on the combined part, so node and edge ids are restored from
       // their info objects.
       clearNodeState(combined);
       // These nodes lie outside the combined part and became redundant when port copies were
       // unified. mergeNodeList collected them.
       NodeCursor addedNodes = added.nodes();
       while (addedNodes.ok()) {
        Node node = addedNodes.node();
        node.getGraph().removeNode(node);

        addedNodes.next();
        if (aborted)
         return;
       }
       continue main;
      }
     }
    }
   }

   /**
    * This protected hook is called for each merge attempt in mergeSmallNodes. The default places
    * the marked nodes inside a page-sized border and ignores the dataStore argument.
    */
   protected void layoutPartial(LayoutGraph part, DataMap shown, OrthogonalEdgeRouter dataStore) {
    insertBorderNode(part, shown, (DataMap) null);
   }

   /**
    * Restores the data of the nodes and edges of the part.
    */
   private void clearNodeState(LayoutGraph part) {
    boolean aborted = abortRequested;

    NodeCursor nc = part.nodes();
    while (nc.ok()) {
     NodeInfo info = (NodeInfo) dataStore.nodeInfo(nc.node());
     // Node ids are reset to each NodeInfo's data, and edge ids below to each EdgeInfo's value.
     // This is needed after copies made with Copier(false), which sets no ids.
     dataStore.setNodeId(info.node, info.data);

     nc.next();
     if (aborted)
      break;
    }

    EdgeCursor ec = part.edges();
    while (ec.ok()) {
     EdgeInfo info = (EdgeInfo) dataStore.labelSpec(ec.edge());
     dataStore.setEdgeId(info.edge, info.getValue());

     ec.next();
     if (aborted)
      break;
    }
   }

   /**
    * Returns the bounding box of the nodes and edges that are not marked by
    * the given providers.
    */
   private Rectangle2D getBoundingBox(LayoutGraph g, DataMap nodeFilter, DataMap edgeFilter) {
    // An edge is also left out when either of its end nodes is filtered out, so the box holds only
    // the fixed part of the layout.
    boolean aborted = abortRequested;

    NodeList nl = new NodeList();
    NodeCursor nc = g.nodes();
    while (nc.ok()) {
     Node node = nc.node();
     if (nodeFilter == null || !nodeFilter.getBool(node))
      nl.add(node);

     nc.next();
     if (aborted)
      break;
    }

    EdgeList el = new EdgeList();
    EdgeCursor ec = g.edges();
    while (ec.ok()) {
     Edge e = ec.edge();
     if ((edgeFilter == null || !edgeFilter.getBool(e)) &&
      (nodeFilter == null || !nodeFilter.getBool(e.source()) && !nodeFilter.getBool(e.target()))) {
      el.add(e);
     }
     ec.next();
     if (aborted)
      break;
    }
    return EdgeRouteUtils.graphBounds(g, nl.nodes(), el.edges(), true);
   }

   /**
    * Lays out the marked nodes and edges inside a page sized group node that
    * is placed around the rest of the part.
    */
   private void insertBorderNode(LayoutGraph g, DataMap partialNodes, DataMap partialEdges) {
    boolean aborted = abortRequested;

    // A page-sized temporary node is centred on the fixed content. Because the grouping providers
    // are replaced, it acts as a group that contains every top-level node, which keeps the partial
    // layout within one page around the content.
    Rectangle2D box = getBoundingBox(g, partialNodes, partialEdges);
    Point2 center = new Point2(box.getCenterX(), box.getCenterY());

    Node borderDummy = g.createNode();
    g.setSizeFrom(borderDummy, pageSize);
    g.setCenter(borderDummy, center);

    DataMap origNode2ParentIdDP = g.getDataProvider(GroupingKeys.parentNodeIdKey);
    DataMap origNode2IsGroupDP = g.getDataProvider(GroupingKeys.groupKey);
    DataMap origNode2IdDP = g.getDataProvider(GroupingKeys.nodeIdKey);

    g.addDataProvider(GroupingKeys.groupKey,
     new AbstractDataReader() {
      public boolean getBool(Object o) {
       if (o == borderDummy)
        return true;
       // Existing group flags stay in force, so groups inside the part remain groups during the
       // partial layout.
       if (origNode2IsGroupDP != null)
        return origNode2IsGroupDP.getBool(o);
       return false;
      }
     });
    g.addDataProvider(GroupingKeys.nodeIdKey,
     new AbstractDataReader() {
      public Object get(Object node) {
       if (node == borderDummy)
        return borderDummy;
       if (origNode2IdDP != null)
        return origNode2IdDP.get(node);
       return node;
      }
     });
    g.addDataProvider(GroupingKeys.parentNodeIdKey,
     new AbstractDataReader() {
      public Object get(Object node) {
       if (node == borderDummy)
        return null;
       if (origNode2ParentIdDP != null) {
        Object parent = origNode2ParentIdDP.get(node);
        // Nodes without a parent are placed under the border node, so the whole part nests inside
        // it.
        return parent == null ? borderDummy : parent;
       }
       return borderDummy;
      }
     });

    PartialLayouter partialLayouter = new PartialLayouter();
    partialLayouter.setMinimalNodeDistance(10);

    if (partialNodes != null) {
     g.addDataProvider(PartialLayouter.partialNodesKey, partialNodes);
     if (aborted)
      g.addDataProvider(PartialLayouter.partialNodesKey, DataProviders.constant(Boolean.FALSE));
    }
    else
     g.addDataProvider(PartialLayouter.partialNodesKey, DataProviders.constant(Boolean.FALSE));

    if (partialEdges != null) {
     g.addDataProvider(PartialLayouter.partialEdgesKey, partialEdges);
     if (aborted)
      g.addDataProvider(PartialLayouter.partialEdgesKey, DataProviders.constant(Boolean.FALSE));
    }
    else
     g.addDataProvider(PartialLayouter.partialEdgesKey, DataProviders.constant(Boolean.FALSE));

    // While the partial layout runs, only the marked nodes and edges are placed again; the
    // original providers are restored afterwards, and the border node is removed last.
    partialLayouter.doLayout(g);

    //restore the original providers
    if (origNode2IsGroupDP != null) {
     g.addDataProvider(GroupingKeys.groupKey, origNode2IsGroupDP);
     if (aborted)
      g.removeDataProvider(GroupingKeys.groupKey);
    }
    else
     g.removeDataProvider(GroupingKeys.groupKey);

    if (origNode2IdDP != null) {
     g.addDataProvider(GroupingKeys.nodeIdKey, origNode2IdDP);
     if (aborted)
      g.removeDataProvider(GroupingKeys.nodeIdKey);
    }
    else
     g.removeDataProvider(GroupingKeys.nodeIdKey);

    if (origNode2ParentIdDP != null) {
     g.addDataProvider(GroupingKeys.parentNodeIdKey, origNode2ParentIdDP);
     if (aborted)
      g.removeDataProvider(GroupingKeys.parentNodeIdKey);
    }
    else
     g.removeDataProvider(GroupingKeys.parentNodeIdKey);

    g.removeDataProvider(PartialLayouter.partialNodesKey);
    g.removeDataProvider(PartialLayouter.partialEdgesKey);
    g.removeNode(borderDummy);
   }

   /**
    * Routes the marked edges within the given box. Edges that cannot be
    * routed there are made straight.
    */
   protected void routeEdgesInBox(LayoutGraph g, DataMap shown, app.geometry.Rectangle2 box) {
    // The edges are routed only when the graph passes one of the two orthogonality checks; the
    // first of them selects orthogonal style, otherwise polyline. Four 30-unit blocker nodes frame
    // the box so that routes stay inside it. Example: for a box at (0, 0) of size 1000 by 1000,
    // the top blocker covers y from -30 to 0.
    boolean aborted = abortRequested;

    DataMap typeRestrict = DataProviders.constant(shown);
    boolean alwaysOrthogonal = EdgeRouteUtils.isOrthogonal(g, typeRestrict);
    if (alwaysOrthogonal || EdgeRouteUtils.isOrthogonalWithFilter(g, typeRestrict)) {
     PolylineRouter router = new PolylineRouter();
     String key = "selectedEdges";
     router.setKey(key);
     router.setStyle(alwaysOrthogonal ? PolylineRouter.STYLE_ORTHOGONAL : PolylineRouter.STYLE_POLYLINE);

     //block the area outside of the box
     Node n1 = g.createNode();
     g.setSize(n1, box.width, 30.0);
     g.setLocation(n1, box.getX(), box.getY() - 30.0);

     Node n2 = g.createNode();
     g.setSize(n2, box.width, 30.0);
     g.setLocation(n2, box.getX(), box.getY() + box.getHeight());

     Node n3 = g.createNode();
     g.setSize(n3, 30.0, box.height);
     g.setLocation(n3, box.getX() - 30.0, box.getY());

     Node n4 = g.createNode();
     g.setSize(n4, 30.0, box.height);
     g.setLocation(n4, box.getX() + box.getWidth(), box.getY());

     // The router reads the edge selection under the same key, and the key is removed again so the
     // selection does not remain on the part.
     g.addDataProvider(key, shown);
     router.doLayout(g);
     g.removeDataProvider(key);

     g.removeNode(n1);
     g.removeNode(n2);
     g.removeNode(n3);
     g.removeNode(n4);

     if (!aborted)
      return;
    }

    // This straightening loop is reached only when neither orthogonality check passes. It resets
    // every marked edge.
    EdgeCursor ec = g.edges();
    while (ec.ok()) {
     Edge edge = ec.edge();
     if (shown.getBool(edge))
      EdgeRouteUtils.resetEdge(g, edge);
     ec.next();
     if (aborted)
      break;
    }
   }

   /**
    * Each node in nodesSet is grown by guard on all sides and tested against every other node in
    * the part, including other marked nodes. Example: a 20 by 20 node at (0, 0) with guard 5 tests
    * the box (-5, -5, 30, 30).
    */
   private boolean hasOverlap(LayoutGraph part, HashSet nodesSet, double guard) {
    boolean aborted = abortRequested;

    NodeCursor nc = part.nodes();
    while (nc.ok()) {
     Node node = nc.node();

     boolean contained = nodesSet.contains(node);
     if (aborted)
      return contained;

     if (contained) {
      app.geometry.Rectangle2 box = part.getRectangle(node);
      app.geometry.Rectangle2 guardBox = new app.geometry.Rectangle2(box.x - guard, box.y - guard, box.width + 2.0 * guard, box.height + 2.0 * guard);

      NodeCursor others = part.nodes();
      while (others.ok()) {
       Node other = others.node();
       if (other != node && app.geometry.Rectangle2.intersects(part.getRectangle(other), guardBox))
        return true;

       others.next();
       if (aborted)
        break;
      }
     }
     nc.next();
     if (aborted)
      break;
    }
    return false;
   }

   /**
    * Returns true as soon as one original group id appears in both parts' sets; without grouping,
    * the result is always false.
    */
   private boolean sharesGroups(LayoutGraph g1, LayoutGraph g2) {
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
   private void registerNode(LayoutGraph part) {
    // In debug mode the core layouter is added as a child again on every call.
    if (debugMode) {
     getInnerLayouter().addChild(getChild());
     getInnerLayouter().doLayout(part);
    }
    else
     getChild().doLayout(part);
   }

   /**
    * Combines clusters of parts as long as the result fits on a page.
    */
   private void routeNodes(ArrayList nodes, long timeLimit, boolean considerCost, boolean considerBendCost, int detectEdges) {
    // The input list is emptied and later refilled with the surviving parts. Combined parts come
    // first because they are added at the front. cells maps each part to its list cell, so a
    // merged part can be removed directly. The cluster size is 2 in cost mode and detectEdges
    // otherwise.
    boolean aborted = abortRequested;

    long start = System.currentTimeMillis();

    Config parts = new Config(nodes);
    HashMap cells = new HashMap();
    for (ListCell cell = parts.firstCell(); cell != null; cell = cell.succ()) {
     cells.put((LayoutGraph) cell.getInfo(), cell);
     if (aborted)
      break;
    }
    nodes.clear();

    Layerer layerer = new Layerer(parts, considerBendCost, considerCost ? 2 : detectEdges);

    Cluster cluster;
    while (isBefore(start, timeLimit) && (cluster = layerer.nextCluster()) != null) {
     ArrayList list = cluster.getNodeObjects();
     NodeList store = new NodeList();

     HashSet partialNodes;
     LayoutGraph combined;
     if (considerCost) {
      LayoutGraph first = (LayoutGraph) list.get(0);
      LayoutGraph second = (LayoutGraph) list.get(1);

      // Parts that share an original group are never merged in cost mode, and the cluster is
      // dropped without changing its layer.
      if (sharesGroups(first, second))
       continue;

      // The nodes of the part with the smaller nodeCount() are the ones laid out again inside a page
      // border; the other part keeps its layout.
      LayoutGraph smaller = first.nodeCount() < second.nodeCount() ? first : second;
      // The copier adds the copies of these nodes to partialNodes, so the overlap check below
      // tests the copies in the combined part.
      partialNodes = new HashSet(new NodeList(smaller.nodes()));

      combined = mergeNodeList(list, partialNodes, store);
      final HashSet keep = partialNodes;
      insertBorderNode(combined,
       new AbstractDataReader() {
        public boolean getBool(Object o) {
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
      // Without the cost option, the combined part is laid out again from scratch.
      combined = mergeNodeList(list, null, store);
      registerNode(combined);
     }

     // An accepted cluster is replaced by one Layerer node, its redundant nodes are deleted, and
     // its parts are dissolved. A rejected cluster only has its layer updated.
     if (isSmallNode(combined) && (!considerCost || !hasOverlap(combined, partialNodes, 5.0))) {
      layerer.createLayerNode(cluster, combined);
      clearNodeState(combined);

      NodeCursor nc = store.nodes();
      while (nc.ok()) {
       Node node = nc.node();
       node.getGraph().removeNode(node);

       nc.next();
       if (aborted)
        break;
      }

      for (Object o : list) {
       LayoutGraph part = (LayoutGraph) o;
       parts.removeCell((ListCell) cells.get(part));
       dissolveNode(part, null);
       if (aborted)
        break;
      }
      cells.put(combined, parts.addFirst(combined));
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

   /**
    * A part counts as oversized when it covers more than 70% of the page area, or more than 90% of
    * either side. Example: 900 by 800 on a 1000 page covers 72%, so it is oversized.
    */
   private boolean isOversized(LayoutGraph part) {
    double width = getNodeWidth(part);
    double height = getNodeHeight(part);
    return height * width / (pageSize.width * pageSize.height) > 0.7 || width / pageSize.width > 0.9 || height / pageSize.height > 0.9;
   }

   private LayoutGraph copyNodeSubgraph(LayoutGraph part, NodeList nodes, boolean keepLabels) {
    // The flag is handed on as the Copier's keepData. With true, the copies carry their source's
    // ids.
    return (LayoutGraph) new GraphCopier(new Copier(keepLabels)).duplicateWith(part, nodes.nodes());
   }

   private LayoutGraph copyNode(LayoutGraph part) {
    return (LayoutGraph) new GraphCopier(new Copier(false)).duplicate(part);
   }

   private LayoutGraph copyNodeOf(Node node, GraphCopier copier) {
    return (LayoutGraph) copier.duplicateWith(node.getGraph(), new NodeList(node).nodes());
   }

   /**
    * Returns the nodes of the part without the group nodes if groups are handled.
    */
   private NodeCursor getFilteredEdges(LayoutGraph part) {
    // Group nodes are left out, so merged parts do not copy old group nodes; linkEdgeGroups builds
    // new ones on the result.
    boolean aborted = abortRequested;

    if (nodeMapping == null)
     return part.nodes();

    NodeList nodes = new NodeList();
    ContainmentMap groups = new ContainmentMap(part);
    NodeCursor nc = part.nodes();
    while (nc.ok()) {
     Node node = nc.node();
     if (aborted)
      break;
     if (!groups.isGroupNode(node))
      nodes.add(node);

     nc.next();
    }
    groups.dispose();
    return nodes.nodes();
   }

   private LayoutGraph mergeWithSet(LayoutGraph g1, LayoutGraph g2, HashSet nodesSet, NodeList added) {
    ArrayList parts = new ArrayList();
    parts.add(g1);
    parts.add(g2);
    return mergeNodeList(parts, nodesSet, added);
   }

   /**
    * Replaces two connector nodes by direct edges between their neighbours.
    */
   private EdgeList mapEdges(Node edgeNode, Node start, LayoutGraph part, boolean keepData) {
    // Every edge of a connector ends at one node, namely the part node that reconnectEdges
    // attached it to, so the first neighbour of each connector is the node to link. For each edge
    // at start, a direct edge joins the two neighbours in the same direction relative to start and
    // takes over its bends. Both connectors are removed at the end.
    boolean aborted = abortRequested;

    Node first = edgeNode.neighbors().node();
    Node second = start.neighbors().node();

    HashMap labelToEdge = new HashMap();
    EdgeCursor neighbours = edgeNode.edges();
    while (neighbours.ok()) {
     EdgeInfo info = (EdgeInfo) dataStore.labelSpec(neighbours.edge());
     labelToEdge.put(info.labelKey, info.edge);
     neighbours.next();
     if (aborted)
      break;
    }

    EdgeList result = new EdgeList();
    neighbours = start.edges();
    while (neighbours.ok()) {
     Edge edge2 = neighbours.edge();
     if (aborted)
      return result;
     Edge edge = edge2.target() == start ? part.createEdge(second, first) : part.createEdge(first, second);

     Object data = ((EdgeInfo) dataStore.labelSpec(edge2)).labelKey;
     // The new EdgeInfo is kind 0 and has the shared labelKey as its data. With keepData, that key
     // also becomes the edge's id.
     dataStore.setLabelSpec(edge, new EdgeInfo(edge, data, (byte) 0, dataStore));
     if (keepData)
      dataStore.setEdgeId(edge, data);
     result.add(edge);

     EdgeList collection = new EdgeList(edge2);
     Edge connectedEdge = (Edge) labelToEdge.get(data);
     if (edge2.target() == start) {
      collection.addFirst(connectedEdge);
      if (aborted)
       collection.addLast(connectedEdge);
     }
     else
      collection.addLast(connectedEdge);

     dataStore.setGraph(part);
     copyEdgeBends(edge2, edge, dataStore);

     neighbours.next();
     if (aborted)
      break;
    }

    part.removeNode(edgeNode);
    part.removeNode(start);

    return result;
   }

   /**
    * Copies the parts into one graph and unifies the nodes that stand for the
    * same original node.
    */
   private LayoutGraph mergeNodeList(ArrayList parts, HashSet nodesSet, NodeList added) {
    // Returns null for an empty list. The parts are copied without group nodes into one graph.
    // Connector pairs with the same portKey become direct edges. Type 0 and type 2 nodes sharing a
    // target are unified into one node, and group nodes are rebuilt at the end.
    boolean aborted = abortRequested;

    if (parts.isEmpty())
     return null;
    GraphCopier copier = new GraphCopier(new Copier(false, nodesSet));

    LayoutGraph first = (LayoutGraph) parts.get(0);
    LayoutGraph target = (LayoutGraph) copier.duplicateWith(first, getFilteredEdges(first));
    for (int idx = 1; idx < parts.size(); idx++) {
     LayoutGraph second = (LayoutGraph) parts.get(idx);
     copier.copyGraphWith(second, getFilteredEdges(second), target);
     if (aborted)
      break;
    }

    HashMap mergedSets = new HashMap();

    Node[] targetNodes = target.getNodeArray();

    Config matchingKeys = new Config();
    HashMap nodeMatching = new HashMap();
    HashMap keepNodes = new HashMap();

    for (int idx = 0; idx < targetNodes.length; idx++) {
     Node node = targetNodes[idx];
     NodeInfo info = (NodeInfo) dataStore.nodeInfo(node);
     keepNodes.put(info.getOwner(), node);

     // Page nodes and their port copies share a target, so each group collected here is one
     // original node seen several times.
     if (info.getType() == 2 || info.getType() == 0) {
      if (nodeMatching.containsKey(info.target)) {
       ((NodeList) nodeMatching.get(info.target)).add(node);
      }
      else {
       nodeMatching.put(info.target, new NodeList(node));
       matchingKeys.add(info.target);
      }
     }
     else if (info.getType() == 4) {
      //join connector nodes of the same edges
      Object key = info.portKey;
      Node other = (Node) mergedSets.get(key);

      if (other != null) {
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
     NodeList group = (NodeList) nodeMatching.get(key);

     // The kept node is the one with the lowest degree, and the first one in the list wins ties. A
     // page node with degree 0 therefore beats its port copies, which have degree 1 or more.
     if (group.size() >= 2) {
      //keep the node with the lowest degree
      NodeInfo fromData = (NodeInfo) dataStore.nodeInfo(group.firstNode());
      if (aborted)
       return target;

      NodeCursor nc = group.nodes();
      while (nc.ok()) {
       NodeInfo toData = (NodeInfo) dataStore.nodeInfo(nc.node());
       if (toData.degree < fromData.degree)
        fromData = toData;
       nc.next();
       if (aborted)
        break;
      }

      Node from = fromData.node;

      //redirect all edges to the kept node
      nc = group.nodes();
      while (nc.ok()) {
       Node node = nc.node();
       if (node != from) {
        // Edge lists are copied before changeEdge moves edges. Edges whose other end is already
        // the kept node are left in place and disappear when their node is removed.
        EdgeCursor ec = new EdgeList(node.inEdges()).edges();
        while (ec.ok()) {
         Edge edge = ec.edge();
         if (edge.source() != from)
          target.changeEdge(edge, edge.source(), from);
         ec.next();
         if (aborted)
          break;
        }

        ec = new EdgeList(node.outEdges()).edges();
        while (ec.ok()) {
         Edge edge = ec.edge();
         if (edge.target() != from)
          target.changeEdge(edge, from, edge.target());
         ec.next();
         if (aborted)
          break;
        }

        target.removeNode(node);

        NodeInfo info = (NodeInfo) dataStore.nodeInfo(node);
        // The removed copy's partner label node is redundant. If it is in the result, it is
        // removed here. Otherwise the node that findNode resolves is listed in added, for the
        // caller to delete once the merge is accepted.
        Node mapped = (Node) keepNodes.get(info.parentKey);
        if (mapped != null)
         target.removeNode(mapped);
        else
         added.add(dataStore.findNode(info.parentKey));
       }
       nc.next();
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
   private void linkEdgeGroups(LayoutGraph part) {
    // One group node is created for each original group used in the part. Nodes are mapped to
    // their parents, and the new group nodes are queued too, so nested groups get parents through
    // nodeMapping. The groups used are recorded in nodeGroups for sharesGroups and
    // computeSharedCost.
    boolean aborted = abortRequested;

    if (nodeMapping == null)
     return;

    NodeMap groupData = Maps.createHashedNodeMap();
    part.addDataProvider(GroupingKeys.groupKey, groupData);
    NodeMap parentData = Maps.createHashedNodeMap();
    part.addDataProvider(GroupingKeys.parentNodeIdKey, parentData);
    NodeMap subgroupData = Maps.createHashedNodeMap();
    part.addDataProvider(GroupingKeys.groupNodeInsetsKey, subgroupData);

    part.addDataProvider(GroupingKeys.nodeIdKey,
     new AbstractDataReader() {
      public Object get(Object node) {
       return node;
      }
     });

    HashMap group2Rep = new HashMap();

    HashSet usedGroups = new HashSet();
    nodeGroups.put(part, usedGroups);

    NodeList queue = new NodeList(part.nodes());
    while (!queue.isEmpty()) {
     Node node = queue.popNode();
     NodeInfo info = (NodeInfo) dataStore.nodeInfo(node);

     // In modes other than 2, only type 0 and type 1 nodes get parents. Group nodes are type 1, so
     // nesting still works in those modes.
     if (layoutMode != 2 && info.getType() != 0 && info.getType() != 1)
      continue;

     Object origGroupObj = nodeMapping.get(info.target);
     if (origGroupObj == null)
      continue;

     Node group = (Node) group2Rep.get(origGroupObj);
     if (group == null) {
      group = createDummyNode(part, dataStore.nodeFor(origGroupObj));
      usedGroups.add(origGroupObj);
      group2Rep.put(origGroupObj, group);

      subgroupData.set(group, groupInfo.get(origGroupObj));
      groupData.setBool(group, true);
     }
     parentData.set(node, group);
     queue.add(group);

     if (aborted)
      break;
    }
   }

   /**
    * The grouping data of both inputs is transferred onto the combined part, and nodeGroups for it
    * holds the union of their groups.
    */
   private void mergeGroupInfo(LayoutGraph target, LayoutGraph first, LayoutGraph second) {
    linkGroupInfo(first, target);
    linkGroupInfo(second, target);
   }

   /**
    * Transfers the grouping data of a part to its copy.
    */
   private void linkGroupInfo(LayoutGraph part, LayoutGraph newPart) {
    // Nodes of the copy are matched to their source by their NodeInfo data; if two nodes share
    // data, the later one wins. The group flag, insets and parent of each source node are then
    // transferred to its match. The providers of newPart are reused when it is already grouped, so
    // several sources can be merged into it.
    boolean aborted = abortRequested;

    if (nodeMapping == null || !ContainmentMap.isGrouped(part))
     return;

    NodeMap groupData;
    NodeMap parentData;
    NodeMap groupInfo;

    if (ContainmentMap.isGrouped(newPart)) {
     groupData = (NodeMap) newPart.getDataProvider(GroupingKeys.groupKey);
     parentData = (NodeMap) newPart.getDataProvider(GroupingKeys.parentNodeIdKey);
     groupInfo = (NodeMap) newPart.getDataProvider(GroupingKeys.groupNodeInsetsKey);
    }
    else {
     groupData = Maps.createHashedNodeMap();
     newPart.addDataProvider(GroupingKeys.groupKey, groupData);
     parentData = Maps.createHashedNodeMap();
     newPart.addDataProvider(GroupingKeys.parentNodeIdKey, parentData);
     groupInfo = Maps.createHashedNodeMap();
     newPart.addDataProvider(GroupingKeys.groupNodeInsetsKey, groupInfo);

     newPart.addDataProvider(GroupingKeys.nodeIdKey,
      new AbstractDataReader() {
       public Object get(Object node) {
        return node;
       }
      });
    }
    HashSet usedGroups = (HashSet) nodeGroups.get(part);

    if (nodeGroups.containsKey(newPart)) {
     ((HashSet) nodeGroups.get(newPart)).addAll(usedGroups);
     if (aborted)
      nodeGroups.put(newPart, usedGroups);
    }
    else
     nodeGroups.put(newPart, usedGroups);

    HashMap group2Rep = new HashMap();
    NodeCursor nc = newPart.nodes();
    while (nc.ok()) {
     NodeInfo info = (NodeInfo) dataStore.nodeInfo(nc.node());
     group2Rep.put(info.getOwner(), info.node);

     nc.next();
     if (aborted)
      break;
    }

    DataMap oldGroupData = part.getDataProvider(GroupingKeys.groupKey);
    DataMap oldParentData = part.getDataProvider(GroupingKeys.parentNodeIdKey);
    DataMap oldGroupInfo = part.getDataProvider(GroupingKeys.groupNodeInsetsKey);
    nc = part.nodes();
    while (nc.ok()) {
     Node node = nc.node();
     Node mappedNode = (Node) group2Rep.get(dataStore.nodeInfo(node).getOwner());

     boolean isGroup = oldGroupData.getBool(node);
     groupData.setBool(mappedNode, isGroup);
     if (isGroup && oldGroupInfo != null)
      groupInfo.set(mappedNode, oldGroupInfo.get(node));

     Node group = (Node) oldParentData.get(node);
     if (group != null)
      parentData.set(mappedNode, (Node) group2Rep.get(dataStore.nodeInfo(group).getOwner()));
     nc.next();
     if (aborted)
      break;
    }
   }

   /**
    * Removes the group nodes and the grouping data from the part.
    */
   private void clearNodeStateGroups(LayoutGraph part) {
    // Group nodes and all four grouping providers are removed before a part is split, so that only
    // real nodes are divided. linkEdgeGroups recreates the groups on each piece.
    boolean aborted = abortRequested;

    if (nodeMapping == null)
     return;

    ContainmentMap groups = new ContainmentMap(part);
    NodeCursor nc = part.nodes();
    while (nc.ok()) {
     Node node = nc.node();
     if (groups.isGroupNode(node))
      part.removeNode(node);

     nc.next();
     if (aborted)
      break;
    }
    groups.dispose();

    part.removeDataProvider(GroupingKeys.groupKey);
    part.removeDataProvider(GroupingKeys.groupNodeInsetsKey);
    part.removeDataProvider(GroupingKeys.parentNodeIdKey);
    part.removeDataProvider(GroupingKeys.nodeIdKey);
   }

   /**
    * Adds a connector node for every group of edges whose other end is
    * not in the part.
    */
   private void reconnectEdges(LayoutGraph target) {
    // For each node with an original counterpart, that counterpart's edges to nodes outside the
    // part are grouped by EdgeKey, and each group gets one connector node with one edge per
    // original edge. Example: with flags 0, u→v and v→u share a key and one connector; with bit 2
    // set, they get two connectors.
    boolean aborted = abortRequested;

    HashSet contained = new HashSet();
    NodeCursor nc = target.nodes();
    while (nc.ok()) {
     Object origNode = dataStore.getNodeId(nc.node());
     if (aborted)
      break;
     if (origNode != null)
      contained.add(origNode);

     nc.next();
    }

    nc = target.nodes();
    while (nc.ok()) {
     NodeInfo info = (NodeInfo) dataStore.nodeInfo(nc.node());
     Node origNode = dataStore.nodeFor(info.getOwner());
     if (origNode != null) {
      Config lostEdges = new Config();
      HashMap map = new HashMap();

      EdgeCursor ec = origNode.edges();
      while (ec.ok()) {
       Edge edge = ec.edge();
       if (!contained.contains(dataStore.getNodeId(edge.opposite(origNode)))) {
        EdgeKey key = new EdgeKey(edge);
        if (!map.containsKey(key)) {
         lostEdges.add(key);
         map.put(key, new EdgeList());
        }
        ((EdgeList) map.get(key)).add(edge);
       }
       ec.next();
       if (aborted)
        break;
      }

      for (Object key : lostEdges) {
       EdgeList edges = (EdgeList) map.get(key);

       Edge edge = edges.firstEdge();
       Node standardEndNode = edge.target() == origNode ? edge.source() : edge.target();

       Node node = createEdgeNode(target, edges, standardEndNode);

       EdgeCursor edgeCursor = edges.edges();
       while (edgeCursor.ok()) {
        Edge current = edgeCursor.edge();
        // The last argument is true when the original edge pointed at this node, and the cluster
        // strategy's connect receives it.
        createEdge(target, node, info.node, current, current.target() == origNode);
        edgeCursor.next();
        if (aborted)
         break;
       }
      }
     }
     nc.next();
     if (aborted)
      break;
    }
   }

   /**
    * Returns for every neighbouring part the cost of the connections to it.
    */
   private HashMap computeCostMap(Graph graph) {
    // For each part reached through parentKey, the connection weights are added up with the same
    // rules as computeNodeCost, keyed by that part's graph.
    boolean aborted = abortRequested;

    HashMap map = new HashMap();

    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
     Node node = nc.node();
     NodeInfo info = (NodeInfo) dataStore.nodeInfo(node);
     Node neighbour = dataStore.findNode(info.parentKey);

     if (neighbour != null) {
      Graph other = neighbour.getGraph();
      int sum = map.containsKey(other) ? ((Integer) map.get(other)).intValue() : 0;
      if (info.getType() == 4 || info.getType() == 2)
       sum += node.degree();
      else if (info.getType() == 3)
       sum += neighbour.degree();
      map.put(other, new Integer(sum));
     }

     nc.next();
     if (aborted)
      break;
    }
    return map;
   }

   /**
    * The body is empty, so initialize's call has no effect on the run.
    */
   private static void recordStart(long timePoint) {}

   /**
    * Selects clusters of parts to be combined, based on the connections
    * between the parts.
    */
   private class Layerer {
    /**
     * Holds one node per part. layerOrder keys each part pair by a score, where lower means more
     * strongly connected. layering keys each node by its degree and is used only with edge
     * ordering.
     */
    private final IntKeyQueue layerOrder;
    private final Graph graph;
    /**
     * This field holds routeNodes' considerBendCost argument; when set, assignLayer removes
     * oversized parts from further clusters.
     */
    private final boolean useGroups;
    private final int maxLayers;

    private NodeMap nodeGroup;
    private NodeMap nodeCost;
    private IntKeyQueue layering;
    private Node currentNode;
    private EdgeSet edgeCost;

    Layerer(Config parts, boolean useGroups, int maxLayers) {
     boolean aborted = abortRequested;

     EdgeSet priorities = Maps.createHashedEdgeMap();
     // Its capacity is the square of the part count, which covers every possible pair edge.
     layerOrder = new IntKeyQueue(parts.size() * parts.size(), priorities, priorities);
     this.useGroups = useGroups;

     graph = buildLayerGraph(parts);
     this.maxLayers = maxLayers;

     if (useEdgeOrdering) {
      NodeMap nodePriorities = Maps.createHashedNodeMap();
      layering = new IntKeyQueue(graph.nodeCount(), nodePriorities, nodePriorities);
      NodeCursor nc = graph.nodes();
      while (nc.ok()) {
       Node node = nc.node();
       layering.insert(node, node.degree());
       nc.next();
       if (aborted)
        return;
      }

      currentNode = (Node) layering.peek();
     }
    }

    public int getLayerCount() {
     return maxLayers;
    }

    /**
     * Two parts are linked when they share connections or original groups. Each link gets the key
     * 200 - (scaleCost(cost, nodeCost sum, 100) + shared). Example: cost 3, node costs 5 and 5,
     * and 1 shared group give 200 - (60 + 25) = 115. The cost is read only from the side of the
     * earlier part.
     */
    private Graph buildLayerGraph(Config parts) {
     boolean aborted = abortRequested;

     Graph result = new Graph();
     nodeGroup = Maps.createHashedNodeMap();
     nodeCost = Maps.createHashedNodeMap();

     NodeIterator it = parts.cursor();
     while (it.ok()) {
      LayoutGraph part = (LayoutGraph) it.current();
      if (aborted)
       break;
      Node newNode = result.createNode();

      nodeGroup.set(newNode, part);
      nodeCost.setInt(newNode, computeNodeCost(part));

      it.next();
     }

     Node[] nodes = result.getNodeArray();
     edgeCost = Maps.createHashedEdgeMap();
     for (int idx1 = 0; idx1 < nodes.length - 1; idx1++) {
      Graph first = (Graph) nodeGroup.get(nodes[idx1]);
      HashMap costs = computeCostMap(first);
      for (int idx2 = idx1 + 1; idx2 < nodes.length; idx2++) {
       Graph second = (Graph) nodeGroup.get(nodes[idx2]);
       int cost = costs.containsKey(second) ? ((Integer) costs.get(second)).intValue() : 0;
       int shared = computeSharedCost(first, second, 100);
       if (cost > 0 || shared > 0) {
        Edge edge = result.createEdge(nodes[idx1], nodes[idx2]);
        edgeCost.setInt(edge, cost);
        setLayerCost(edge, 200 - (scaleCost(cost, nodeCost.getInt(edge.source()) + nodeCost.getInt(edge.target()), 100) + shared));
       }
       if (aborted)
        break;
      }
      if (aborted)
       break;
     }
     return result;
    }

    /**
     * For a rejected cluster, oversized parts in bend-cost mode leave the graph for good. Other
     * parts are re-keyed with their current degree, which has dropped by the edges that
     * nextCluster consumed.
     */
    public void assignLayer(Cluster cluster) {
     boolean aborted = abortRequested;

     NodeCursor nc = cluster.getNodeList().nodes();
     while (nc.ok()) {
      Node node = nc.node();
      LayoutGraph part = (LayoutGraph) nodeGroup.get(node);

      if (useGroups && isOversized(part))
       releaseNode(node);
      else if (layering.contains(node))
       layering.setKey(node, node.degree());

      nc.next();
      if (aborted)
       break;
     }
    }

    public void setLayerCost(Edge edge, int cost) {
     // An existing entry has its key updated; otherwise the edge is inserted.
     if (layerOrder.contains(edge)) {
      layerOrder.setKey(edge, cost);
      if (!abortRequested)
       return;
     }
     layerOrder.insert(edge, cost);
    }

    /**
     * Returns the next cluster of parts to combine, or null if there is none.
     */
    public Cluster nextCluster() {
     boolean aborted = abortRequested;

     if (graph.edgeCount() == 0)
      return null;

     // Without edge ordering, the cluster is the two ends of the front edge, and the edge stays in
     // the graph.
     if (!useEdgeOrdering) {
      Edge minEdge = (Edge) layerOrder.peek();
      return new Cluster(minEdge, nodeGroup);
     }

     //skip the nodes without connections
     while (true) {
      boolean remove;
      if (graph.contains(currentNode)) {
       if (currentNode.degree() != 0)
        break;
       remove = layering.contains(currentNode);
      }
      else
       remove = layering.contains(currentNode);

      if (remove) {
       graph.removeNode(currentNode);
       layering.remove(currentNode);
      }
      currentNode = (Node) layering.peek();
      if (aborted)
       break;
     }

     NodeList resultNodes = new NodeList();
     HashSet resultNodesSet = new HashSet();
     resultNodes.add(currentNode);
     resultNodesSet.add(currentNode);

     // The cluster grows outward from currentNode until it holds maxLayers nodes. Edges are tried
     // in descending key order, and each consumed edge leaves both the graph and layerOrder.
     // Example: with maxLayers 2, the result is currentNode plus the far end of its first sorted
     // edge.
     int index = 1;
     NodeList open = new NodeList();
     while (index < maxLayers) {
      EdgeCursor incident = sortedEdges(currentNode).edges();
      while (incident.ok() && index < maxLayers) {
       Edge edge = incident.edge();
       if (!resultNodesSet.contains(edge.source())) {
        index++;
        resultNodes.add(edge.source());
        resultNodesSet.add(edge.source());
        open.add(edge.source());
        layerOrder.remove(edge);
        graph.removeEdge(edge);
       }
       else if (!resultNodesSet.contains(edge.target())) {
        index++;
        resultNodes.add(edge.target());
        resultNodesSet.add(edge.target());
        open.add(edge.target());
        layerOrder.remove(edge);
        graph.removeEdge(edge);
       }
       incident.next();
       if (aborted)
        break;
      }
      if (index < maxLayers) {
       // If no opened node is left, the cluster is returned with fewer than maxLayers nodes.
       if (open.isEmpty())
        break;
       currentNode = open.popNode();
       if (aborted)
        break;
      }
     }

     return new Cluster(resultNodes, resultNodesSet, nodeGroup);
    }

    private EdgeList sortedEdges(Node node) {
     EdgeList result = new EdgeList(node.edges());
     result.sort(new Comparator() {
       public int compare(Object o1, Object o2) {
        int priority1 = layerOrder.getKey(o1);
        return ArraySorter2.compare(layerOrder.getKey(o2), priority1);
       }
      });
     return result;
    }

    /**
     * Replaces the nodes of the cluster by a single node for the combined part.
     */
    public Node createLayerNode(Cluster cluster, LayoutGraph part) {
     // The cluster's external edges move to the new node. If the new node already has an edge to
     // that neighbour, the costs are added onto it and the duplicate edge goes away with its
     // member. Example: A–C with cost 2 moves, and then B–C raises that edge's cost to 5. The new
     // node is not put into layering; currentNode makes it the next seed.
     boolean aborted = abortRequested;

     Node node = graph.createNode();
     nodeGroup.set(node, part);

     int combinedCost = cluster.computeCost(nodeCost, edgeCost);
     nodeCost.setInt(node, combinedCost);

     NodeCursor nc = cluster.getNodeList().nodes();
     while (nc.ok()) {
      Node markedNode = nc.node();
      EdgeList edges = new EdgeList(markedNode.edges());
      if (aborted)
       return node;

      EdgeCursor ec = edges.edges();
      while (ec.ok()) {
       Edge edge = ec.edge();
       Node endPoint = edge.opposite(markedNode);
       boolean pointsToCluster = cluster.containsNode(endPoint);
       if (aborted)
        break;

       if (!pointsToCluster) {
        Graph other = (Graph) nodeGroup.get(endPoint);
        Edge replacement = node.getEdge(endPoint);
        int total = nodeCost.getInt(endPoint) + combinedCost;

        if (replacement != null) {
         int cost = edgeCost.getInt(edge) + edgeCost.getInt(replacement);
         edgeCost.setInt(replacement, cost);
         setLayerCost(replacement, 200 - (scaleCost(cost, total, 100) + computeSharedCost(part, other, 100)));
         if (aborted) {
          setLayerCost(edge, 200 - (scaleCost(edgeCost.getInt(edge), total, 100) + computeSharedCost(part, other, 100)));
          graph.changeEdge(edge, endPoint, node);
         }
        }
        else {
         setLayerCost(edge, 200 - (scaleCost(edgeCost.getInt(edge), total, 100) + computeSharedCost(part, other, 100)));
         graph.changeEdge(edge, endPoint, node);
        }
       }
       ec.next();
       if (aborted)
        break;
      }
      releaseNode(markedNode);

      nc.next();
      if (aborted)
       break;
     }

     currentNode = node;
     return node;
    }

    /**
     * The node's edges lose their keys before the node, along with those edges, leaves the graph.
     */
    private void releaseNode(Node node) {
     boolean aborted = abortRequested;

     EdgeCursor ec = node.edges();
     while (ec.ok()) {
      layerOrder.remove(ec.edge());
      ec.next();
      if (aborted)
       return;
     }
     if (useEdgeOrdering && layering.contains(node))
      layering.remove(node);
     graph.removeNode(node);
    }
   }

   private class Cluster {
    private final NodeList nodes;
    private final DataMap groupData;
    private final HashSet nodeSet;

    /**
     * This form is used without edge ordering: the two ends of one edge.
     */
    private Cluster(Edge edge, DataMap groupData) {
     this.groupData = groupData;
     nodes = new NodeList(edge.source());
     nodes.add(edge.target());
     nodeSet = new HashSet(nodes);
    }

    private Cluster(NodeList nodes, HashSet nodeSet, DataMap groupData) {
     this.groupData = groupData;
     this.nodes = nodes;
     this.nodeSet = nodeSet;
    }

    private boolean containsNode(Node node) {
     return nodeSet.contains(node);
    }

    private ArrayList getNodeObjects() {
     boolean aborted = abortRequested;

     ArrayList results = new ArrayList();
     NodeCursor nc = nodes.nodes();
     while (nc.ok()) {
      if (aborted)
       return results;
      results.add(groupData.get(nc.node()));

      nc.next();
      if (aborted)
       break;
     }
     return results;
    }

    private NodeList getNodeList() {
     return nodes;
    }

    /**
     * Only edges still in the graph are found. Edges consumed by nextCluster were already removed,
     * so only the other connections inside the cluster are subtracted.
     */
    private EdgeList getInternalEdges() {
     boolean aborted = abortRequested;

     EdgeList collection = new EdgeList();
     NodeCursor nc = nodes.nodes();
     while (nc.ok()) {
      EdgeCursor ec = nc.node().outEdges();
      while (ec.ok()) {
       Edge edge = ec.edge();
       boolean keep = nodeSet.contains(edge.target());
       if (aborted)
        break;
       if (keep)
        collection.add(edge);
       ec.next();
      }

      nc.next();
      if (aborted)
       return collection;
     }
     return collection;
    }

    //internal edges are counted on both of their end nodes
    private int computeCost(NodeMap nodeCost, EdgeSet edgeCost) {
     boolean aborted = abortRequested;

     // Example: node costs 5 and 4 with one remaining internal edge of cost 2 give 5 + 4 - 4 = 5.
     int result = 0;
     NodeCursor nc = nodes.nodes();
     while (nc.ok()) {
      result += nodeCost.getInt(nc.node());
      nc.next();
      if (aborted)
       break;
     }
     EdgeCursor ec = getInternalEdges().edges();
     while (ec.ok()) {
      result -= 2 * edgeCost.getInt(ec.edge());
      if (aborted)
       break;
      ec.next();
     }
     return result;
    }
   }

   static class NodeInfo implements y.c.multipage.NodeInfo {
    //1: border node, 2: port node, 3: label node, 4: connector node
    private byte type;

    private Node node;
    /**
     * For port and connector nodes this holds the partner's id. For label nodes it holds the
     * port's id, and findNode resolves it.
     */
    private Object parentKey = null;
    /**
     * getOwner returns this value; Copier copies it into the copy's id when keepData is set.
     */
    private Object data;

    //the index of the part
    private int groupId = -1;

    /**
     * This is the id of the original node that the node stands for. Page nodes and port copies
     * share it, which is how mergeNodeList finds duplicates.
     */
    Object target = null;
    /**
     * Set only on connector nodes; equal keys mark the two sides of the same original edges.
     */
    private Object portKey = null;
    /**
     * Starts at Integer.MAX_VALUE. Split code lowers it to the depth below the page node, and the
     * lowest value wins in mergeNodeList.
     */
    private int degree = Integer.MAX_VALUE;
    /**
     * Only the boolean constructor sets it; parts of nodes with equal keys are merged in their own
     * pass in buildNodeGroups.
     */
    private Object subgroupKey = null;

    private OrthogonalEdgeRouter owner;

    /**
     * The type is given explicitly, and target stays null; port and label nodes use the other form
     * with a target.
     */
    NodeInfo(Node node, Object data, Object parentKey, byte type, OrthogonalEdgeRouter owner) {
     this.node = node;
     this.data = data;
     this.parentKey = parentKey;
     this.type = type;
     this.owner = owner;
    }

    NodeInfo(Node node, Object data, Object parentKey, Object target, byte type, OrthogonalEdgeRouter owner) {
     this.node = node;
     this.data = data;
     this.parentKey = parentKey;
     this.target = target;
     this.type = type;
     this.owner = owner;
    }

    /**
     * This form always creates a connector node (type 4) with its portKey.
     */
    NodeInfo(Node node, Object data, Object portKey, Object target, OrthogonalEdgeRouter owner) {
     this.node = node;
     this.data = data;
     this.portKey = portKey;
     this.target = target;
     type = 4;
     this.owner = owner;
    }

    /**
     * target equals data here, so such a node stands for itself.
     */
    NodeInfo(Node node, Object data, boolean border, Object subgroupKey, OrthogonalEdgeRouter owner) {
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

    /**
     * This form always creates a type 1 node, as used for group nodes.
     */
    NodeInfo(Node node, Object data, Object target, OrthogonalEdgeRouter owner) {
     this.node = node;
     this.data = data;
     this.target = target;
     type = 1;
     this.owner = owner;
    }

    //copy for another node
    NodeInfo(Node node, y.c.multipage.NodeInfo info) {
     // Every field except the node is taken from the source, so a copy keeps its partner, type,
     // target and degree.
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

    /**
     * Resolves target through the owning store.
     */
    public Node getTargetNode() {
     return owner.nodeFor(target);
    }

    public int getIndex() {
     return groupId;
    }

    public byte getType() {
     return type;
    }

    public Object getOwner() {
     return data;
    }

    /**
     * Resolves parentKey through the owning store; the result is the partner node.
     */
    public Node getSourceNode() {
     return owner.findNode(parentKey);
    }
   }

   /**
    * The edge is recorded together with its data, a kind and a labelKey. The labelKey is the value
    * of the original edge, and it pairs the edges on both sides of a connector.
    */
   static class EdgeInfo implements LabelSpec {
    private Edge edge;
    private Object data;
    Object labelKey = null;
    private byte kind;
    private OrthogonalEdgeRouter owner;

    EdgeInfo(Edge edge, Object data, byte kind, OrthogonalEdgeRouter owner) {
     this.edge = edge;
     this.data = data;
     this.kind = kind;
     this.owner = owner;
    }

    /**
     * This form is used for connector edges, and it always sets kind 1.
     */
    EdgeInfo(Edge edge, Object data, Object labelKey, OrthogonalEdgeRouter owner) {
     this.edge = edge;
     this.data = data;
     this.labelKey = labelKey;
     this.owner = owner;
     kind = 1;
    }

    //copy for another edge
    EdgeInfo(Edge edge, LabelSpec info) {
     // Data, kind, owner and labelKey are shared with the source, so the copy matches the same
     // edges.
     EdgeInfo other = (EdgeInfo) info;
     this.edge = edge;
     data = other.data;
     kind = other.kind;
     owner = other.owner;
     labelKey = other.labelKey;
    }

    public byte getKind() {
     return kind;
    }

    public Object getValue() {
     return data;
    }

    public Edge getNode() {
     return owner.edgeFor(labelKey);
    }
   }

   /**
    * The label is stored together with the data of the original label, so a copied label keeps
    * that data.
    */
   static class LabelInfo implements Marker {
    private final PortSource label;
    private final Object labelData;

    LabelInfo(PortSource label, Object labelData) {
     this.label = label;
     this.labelData = labelData;
    }

    LabelInfo(PortSource label, Marker other) {
     this(label, other.getData());
    }

    public Object getData() {
     return labelData;
    }
   }

   /**
    * The bend is stored together with the payload of the original edge label, so a copied edge
    * label keeps that payload.
    */
   static class BendInfo implements ValueSupplier {
    private PortLayoutSpec bend;
    private Object bendData;

    BendInfo(PortLayoutSpec bend, Object bendData) {
     this.bend = bend;
     this.bendData = bendData;
    }

    BendInfo(PortLayoutSpec bend, ValueSupplier other) {
     bendData = other.getPayload();
     this.bend = bend;
    }

    public Object getPayload() {
     return bendData;
    }
   }

   /**
    * Key for edges that are replaced by the same connector node, compared as
    * configured by the flags.
    */
   private class EdgeKey {
    private Object labelKey;
    private Edge edge;

    /**
     * The type comes from the edge type provider of the edge's own graph. It is null when there is
     * no such provider.
     */
    public EdgeKey(Edge edge) {
     this.edge = edge;
     DataMap edgeTypes = edge.getGraph().getDataProvider(edgeTypeKey);
     labelKey = edgeTypes != null ? edgeTypes.get(edge) : null;
    }

    /**
     * Example: with flags 0, a→b equals b→a. With bit 2 set, they differ. Setting bit 4 also needs
     * equal types, and setting bit 1 also needs the same edge.
     */
    public boolean equals(Object object) {
     if (this == object)
      return true;
     if (object == null || getClass() != object.getClass())
      return false;

     EdgeKey other = (EdgeKey) object;
     Node start = other.edge.source();
     Node end = other.edge.target();

     if ((flags & 2) != 0) {
      if (start != edge.source() || end != edge.target())
       return false;
     }
     else if ((start != edge.source() || end != edge.target()) && (start != edge.target() || end != edge.source()))
      return false;

     if ((flags & 4) != 0 && (labelKey != null ? !labelKey.equals(other.labelKey) : other.labelKey != null))
      return false;
     if ((flags & 1) != 0 && (edge != null ? !edge.equals(other.edge) : other.edge != null))
      return false;
     return true;
    }

    /**
     * The hash follows the same flag bits as equals, so equal keys hash alike. In the undirected
     * case the two end hashes are ordered by comparing index() of the ends, so u→v and v→u give the
     * same value. Flags are read at call time, so changing them while keys sit in a map changes
     * their hashes.
     */
    public int hashCode() {
     int result;
     if ((flags & 2) != 0)
      result = 31 * edge.source().hashCode() + edge.target().hashCode();
     else {
      boolean ordered = edge.source().index() < edge.target().index();
      result = 31 * (ordered ? edge.source().hashCode() : edge.target().hashCode())
       + (ordered ? edge.target().hashCode() : edge.source().hashCode());
     }

     return 31 * (31 * result + (labelKey != null && (flags & 4) != 0 ? labelKey.hashCode() : 0))
      + (edge != null && (flags & 1) != 0 ? edge.hashCode() : 0);
    }
   }

   /**
    * Data provider of a copied part that reads the values of the original
    * elements and keeps values set for the copied elements.
    */
   class ProviderWrapper implements DataMap, DataWriter {
    /**
     * Holds the values set for copied elements; it stays null until the first set call.
     */
    private EdgeSink values;
    private final DataMap fallback;

    ProviderWrapper(DataMap provider) {
     // Wrapping a wrapper reuses its fallback, so wrapping stays one level deep. Values set on the
     // inner wrapper are not carried over; copyDataProviders copies them element by element.
     if (provider instanceof ProviderWrapper)
      fallback = ((ProviderWrapper) provider).fallback;
     else {
      fallback = provider;
      values = null;
     }
    }

    /**
     * Returns only values set on this wrapper, never values from the fallback.
     */
    Object lookupOwn(Object key) {
     if (values == null)
      return null;
     return values.get(key);
    }

    public void setBool(Object key, boolean value) {
     if (values == null)
      values = Maps.createMap();
     values.setBool(key, value);
    }

    public void setInt(Object key, int value) {
     if (values == null)
      values = Maps.createMap();
     values.setInt(key, value);
    }

    public void setDouble(Object key, double value) {
     if (values == null)
      values = Maps.createMap();
     values.setDouble(key, value);
    }

    public void set(Object key, Object value) {
     if (values == null)
      values = Maps.createMap();
     values.set(key, value);
    }

    /**
     * A value set on this wrapper wins. Otherwise the key is mapped to its registered element and
     * the fallback is read for that element.
     */
    public Object get(Object key) {
     if (hasOwnValue(key))
      return values.get(key);
     return fallback.get(resolveKey(key));
    }

    /**
     * A key counts as set only when the map returns non-null for it.
     */
    private boolean hasOwnValue(Object key) {
     return values != null && values.get(key) != null;
    }

    /**
     * Edges are tried before nodes when an id is resolved.
     */
    protected Object getProviderOf(Object key) {
     Object result = dataStore.edgeFor(key);
     if (result == null)
      result = dataStore.nodeFor(key);
     return result;
    }

    protected Object getDataOf(Object key) {
     if (key instanceof Node)
      return dataStore.getNodeId((Node) key);
     if (key instanceof Edge)
      return dataStore.labelSpec((Edge) key).getValue();
     return null;
    }

    public int getInt(Object key) {
     if (hasOwnValue(key))
      return values.getInt(key);
     return fallback.getInt(resolveKey(key));
    }

    public double getDouble(Object key) {
     if (hasOwnValue(key))
      return values.getDouble(key);
     return fallback.getDouble(resolveKey(key));
    }

    public boolean getBool(Object key) {
     if (hasOwnValue(key))
      return values.getBool(key);
     return fallback.getBool(resolveKey(key));
    }

    /**
     * Maps a copied element through its data to the registered element, following dataStore.getOriginalId
     * once when that returns non-null.
     */
    private Object resolveKey(Object key) {
     // Example: a copied node's data is its id. If the store knows an original id for it, that id
     // is used, and the element registered under it is looked up in the fallback.
     Object id = getDataOf(key);
     if (dataStore.getOriginalId(id) != null)
      id = dataStore.getOriginalId(id);

     return getProviderOf(id);
    }
   }

   /**
    * Each copied element gets a copy of its info object, an id when keepData is set, its own
    * wrapper values and its labels. copiedSet, when given, also gains the copies of its members,
    * so callers can track their nodes in the copy.
    */
   private class Copier extends GraphCopyFactories.DefaultCopyFactory {
    private boolean keepData;
    private HashSet copiedSet;

    public Copier(boolean keepData) {
     this(keepData, null);
    }

    public Copier(boolean keepData, HashSet copiedSet) {
     this.keepData = keepData;
     this.copiedSet = copiedSet;
    }

    public Node copyNode(Graph target, Node node) {
     Node result = super.copyNode(target, node);
     if (copiedSet != null && copiedSet.contains(node))
      copiedSet.add(result);

     y.c.multipage.NodeInfo metaInfo = dataStore.nodeInfo(node);
     dataStore.setNodeInfo(result, new NodeInfo(result, metaInfo));
     if (keepData)
      dataStore.setNodeId(result, metaInfo.getOwner());
     copyDataProviders(node, result);
     PortSource[] labels = ((LayoutGraph) node.getGraph()).getNodeLabels(node);
     for (int idx = 0; labels != null && idx < labels.length; idx++)
      dataStore.addNode(copyLabel(labels[idx]), result);

     return result;
    }

    /**
     * The new node label keeps the layout, model and data of the source, and a LabelInfo takes the
     * data of the source's marker.
     */
    protected PortSource copyLabel(PortSource source) {
     Metrics result = new Metrics();
     result.setGraph(source.createLayout());
     result.setLabelModel(source.getLabelModel());
     result.setData(source.getData());

     Marker proxy = dataStore.marker(source);
     dataStore.attach(result, new LabelInfo(result, proxy));
     return result;
    }

    /**
     * Unlike copyEdgeBends, a BendInfo is always created from the source's value supplier.
     */
    protected PortLayoutSpec copyLabel(PortLayoutSpec source) {
     PortData result = new PortData();
     result.setGraph(source.createLayout());
     result.setOwner(source.createPortCalculator());
     result.setOrientation(source.getPortLookup());
     result.setData(source.getData());

     ValueSupplier contents = dataStore.valueSupplier(source);
     dataStore.setValueSupplier(result, new BendInfo(result, contents));
     return result;
    }

    public Edge copyEdge(Graph target, Node sourceStart, Node sourceEnd, Edge edge) {
     Edge result = super.copyEdge(target, sourceStart, sourceEnd, edge);

     LabelSpec metaInfo = dataStore.labelSpec(edge);
     dataStore.setLabelSpec(result, new EdgeInfo(result, metaInfo));
     if (keepData)
      dataStore.setEdgeId(result, metaInfo.getValue());
     copyDataProviders(edge, result);
     PortLayoutSpec[] labels = ((LayoutGraph) edge.getGraph()).getEdgeLabels(edge);
     for (int idx = 0; labels != null && idx < labels.length; idx++)
      dataStore.addEdgeLabel(copyLabel(labels[idx]), result);

     return result;
    }

    public void copyStructure(Graph orig, Graph copied) {
     boolean aborted = abortRequested;

     // Every provider not in reservedKeys is wrapped, so the copy reads values of the original
     // elements through the ids.
     super.copyStructure(orig, copied);

     Object[] keys = orig.getDataProviderKeys();
     for (int idx = 0; idx < keys.length; idx++) {
      if (!reservedKeys.contains(keys[idx])) {
       DataMap provider = orig.getDataProvider(keys[idx]);
       copied.addDataProvider(keys[idx], new ProviderWrapper(provider));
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
    // Only values set on the source's own wrapper are copied, and they go into the target graph's
    // wrapper under the same key.
    boolean aborted = abortRequested;

    Object[] keys = getOwnerGraph(orig).getDataProviderKeys();
    for (int idx = 0; idx < keys.length; idx++) {
     if (!reservedKeys.contains(keys[idx])) {
      DataMap provider = getOwnerGraph(orig).getDataProvider(keys[idx]);
      if (provider instanceof ProviderWrapper) {
       Object value = ((ProviderWrapper) provider).lookupOwn(orig);
       if (value != null)
        ((ProviderWrapper) getOwnerGraph(target).getDataProvider(keys[idx])).set(target, value);
      }
     }
     if (aborted)
      break;
    }
   }

   /**
    * Returns null for anything other than a node or an edge.
    */
   private static Graph getOwnerGraph(Object obj) {
    if (obj instanceof Node)
     return ((Node) obj).getGraph();
    if (obj instanceof Edge)
     return ((Edge) obj).getGraph();
    return null;
   }
}
