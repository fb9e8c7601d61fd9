/*
 * Lays out a graph on concentric rings around one or more center nodes and routes its edges
 * between the rings. doLayoutCore takes the port group maps off the graph and, when needed, grows
 * every node to cover its halo and labels. It then picks center nodes, turns round edges that
 * point away from them, and runs a layering layouter whose CenterNodeFinder supplies the rings as
 * BendSite layers. layoutLayers links the waypoints of each layer into a parent tree, alternates
 * angle and radius passes over it, writes node centres from radius and angle, and hands each
 * edge's waypoint route to a BendRouter. Afterwards the reversed edges and their paths are turned
 * back, node sizes and the removed maps are restored, and any recorder created for the centers is
 * released.
 */
package app.bend;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import graph.algorithms.Connectivity;
import graph.algorithms.Deadline;
import graph.algorithms.TreeAlgorithms;
import app.algorithms.NodeSelector;
import graph.algorithms.PathCollector;
import app.geometry.GeometryUtils;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import y.graph.Config;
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
import app.layout.AbstractLayouter;
import app.layout.LayoutPath;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.NodeHalo;
import app.layout.PortConstraintKeys;
import app.layout.PortSource;
import layout.hierarchic.CompactLayouter;
import app.layout.hierarchic.LayeringLayouter;
import layout.routing.RecordableTarget;
import app.cursor.AbstractDataReader;
import y.cursor.PartitionManager;

/**
 * Besides its settings, an instance keeps centerMapper from markCenterNodes to the end of
 * doLayoutCore, and it reuses baseLayouter, centerNodeFinder and childLayouters on every layout
 * call, so calls on one instance must not overlap.
 */
public class GeometryUtil extends AbstractLayouter {
    /**
     * Tolerance for rounding in setNodeBounds, roundToSpacing and sectorSpanRadius, and also the
     * angular width given to each edge waypoint that resetEdge places.
     */
    static final double EPSILON               = 1.0E-4D;
    /**
     * Key of an optional data map whose values are NodeInfo objects; placeNodes fills in layer,
     * radius, centre, angle and sector size for every node that has one and skips the rest.
     */
    public static final Object NODE_INFO_KEY = "y.layout.radial.NODE_INFO_DPKEY";
    /**
     * Centre node policies 0 to 3, the only values setCenterNodePolicy accepts; selectRootNode
     * uses selectDefault for FIRST, selectByOrder for SECOND and selectByCenter for the others,
     * and FOURTH first tries the nodes marked in the map under dataProviderKey.
     */
    public static final byte CENTER_POLICY_FIRST    = 0;
    public static final byte CENTER_POLICY_SECOND   = 1;
    public static final byte CENTER_POLICY_THIRD    = 2;
    public static final byte CENTER_POLICY_FOURTH   = 3;
    /**
     * Shares the value 4 with LAYERING_STRATEGY_TOP, so choosing it through setLayeringStrategy
     * also turns on the sentinel map in markCenterNodes and its removal in doLayoutCore; this
     * value and BFS (1) are the only ones the setter accepts.
     */
    public static final byte LAYERING_STRATEGY_ROOT_BFS   = 4;
    public static final byte LAYERING_STRATEGY_BFS        = 1;
    private static final byte CENTER_POLICY_NONE       = 0;
    /**
     * The routing strategies 1 and 5 double as indices: selectChildLayouter maps 1 straight to
     * childLayouters[1], while 5 lies outside 0 to 4 and picks childLayouters[3] or [4] by whether
     * the edge stays on one layer.
     */
    public static final byte EDGE_ROUTING_STRATEGY_STRAIGHT = 1;
    private static final byte LAYERING_STRATEGY_DFS    = 2;
    private static final byte LAYERING_STRATEGY_RANDOM = 3;
    private static final byte LAYERING_STRATEGY_TOP    = 4;
    public static final byte EDGE_ROUTING_STRATEGY_ARC = 5;
    private static final double  TWO_PI = Math.PI * 2;
    /**
     * arrangeLayers counts down from this value and consults the deadline when the counter reaches
     * zero, which happens on the 51st, 102nd and every further 51st edge.
     */
    private static final int RESET_INTERVAL = 50;

    /**
     * Added to every node's diagonal in getNodeRadius; setDistance rejects negatives.
     */
    private double             distance;
    /**
     * Ring radii are rounded up to multiples of this value, and consecutive rings are at least
     * this far apart; zero turns the rounding off.
     */
    private double             spacing;
    /**
     * Lower bound on the radial step between consecutive rings in computeRadii.
     */
    private double             layerDistance;
    /**
     * Angle in degrees, 0 to 360, of the sector a waypoint's children may fan out in;
     * computeSectorAngles and sectorSpanRadius convert it to radians.
     */
    private double             childSectorSize;
    private byte               centerNodePolicy;
    /**
     * Key of the boolean map that findCenterNodes reads under CENTER_POLICY_FOURTH; the setter
     * keeps it non-null.
     */
    private Object             dataProviderKey;
    private byte               layeringStrategy;
    /**
     * Built from baseLayouter's definitions and registered with it, so after baseLayouter.layout
     * it holds the layers that layoutLayers reads through getLayers.
     */
    private CenterNodeFinder   centerNodeFinder;
    /**
     * When set, node label bounds are merged into the temporary node size in placeEdgeNodes.
     */
    private boolean            compactChildren;
    /**
     * Indexed by routing strategy in selectChildLayouter, so the order of the array built in the
     * constructor is part of the routing rules.
     */
    private BendRouter[]       childLayouters;
    /**
     * Passed to each AbstractBendRouter through setEnabled before it routes an edge.
     */
    private boolean            compactSectors;
    private LayeringLayouter   baseLayouter;
    /**
     * Number of angle-then-radius rounds in layoutLayers after the first radius pass.
     */
    private int                smoothingPasses;
    /**
     * Passed as bend distance to the routers; its setter requires a value above zero.
     */
    private double             nodeSpacing;
    private double             minBendAngle;
    /**
     * Extra radial room between the node offsets of neighbouring rings, and in resetEdge the arc
     * length kept free next to an edge waypoint.
     */
    private double             nodeGap;
    /**
     * Routing strategy, 1 or 5, turned into a router by selectChildLayouter.
     */
    private byte               miriRaStrategy;
    /**
     * Recorder created in markCenterNodes when the sentinel map is not used; doLayoutCore releases
     * it and clears the field.
     */
    private RecordableTarget centerMapper;
    /**
     * Static, so it affects every instance; methods copy it into a local debug flag at entry, and
     * it changes how their loops end.
     */
    public static boolean verbose;

    /**
     * Sets the defaults: rings at least 100 apart with radii rounded to 25, a 180 degree child
     * sector, centre selection by CENTER_POLICY_THIRD, layering strategy 4, arc routing and two
     * smoothing passes.
     */
    public GeometryUtil() {
        boolean debug = verbose;

        distance = 10.0D;
        spacing = 25.0D;
        layerDistance = 100.0D;
        childSectorSize = 180.0D;
        centerNodePolicy = CENTER_POLICY_THIRD;
        dataProviderKey = LayouterKeys.SELECTED_NODES_KEY;
        layeringStrategy = LAYERING_STRATEGY_TOP;
        miriRaStrategy = EDGE_ROUTING_STRATEGY_ARC;

        compactSectors = false;

        smoothingPasses = 2;
        nodeSpacing = 25.0D;
        minBendAngle = 5.0D;
        nodeGap = 50.0D;

        setStageEnabled(true);
        setComponentLayouterEnabled(false);

        baseLayouter = new LayeringLayouter();

        baseLayouter.setLayerSpacing(150.0D);
        // The finder is created from the layouter's definitions and then set on it; layoutLayers
        // later reads its layers, so both must stay paired.
        centerNodeFinder = new CenterNodeFinder(baseLayouter.getDefinitions());
        baseLayouter.setCenterNodeFinder(centerNodeFinder);

        // Index i is returned for routing strategy i in selectChildLayouter; index 3 serves
        // same-layer edges and index 4 all other edges under strategy 5.
        childLayouters = new BendRouter[] { new SimpleBendRouter(), new OrthogonalBendRouter(), new ArcBendRouter(),
                new SectorBendRouter(1.0D), new SectorBendRouter() };
        // While verbose is set, every new instance flips the global Config.flag.
        if(debug) Config.flag = !Config.flag;
    }

    /**
     * Only the base layering layouter decides whether a graph can be laid out.
     */
    public boolean canLayoutCore(LayoutGraph graph) {
        return baseLayouter.canLayout(graph);
    }

    /**
     * Every temporary change made here is undone near the end: the port group maps, the node
     * sizes, the reversed edges, the sentinel map and the recorder.
     */
    public void doLayoutCore(LayoutGraph graph) {
        boolean debug = verbose;
        // An empty graph returns before any map is touched, so nothing needs restoring.
        if (graph.isEmpty()) {
            return;
        }

        // The port group maps stay off the graph for the whole layout and are set back at the end
        // only if they existed.
        DataMap srcGroups = graph.getDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
        graph.removeDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
        DataMap tgtGroups = graph.getDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY);
        graph.removeDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY);
        // Holds each node's original size while placeEdgeNodes has nodes enlarged; it must outlive
        // restoreNodeBounds and is disposed right after it.
        NodeMap nodeInfos = graph.getNodeMap();
        placeEdgeNodes(graph, nodeInfos);
        EdgeList borderEdges = null;
        NodeList centerNodes = findCenterNodes(graph);
        // Marking and edge reversal happen only with centres; without them borderEdges stays null
        // and the reversal loop below is skipped.
        if (!centerNodes.isEmpty()) {
            markCenterNodes(graph, centerNodes);
            borderEdges = collectEdgesToPlace(graph, centerNodes);
        }

        // The strategy is pushed to the base layouter on every call, so a change through the
        // setter takes effect on the next layout.
        baseLayouter.setLayeringStrategy(getLayeringStrategy());
        baseLayouter.layout(graph);

        // Needs the layers the finder collected during baseLayouter.layout, so it must come after
        // that call.
        layoutLayers(graph, centerNodeFinder.getLayers());
        layer: {
        if (borderEdges != null) {
            // Pops every edge that collectEdgesToPlace reversed; reversing its computed path first
            // keeps the route's points in travel order once the edge points its original way
            // again.
            do {
                if (borderEdges.isEmpty()) {
                    break;
                }
                Edge e = borderEdges.popEdge();
                EdgeRouteUtils.reversePath(graph.getEdgeLayout(e));
                graph.reverseEdge(e);
                if (debug) {
                    break layer;
                }
            } while (!debug);
        }
        // Removes the sentinel map that markCenterNodes set under the same strategy test.
        if (getLayeringStrategy() == LAYERING_STRATEGY_TOP) {
            graph.removeDataMap(CompactLayouter.sentinelKey);
        }
        }
        if (centerMapper != null) {
            centerMapper.release();
            centerMapper = null;
        }

        centerNodeFinder.update();
        // Sizes are restored around the centres the layout assigned, before the size map is
        // disposed.
        restoreNodeBounds(graph, nodeInfos);
        graph.disposeNodeMap(nodeInfos);


        if(srcGroups != null) {
            graph.setDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY, srcGroups);
        }


        if(tgtGroups != null) {
            graph.setDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY, tgtGroups);
        }
    }

    /**
     * Nodes are resized only when labels must be compacted or some node has a halo; placeEdgeNodes
     * and restoreNodeBounds both test this, so the answer must not change between the two calls.
     */
    private boolean requiresEdgeSpanning(LayoutGraph graph) {
        return compactChildren || NodeHalo.hasHalo(graph);
    }

    /**
     * For each node the halo bounds, joined with its label bounds when compactChildren is set,
     * become the node's temporary size around its unchanged centre, and the original size is kept
     * in nodeInfos.
     */
    private void placeEdgeNodes(LayoutGraph graph, NodeMap nodeInfos) {
        boolean debug = verbose;
        if (requiresEdgeSpanning(graph)) {
            NodeCursor nc = graph.nodeCursor();
            outer:
            do {
                if (!nc.ok()) {
                    return;
                }
                Node node = nc.node();
                Rectangle2 bounds = NodeHalo.getHaloBounds(graph, node);
                if (compactChildren) {
                    // Label layouts are joined one by one with unionBounds, which also copes with
                    // a null halo bound.
                    PortSource[] portLayouts = graph.getLabelLayouts(node);
                    int i = 0;
                    do {
                        if (i >= portLayouts.length) {
                            break;
                        }
                        bounds = unionBounds(bounds, portLayouts[i].getBounds());
                        ++i;
                        if (debug)
                            continue outer;
                    } while (!debug);
                }
                // The original size is stored before setNodeBounds overwrites it.
                nodeInfos.set(node, graph.getSize(node));
                setNodeBounds(node, bounds, graph);
                nc.next();
            } while (!debug);
        }
    }

    /**
     * Keeps the centre fixed and makes the size twice the larger distance from the centre to
     * either bound edge, rounded up: centre x 10 with bounds 0 to 30 gives w = 20 and width 40.
     * EPSILON keeps 20.00005 at 20 before rounding up, and 20.7 is rounded up to 21.
     */
    private static void setNodeBounds(Node node, Rectangle2 bounds, LayoutGraph graph) {
        Point2 center = graph.getCenter(node);
        double w = Math.max(center.getX() - bounds.getX(), bounds.getX() + bounds.width() - center.getX());
        double h = Math.max(center.getY() - bounds.getY(), bounds.getY() + bounds.height() - center.getY());
        graph.setSize(node, 2.0D * Math.ceil(w - EPSILON), 2.0D * Math.ceil(h - EPSILON));
        graph.setCenter(node, center);
    }

    /**
     * Gives every node its stored size back while keeping the centre the layout chose, so growing
     * and shrinking happen around the same point.
     */
    private void restoreNodeBounds(LayoutGraph graph, NodeMap nodeInfos) {
        boolean debug = verbose;
        if (requiresEdgeSpanning(graph)) {
            NodeCursor nc = graph.nodeCursor();
            do {
                if (!nc.ok()) {
                    return;
                }
                Node v = nc.node();
                Point2 center = graph.getCenter(v);
                graph.setSizeFrom(v, (NodeSize) nodeInfos.get(v));
                graph.setCenter(v, center);
                nc.next();
            } while (!debug);
        }
    }

    /**
     * Smallest rectangle holding both; when either argument is null the other is returned, and two
     * nulls give null. Example: (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
     */
    private Rectangle2 unionBounds(Rectangle2 r1, Rectangle2 r2) {
        if ((r1 != null) && (r2 != null)) {
            double x1 = Math.min(r1.getX(), r2.getX());
            double x2 = Math.max(r1.getX() + r1.width(), r2.getX() + r2.width());
            double y1 = Math.min(r1.getY(), r2.getY());
            double y2 = Math.max(r1.getY() + r1.height(), r2.getY() + r2.height());
            r1 = new Rectangle2(x1, y1, x2 - x1, y2 - y1);
        } else {
            r1 = r1 == null ? r2 : r1;
        }
        return r1;
    }

    /**
     * Returns either the nodes selected under CENTER_POLICY_FOURTH or one root per connected
     * component.
     */
    protected NodeList findCenterNodes(LayoutGraph graph) {
        boolean debug = verbose;
        NodeList centerNodes = new NodeList();
        if (centerNodePolicy == CENTER_POLICY_FOURTH) {
            // Under CENTER_POLICY_FOURTH the nodes whose value in the selection map is true become
            // the centres; a missing map or an empty selection falls back to the choice per
            // component.
            DataMap selectedNodes = graph.getDataMap(getDataProviderKey());
            boolean okk;
            selection: {
                if (selectedNodes != null) {
                    NodeCursor nc = graph.nodeCursor();
                    do {
                        if (!nc.ok()) {
                            break;
                        }
                        okk = selectedNodes.getBoolean(nc.node());
                        if (debug) {
                            break selection;
                        }
                        if (okk) {
                            centerNodes.add(nc.node());
                        }
                        nc.next();
                    } while (!debug);
                }
                // okk becomes true when no map exists or nothing was selected, which sends control
                // on to the component-wise choice.
                okk = centerNodes.isEmpty();
            }
            if (!okk) {
                return centerNodes;
            }
        }
        // Each node is labelled with its component number from 0 to ccCount - 1.
        NodeMap components = graph.getNodeMap();
        int ccCount = Connectivity.labelComponents(graph, components);
        if (ccCount > 1) {
            // The partition manager shows one component at a time, so selectRootNode sees only
            // that component's nodes and edges; restoreAll brings every node back once each
            // component has given its root. With three components the list ends with three roots
            // in component order.
            PartitionManager nc = new PartitionManager(graph, components);
            int i = 0;

            do {
                if (i >= ccCount) {
                    nc.restoreAll();
                    break;
                }
                // The boxed index matches the component label written by labelComponents.
                nc.showPartition(new Integer(i));
                centerNodes.add(selectRootNode(graph));
                ++i;
                if (debug) {
                    break;
                }
            } while (!debug);
            if (!debug) {
                graph.disposeNodeMap(components);
                return centerNodes;
            }
        }
        // A single component yields exactly one root.
        centerNodes.add(selectRootNode(graph));
        graph.disposeNodeMap(components);
        return centerNodes;
    }

    /**
     * All edges outside a spanning forest stay hidden only while the policy runs; the finally block
     * shows them again even if the selection throws. CENTER_POLICY_THIRD and CENTER_POLICY_FOURTH both
     * select by centre.
     */
    private Node selectRootNode(LayoutGraph graph) {
        Node root;
        boolean debug = verbose;
        // spanningEdges yields the edges of a spanning forest; subtracting them from a copy of all
        // edges leaves exactly the edges to hide and later reinsert.
        EdgeList chainEdges = TreeAlgorithms.spanningEdges(graph);
        EdgeList edges = new EdgeList(graph.edges());
        edges.removeAll(chainEdges);
        // every edge outside the spanning forest stays hidden while the root is chosen
        EdgeCursor ec = edges.edges();
        while (ec.ok()) {
            graph.hideEdge(ec.edge());
            ec.next();
            if (debug) {
                break;
            }
        }
        try {
            switch (centerNodePolicy) {
                case CENTER_POLICY_FIRST:
                    root = NodeSelector.selectDefault(graph);
                    break;
                case CENTER_POLICY_SECOND:
                    root = NodeSelector.selectByOrder(graph);
                    break;

                default:
                    root = NodeSelector.selectByCenter(graph);
                    break;
            }
        } finally {
            EdgeCursor ec5 = edges.edges();
            while (ec5.ok()) {
                graph.reInsertEdge(ec5.edge());
                ec5.next();
                if (debug) {
                    break;
                }
            }
        }

        return root;
    }

    /**
     * Tells the base layouter which nodes are centres in one of two ways: under strategy value 4
     * through a boolean map at the sentinel key, otherwise through a recorder fed with node ids.
     */
    private void markCenterNodes(LayoutGraph graph, List centerNodes) {
        boolean debug = verbose;
        if (getLayeringStrategy() == LAYERING_STRATEGY_TOP) {
            // The reader answers by a linear search of centerNodes, so each query costs time in
            // proportion to the number of centres.
            graph.setDataMap(CompactLayouter.sentinelKey, new AbstractDataReader() {
                public boolean getBoolean(Object node) {
                    return centerNodes.contains(node);
                }
            });
            if (!debug) {
                return;
            }
        }
        // Without a node id map the recorder is created but receives no entries.
        centerMapper = baseLayouter.createRecorder(graph);
        DataMap ids = graph.getDataMap(LayouterKeys.NODE_ID_KEY);
        if (ids != null) {
            // centerId ends as the first non-null id among the centres; centres without an id are
            // skipped.
            Object centerId = null;
            HashSet idSet = new HashSet(centerNodes.size());
            for (Object node : centerNodes) {
                Object id = ids.get(node);
                if (id == null) {
                    continue;
                }
                if (centerId == null) {
                    centerId = id;
                }
                idSet.add(id);
                if (debug) {
                    break;
                }
            }
            // Every node whose id is a centre id becomes an endpoint; every other node gets a
            // segment from the first centre's id to its own id.
            NodeCursor nc = graph.nodeCursor();
            do {
                if (!nc.ok())
                    break;
                Object id = ids.get(nc.node());
                if (idSet.contains(id)) {
                    centerMapper.addEndpoint(id);
                    if (debug) {
                        centerMapper.addSegment(centerId, id);
                    }
                } else {
                    centerMapper.addSegment(centerId, id);
                }
                nc.next();
            } while (!debug);
        }
    }

    /**
     * Edges whose source has a lower index than their target are collected, in reverse graph
     * order, then turned round in a second pass and returned. Edges between equal
     * indices stay.
     */
    private static EdgeList collectEdgesToPlace(Graph graph, NodeList centerNodes) {
        boolean debug = verbose;
        EdgeList borderEdges = new EdgeList();
        NodeMap bfsIndices = graph.getNodeMap();
        PathCollector.collectPaths(graph, centerNodes, bfsIndices);
        // edges leading outwards from the centers are turned round during the layering
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge edge = ec.edge();
            // Index 1 at the source and 2 at the target mark the edge; 2 to 1 and 2 to 2 do not.
            if (bfsIndices.getInt(edge.source()) < bfsIndices.getInt(edge.target())) {
                borderEdges.addFirst(edge);
            }
            ec.next();
            if (debug) {
                break;
            }
        }
        ec = borderEdges.edges();
        while (ec.ok()) {
            graph.reverseEdge(ec.edge());
            ec.next();
            if (debug) {
                return borderEdges;
            }
        }
        // The index map is disposed here; the caller owns the returned list and turns each edge
        // back after the layout.
        graph.disposeNodeMap(bfsIndices);
        return borderEdges;
    }

    /**
     * One radius pass gives the rings starting radii; each of the smoothingPasses rounds then
     * recomputes sector angles from those radii and radii from the new angles. With the default of
     * 2 the order is radii, angles, radii, angles, radii, and only then are nodes placed. The
     * wrapper map and edge chain set live only for this call.
     */
    private void layoutLayers(LayoutGraph graph, BendSite[] layers) {
        boolean debug = verbose;
        NodeMap nodeWrappers = graph.getNodeMap();
        EdgeSet edgeChains = graph.createEdgeSet();
        computeChildLayers(graph, layers, nodeWrappers, edgeChains);
        computeRadii(layers);
        int i = 0;

        do {
            if (i >= smoothingPasses) {
                placeNodes(graph, layers, nodeWrappers, edgeChains);
                graph.removeEdgeSet(edgeChains);
                graph.disposeNodeMap(nodeWrappers);
                return;
            }
            computeSectorAngles(layers);
            computeRadii(layers);
            ++i;
            if (debug) {
                return;
            }
        } while (!debug);
    }

    private void computeChildLayers(LayoutGraph graph, BendSite[] layers, NodeMap nodeWrappers, EdgeSet edgeChains) {
        boolean debug = verbose;
        // The first waypoint of layer 0 is the root of the waypoint tree.
        Waypoint root = (Waypoint) layers[0].firstPoint().getItem();
        int i = 0;

        do {
            if (i >= layers.length) {
                break;
            }
            BendSite layer = layers[i];
            for (ListCell cell = layer.firstPoint(); cell != null; cell = cell.next()) {
                Waypoint wp = (Waypoint) cell.getItem();
                if (wp instanceof NodeWaypoint) {
                    NodeWaypoint nwp = (NodeWaypoint) wp;
                    // A node waypoint's size is its diagonal plus distance, and each wrapper is
                    // registered so later steps can look it up by node.
                    nwp.size = getNodeRadius(graph, nwp.node());
                    nodeWrappers.set(nwp.node(), nwp);
                    // The layer offset ends as half the largest size on the layer; computeRadii
                    // adds the offsets of neighbouring layers to keep their rings apart.
                    layer.setOffset(Math.max(layer.getOffset(), nwp.size / 2.0D));
                }
                if (wp instanceof EdgeWaypoint) {
                    EdgeWaypoint ewp = (EdgeWaypoint) wp;
                    // Edge waypoints are gathered per edge in layer order, from inner to outer,
                    // into one chain.
                    Config chain = (Config) edgeChains.get(ewp.getEdge());
                    if (chain == null) {
                        chain = new Config();
                        edgeChains.set(ewp.getEdge(), chain);
                    }
                    chain.add(ewp);
                }
                if (debug) {
                    break;
                }
            }
            ++i;
        } while (!debug);

        // Order matters: assignChildren threads the chains it uses as parent links,
        // buildEdgeChains then links only chains whose first waypoint still has no parent, and
        // removeCrossings reorders the finished tree.
        assignChildren(graph, layers, nodeWrappers, edgeChains, root);
        buildEdgeChains(graph, nodeWrappers, edgeChains);
        removeCrossings(layers);
    }


    /**
     * Uses the full diagonal of the node, not half of it, plus distance: a 30 by 40 node with
     * distance 10 gives 60. A node of zero width and height counts as 1 plus distance.
     */
    protected double getNodeRadius(LayoutGraph graph, Node node) {
        double w = graph.getWidth(node);
        double h = graph.getHeight(node);
        double r;
        if ((w > 0.0D) || (h > 0.0D)) {
            r = Math.sqrt(w * w + h * h);
        } else {
            r = 1.0D;
        }
        r += getDistance();
        return r;
    }


    /**
     * Layers are processed from 1 outwards, so every possible parent on an inner layer already has
     * its wrapper and its place in the tree.
     */
    private void assignChildren(LayoutGraph graph, BendSite[] layers, NodeMap nodeWrappers, EdgeSet edgeChains, Waypoint root) {
        boolean debug = verbose;
        int i = 1;

        do {
            if (i >= layers.length) {
                return;
            }
            ListCell cell = layers[i].firstPoint();
            while (cell != null) {
                Waypoint wp = (Waypoint) cell.getItem();
                if (wp instanceof NodeWaypoint) {
                    NodeWaypoint nwp = (NodeWaypoint) wp;
                    Node node = nwp.node();
                    Point2 pos = graph.getCenter(node);
                    Waypoint source = root;
                    Edge sourceEdge = null;
                    double minDist = Double.MAX_VALUE;
                    // the parent is the nearest neighbour on an inner layer
                    EdgeCursor ec = node.edges();
                    while (ec.ok()) {
                        Edge e = ec.edge();
                        Node opposite = e.opposite(node);
                        NodeWaypoint owp = (NodeWaypoint) nodeWrappers.get(opposite);
                        // Every neighbour must have a wrapper, as computeChildLayers registers one
                        // per node waypoint; only neighbours with a smaller layer index qualify as
                        // parent.
                        if (owp.index < nwp.index) {
                            Point2 opos = graph.getCenter(opposite);
                            double dx = pos.x - opos.x;
                            double dy = pos.y - opos.y;
                            // Squared distances order the candidates the same way as real
                            // distances and avoid the square root.
                            double d = dx * dx + dy * dy;
                            if (d < minDist) {
                                source = owp;
                                minDist = d;
                                sourceEdge = e;
                            }
                        }
                        ec.next();
                    }
                    // A parent more than one layer in is reached through the chain of the
                    // connecting edge: for a node on layer 3 whose parent sits on layer 1, the
                    // edge's waypoint on layer 2 becomes the node's parent and the child of the
                    // layer 1 node.
                    if (nwp.index - source.index > 1 && sourceEdge != null) {
                        Config chain = (Config) edgeChains.get(sourceEdge);
                        Waypoint parent = source;
                        Iterator it = chain.iterator();
                        while (it.hasNext()) {
                            EdgeWaypoint ewp = (EdgeWaypoint) it.next();
                            parent.addChild(ewp);
                            ewp.parent = parent;
                            parent = ewp;
                        }
                        nwp.parent = parent;
                        parent.addChild(nwp);
                    } else {
                        nwp.parent = source;
                        source.addChild(nwp);
                    }
                }
                cell = cell.next();
                if (debug) {
                    break;
                }
            }

            ++i;
            if (debug) {
                return;
            }
        } while (!debug);

    }

    /**
     * Links the chains of edges not used as parent links: each waypoint is passed to updateChild
     * on the waypoint before it, starting at the endpoint with the lower layer index and ending
     * with the other endpoint.
     */
    private void buildEdgeChains(LayoutGraph graph, NodeMap nodeWrappers, EdgeSet edgeChains) {
        boolean debug = verbose;
        EdgeCursor ec = graph.edges();
        do {
            if (!ec.ok()) {
                break;
            }
            Edge edge = ec.edge();
            Config chain = (Config) edgeChains.get(edge);
            // A chain whose first waypoint already has a parent was threaded in assignChildren and
            // is left alone.
            if ((chain != null) && (((EdgeWaypoint) chain.getFirst()).parent == null)) {
                NodeWaypoint wp1 = (NodeWaypoint) nodeWrappers.get(edge.target());
                NodeWaypoint wp2 = (NodeWaypoint) nodeWrappers.get(edge.source());
                Waypoint upper = wp1.index < wp2.index ? wp1 : wp2;
                NodeWaypoint lower = wp1.index < wp2.index ? wp2 : wp1;
                Waypoint child = upper;
                ListCell cell = chain.firstCell();
                while (cell != null) {
                    EdgeWaypoint wp = (EdgeWaypoint) cell.getItem();
                    wp.parent = child;
                    child.updateChild(wp);
                    child = wp;
                    cell = cell.next();
                    if (debug) {
                        break;
                    }
                }
                child.updateChild(lower);
            }
            ec.next();
        } while (!debug);


    }


    /**
     * Per layer from 1 outwards, compares each fixed waypoint with the last fixed one before it
     * (best). When their children overlap in order, the children in the overlap are regrouped so
     * each parent keeps a contiguous run, and the walk may step back to recheck earlier sectors.
     */
    private void removeCrossings(BendSite[] layers) {
        boolean debug = verbose;
        ((Waypoint) layers[0].firstPoint().getItem()).refresh();
        // Layer 0 is only refreshed above; the scan starts at layer 1.
        int i = 1;

        while (i < layers.length) {
            BendSite site = layers[i];
            ListCell bestCell = null;
            Waypoint best = null;
            // -1 marks that no fixed waypoint has been seen yet on this layer; both values are set
            // from best's first and last child orders whenever best changes.
            int leftShift = -1;
            int rightShift = -1;
            ListCell cell = site.firstPoint();
            while (cell != null) {
                Waypoint wp = (Waypoint) cell.getItem();
                if (wp.isFixed()) {
                    wp.refresh();
                    ListCell newBestCell = cell;
                    ListCell next = cell.next();
                    if (best != null) {
                        // Relies on every fixed waypoint having at least one child.
                        int minOrder = ((Waypoint) wp.children.getFirst()).order;
                        // the child sectors of best and wp overlap
                        if (rightShift > minOrder) {
                            // nested means wp's first child comes before best's first child.
                            boolean nested = minOrder < leftShift;
                            Config shiftChildren = new Config();
                            int shiftRight = 0;
                            // Takes best's children from the end backwards while their order
                            // exceeds minOrder; shiftRight counts them.
                            for (ListCell auxCell = best.children.lastCell(); auxCell != null; auxCell = auxCell.previous()) {
                                Waypoint cwp = (Waypoint) auxCell.getItem();
                                if (cwp.order <= minOrder) {
                                    break;
                                }
                                shiftChildren.addFirst(cwp);
                                ++shiftRight;
                            }
                            // Adds wp's children from the start while their order is below
                            // rightShift.
                            for (ListCell auxCell = wp.children.firstCell(); auxCell != null; auxCell = auxCell.next()) {
                                Waypoint cwp = (Waypoint) auxCell.getItem();
                                if (cwp.order >= rightShift) {
                                    break;
                                }
                                shiftChildren.addLast(cwp);
                            }

                            // Sorting by order interleaves the children of both parents by order
                            // value.
                            shiftChildren.sort(new Comparator() {
                                public int compare(Object a, Object b) {
                                    Waypoint wa = (Waypoint) a;
                                    Waypoint wb = (Waypoint) b;
                                    int diff = wa.order - wb.order;
                                    return diff < 0 ? -1 : diff > 0 ? 1 : 0;
                                }
                            });

                            // centered is the midpoint of the overlap: rightShift 7 and minOrder 2
                            // give 4.5.
                            double centered = (rightShift + minOrder) / 2.0D;
                            int splitOrder = Integer.MAX_VALUE;
                            int bestBalance = Integer.MAX_VALUE;
                            double bestDistance = Double.MAX_VALUE;
                            int ownCount = 0;
                            int otherCount = shiftRight;
                            // choose the split that balances the children of both sectors
                            for (ListCell auxCell = shiftChildren.firstCell(); auxCell != null; auxCell = auxCell.next()) {
                                Waypoint awp = (Waypoint) auxCell.getItem();
                                if (awp.parent == wp) {
                                    int balance = Math.abs(otherCount - ownCount);
                                    if (balance < bestBalance || balance == bestBalance
                                            && Math.abs(awp.order - centered) < bestDistance) {
                                        splitOrder = awp.order;
                                        bestBalance = balance;
                                        bestDistance = Math.abs(awp.order - centered);
                                    }
                                    ++ownCount;
                                } else {
                                    --otherCount;
                                }
                            }
                            // If no child of wp is in the list, bestBalance is still
                            // Integer.MAX_VALUE and splitOrder becomes rightShift + 1, so every
                            // collected child goes to best.
                            if (bestBalance > ownCount) {
                                splitOrder = rightShift + 1;
                            }

                            // Example: best has children of order 1, 3, 5, 7 and wp of order 4, 6,
                            // 9, so the list is 4, 5, 6, 7 with centered 5.5; the split at 6
                            // balances best's 7 against wp's 4, so 4 moves to best and 7 to wp,
                            // leaving best 1, 3, 4, 5 and wp 6, 7, 9.
                            for (ListCell auxCell = shiftChildren.firstCell(); auxCell != null; auxCell = auxCell.next()) {
                                Waypoint awp = (Waypoint) auxCell.getItem();
                                if (awp.order < splitOrder && awp.parent != best) {
                                    wp.children.remove(awp);
                                    if (wp instanceof EdgeWaypoint) {
                                        wp.updateChild(awp);
                                    }
                                    best.addChild(awp);
                                    awp.parent = best;
                                } else if (awp.order >= splitOrder && awp.parent != wp) {
                                    best.children.remove(awp);
                                    if (best instanceof EdgeWaypoint) {
                                        best.updateChild(awp);
                                    }
                                    wp.addChild(awp);
                                    awp.parent = wp;
                                }
                            }

                            // A non-fixed edge waypoint as best or wp is detached upwards: each is
                            // removed from its parent's children and passed to updateChild there,
                            // climbing until a node waypoint or a fixed waypoint is reached.
                            if (best instanceof EdgeWaypoint && !best.isFixed()) {
                                Waypoint awp = best;
                                Waypoint bwp = best.parent;
                                do {
                                    bwp.children.remove(awp);
                                    bwp.updateChild(awp);
                                    awp = bwp;
                                    bwp = bwp.parent;
                                } while (awp instanceof EdgeWaypoint && !awp.isFixed());
                            }

                            if (wp instanceof EdgeWaypoint && !wp.isFixed()) {
                                Waypoint awp = wp;
                                Waypoint bwp = wp.parent;
                                do {
                                    bwp.children.remove(awp);
                                    bwp.updateChild(awp);
                                    awp = bwp;
                                    bwp = bwp.parent;
                                } while (awp instanceof EdgeWaypoint && !awp.isFixed());
                            }

                            best.refresh();
                            wp.refresh();
                            // After regrouping nested sectors, the nearest fixed waypoint before
                            // bestCell becomes best and the walk resumes at bestCell or cell, so
                            // the changed sectors are compared with their left neighbour again.
                            if (nested) {
                                ListCell lastFixed = null;
                                for (ListCell lastCell = bestCell.previous(); lastCell != null; lastCell = lastCell.previous()) {
                                    if (((Waypoint) lastCell.getItem()).isFixed()) {
                                        lastFixed = lastCell;
                                        break;
                                    }
                                }

                                if (lastFixed != null) {
                                    newBestCell = lastFixed;
                                    next = best.isFixed() ? bestCell : cell;
                                } else if (!wp.isFixed()) {
                                    newBestCell = bestCell;
                                }
                            } else if (!wp.isFixed()) {
                                newBestCell = bestCell;
                            }
                        }
                    }

                    // leftShift and rightShift are refreshed only when best changes, and the
                    // overlap test depends on them.
                    if (newBestCell != bestCell) {
                        bestCell = newBestCell;
                        best = (Waypoint) newBestCell.getItem();
                        leftShift = ((Waypoint) best.children.getFirst()).order;
                        rightShift = ((Waypoint) best.children.getLast()).order;
                    }
                    cell = next;
                    if (!debug) {
                        continue;
                    }
                }

                // Waypoints that are not fixed are passed over.
                cell = cell.next();
                if (debug) {
                    break;
                }
            }

            ++i;
            if (debug) {
                return;
            }
        }


    }

    /**
     * The root gets the full circle from angle 0; the outer-to-inner pass sizes each waypoint and
     * sums its children's needs into the parent, and the inner-to-outer pass turns those needs
     * into positions and spans.
     */
    private void computeSectorAngles(BendSite[] layers) {
        boolean debug = verbose;
        resetAngles(layers);
        Waypoint wp1 = (Waypoint) layers[0].firstPoint().getItem();
        wp1.position = 0.0D;
        wp1.span = TWO_PI;
        wp1.maxSpan = TWO_PI;

        // outer layers first: minimal and maximal span of every waypoint
        for (int i = layers.length - 1; i > 0; i--) {
            double r1 = layers[i].getPosition();
            double r2 = i < layers.length - 1 ? layers[i + 1].getPosition() : r1;
            // Degrees to radians: 180 gives π.
            double sector = getChildSectorSize() / 180.0D * Math.PI;
            // With a π sector, r1 = 100 and r2 = 200 this is π - 2·asin(0.5) = 2π/3; on the
            // outermost layer r2 equals r1 and, for sectors up to 180 degrees, it is 0.
            double extraSpan = sector - 2.0D * Math.asin(r1 / r2 * Math.sin(sector / 2.0D));
            ListCell cell = layers[i].firstPoint();
            while (cell != null) {
                Waypoint wp2 = (Waypoint) cell.getItem();
                // minSpan starts as the angle the waypoint's size covers on its ring: size 60 on
                // radius 300 gives 0.2 radians.
                wp2.minSpan = wp2.size / r1;
                wp2.maxSpan = wp2.minSpan;
                // A waypoint with children may grow up to extraSpan, and must be wide enough that
                // its children's summed arc fits on the next ring.
                if (wp2.totalWeight > 0.0D) {
                    wp2.maxSpan = Math.max(extraSpan, wp2.minSpan);
                    double normSum = wp2.totalWeight / r2;
                    wp2.minSpan = Math.max(wp2.minSpan, normSum);
                }
                if (wp2.parent != null) {
                    // Adds the child's minimal arc length on its own ring to the parent's weight;
                    // layers are visited from outside in, so a parent's weight is complete before
                    // its own layer is processed.
                    wp2.parent.totalWeight += layers[i].getPosition() * wp2.minSpan;
                }
                cell = cell.next();
                if (debug) {
                    break;
                }
            }
            if (debug) {
                break;
            }
        }

        // inner layers first: share each sector among the children
        for (int i = 0; i < layers.length; i++) {
            double r = layers[i].getPosition();
            double spanSum_2 = i < layers.length - 1 ? layers[i + 1].getPosition() : r;
            ListCell cell = layers[i].firstPoint();
            while (cell != null) {
                Waypoint wp = (Waypoint) cell.getItem();
                if (wp.isFixed()) {
                    // needed is the summed minSpan of the children, because each weight term was a
                    // child's minSpan times this same next radius.
                    double needed = wp.totalWeight / spanSum_2;
                    // When the span exceeds maxSpan, only maxSpan is used and diff centres it
                    // within the span.
                    double diff = Math.max(0.0D, (wp.span - wp.maxSpan) / 2.0D);
                    double theta = Math.min(wp.span, wp.maxSpan) / needed;
                    double angle = wp.position + diff;
                    // theta at most 1 means too little room: children keep their order and are all
                    // shrunk by the same factor, back to back.
                    if (theta <= 1.0D) {
                        for (ListCell cell2 = wp.children.firstCell(); cell2 != null; cell2 = cell2.next()) {
                            Waypoint child = (Waypoint) cell2.getItem();
                            child.position = angle;
                            double span = child.minSpan * theta;
                            child.span = span;
                            angle += span;
                        }
                    } else {
                        // With room to spare, children are sized largest minSpan first; a child
                        // capped at maxSpan gives back its share, and theta is recomputed from the
                        // remaining free angle and weight so the rest may grow. Math.max(1,
                        // weight) keeps the divisor from reaching zero.
                        Config sorted = new Config(wp.children);
                        sorted.sort(new Comparator() {
                            public int compare(Object a, Object b) {
                                Waypoint wa = (Waypoint) a;
                                Waypoint wb = (Waypoint) b;
                                double diff = wa.minSpan - wb.minSpan;
                                return diff > 0.0D ? -1 : diff < 0.0D ? 1 : 0;
                            }
                        });
                        double free = wp.span;
                        double weight = wp.totalWeight;
                        for (ListCell cell_2 = sorted.firstCell(); cell_2 != null; cell_2 = cell_2.next()) {
                            Waypoint child = (Waypoint) cell_2.getItem();
                            weight -= child.minSpan * spanSum_2;
                            double span = child.minSpan * theta;
                            if (span > child.maxSpan) {
                                span = child.maxSpan;
                                free -= span;
                                theta = free * spanSum_2 / Math.max(1.0D, weight);
                            } else {
                                free -= span;
                            }
                            child.span = span;
                        }

                        // Leftover angle is split into equal gaps on both sides of each child:
                        // span 1.0 with two children of 0.3 leaves 0.4, a gap of 0.1, and starts
                        // at position + 0.1 and position + 0.6.
                        double gap = free / (2 * wp.children.size());
                        double pos = wp.position;
                        for (ListCell cell_2_0 = wp.children.firstCell(); cell_2_0 != null; cell_2_0 = cell_2_0.next()) {
                            Waypoint child = (Waypoint) cell_2_0.getItem();
                            double start = pos + gap;
                            child.position = start;
                            pos = start + (gap + child.span);
                        }
                    }
                }
                cell = cell.next();
                if (debug) {
                    break;
                }
            }
            if (debug) {
                return;
            }
        }

    }

    /**
     * Calls resetSpan on every waypoint of every layer, so each angle pass starts from fresh
     * values.
     */
    private void resetAngles(BendSite[] layers) {
        boolean debug = verbose;
        int i = 0;

        do {
            if (i >= layers.length) {
                return;
            }
            ListCell cell = layers[i].firstPoint();
            do {
                if (cell == null) {
                    break;
                }
                Waypoint wp = (Waypoint) cell.getItem();
                wp.resetSpan();
                cell = cell.next();
            } while (!debug);
            ++i;
        } while (!debug);

    }

    /**
     * Walks from the inner ring outwards; a layer's radius is the larger of its step from the
     * previous ring and the lower bound the previous layer wrote for it.
     */
    private void computeRadii(BendSite[] layers) {
        boolean debug = verbose;
        int i = 0;

        do {
            if (i >= layers.length) {
                return;
            }
            double r1 = layers[i].getPosition();
            if (i > 0) {
                // Step example: layerDistance 100, spacing 25, offsets 30 and 40 and nodeGap 50
                // give max(100, 30 + 40 + 50) = 120.
                double dr = Math.max(getLayerDistance(), getSpacing());
                dr = Math.max(dr, layers[i - 1].getOffset() + layers[i].getOffset() + nodeGap);
                r1 = Math.max(r1, layers[i - 1].getPosition() + dr);
            }
            r1 = roundToSpacing(r1);
            layers[i].setPosition(r1);
            if (i < layers.length - 1) {
                // Starting floor for the next ring: with r1 = 100 and spacing 25 this rounds back
                // to 100.
                double r2 = roundToSpacing(r1 + EPSILON);
                ListCell cell = layers[i].firstPoint();
                while (cell != null) {
                    Waypoint wp = (Waypoint) cell.getItem();
                    if (wp.isFixed()) {
                        double sum = 0.0D;
                        ListCell cell2 = wp.children.firstCell();
                        while (cell2 != null) {
                            Waypoint node = (Waypoint) cell2.getItem();
                            sum += node.size;
                            if (node.span > 0.0D) {
                                // A child covering angle span needs radius size / span for its
                                // size to fit that angle.
                                r2 = Math.max(r2, node.size / node.span);
                            }
                            cell2 = cell2.next();
                            if (debug) {
                                break;
                            }
                        }
                        // The fixed waypoint's children, of summed size sum, also need a ring wide
                        // enough for sectorSpanRadius and for sum / wp.span.
                        r2 = Math.max(r2, sectorSpanRadius(r1, sum));
                        if (wp.span > 0.0D) {
                            r2 = Math.max(r2, sum / wp.span);
                        }
                    }
                    cell = cell.next();
                    if (debug) {
                        break;
                    }
                }
                // Overwrites whatever radius an earlier pass gave the next layer, so each pass
                // recomputes all outer radii from layer 0's radius.
                layers[i + 1].setPosition(r2);
            }
            ++i;
        } while (!debug);

    }

    /**
     * Rounds up to the next multiple of spacing, with EPSILON keeping values a hair above a
     * multiple on it: with spacing 25, 101 gives 125 and 100.001 gives 100; spacing 0 returns r
     * unchanged.
     */
    private double roundToSpacing(double r) {
        double spacing = getSpacing();
        if (spacing > 0.0D) {
            r = Math.ceil(r / spacing - EPSILON) * spacing;
        }
        return r;
    }

    /**
     * Radius at which children of summed size n fit: 0 for n = 0, n / 2π when r is near zero or
     * the sector is the full circle, and otherwise n divided by a span found by Newton iteration.
     */
    private double sectorSpanRadius(double r, double n) {
        boolean debug = verbose;
        if (n == 0.0D) {
            return 0.0D;
        }
        if ((r < EPSILON) || (getChildSectorSize() + EPSILON > 360.0D)) {
            return n / TWO_PI;
        }
        // Half the child sector in radians: 180 degrees gives π/2.
        double childSpan = getChildSectorSize() * 3.141592653589793D / 360.0D;
        double ratio = Math.sin(childSpan) / n;
        // Starting estimate for the span before the iteration refines it.
        double span = n / (r + n / (childSpan + Math.sin(childSpan)));
        double lastDiff = Double.MAX_VALUE;
        // Newton iteration for the span of the sector
        do {
            double newSpan = iterateSpan(r, childSpan, ratio, span);
            double diff = Math.abs(span - newSpan);
            // Stops once a step changes the span no less than the step before, keeping the last
            // span; a change below EPSILON also ends it.
            if (diff >= lastDiff) {
                break;
            }
            if (diff < EPSILON){
                span = newSpan;
                if (!debug) {
                    break;
                }
            }
            span = newSpan;
            lastDiff = diff;
        } while (!debug);

        return n / span;
    }

    /**
     * One Newton step for f(s) = sin(sector - s/2) - r·ratio·s: since f'(s) = -cos(sector - s/2)/2
     * - r·ratio, s - f/f' is the expression returned.
     */
    private double iterateSpan(double r, double sector, double ratio, double span) {
        double alpha = sector - span / 2.0D;
        return span + (Math.sin(alpha) - r * ratio * span) / (Math.cos(alpha) / 2.0D + ratio * r);
    }

    /**
     * Node waypoints get their centres and zero-span edge waypoints are spread out with resetEdge
     * before arrangeLayers routes the edges through these positions.
     */
    private void placeNodes(LayoutGraph graph, BendSite[] layers, NodeMap nodeWrappers, EdgeSet edgeChains) {
        boolean debug = verbose;
        // May be null, in which case setNodeInfo only moves the nodes.
        DataMap infos = graph.getDataMap(NODE_INFO_KEY);

        for (int i = 0; i < layers.length; i++) {
            BendSite layer = layers[i];
            for (ListCell cell = layer.firstPoint(); cell != null; cell = cell.next()) {
                Waypoint wp = (Waypoint) cell.getItem();
                if (wp instanceof NodeWaypoint) {
                    NodeWaypoint nwp = (NodeWaypoint) wp;
                    setNodeInfo(graph, layers, nwp, infos);
                }
                if ((wp instanceof EdgeWaypoint) && (wp.span == 0.0D)) {
                    resetEdge(layers, cell);
                }
                if (debug) {
                    break;
                }
            }
            if (debug) {
                break;
            }
        }
        arrangeLayers(graph, layers, nodeWrappers, edgeChains);
    }


    private void setNodeInfo(LayoutGraph graph, BendSite[] layers, NodeWaypoint nwp, DataMap infos) {
        Node node = nwp.node();
        double radius = layers[nwp.index].getPosition();
        // toPoint measures angles from the positive y axis: radius 100 at angle π/2 gives (100,
        // 0).
        Point2 center = Vector2D.toPoint(radius, nwp.centerAngle());
        graph.setCenter(node, center);
        if (infos != null) {
            NodeInfo ni = (NodeInfo) infos.get(node);
            if (ni != null) {
                ni.layer = nwp.index;
                ni.radius = radius;
                ni.center = center;
                // The stored angle is the waypoint's start position in degrees minus 90: a start
                // of π gives 90.
                ni.angle = GeometryUtils.toDegrees(nwp.position) - 90.0D;
                ni.sectorSize = GeometryUtils.toDegrees(nwp.span);
            }
        }
    }

    /**
     * Places the zero-span edge waypoint of cell, and the zero-span waypoints next to it, inside
     * the free arc between the nearest waypoints with a positive span on the same ring; the ring
     * needs at least one such waypoint.
     */
    private void resetEdge(BendSite[] layers, ListCell cell) {
        boolean debug = verbose;
        EdgeWaypoint ewp = (EdgeWaypoint) cell.getItem();
        ewp.placeOn(layers);
        BendSite layer = layers[ewp.index];
        double radius = layers[ewp.index].getPosition();
        ListCell cellBefore = null;
        ListCell cellAfter = null;
        // Counts the zero-span waypoints in the run, the one in cell included.
        int edgeNodeIndex = 1;
        // nearest waypoints with a span on both sides, counting the empty ones in between
        for (ListCell p = layer.previousCircular(cell); p != null && p != cell; p = layer.previousCircular(p)) {
            Waypoint pwp = (Waypoint) p.getItem();
            if (pwp.span > 0.0D) {
                cellBefore = p;
                break;
            }
            if ((pwp instanceof EdgeWaypoint)) {
                ((EdgeWaypoint) pwp).placeOn(layers);
            }

            ++edgeNodeIndex;
        }
        for (ListCell p = layer.nextCircular(cell); p != null && p != cell; p = layer.nextCircular(p)) {
            Waypoint pwp = (Waypoint) p.getItem();
            if (pwp.span > 0.0D) {
                cellAfter = p;
                break;
            }
            if ((pwp instanceof EdgeWaypoint)) {
                ((EdgeWaypoint) pwp).placeOn(layers);
            }

            ++edgeNodeIndex;
        }

        Waypoint wp1 = (Waypoint) cellBefore.getItem();
        Waypoint wp2 = (Waypoint) cellAfter.getItem();

        // step is the angle half of nodeGap covers at this radius: nodeGap 50 at radius 250 gives
        // 0.1. Node neighbours keep half their size as clearance, edge neighbours keep step.
        double step = nodeGap / (2.0D * radius);
        double left = (wp1 instanceof NodeWaypoint) ? wp1.size / (2.0D * radius) : step;
        double right = (wp2 instanceof NodeWaypoint) ? wp2.size / (2.0D * radius) : step;
        // With a single spanned waypoint on the ring, the whole circle around it is free.
        double span = wp1 == wp2 ? TWO_PI : Vector2D.angleDifference(wp1.centerAngle(), wp2.centerAngle(), true);
        double startAngle;
        double endAngle;
        // If the clearances overlap, start and end collapse to one angle that splits the
        // shortfall: left 0.2, right 0.2 and span 0.3 give start = end = wp1's angle + 0.15.
        if (span < left + right) {
            endAngle = startAngle = wp1.centerAngle() + left - (left + right - span) / 2.0D;
            if (debug) {
                startAngle = wp1.centerAngle() + left;
                endAngle = wp2.centerAngle() - right;
            }
        } else {
            startAngle = wp1.centerAngle() + left;
            endAngle = wp2.centerAngle() - right;
        }
        double availableSpan = Vector2D.angleDifference(startAngle, endAngle, true);
        // step shrinks so the gaps between waypoints fit: 5 waypoints in 0.2 radians give step
        // 0.05.
        if ((edgeNodeIndex > 1) && (availableSpan < step * (edgeNodeIndex - 1))) {
            step = availableSpan / (edgeNodeIndex - 1);
        }
        ListCell cellFromStart = layer.nextCircular(cellBefore);
        ListCell cellFromEnd = layer.previousCircular(cellAfter);
        int n = edgeNodeIndex;

        // place the waypoints alternately from both ends of the free span
        while (n > 0) {
            EdgeWaypoint ewp1 = (EdgeWaypoint) cellFromStart.getItem();
            double pos1 = ewp1.start();
            if (availableSpan < 0.0D) {
                availableSpan = 0.0D;
                endAngle = startAngle;
            }
            // The last waypoint keeps its own start angle if that lies in the remaining range, and
            // otherwise goes to the nearer end.
            if (n == 1) {
                double angle;
                if (Vector2D.isBetween(startAngle, pos1, endAngle)) {
                    angle = pos1;
                } else if (Vector2D.angleDifference(endAngle, pos1, true) < Vector2D
                        .angleDifference(pos1, startAngle, true)) {
                    angle = endAngle;
                    if (debug) {
                        angle = startAngle;
                    }
                } else {
                    angle = startAngle;
                }
                // Each placed waypoint gets the tiny span EPSILON centred on its angle.
                ewp1.position = angle - EPSILON / 2.0D;
                ewp1.span = EPSILON;
                if (!debug) {
                    return;
                }
            }
            // delta is an equal share of the room left after the step gaps; et sits in the middle
            // of the arc outside the range, so an angle between et and st lies on the start side,
            // up to st.
            double avail = Math.max(0.0D, availableSpan - (n - 1) * step);
            double delta = avail / n;
            double st = Vector2D.normalizeAngle(startAngle + delta);
            double et = Vector2D.normalizeAngle(
                    startAngle - (Vector2D.angleDifference(endAngle, startAngle, true) / 2.0D + EPSILON));
            // ewp1 keeps its own angle when it falls between startAngle and st, else it is pulled
            // to startAngle; the start then moves on by step.
            if (Vector2D.isBetween(et, pos1, st)) {
                double angle = Vector2D.isBetween(startAngle, pos1, st) ? pos1 : startAngle;
                ewp1.position = angle - EPSILON / 2.0D;
                ewp1.span = EPSILON;
                double sp = Vector2D.normalizeAngle(angle + step);
                availableSpan -= Vector2D.angleDifference(startAngle, sp, true);
                startAngle = sp;
                n--;
                cellFromStart = layer.nextCircular(cellFromStart);
                if (!debug)
                    continue;
            }
            // Otherwise the nearer of st and startAngle is its candidate, with the angular
            // distance to it in angle1.
            double d1 = Vector2D.angleDifference(st, pos1, true);
            double d2 = Vector2D.angleDifference(pos1, startAngle, true);
            double angle1;
            double angle2;
            if (d1 < d2) {
                angle1 = d1;
                angle2 = st;
                if (debug) {
                    angle1 = d2;
                    angle2 = startAngle;
                }
            } else {
                angle1 = d2;
                angle2 = startAngle;
            }

            EdgeWaypoint ewp2 = (EdgeWaypoint) cellFromEnd.getItem();
            double pos2 = ewp2.start();
            double ex = Vector2D.normalizeAngle(endAngle - delta);
            // The same test from the end side for ewp2, with ex mirroring st.
            if (Vector2D.isBetween(ex, pos2, et + 2.0D * EPSILON)) {
                double angle = Vector2D.isBetween(ex, pos2, endAngle) ? pos2 : endAngle;
                ewp2.position = angle - EPSILON / 2.0D;
                ewp2.span = EPSILON;
                double sp = Vector2D.normalizeAngle(angle - step);
                availableSpan -= Vector2D.angleDifference(sp, endAngle, true);
                endAngle = sp;
                n--;
                cellFromEnd = layer.previousCircular(cellFromEnd);
                if (!debug)
                    continue;
            }
            double d3 = Vector2D.angleDifference(pos2, ex, true);
            double d4 = Vector2D.angleDifference(endAngle, pos2, true);
            double angle3;
            double angle4;
            if (d3 < d4) {
                angle3 = d3;
                angle4 = ex;
                if (debug) {
                    angle3 = d4;
                    angle4 = endAngle;
                }
            } else {
                angle3 = d4;
                angle4 = endAngle;
            }

            // Whichever of the two candidates needs the smaller move is placed, and that side's
            // bound advances by step.
            if (angle1 < angle3) {
                ewp1.position = angle2 - EPSILON / 2.0D;
                ewp1.span = EPSILON;
                double sp = Vector2D.normalizeAngle(angle2 + step);
                availableSpan -= Vector2D.angleDifference(startAngle, sp, true);
                startAngle = sp;
                n--;
                cellFromStart = layer.nextCircular(cellFromStart);
                if (!debug)
                    continue;
            }
            ewp2.position = angle4 - EPSILON / 2.0D;
            ewp2.span = EPSILON;
            double sp = Vector2D.normalizeAngle(angle4 - step);
            availableSpan -= Vector2D.angleDifference(sp, endAngle, true);
            endAngle = sp;
            n--;
            cellFromEnd = layer.previousCircular(cellFromEnd);
            if (debug)
                break;
        }

    }

    /**
     * Each route runs from the wrapper of the edge's source through the chain to the wrapper of
     * its target. Chains run inner to outer, so one is reversed when source lies on
     * the outer layer. Router settings are applied per edge because the routers are shared by all
     * edges.
     */
    private void arrangeLayers(LayoutGraph graph, BendSite layers[], NodeMap nodeWrappers, EdgeSet edgeChains) {
        boolean debug = verbose;
        // Deadline attached to the graph, or a default one.
        Deadline d = Deadline.getOrDefault(graph);
        int i = RESET_INTERVAL;
        EdgeCursor ec = graph.edges();
        for (; ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            EdgeRouteUtils.resetEdge(graph, edge);
            if (i-- == 0) {
                d.isExpired();
                i = RESET_INTERVAL;
            }
            Config route = new Config();
            NodeWaypoint source = (NodeWaypoint) nodeWrappers.get(edge.source());
            NodeWaypoint target = (NodeWaypoint) nodeWrappers.get(edge.target());
            Config chain = (Config) edgeChains.get(edge);
            route.add(source);
            if (chain != null) {
                if (source.index < target.index) {
                    route.addAll(chain);
                } else {
                    for (ListCell cell = chain.lastCell(); cell != null; cell = cell.previous()) {
                        route.add(cell.getItem());
                    }
                }
            }
            route.add(target);
            // Under strategy 5, same-layer edges get a different router from the others.
            BendRouter layouter = selectChildLayouter(source.index == target.index, getMiriRaStrategy());
            if ((layouter instanceof AbstractBendRouter)) {
                ((AbstractBendRouter) layouter).setEnabled(compactSectors);
                ((AbstractBendRouter) layouter).setBendDistance(nodeSpacing);
                ((AbstractBendRouter) layouter).setMinimalBendAngle(minBendAngle);
            }
            List path = layouter.route(route, layers);
            Iterator it;
            // An empty route leaves the edge as EdgeRouteUtils.resetEdge left it.
            if (!path.isEmpty()) {
                LayoutPath edgeLayout = graph.getEdgeLayout(edge);
                for (it = path.iterator(); it.hasNext();) {
                    Point2 pt = (Point2) it.next();
                    edgeLayout.setPosition(pt.getX(), pt.getY());
                }
            }
            if (debug) {
                break;
            }
        }

    }

    /**
     * Strategies 0 to 4 pick the router at that index whatever the layers; the case labels are
     * simply the constants holding those numbers. Other values, such as 5, give childLayouters[3]
     * for same-layer edges and childLayouters[4] otherwise.
     */
    private BendRouter selectChildLayouter(boolean onSameLayer, byte strategy) {
        switch (strategy) {
            case CENTER_POLICY_FIRST:
            case CENTER_POLICY_SECOND:
            case CENTER_POLICY_THIRD:
            case CENTER_POLICY_FOURTH:
            case LAYERING_STRATEGY_ROOT_BFS:
                return childLayouters[strategy];
        }
        if (onSameLayer) {
            return childLayouters[3];
        }
        return childLayouters[LAYERING_STRATEGY_ROOT_BFS];
    }

    /**
     * Zero is accepted; a negative value throws and leaves distance unchanged.
     */
    public void setDistance(double newDistance) {
        if (newDistance >= 0.0D) {
            distance = newDistance;
            if (!verbose) {
                return;
            }
        }
        throw new IllegalArgumentException("Distance may not be negative");
    }

    public double getDistance() {
        return distance;
    }

    public double getSpacing() {
        return spacing;
    }

    /**
     * Zero is accepted and switches off the rounding in roundToSpacing.
     */
    public void setSpacing(double newSpacing) {
        if (newSpacing >= 0.0D) {
            spacing = newSpacing;
            if (!verbose) {
                return;
            }
        }
        throw new IllegalArgumentException("Spacing value may not be negative");
    }

    public double getLayerDistance() {
        return layerDistance;
    }

    /**
     * Zero is accepted; computeRadii still keeps rings apart by spacing and node offsets.
     */
    public void setLayerDistance(double newLayerDistance) {
        if (newLayerDistance >= 0.0D) {
            layerDistance = newLayerDistance;
            if (!verbose) {
                return;
            }
        }
        throw new IllegalArgumentException("Minimal layer distance may not be negative");
    }

    public double getChildSectorSize() {
        return childSectorSize;
    }

    /**
     * Both ends, 0 and 360, are accepted.
     */
    public void setChildSectorSize(double newChildSectorSize) {
        if (newChildSectorSize < 0.0D) {
            throw new IllegalArgumentException("Child sector size may not be negative");
        }
        if (newChildSectorSize > 360.0D) {
            throw new IllegalArgumentException("Child sector size must be less or equal to 360 degrees");
        }
        childSectorSize = newChildSectorSize;
    }

    private double getNodeSpacing() {
        return nodeSpacing;
    }

    /**
     * Unlike the other spacing setters, zero is rejected here.
     */
    private void setNodeSpacing(double spacing) {
        if (spacing > 0.0D) {
            nodeSpacing = spacing;
            if (!verbose) {
                return;
            }
        }
        throw new IllegalArgumentException("Spacing must be greater than 0");
    }

    public double getMinBendAngle() {
        return minBendAngle;
    }

    /**
     * Accepts 0 to 90 inclusive.
     */
    public void setMinBendAngle(double a) {
        if (a < 0.0D) {
            throw new IllegalArgumentException("Minimal Bend Angle must be positive");
        }
        if (a > 90.0D) {
            throw new IllegalArgumentException("Minimal Bend Angle must be less or equal to 90 degrees");
        }
        minBendAngle = a;
    }

    private boolean isCompactSectors() {
        return compactSectors;
    }

    private void setCompactSectors(boolean compactSectors) {
        this.compactSectors = compactSectors;
    }

    /**
     * Only 0 to 3 are accepted; other values throw and leave the policy unchanged.
     */
    public void setCenterNodePolicy(byte policy) {
        switch (policy) {
            case CENTER_POLICY_FIRST:
            case CENTER_POLICY_SECOND:
            case CENTER_POLICY_THIRD:
            case CENTER_POLICY_FOURTH:
                centerNodePolicy = policy;
                if (!verbose) {
                    return;
                }
                break;
            default:
                break;
        }
        throw new IllegalArgumentException("No valid center node policy");
    }

    public byte getCenterNodePolicy() {
        return centerNodePolicy;
    }

    public Object getDataProviderKey() {
        return dataProviderKey;
    }

    /**
     * null is rejected.
     */
    public void setDataProviderKey(Object key) {
        if (key == null) {
            throw new IllegalArgumentException("Invalid data provider key: " + null);
        }
        dataProviderKey = key;
    }

    public byte getLayeringStrategy() {
        return layeringStrategy;
    }

    /**
     * Only 1 and 4 are accepted; the constructor's default, LAYERING_STRATEGY_TOP, has the value 4
     * as well.
     */
    public void setLayeringStrategy(byte strategy) {
        switch (strategy) {
            case LAYERING_STRATEGY_BFS:
            case LAYERING_STRATEGY_ROOT_BFS:
                layeringStrategy = strategy;
                if (!verbose) {
                    return;
                }
                break;
            default:
                break;
        }
        throw new IllegalArgumentException("Invalid layering strategy");
    }

    public byte getMiriRaStrategy() {
        return miriRaStrategy;
    }

    /**
     * Only 1 and 5 are accepted.
     */
    public void setMiriRaStrategy(byte strategy) {
        switch (strategy) {
            case EDGE_ROUTING_STRATEGY_STRAIGHT:
            case EDGE_ROUTING_STRATEGY_ARC:
                miriRaStrategy = strategy;
                if (!verbose) {
                    return;
                }
                break;
            default:
                break;
        }
        throw new IllegalArgumentException("Invalid edge routing strategy");
    }

    public boolean isCompactChildren() {
        return compactChildren;
    }

    /**
     * Takes effect on the next layout through requiresEdgeSpanning.
     */
    public void setCompactChildren(boolean compactChildren) {
        this.compactChildren = compactChildren;
    }

    /**
     * Result record for one node; setNodeInfo writes its fields directly when the node has an
     * entry in the NODE_INFO_KEY map.
     */
    public static class NodeInfo {
        int layer;
        double radius;
        Point2 center;
        /**
         * Degrees: start angle of the node's sector minus 90.
         */
        double angle;
        /**
         * Degrees covered by the node's span.
         */
        double sectorSize;

        public int getLayer() {
            return layer;
        }

        public double getRadius() {
            return radius;
        }

        public Point2 getCenter() {
            return center;
        }

        public double getAngle() {
            return angle;
        }

        public double getSectorSize() {
            return sectorSize;
        }
    }

    /**
     * Polar helpers with angles in radians, normally kept in [0, 2π).
     */
    static class Vector2D {
        double radius;
        double angle;

        Vector2D(double r, double a) {
            radius = r;
            angle = a;
        }

        /**
         * For inputs in [0, 2π), forceIncreasing gives the turn from a up to b in [0, 2π): a = 5,
         * b = 1 gives 2π - 4. Otherwise the result lies in (-2π, 0]: a = 1, b = 5 gives 4 - 2π.
         * Equal angles give 0 either way.
         */
        static double angleDifference(double a, double b, boolean forceIncreasing) {
            double cw = b - a;
            if ((forceIncreasing) && (cw < 0.0D)) {
                cw += TWO_PI;
                if (!verbose) return cw;
            }
            if ((!forceIncreasing) && (cw > 0.0D)) {
                cw -= TWO_PI;
            }
            return cw;
        }

        boolean containsAngle(Vector2D other) {
            return isWithinHalfTurn(angle, other.angle);
        }

        /**
         * True when angle lies up to a half turn past startAngle, counting across zero: start 6
         * and angle 0.5 give d = -5.5, below -π, so true.
         */
        static boolean isWithinHalfTurn(double startAngle, double angle) {
            double d = angle - startAngle;
            return ((0.0D <= d) && (d <= 3.141592653589793D)) || ((d < 0.0D) && (d < -3.141592653589793D));
        }

        static boolean isAngleBetween(Vector2D p, Vector2D q, Vector2D r) {
            return isBetween(p.angle, q.angle, r.angle);
        }

        /**
         * True when q lies on the increasing arc from p to r, inclusive at both ends only when p
         * <= r; when r < p the arc wraps past zero, so p = 6, r = 1 and q = 0.5 give true.
         */
        static boolean isBetween(double p, double q, double r) {
            return ((p <= q) && (q <= r)) || ((r < p) && ((p < q) || (q < r)));
        }

        /**
         * Average radius, and the angle halfway along the turn from p to q in the chosen
         * direction.
         */
        static Vector2D midpoint(Vector2D p, Vector2D q, boolean clockwise) {
            double radius = (p.radius + q.radius) / 2.0D;
            double diff = angleDifference(p.angle, q.angle, clockwise);
            double angle = normalizeAngle(p.angle + diff / 2.0D);
            return new Vector2D(radius, angle);
        }

        /**
         * One correction only: inputs in (-2π, 4π) end in [0, 2π), so -0.5 gives 2π - 0.5.
         */
        static double normalizeAngle(double a) {
            if (a < 0.0D) {
                a += TWO_PI;
                if (!verbose) return a;
            }
            if (a >= TWO_PI) {
                a -= TWO_PI;
            }
            return a;
        }

        /**
         * Angle 0 points along +y and π/2 along +x, giving (r·sin a, r·cos a).
         */
        public static Point2 toPoint(double r, double angle) {
            double x = Math.sin(angle) * r;
            double y = Math.cos(angle) * r;
            return new Point2(x, y);
        }

        /**
         * The angle comes from atan2(y, x) in (-π, π]; the radius is 0 at the origin.
         */
        public static Vector2D fromCartesian(double x, double y) {
            double a = Math.atan2(y, x);
            double d = x * x + y * y;
            double radius = d > 0.0D ? Math.sqrt(d) : 0.0D;
            return new Vector2D(radius, a);
        }
    }
}
