/*
 * Routes groups of edges as buses. Edges are grouped by the bus id in their descriptors, and each
 * group becomes a Bus whose BusNodes pair a graph node with a group id; edges with a fixed
 * descriptor start out pending, the others routed. doLayout first runs the core layout and
 * requires every pending path to be axis-parallel. Then, for each bus with movable bus nodes, a
 * lone routed edge is queued for a final pass through the chained orthogonal router, while a bus
 * with several edges gets port candidates from TrackAssigner before the backbone router lays it
 * out and BusConnector attaches its edges. Edges are hidden and shown again through GraphEditor
 * around each step, and the shared settings are switched to selected-edge routing under a
 * temporary data provider key for each extra core-layout call; a bend-simplifying pass ends the
 * run.
 */
package layout.orthogonal;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.layout.AbstractLayoutStage;
import app.layout.LayoutGraph;
import app.layout.PortCandidateSet;
import app.layout.BendSimplifier;
import app.layout.PortConstraint2;
import app.layout.MutableBounds;
import app.cursor.GraphEditor;

/**
 * Layout stage that bundles groups of edges into buses and routes them
 * along shared orthogonal backbone segments.
 */
public class BusRouter extends AbstractLayoutStage {

  static final boolean DEBUG = false;

  /**
   * This constant denotes that all edges of the graphs should be
   * processed by this layout algorithm.
   * @see #getScope()
   * @see #setScope(byte)
   */
  public static final byte SCOPE_ALL = 0;
  /**
   * This constant denotes that only the edges specified by
   * {@link #getScopeKey() getScopeKey} should be processed
   * by this layout algorithm.
   * @see #SCOPE_ALL
   * @see #getScope()
   * @see #setScope(byte)
   * @see #getScopeKey()
   * @see #setScopeKey(java.lang.Object)
   */
  public static final byte SCOPE_SELECTED = 1;

  /**
   * The data provider key used to register the data provider where
   * group information for edges is contained.
   */
  public final static Object EDGE_DESCRIPTOR_KEY =
        "y.layout.router.BusRouter.EDGE_DESCRIPTOR_DPKEY";

  /**
   * The default data provider key used to mark the edges that are routed
   * if the scope is {@link #SCOPE_SELECTED}.
   */
  public static final Object EDGE_SUBSET_KEY =
        "y.layout.router.BusRouter.EDGE_SUBSET_DPKEY";

  /**
   * Key under which a temporary edge map is registered while the core layouter routes only the
   * marked edges in routeSegments and applyEdgeRoutes; each of those methods removes the provider
   * again right after the call.
   */
  private static final String SIMPLE_ROUTING_EDGE_KEY =
        "y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY";

  /**
   * Contains the four side flags ordered clockwise starting with NORTH.
   */
  private static final int[] SIDE_FLAGS = {1, 4, 2, 8};

  /**
   * The provider key used to register debug information at the graph.
   */
  static final String DEBUG_INFO_KEY =
        "y.layout.router.BusRouter.DEBUG_INFO_DPKEY";

  /**
   * In computeTracks a node carrying at most this many bus nodes keeps all of its port constraints
   * unchanged and gets no generated tracks.
   */
  static final int MIN_BUS_SIZE = 1;

  /**
   * The initial multiplicity for the number of tracks at a node.
   */
  static final int DEFAULT_MULTIPLICITY = 3;

  /**
   * Tolerance used when comparing coordinates.
   */
  static final double EPSILON = Math.pow(0.1, 4.0);

  /**
   * Creates the backbone boxes of a bus; its threshold doubles as the spacing of edgeRouter, which
   * is why setBusSpacing writes both.
   */
  private final BusSegmentRouter busLayouter;
  /**
   * Handed to the innermost stage of coreLayouter, so option changes made here, such as selection
   * mode or rig modification, take effect on the next coreLayouter run.
   */
  private final OrthogonalEdgeRouter settings;
  /**
   * Used directly for the extra routing passes over selected edges, and also wrapped by edgeRouter
   * for backbone routing.
   */
  private final app.layout.ChainedLayouter coreLayouter;
  /**
   * Its minimum backbone node count is what getRoutingMode reports; routeBus lowers it to 1 for
   * buses with trunks and then restores it.
   */
  private final BackboneRouter edgeRouter;
  /**
   * Package-visible so that setProperty can tune its centering, track count cap and multiplicity
   * fields.
   */
  final TrackAssigner trackAssigner;
  private boolean postProcessing = true;
  private byte scope = SCOPE_ALL;
  private Object scopeKey = EDGE_SUBSET_KEY;
  private int layoutCount = 0;
  /**
   * When true, computeTrackLists widens the clipping spacing and pads every trunk range by max(0.5
   * * trackSpacing, 2.5); when false, neither happens.
   */
  private boolean edgeFlowBalancing = true;
  /**
   * When true, routeBus throws IllegalStateException once it has rerouted edges that BusConnector
   * returned, naming the first of them.
   */
  private boolean reportAllErrors = false;


  /**
   * Creates a new instance of a BusRouter.
   * This instance might be configured by setting the appropriate properties.
   */
  public BusRouter() {
    // The settings must exist before the layouter chain is built, because the innermost
    // RegionPassStage receives this object.
    settings = createDefaultSettings();

    // Each coreLayouter.doLayout call passes through GroupNodeRouter, then CollinearBendHider,
    // then the settings-driven RegionPassStage.
    coreLayouter = new GroupNodeRouter(
            new CollinearBendHider(
                    new y.c.o.RegionPassStage(settings)));

    // Default bus spacing 100 and bus mode 2; these are the values getBusSpacing and getBusMode
    // report until changed.
    busLayouter = new BusSegmentRouter(this);
    busLayouter.setThreshold(100.0);
    busLayouter.setMaxPerGroup(2);
    busLayouter.setIncludeCorners(false);

    // The backbone router spacing is copied from the threshold set just above (100), so both start
    // out equal.
    edgeRouter = new BackboneRouter(coreLayouter);
    edgeRouter.setPenalty(150.0);
    edgeRouter.setMinBackboneNodes(3);
    edgeRouter.setSpacing(busLayouter.getThreshold());

    trackAssigner = new TrackAssigner();
    edgeFlowBalancing = true;
    reportAllErrors = false;
  }

  /**
   * Rig modification starts off; routeSegments turns it on only for its own core-layout run and
   * then switches it back. Edge spacing 10 and track spacing 5 match the defaults stated on the
   * setters.
   */
  protected OrthogonalEdgeRouter createDefaultSettings() {
    final OrthogonalEdgeRouter settings = new OrthogonalEdgeRouter();
    settings.setOption("AllowRigModification", Boolean.FALSE);
    settings.setEdgeSpacing(10);
    settings.setTrackSpacing(5);
    settings.setFloatingPorts(false);
    settings.setNodeDistance(1.0);
    settings.setCompactRouting(false);
    settings.setGridOrigin(0, 0);
    settings.setMaxTrackCount(10);
    return settings;
  }

  /**
   * Both checks must hold; because of the short-circuit, canLayoutCore is only asked when every
   * pending path is axis-parallel.
   */
  public boolean canLayout(final LayoutGraph graph) {
    return checkOrdering(buildBuses(graph)) && canLayoutCore(graph);
  }

  /**
   * Walks the pending edges of each bus (those returned by newEdgeCursor) and fails on the first
   * pair of consecutive path points that differ in both x and y by EPSILON or more. For example
   * (0,0)->(0,10) passes, while (0,0)->(5,10) fails. No buses, or no pending edges, yield true.
   */
  private boolean checkOrdering(final Bus[] buses) {
    for (int i = 0; i < buses.length; i++) {
      final Bus bus = buses[i];
      y.graph.EdgeCursor ec = bus.newEdgeCursor();
      for (; ec.ok(); ec.next()) {
        y.graph.Edge edge = ec.edge();
        final app.geometry.Point2[] pa = bus.getGraph().getEdgePath(edge).toArray();
        for (int p = 1; p < pa.length; p++) {
          final app.geometry.Point2 pointA = pa[p - 1];
          final app.geometry.Point2 pointB = pa[p];
          // A segment counts as axis-parallel when either coordinate agrees within EPSILON, so
          // tiny floating-point drift does not reject a path.
          if (!approxEqual(pointA.x, pointB.x)
                  && !approxEqual(pointA.y, pointB.y)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * The core layout runs first, so buses are built from, and checked against, the paths it
   * produced; a diagonal pending segment then causes IllegalArgumentException.
   */
  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);

    final Bus[] buses = buildBuses(graph);
    if (!checkOrdering(buses)) {
      throw new IllegalArgumentException("Method canLayout() returned false. Please check the layout requirements.");
    }

    final GraphEditor editor = new GraphEditor(graph);

    // Collects the routed (non-fixed) edges of all buses and hides them for the whole bus phase;
    // they come back only with the unhideAll call after routeSegments.
    y.graph.EdgeList pendingEdges = new y.graph.EdgeList();
    for (int i = 0; i < buses.length; i++) {
      pendingEdges.appendAll(buses[i].routedEdgeCursor());
    }

    editor.hideEdges(pendingEdges.edges());
    // The same variable is reused to gather lone routed edges for the final routeSegments pass.
    pendingEdges = new y.graph.EdgeList();
    for (int i = 0; i < buses.length; i++) {
      final Bus bus = buses[i];
      // A bus with no movable bus node, where every endpoint is pinned by a fixed edge, is left as
      // it is.
      if (bus.getMovableNodes().size() != 0) {
        // A one-edge bus is queued only if that edge is a routed one; a single fixed edge is kept
        // unchanged.
        if (bus.edgeCursor().size() == 1) {
          if (bus.routedEdgeCursor().size() == 1) {
            pendingEdges.add(bus.edgeCursor().edge());
          }
        } else {
          // Port candidates must be stored on the bus before routeBus builds and connects the
          // backbone.
          trackAssigner.computeTracks(bus);
          routeBus(bus, editor);
        }
      }
    }
    // Runs before unhideAll, so the queued edges are the only previously hidden edges visible to
    // this routing pass.
    routeSegments(graph, pendingEdges, editor);
    editor.unhideAll();

    // Bend simplification runs after unhideAll so that every edge is included.
    postProcess(graph);

    layoutCount = 0;
  }

  /**
   * Lays out one bus. If it has usable trunks (pending paths), backbone boxes are collected from
   * them and their segments become obstacles; otherwise fresh boxes are created from the bus
   * nodes. The backbone router then builds route nodes, BusConnector attaches the bus edges to the
   * backbone, all temporary nodes are removed, and edges that BusConnector returns are routed
   * again through the core layouter.
   */
  private void routeBus(final Bus bus,
                        final GraphEditor editor) {
    final LayoutGraph graph = bus.getGraph();

    // Trunks exist only when the bus has pending (fixed) edges; track list 0 belongs to
    // orientation true and list 1 to orientation false.
    boolean hasTrunks = bus.pendingEdges.size() > 0;
    List[] trackLists = new List[0];
    if (hasTrunks) {
      trackLists = computeTrackLists(bus);
      // With no range in either orientation the bus falls back to trunk-less routing:
      // commitPendingEdges moves the pending edges to the routed list and frees every bus node.
      if (trackLists[0].isEmpty() && trackLists[1].isEmpty()) {
        hasTrunks = false;
        trackLists = new List[0];
        bus.commitPendingEdges();
      }
    }

    List nodeRects;
    // Obstacles handed to BusConnector: the snapped segments of each pending path plus the segment
    // of each backbone box.
    final Collection avoidedSegments = new y.graph.Config();
    if (hasTrunks) {
      // In the trunk case the boxes come from the track lists; in the other case they come from
      // the bus nodes.
      nodeRects = busLayouter.collectRoutes(graph, trackLists);
      final y.graph.EdgeCursor ec = bus.newEdgeCursor();
      for (; ec.ok(); ec.next()) {
        // snapPoints rewrites the elements of the array that toArray returned and hands back the
        // same array.
        final app.geometry.Point2[] pa = snapPoints(graph.getEdgePath(ec.edge()).toArray());
        for (int p = 1; p < pa.length; p++) {
          avoidedSegments.add(new app.geometry.Segment(pa[p - 1], pa[p]));
        }
      }
      for (Iterator it = nodeRects.iterator(); it.hasNext();) {
        final Segment segment = ((SegmentBox) it.next()).getSegment();
        avoidedSegments.add(new app.geometry.Segment(
                new app.geometry.Point2(segment.getStartX(), segment.getStartY()),
                new app.geometry.Point2(segment.getEndX(), segment.getEndY())));
      }
    } else {
      nodeRects = busLayouter.createRoutes(graph, bus.nodeCursor());
    }
    // Only pending edges are hidden here, so after commitPendingEdges nothing is hidden.
    editor.hideEdges(bus.newEdgeCursor());

    y.graph.NodeList routes;
    if (hasTrunks) {
      // Allows a backbone even from a single node while trunks guide the route; the previous value
      // is put back so the configured routing mode holds for later buses.
      final int oldMin = edgeRouter.getMinBackboneNodes();
      edgeRouter.setMinBackboneNodes(1);
      routes = edgeRouter.route(bus, nodeRects);
      edgeRouter.setMinBackboneNodes(oldMin);
    } else { // !hasTrunks
      routes = edgeRouter.route(bus, nodeRects);
    }

    // Collects, each edge once, everything incident to a route node; the contains check keeps an
    // edge between two route nodes from being added twice.
    final y.graph.EdgeList bundleEdges = new y.graph.EdgeList();
    for (y.graph.NodeCursor nc = routes.nodes(); nc.ok(); nc.next()) {
      // the backbone and the links from the bus nodes to it, each edge once
      for (y.graph.EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
        if (!bundleEdges.contains(ec.edge())) {
          bundleEdges.add(ec.edge());
        }
      }
    }
    // Every bus edge must be visible again before BusConnector attaches them to the backbone.
    GraphEditor.showEdges(graph, bus.edgeCursor());

    // The edges returned here are the ones routed again by applyEdgeRoutes below.
    final y.graph.EdgeList simpleRouterEdges = BusConnector.connectEdges(bus, bundleEdges, avoidedSegments);

    // remove the temporary nodes
    for (SegmentBox edgeStart : (List<SegmentBox>) nodeRects) {
      graph.removeNode(edgeStart.getNode());
    }
    for (y.graph.NodeCursor nc = routes.nodes(); nc.ok(); nc.next()) {
      graph.removeNode(nc.node());
    }

    // Rerouting happens before the optional exception, so the graph already carries the fallback
    // routes when reportAllErrors throws.
    if (!simpleRouterEdges.isEmpty()) {
      applyEdgeRoutes(bus, simpleRouterEdges);
      if (reportAllErrors) {
        throw new IllegalStateException(
                new StringBuffer().append("Invalid port for edge ")
                        .append(simpleRouterEdges.firstEdge()).toString());
      }
    }
  }

  /**
   * Runs the core layouter on just the given edges. An empty list returns at once and leaves the
   * settings untouched.
   */
  private void routeSegments(final LayoutGraph graph,
                             final y.graph.EdgeList edges,
                             final GraphEditor editor) {
    if (edges.isEmpty()) return;
    GraphEditor.showEdges(graph, edges.edges());
    final y.graph.EdgeSet selectedEdges = graph.createEdgeMap();
    markNodes(selectedEdges, edges);

    // Rig modification is allowed only for this run and is switched off again afterwards;
    // selection mode and key stay set to the selected-edge values.
    settings.setOption("AllowRigModification", Boolean.TRUE);
    settings.setSelectionMode(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
    settings.setSelectedEdgesKey(SIMPLE_ROUTING_EDGE_KEY);
    graph.addDataProvider(SIMPLE_ROUTING_EDGE_KEY, selectedEdges);
    coreLayouter.doLayout(graph);
    // The provider is removed before the edge map is disposed, so no stale map stays registered at
    // the graph.
    graph.removeDataProvider(SIMPLE_ROUTING_EDGE_KEY);
    settings.setOption("AllowRigModification", Boolean.FALSE);

    graph.disposeEdgeMap(selectedEdges);
  }

  /**
   * Routes only the given edges. All edges of the bus are hidden first and then just the given
   * ones are shown, so the other bus edges are hidden while the core layouter runs. Unlike
   * routeSegments, rig modification stays off here. A separate GraphEditor is used so that
   * unhideAll restores only what this method hid.
   */
  private void applyEdgeRoutes(final Bus bus, y.graph.EdgeList edges) {
    final LayoutGraph graph = bus.getGraph();

    final y.graph.EdgeSet edgeSelection = graph.createEdgeMap();
    markNodes(edgeSelection, edges);

    final GraphEditor editor = new GraphEditor(graph);
    editor.hideEdges(bus.edgeCursor());
    GraphEditor.showEdges(graph, edges.edges());

    settings.setSelectionMode(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
    settings.setSelectedEdgesKey(SIMPLE_ROUTING_EDGE_KEY);
    graph.addDataProvider(SIMPLE_ROUTING_EDGE_KEY, edgeSelection);
    coreLayouter.doLayout(graph);
    graph.removeDataProvider(SIMPLE_ROUTING_EDGE_KEY);
    editor.unhideAll();

    graph.disposeEdgeMap(edgeSelection);
  }


  /**
   * Does nothing when post processing is disabled. Self-loops are hidden while bends are
   * simplified and restored afterwards.
   */
  private void postProcess(final LayoutGraph graph) {
    if (!postProcessing) return;

    final GraphEditor editor = new GraphEditor(graph);
    editor.hideSelfLoops();
    final BendSimplifier simplifier = new BendSimplifier();
    simplifier.setOrthogonalOnly(true);
    simplifier.doLayout(graph);
    editor.unhideAll();
  }

  OrthogonalEdgeRouter getSettings() {
    return settings;
  }

  /**
   * Creates a Bus for each group of edges in the current scope
   * that share the same bus id.
   */
  private Bus[] buildBuses(final LayoutGraph graph) {
    // Descriptors are read from EDGE_DESCRIPTOR_KEY for both scopes; only the set of edges that is
    // passed in differs.
    if (SCOPE_ALL == scope) {
      return groupEdgesIntoBuses(graph, graph.edges(), graph.getDataProvider(EDGE_DESCRIPTOR_KEY));
    } else if (SCOPE_SELECTED == scope) {
      // Without a provider under the scope key the edge list is empty, so no bus is built.
      final y.graph.DataMap selected = graph.getDataProvider(getScopeKey());
      return groupEdgesIntoBuses(graph,
              (selected != null ? new y.graph.EdgeList(graph.edges(), selected) : new y.graph.EdgeList()).edges(),
              graph.getDataProvider(EDGE_DESCRIPTOR_KEY));
    } else {
      // Reached when setScope stored a value other than the two constants, for example (byte) 2;
      // setScope itself does not check.
      throw new IllegalStateException(new StringBuffer().append("Scope is not valid: ").append(scope).toString());
    }
  }

  /**
   * Finds straight trunk ranges in the pending paths of a bus. Each path is cut off near its end
   * nodes, snapped, and fed into a point graph, whose ranges are read out for both orientations.
   * Each range becomes a segment from the center of its first node to the center of its last,
   * padded by offsRight at both ends.
   */
  private List[] computeTrackLists(final Bus bus) {
    final BusConnector.PointGraph startBoxes = new BusConnector.PointGraph();
    // With track spacing 5 this is max(2.5, 2.5) = 2.5; with 10 it is 5; without balancing it is
    // 0.
    final double offsRight =
            edgeFlowBalancing ? Math.max(0.5 * getTrackSpacing(),
                    2.5) : 0.0;
    // With the defaults (edge spacing 10, track spacing 5, balancing on) this gives 12.5, the
    // amount each end node box grows before the path is clipped.
    final double spacing = getEdgeSpacing() + offsRight;
    final LayoutGraph graph = bus.getGraph();
    for (y.graph.EdgeCursor ec = bus.newEdgeCursor(); ec.ok(); ec.next()) {
      final y.graph.Edge edge = ec.edge();
      // Clipping removes the parts of the path lying near the end nodes, so only the stretch
      // between them feeds the ranges.
      final app.geometry.Point2[] pa = snapPoints(
              clipPath(graph.getEdgePath(edge),
                      graph.getNodeLayout(edge.source()),
                      graph.getNodeLayout(edge.target()), spacing).toArray());
      startBoxes.addPath(pa);
    }
    // build must run after all paths are added and before getRanges is called.
    startBoxes.build();

    // One track list per orientation value, in the order true, false, which is the order routeBus
    // indexes them in.
    final boolean[] orientations = {true, false};
    final List[] trackLists = new List[orientations.length];
    for (int i = 0; i < orientations.length; i++) {
      final List nodes = startBoxes.getRanges(orientations[i]);
      trackLists[i] = new ArrayList(nodes.size());
      for (Iterator it = nodes.iterator(); it.hasNext();) {
        final SegmentRange range = (SegmentRange) it.next();
        final app.geometry.Point2 from = startBoxes.getGraph().getCenter(range.getFirst());
        final app.geometry.Point2 to = startBoxes.getGraph().getCenter(range.getLast());
        // For example, from (0,50) to (100,50) with padding 2.5 gives the segment
        // (-2.5,50)-(102.5,50).
        trackLists[i].add(expandSegment(from, to, offsRight));
      }
    }// for track orientations

    return trackLists;
  }

  /**
   * Specifies the maximum number of tracks.
   */
  public void setMaxTrackCount(final int maxChannels) {
    settings.setMaxTrackCount(maxChannels);
  }

  /**
   * Returns the grid spacing that tracks are snapped to.
   */
  public int getGridSize() {
    return settings.getGridSize();
  }

  /**
   * Specifies whether tracks are snapped to the grid.
   * @see #getGridSize()
   */
  public void setCompactRouting(final boolean compact) {
    settings.setCompactRouting(compact);
  }

  /**
   * Indicates whether tracks are snapped to the grid.
   * @see #getGridSize()
   */
  public boolean isCompactRouting() {
    return settings.isCompactRouting();
  }

  /**
   * Specifies the distance between parallel edges.
   * Defaults to 10.
   * @see #getEdgeSpacing()
   * @see #getTrackSpacing()
   */
  public void setEdgeSpacing(final int offset) {
    settings.setEdgeSpacing(offset);
  }

  /**
   * Returns the distance between parallel edges.
   * @see #setEdgeSpacing(int)
   */
  public int getEdgeSpacing() {
    return settings.getEdgeSpacing();
  }

  /**
   * Specifies the distance between neighbouring tracks.
   * Defaults to 5.
   * @see #setEdgeSpacing(int)
   * @see #getTrackSpacing()
   */
  public void setTrackSpacing(final int offset) {
    settings.setTrackSpacing(offset);
  }

  /**
   * Returns the distance between neighbouring tracks.
   * @see #setTrackSpacing(int)
   */
  public int getTrackSpacing() {
    return settings.getTrackSpacing();
  }

  /**
   * Specifies the distance kept to nodes.
   * Defaults to 1.
   */
  public void setNodeDistance(final double nodeDist) {
    settings.setNodeDistance(nodeDist);
  }

  /**
   * Returns the distance kept to nodes.
   */
  public double getNodeDistance() {
    return settings.getNodeDistance();
  }

  /**
   * Specifies whether ports may float.
   * The default is <code>false</code>.
   * @see #isFloatingPorts()
   */
  public void setFloatingPorts(final boolean floatingPorts) {
    settings.setFloatingPorts(floatingPorts);
  }

  /**
   * Returns whether ports may float.
   * @see #setFloatingPorts(boolean)
   */
  public boolean isFloatingPorts() {
    return settings.isFloatingPorts();
  }

  public int getBusMode() {
    return busLayouter.getMaxPerGroup();
  }

  public void setBusMode(final int busMode) {
    busLayouter.setMaxPerGroup(busMode);
  }

  public double getBusSpacing() {
    return busLayouter.getThreshold();
  }

  /**
   * Keeps the backbone router spacing equal to the bus threshold, as the constructor does.
   */
  public void setBusSpacing(final double onThreshold) {
    busLayouter.setThreshold(onThreshold);
    edgeRouter.setSpacing(busLayouter.getThreshold());
  }

  public int getRoutingMode() {
    return edgeRouter.getMinBackboneNodes();
  }

  /**
   * routeBus temporarily overrides this value with 1 for buses that have trunks.
   */
  public void setRoutingMode(final int minBackboneMemebers) {
    edgeRouter.setMinBackboneNodes(minBackboneMemebers);
  }

  /**
   * Returns whether bends are simplified as a post processing step.
   * @see #setPostProcessing(boolean)
   */
  public boolean isPostProcessing() {
    return postProcessing;
  }

  /**
   * Specifies whether bends are simplified as a post processing step.
   * It defaults to true.
   * @see #isPostProcessing()
   */
  public void setPostProcessing(final boolean postProcessing) {
    this.postProcessing = postProcessing;
  }

  /**
   * Returns the key of the data provider used to determine which edges
   * are routed if the scope is {@link #SCOPE_SELECTED}.
   * @see #SCOPE_SELECTED
   * @see #getScope()
   * @see #EDGE_SUBSET_KEY
   * @see #setScopeKey
   */
  public Object getScopeKey() {
    return scopeKey;
  }

  /**
   * Sets the key of the data provider used to determine which edges
   * are routed if the scope is {@link #SCOPE_SELECTED}.
   * @param scopeKey the key used to register the data provider to determine the routed edges.
   * @throws IllegalArgumentException if the key is <code>null</code>
   * @see #SCOPE_SELECTED
   * @see #getScopeKey
   * @see #EDGE_SUBSET_KEY
   */
  public void setScopeKey(final Object scopeKey) {
    // A null key is rejected, so buildBuses can always look it up.
    if (scopeKey == null) throw new IllegalArgumentException("null");
    this.scopeKey = scopeKey;
  }

  /**
   * Returns the value that determines which edges should be routed.
   * @see #SCOPE_ALL
   * @see #SCOPE_SELECTED
   * @see #setScope
   */
  public byte getScope() {
    return scope;
  }

  /**
   * Sets the value that determines which edges should be routed.
   * @param scope either {@link #SCOPE_ALL} or {@link #SCOPE_SELECTED}.
   * @see #SCOPE_ALL
   * @see #SCOPE_SELECTED
   * @see #getScope
   */
  public void setScope(final byte scope) {
    // The value is not checked here; an invalid scope surfaces as IllegalStateException when buses
    // are built.
    this.scope = scope;
  }

  /**
   * Sets one of the named options and returns whether it was accepted.
   */
  public boolean setProperty(final String propertyName, final Object value) {
    // Each name is checked on its own and only accepted with the exact wrapper type, so
    // ("MinTLCount", Long) or an unknown name leaves everything unchanged and returns false.
    boolean handled = false;
    if ("CenterPC".equals(propertyName) && value instanceof Boolean) {
      trackAssigner.centerPC = ((Boolean) value).booleanValue();
      handled = true;
    }
    if ("EFB".equals(propertyName) && value instanceof Boolean) {
      edgeFlowBalancing = ((Boolean) value).booleanValue();
      handled = true;
    }
    if ("MinTLCount".equals(propertyName) && value instanceof Integer) {
      trackAssigner.minTLCount = (((Integer) value).intValue());
      handled = true;
    }
    if ("ReportAllErrors".equals(propertyName) && value instanceof Boolean) {
      reportAllErrors = ((Boolean) value).booleanValue();
      handled = true;
    }
    if ("TLMultiplicity".equals(propertyName) && value instanceof Integer) {
      trackAssigner.tlMultiplicity = ((Integer) value).intValue();
      handled = true;
    }
    return handled;
  }

  /**
   * Groups the given edges into buses according to the bus ids of their
   * descriptors. Edges without a descriptor get a bus of their own.
   *
   * @param graph the graph to be queried
   * @param edges the edges to group
   * @param descriptor the descriptors of the edges, may be <code>null</code>
   * @return the buses, sorted
   */
  static Bus[] groupEdgesIntoBuses(final LayoutGraph graph,
                                   final y.graph.EdgeCursor edges,
                                   final y.graph.DataMap descriptor) {
    // Buses are keyed by edge id in a HashMap; the returned order is fixed afterwards by sorting
    // with Bus.compareTo.
    final Map buses = new HashMap();
    // The cursor is rewound first, so a cursor that was already advanced is still read from its
    // first edge.
    edges.toFirst();
    while (edges.ok()) {
      final y.graph.Edge edge = edges.edge();
      // A missing map or missing entry gets a descriptor with a fresh Object as id; that id
      // matches no other key, so the edge ends up in a bus of its own.
      final y.c.o.BusDescriptor ids =
              descriptor == null || descriptor.get(edge) == null ?
                      new y.c.o.BusDescriptor(new Object()) :
                      (y.c.o.BusDescriptor) descriptor.get(edge);
      // Adding an edge a second time to the same bus throws IllegalArgumentException inside
      // addEdgeGroup.
      final Bus bus;
      if (buses.containsKey(ids.getEdgeId())) {
        bus = (Bus) buses.get(ids.getEdgeId());
      } else {
        bus = new Bus(graph, ids.getEdgeId());
        buses.put(ids.getEdgeId(), bus);
      }
      bus.addEdgeGroup(edge, ids);
      edges.next();
    }
    final List busList = new ArrayList(buses.values());
    // The sort depends on Bus.compareTo, which compares node counts and then the coordinate sums
    // stored in length.
    Collections.sort(busList);
    return (Bus[]) busList.toArray(new Bus[busList.size()]);
  }

  /**
   * Returns the debug level stored with the debug information of the graph,
   * or 0 if there is none.
   */
  static int getDebugLevel(final y.graph.Graph graph) {
    // Returns 0 when no debug information is registered.
    if (graph.getDataProvider(DEBUG_INFO_KEY) == null) {
      return 0;
    }
    return graph.getDataProvider(DEBUG_INFO_KEY).getInt("LEVEL");
  }

  /**
   * Returns the debug information of the graph, creating it if needed,
   * and resets its backbone collection.
   */
  private static y.graph.EdgeSink getOrCreateDebugInfo(final y.graph.Graph graph) {
    // The BACKBONES collection is replaced on every call, so earlier entries are dropped even when
    // the map already existed.
    y.graph.EdgeSink dinfo = (y.graph.EdgeSink) graph.getDataProvider(DEBUG_INFO_KEY);
    if (dinfo == null) {
      dinfo = y.util.Maps.createMap();
      graph.addDataProvider(DEBUG_INFO_KEY, dinfo);
    }
    // addBackbones and adjustBackbones both read this collection and cast it back to Collection.
    dinfo.set("BACKBONES", new y.graph.Config());
    return dinfo;
  }

  /**
   * Turns each recorded backbone segment into a new node 5 units thick along the segment. A narrow
   * segment gets width 5 and is shifted left by 2.5; others get height 5 and are shifted up by
   * 2.5. For example, bounds (10,0,0,40) become a 5x40 node at (7.5,0).
   */
  private static void adjustBackbones(final LayoutGraph graph) {
    final y.graph.EdgeSink dinfo = (y.graph.EdgeSink) graph.getDataProvider(DEBUG_INFO_KEY);
    for (final Iterator it = ((Collection) dinfo.get("BACKBONES")).iterator();
         it.hasNext();) {
      final Segment segment = (Segment) it.next();
      final y.graph.Node node = graph.createNode();
      final app.geometry.Rectangle2 bounds = segment.getBounds();
      final double GAP = 5;
      if (bounds.getWidth() < GAP) {
        graph.setSize(node, GAP, bounds.getHeight());
        graph.setLocation(node, bounds.getX() - GAP / 2, bounds.getY());
      } else {
        graph.setSize(node, bounds.getWidth(), GAP);
        graph.setLocation(node, bounds.getX(), bounds.getY() - GAP / 2);
      }
      // Copies the debug value stored for the segment onto the new node.
      dinfo.set(node, dinfo.get(segment));
    }
  }

  /**
   * Records the segment of each box and copies the value stored for the box node onto the segment,
   * which is the reverse of what adjustBackbones does.
   */
  private static void addBackbones(final y.graph.Graph graph, final List boxes) {
    final y.graph.EdgeSink dinfo = (y.graph.EdgeSink) graph.getDataProvider(DEBUG_INFO_KEY);
    final Collection backbones = (Collection) dinfo.get("BACKBONES");
    for (final Iterator it = boxes.iterator(); it.hasNext();) {
      final SegmentBox box = (SegmentBox) it.next();
      backbones.add(box.getSegment());
      dinfo.set(box.getSegment(), dinfo.get(box.getNode()));
    }
  }

  /**
   * A null array adds nothing; each source is appended in array order.
   */
  static void addAllInto(Collection target, final Collection[] sources) {
    if (sources != null) {
      for (int i = 0; i < sources.length; i++) {
        target.addAll(sources[i]);
      }
    }
  }

  /**
   * Sets true for every item in the list; entries not in the list keep whatever value the map
   * already holds.
   */
  static void markNodes(final y.graph.EdgeSink map, final y.graph.Config items) {
    for (y.graph.NodeIterator it = items.cursor(); it.ok(); it.next()) {
      map.setBool(it.current(), true);
    }
  }

  /**
   * Builds a new array holding the same Point2 objects in reverse order.
   */
  static app.geometry.Point2[] reversePoints(final app.geometry.Point2[] points) {
    final app.geometry.Point2[] reversed = new app.geometry.Point2[points.length];
    for (int i = 0; i < points.length; ++i) {
      reversed[points.length - 1 - i] = points[i];
    }
    return reversed;
  }

  /**
   * Same axis-parallel test as checkOrdering, but over all edges of the graph. The break leaves
   * only the inner loop; the result stays false once any segment fails.
   */
  static boolean hasOrderedPaths(final LayoutGraph graph) {
    boolean ok = true;
    y.graph.EdgeCursor ec = graph.edges();
    for (; ec.ok(); ec.next()) {
      y.graph.Edge edge = ec.edge();
      final app.geometry.Point2[] pa = graph.getEdgePath(edge).toArray();
      for (int p = 1; p < pa.length; p++) {
        final app.geometry.Point2 pointA = pa[p - 1];
        final app.geometry.Point2 pointB = pa[p];
        if (!approxEqual(pointA.x, pointB.x)
                && !approxEqual(pointA.y, pointB.y)) {
          ok = false;
          break;
        }
      }
    }
    return ok;
  }

  /**
   * The part of the path outside the two end boxes, each grown by the spacing: the path is cut
   * where it leaves the source box and where it enters the target box. A path that never leaves
   * the boxes is returned whole.
   */
  static app.geometry.PointPath clipPath(final app.geometry.PointPath path, final MutableBounds source,
                                         final MutableBounds target, final double spacing) {
    // Example: source box (0,0,10,10), target box (25,30,10,10), spacing 2. The path
    // (5,5),(5,20),(30,20),(30,35) keeps its middle points; (5,5) lies inside the grown source box
    // and is replaced by (5,12), and (30,35) is replaced by (30,28).
    final app.geometry.Point2[] pa = path.toArray();
    int first = 0;
    // Skips the leading points that still lie inside the grown source box; first ends at the last
    // such point, or stays 0.
    while (first + 1 < pa.length && inside(pa[first + 1], source, spacing)) {
      first++;
    }
    int last = pa.length - 1;
    // Same from the end, but never moving past first, so the kept stretch is not empty.
    while (last - 1 > first && inside(pa[last - 1], target, spacing)) {
      last--;
    }
    // A path that never leaves the grown source box, or has no room between the cut points, is
    // returned as given.
    if (first + 1 >= pa.length || last <= first) {
      return path;
    }
    final List points = new ArrayList();
    // An end point inside the box is moved to where its segment crosses the grown border; one
    // already outside is kept.
    points.add(inside(pa[first], source, spacing) ? exitPoint(pa[first], pa[first + 1], source, spacing) : pa[first]);
    for (int i = first + 1; i < last; i++) {
      points.add(pa[i]);
    }
    points.add(inside(pa[last], target, spacing) ? exitPoint(pa[last], pa[last - 1], target, spacing) : pa[last]);
    return new app.geometry.PointPath(points);
  }

  /**
   * Strict comparisons: a point lying exactly on the grown border counts as outside.
   */
  private static boolean inside(final app.geometry.Point2 p, final MutableBounds box, final double spacing) {
    return p.x > box.getX() - spacing && p.x < box.getX() + box.getWidth() + spacing
            && p.y > box.getY() - spacing && p.y < box.getY() + box.getHeight() + spacing;
  }

  /**
   * Where the axis-parallel segment from a point inside the grown box to a point outside it
   * crosses the box's border.
   */
  private static app.geometry.Point2 exitPoint(final app.geometry.Point2 in, final app.geometry.Point2 out,
                                               final MutableBounds box, final double spacing) {
    // Equal x means a vertical segment, so the border is hit at the grown top or bottom; any other
    // segment is treated as horizontal and hits the grown left or right side.
    if (approxEqual(in.x, out.x)) {
      return new app.geometry.Point2(in.x, out.y > in.y ? box.getY() + box.getHeight() + spacing : box.getY() - spacing);
    }
    return new app.geometry.Point2(out.x > in.x ? box.getX() + box.getWidth() + spacing : box.getX() - spacing, in.y);
  }

  /**
   * With EPSILON = 0.0001, values 1.00005 and 1.0 count as equal, while 1.0002 and 1.0 do not.
   */
  static boolean approxEqual(final double a, final double b) {
    return Math.abs(a - b) < EPSILON;
  }

  /**
   * Double.compareTo orders NaN above every value and -0.0 below 0.0, unlike the plain < operator.
   */
  static int compareDoubles(final double a, final double b) {
    return new Double(a).compareTo(new Double(b));
  }

  static double ceilToGrid(final double x) {
    return Rounding.ceil(x, 1);
  }

  static double floorToGrid(final double x) {
    return Rounding.floor(x, 1);
  }

  static double roundToGrid(final double x) {
    return Rounding.roundHalfUp(x, 1);
  }

  static double snapToCoarseGrid(final double x) {
    return Rounding.roundHalfUp(x, 3);
  }

  static app.geometry.Point2 snapPoint(final app.geometry.Point2 p) {
    return new app.geometry.Point2(
            snapToCoarseGrid(p.x), snapToCoarseGrid(p.y));
  }

  static app.geometry.NodeSize snapInterval(final app.geometry.NodeSize d) {
    return new app.geometry.NodeSize(
            snapToCoarseGrid(d.getWidth()), snapToCoarseGrid(d.getHeight()));
  }

  /**
   * Null is passed through. Otherwise the elements are replaced in place and the same array is
   * returned, so callers see their input changed.
   */
  static app.geometry.Point2[] snapPoints(final app.geometry.Point2[] points) {
    if (points == null) return null;
    for (int i = 0; i < points.length; i++) {
      points[i] = snapPoint(points[i]);
    }
    return points;
  }

  static Segment snapSegment(final Segment s) {
    return new Segment(
            snapToCoarseGrid(s.getStartX()), snapToCoarseGrid(s.getStartY()),
            snapToCoarseGrid(s.getEndX()), snapToCoarseGrid(s.getEndY()));
  }

  /**
   * Takes the first segment of a path (atStart) or the last one, turned to start at the path's end
   * point; the path needs at least two points.
   */
  static Segment segmentFromPoints(final app.geometry.Point2[] pa, final boolean atStart) {
    app.geometry.Point2 start, end;
    if (atStart) {
      start = new app.geometry.Point2(pa[0].getX(), pa[0].getY());
      end = new app.geometry.Point2(pa[1].getX(), pa[1].getY());
    } else {
      start = new app.geometry.Point2(pa[pa.length - 1].getX(), pa[pa.length - 1].getY());
      end = new app.geometry.Point2(pa[pa.length - 2].getX(), pa[pa.length - 2].getY());
    }
    // Exact comparison, without EPSILON: a segment that differs in both x and y yields null, and
    // assignBusTracks then skips it.
    if (start.getX() != end.getX() && start.getY() != end.getY()) {
      return null;
    }
    return new Segment(start, end);
  }

  /**
   * For example, segment (0,0)-(10,0) with padding 2 gives the rectangle (-2,-2,14,4).
   */
  static Rectangle2D segmentBounds(final Segment segment,
                                   final double padding) {
    return new Rectangle2D.
            Double(Math.min(segment.getStartX(), segment.getEndX()) - padding,
            Math.min(segment.getStartY(), segment.getEndY()) - padding,
            Math.abs(segment.getEndX() - segment.getStartX())
            + 2 * padding, Math.abs(segment.getEndY() - segment.getStartY())
            + 2 * padding);
  }

  static Rectangle2D createRectangle(double x, double y, double width, double height,
                                     double padding) {
    return new Rectangle2D.Double(x - padding, y - padding,
            width + 2 * padding, height+2*padding);

  }

  /**
   * Orders the end points and stretches the segment by padding at both ends along its axis.
   */
  static app.geometry.Segment expandSegment(final app.geometry.Point2 from, final app.geometry.Point2 to,
                             final double padding) {
    // With zero padding the segment keeps its original direction and is not reordered.
    if (approxEqual(padding, 0)) return new app.geometry.Segment(from, to);
    // Equal y within EPSILON means horizontal; everything else is treated as vertical and keeps
    // from's x.
    if (approxEqual(from.getY(), to.getY())) {
      final double startX = Math.min(from.getX(), to.getX());
      final double endX = Math.max(from.getX(), to.getX());
      return new app.geometry.Segment(
              new app.geometry.Point2(startX - padding, from.getY()),
              new app.geometry.Point2(endX + padding, from.getY()));
    } else {
      final double startY = Math.min(from.getY(), to.getY());
      final double endY = Math.max(from.getY(), to.getY());
      return new app.geometry.Segment(
              new app.geometry.Point2(from.getX(), startY - padding),
              new app.geometry.Point2(from.getX(), endY + padding));
    }
  }

  /**
   * Solves for the parameter u along t. Example: t (0,0)-(10,0) and s (4,-5)-(4,5) give nenner =
   * -100 and u = -40 / -100 = 0.4, so the point is (4,0).
   */
  static Point2D intersect(final Segment t, final Segment s,
                           final boolean atBounds) {
    if (!t.intersects(s)) return null;
    final double tempX = t.getEndX() - t.getStartX();
    final double tempY = t.getEndY() - t.getStartY();
    final double temp2X = s.getEndX() - s.getStartX();
    final double temp2Y = s.getEndY() - s.getStartY();
    // nenner is zero for parallel or collinear segments, and then no single point exists.
    final double nenner = temp2X * tempY - temp2Y * tempX;
    if (nenner == 0) return null;
    final double u = (temp2X * (s.getStartY() - t.getStartY())
            + temp2Y * (t.getStartX() - s.getStartX())) / nenner;
    // Without atBounds, hits at t's end points (u near 0 or 1) are ignored.
    if (!atBounds && (approxEqual(u, 0) || approxEqual(u, 1))) {
      return null;
    } else {
      return new Point2D.Double(t.getStartX() + u * tempX,
              t.getStartY() + u * tempY);
    }
  }

  /**
   * Only axis parallel segments are considered; segments of the same
   * orientation as the given one are skipped.
   * @return coordinates of the intersection points along the segment.
   */
  static double[] getIntersectionCoords(final Segment segment,
                                        final Collection segments) {
    // Orientation is tested with exact equality. A zero-length segment counts as both horizontal
    // and vertical, so every axis-parallel other is skipped and the result is empty.
    boolean horizontal = segment.getStartY() == segment.getEndY();
    boolean vertical = segment.getStartX() == segment.getEndX();
    if (!horizontal && !vertical) return new double[0];
    final List coords = new ArrayList();
    for (Iterator it = segments.iterator(); it.hasNext();) {
      final Segment other = (Segment) it.next();
      final boolean horz2 = other.getStartY() == other.getEndY();
      final boolean vert2 = other.getStartX() == other.getEndX();
      // Diagonal others and others of the same orientation are skipped; only perpendicular
      // crossings yield a coordinate.
      if (!(horz2 || vert2)
              || horizontal && horz2
              || vertical && vert2) continue;
      final Point2D intersection = intersect(other, segment, true);
      if (intersection == null) continue;
      coords.add(new Double(
              getCoordinate(intersection, horizontal)));
    }
    return toDoubleArray(coords);
  }

  /**
   * Returns the four sides of the rectangle, clockwise starting with the top side.
   */
  static Segment[] getRectangleEdges(final MutableBounds rect) {
    // The index order top, right, bottom, left matches SIDE_FLAGS, which assignBusTracks relies on
    // when pairing flag i with side i.
    final app.geometry.Point2 topLeft = new app.geometry.Point2(rect.getX(), rect.getY());
    final app.geometry.Point2 topRight = new app.geometry.Point2(rect.getX() + rect.getWidth(), rect.getY());
    final app.geometry.Point2 bottomRight = new app.geometry.Point2(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
    final app.geometry.Point2 bottomLeft = new app.geometry.Point2(rect.getX(), rect.getY() + rect.getHeight());
    final Segment[] sides = new Segment[4];
    sides[0] = new Segment(topLeft, topRight);
    sides[1] = new Segment(topRight, bottomRight);
    // Bottom and left are built from their smaller corner, so every side runs from its lower to
    // its higher coordinate; assignBusTracks takes getStart as from and getEnd as to.
    sides[2] = new Segment(bottomLeft, bottomRight);
    sides[3] = new Segment(topLeft, bottomLeft);
    return sides;
  }

  /**
   * Returns last unchanged when prev and last are no more than target apart; otherwise last is
   * translated by the prev-to-last offset scaled to length minus target, e.g. by 6 for length 10
   * and target 4.
   */
  static app.geometry.Point2 pointAtDistance(app.geometry.Point2 prev, app.geometry.Point2 last, double target) {
    final app.geometry.Offset lg = new app.geometry.Offset(prev, last);
    if (lg.length() <= target) return last;
    lg.scale((lg.length() - target) / lg.length());
    return app.geometry.Offset.translate(last, lg);
  }

  static double snapToTrack(double pos,
                            final int gridOrigin,
                            final int gridSize) {
    return snapToTrackCore(pos, gridOrigin, gridSize, null);
  }

  static double snapToTrackDirectional(final double pos,
                                       final int gridOrigin,
                                       final int gridSize,
                                       final boolean up) {
    return snapToTrackCore(pos, gridOrigin, gridSize, up ? Boolean.TRUE : Boolean.FALSE);
  }

  private static double snapToTrackCore(final double pos,
                                        final int gridOrigin,
                                        final int gridSize,
                                        final Boolean up) {
    final double origin = gridOrigin;
    final double size = gridSize;
    // Finds the grid line at or below pos and rounds it to a whole number. With origin 0 and size
    // 10, pos 23 gives 20.
    final double snappedTo = Math.floor(0.5 + Math.floor((pos - origin) / size) * size + origin);
    // A position already on the grid is returned as it is, whatever the direction.
    if (approxEqual(pos, snappedTo)) return snappedTo;
    if (up != null) {
      return up.booleanValue() ? snappedTo + size : snappedTo;
    } else {
      // Without a direction, the nearer of the two grid lines wins: 23 gives 20, while 27 (7 away)
      // gives 30.
      return Math.abs(pos - snappedTo) < 0.5d * size ?
              snappedTo : snappedTo + size;
    }
  }

  static double snapToTrackInRange(final double optPos,
                                   final int gridOrigin,
                                   final int gridSize,
                                   final double from,
                                   final double to) {
    // Snaps to the nearest grid line and then moves one step to get inside [from, to]. Example
    // with size 10 and range [21,29]: 23 gives 20, is moved up to 30, is too large, goes back to
    // 20, and NaN is returned because no grid line fits.
    double pos = BusRouter.snapToTrack(optPos, gridOrigin, gridSize);
    if (pos < from) pos += gridSize;
    if (pos > to) pos -= gridSize;
    // Returns NaN when the range holds no grid line; callers test for it with Double.isNaN.
    if (pos < from) {
      return Double.NaN;
    }
    return pos;
  }

  static double getCoordinate(final Point2D point,
                              final boolean horizontal) {
    return horizontal ? point.getX() : point.getY();
  }

  static double getCoordinate(final app.geometry.Point2 point,
                              final boolean horizontal) {
    return horizontal ? point.getX() : point.getY();
  }

  /**
   * Every element must be a Double, since each one is cast while copying.
   */
  static double[] toDoubleArray(final Collection coords) {
    final double[] doubles = new double[coords.size()];
    int i = 0;
    for (Iterator it = coords.iterator(); it.hasNext();) {
      doubles[i++] = ((Double) it.next()).doubleValue();
    }
    return doubles;
  }

  /**
   * Generates port candidates on the sides of bus nodes. Candidates are spread over the gaps
   * between the places where trunk segments cross a side, and each candidate's last value grows
   * with its distance from the node center.
   */
  class TrackAssigner {
    /**
     * When true, tracks are placed outward from the middle of a range and each gap share is made
     * odd.
     */
    private boolean centerPC = true;
    /**
     * Upper bound on the number of tracks placed on one side, applied together with capacity and
     * multiplicity.
     */
    private int minTLCount = 20;
    /**
     * Tracks per bus node: a node carrying 2 bus nodes asks for 2 * 3 = 6 tracks with the default.
     */
    private int tlMultiplicity = DEFAULT_MULTIPLICITY;

    /**
     * Computes the port candidates for each node of the bus.
     */
    void computeTracks(Bus bus) {
      // Builds a PortCandidateSet for every node of the bus, starting from any candidates
      // registered under PortCandidateSet.DP_KEY, and stores it on the bus with setNodeTracks.
      final y.graph.DataMap portOrder = bus.getGraph().getDataProvider(PortCandidateSet.DP_KEY);
      y.graph.NodeCursor nc = bus.nodeCursor();
      for (; nc.ok(); nc.next()) {
        y.graph.Node node = nc.node();
        final Collection busNodes = bus.getBusNodesAt(nc.node());
        // lc counts the bus nodes at this node; track generation happens only when it exceeds
        // MIN_BUS_SIZE.
        final int mult = busNodes.size() * tlMultiplicity;
        int sides = 0;
        int lc = busNodes.size();
        final PortCandidateSet set = new PortCandidateSet();
        // If every existing constraint is fixed, sides stays 0 and assignBusTracks adds no new
        // candidates.
        if (portOrder != null && portOrder.get(node) != null) {
          for (Iterator it =
                       ((PortCandidateSet) portOrder.get(node)).iterator(); it.hasNext();) {
            final PortConstraint2 constraint =
                    ((PortCandidateSet.Candidate) it.next()).getCandidate();
            // Constraints for which isFixed() holds, and every constraint at a node with no more than
            // MIN_BUS_SIZE bus nodes, are kept as they are. The others only add their side flags
            // to where tracks may be generated.
            if (constraint.isFixed()
                    || lc <= MIN_BUS_SIZE) {
              set.addCandidate(constraint, 1);
            } else {
              sides |= constraint.getSideMask();
            }
          }
        } else {
          // Without registered candidates, 255 covers every flag in SIDE_FLAGS, so all four sides
          // get tracks.
          sides = 255;
        }
        // A node with at most MIN_BUS_SIZE bus nodes still gets its set stored, holding only the
        // kept constraints.
        if (lc > MIN_BUS_SIZE) {
          assignBusTracks(bus.getGraph(), node, mult, sides, set);
        }
        bus.setNodeTracks(node, set);
      }
    }

    void assignBusTracks(final LayoutGraph graph,
                         final y.graph.Node node,
                         final int multiplicity,
                         final int sides,
                         final PortCandidateSet set) {
      // Trunk segments are the first segment of each outgoing path and the last segment of each
      // incoming path, snapped; diagonal ones are dropped.
      final List trunkSegments = new ArrayList();
      for (y.graph.Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        final Segment s = segmentFromPoints(graph.getEdgePath(e).toArray(), true);
        if (s != null) {
          trunkSegments.add(snapSegment(s));
        }
      }
      // For incoming edges the last segment is taken, turned to start at the path's end point.
      for (y.graph.Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
        final Segment s = segmentFromPoints(graph.getEdgePath(e).toArray(), false);
        if (s != null) {
          trunkSegments.add(snapSegment(s));
        }
      }
      final MutableBounds bounds = graph.getNodeLayout(node);
      final app.geometry.Point2 center = graph.getCenter(node);
      final Segment[] nodeEdges = getRectangleEdges(bounds);
      for (int i = 0; i < nodeEdges.length; i++) {
        // Sides whose flag is absent from the mask are skipped; flag i belongs to side i of
        // getRectangleEdges.
        if ((SIDE_FLAGS[i] & sides) == 0) continue;
        final Segment ns = snapSegment(nodeEdges[i]);
        final boolean horizontal = ns.getStartY() == ns.getEndY();
        // base is the offset of the side from the node center across the side; horizontal sides
        // give a y offset, vertical ones an x offset.
        final double base = getCoordinate(ns.getStart(), !horizontal)
                - getCoordinate(center, !horizontal);
        final double facLC = 0.2;
        final double from = snapToCoarseGrid(getCoordinate(ns.getStart(), horizontal));
        final double to = snapToCoarseGrid(getCoordinate(ns.getEnd(), horizontal));
        // spread is 0.2 divided by the side length, so the last value rises from 0.2 at the center
        // to 0.3 at the corners; a 40-long side gives 0.005, and an offset of 20 gives 0.3.
        final double spread = facLC / (to - from);
        // Trunk crossings split the side into gaps; placeTracks keeps tracks at least one track
        // spacing away from each crossing.
        final double[] crossingXs = getIntersectionCoords(ns, trunkSegments);
        final Collection candidates = placeTracks(multiplicity, crossingXs, from, to, horizontal);
        for (final Iterator it = candidates.iterator(); it.hasNext();) {
          final double optPw = ((Double) it.next()).doubleValue()
                  - getCoordinate(center, horizontal);
          // Candidates closer to the node center get the smaller value.
          final double lc = spread * Math.abs(optPw) + facLC;
          if (horizontal) {
            set.addCandidate(PortConstraint2.of(optPw, base,
                    SIDE_FLAGS[i], lc), 1);
          } else {
            set.addCandidate(PortConstraint2.of(base, optPw,
                    SIDE_FLAGS[i], lc), 1);
          }
        }
      }// for channels
    }

    /**
     * Splits the wanted number of tracks over the gaps around the crossings in proportion to how
     * many tracks each gap can hold. Example: multiplicity 6, minTLCount 20, capacities [3,5] give
     * 6 slots; the first gap gets ceil(18 / 8) = 3, and the last gap gets the remaining 3.
     */
    private ArrayList placeTracks(final int multiplicity,
                                  final double[] boxBounds,
                                  final double from,
                                  final double to,
                                  final boolean horizontal) {
      final int[] distribution =
              distributeTracks(boxBounds, from, to, horizontal);
      int capacityLeft = 0;
      for (int i = 0; i < distribution.length; i++) {
        capacityLeft += distribution[i];
      }
      // Never more tracks than fit, than minTLCount, or than the multiplicity asks for.
      int slotsLeft = Math.min(capacityLeft, Math.min(minTLCount, multiplicity));
      final ArrayList tracks = new ArrayList(slotsLeft);
      double trackBase = from;
      for (int i = 0; i < boxBounds.length && capacityLeft > 0; i++) {
        final double boxPos = boxBounds[i];
        final int bn = slotsLeft * distribution[i];
        // Rounding up favours earlier gaps; placing fewer positions than the share is fine,
        // because the slot count drops by what was actually placed.
        int share = (int) Math.ceil((double) bn / capacityLeft);
        // An odd share allows one track exactly in the middle of the gap with pairs on both sides.
        if (centerPC && (share & 1) == 0) {
          share++;
        }
        // The gap runs from the previous crossing plus track spacing up to this crossing minus
        // track spacing.
        final Collection centered =
                computeTrackPositions(share, trackBase, boxPos - getTrackSpacing(), horizontal);
        tracks.addAll(centered);
        slotsLeft -= centered.size();
        capacityLeft -= distribution[i];
        // The next gap starts one track spacing past this crossing.
        trackBase = boxPos + getTrackSpacing();
      }
      // Whatever slots remain go into the gap after the last crossing, up to the end of the side.
      tracks.addAll(computeTrackPositions(slotsLeft, trackBase, to, horizontal));
      return tracks;
    }

    ArrayList computeTrackPositions(final int channelCount,
                                    final double from,
                                    final double to,
                                    final boolean horizontal) {
      // An inverted range or a non-positive count yields an empty list.
      if (to < from || channelCount <= 0) {
        return new ArrayList(1);
      }
      final ArrayList positions = new ArrayList(channelCount);
      if (isCompactRouting()) {
        final int gridOrigin = (int)
                (horizontal ? settings.getGridOrigin().getX()
                        : settings.getGridOrigin().getY());
        // Compact routing puts tracks on grid lines: gridSize is the step between tracks, and
        // minTarget and maxTarget are the first and last usable grid lines.
        double[] bounds = computeTrackRange(from, to, horizontal);
        final double gridSize = bounds[0];
        final double minTarget = bounds[1];
        final double maxTarget = bounds[2];
        if (maxTarget < minTarget) {
          return positions;
        }
        int capacity = countTracks(from, to, horizontal);
        if (centerPC) {
          // The middle of the range is snapped into [minTarget, maxTarget]; NaN means no grid line
          // fits, and the list stays empty.
          final double prefPos = BusRouter.snapToTrackInRange(
                  0.5 * (from + to), gridOrigin, getGridSize(), minTarget, maxTarget);
          if (Double.isNaN(prefPos)) {
            return positions;
          }
          positions.add(new Double(prefPos));
          // Spreads the tracks over the available capacity. For example, capacity 9 and 5 channels
          // give floor(4) / ceil(2) = 2, so tracks are two grid steps apart.
          final double dist =
                  gridSize * (channelCount == 1 ? 1 : Math.max(1,
                  Math.floor(Math.floor(0.5 * (capacity - 1)) / Math.ceil(0.5 * (channelCount - 1)))));
          // Alternates below and above the middle; stops when enough positions exist or both
          // targets have left [from, to].
          for (int i = 1; ; i++) {
            if (positions.size() >= channelCount) break;
            final double lowerTarget = prefPos - dist * i;
            if (from <= lowerTarget) {
              positions.add(new Double(Math.floor(lowerTarget + 0.5)));
            }
            final double upperTarget = prefPos + dist * i;
            if (upperTarget <= to && positions.size() < channelCount) {
              positions.add(new Double(Math.floor(upperTarget + 0.5)));
            }
            // Stops only when both sides have run out; one side alone may still add positions.
            if (lowerTarget < from && to < upperTarget) break;
          }
        } else {
          // Without centering, tracks start at minTarget and step evenly; capacity 9 with 3
          // channels gives every fourth grid step.
          final double dist =
                  gridSize * (channelCount == 1 ? 1 : Math.max(1,
                  Math.floor((double) (capacity - 1) / (channelCount - 1))));
          for (double target = minTarget; target <= maxTarget;
               target += dist) {
            if (positions.size() >= channelCount) break;
            positions.add(new Double(Math.floor(target + 0.5)));
          }
        }
      } else { // !isCompactRouting()
        // Without compact routing, positions are derived from the range ends snapped outward with
        // floorToGrid and ceilToGrid.
        final double first = floorToGrid(from);
        final double last = ceilToGrid(to);
        if (centerPC) {
          final double base = 0.5 * (first + last);
          positions.add(new Double(roundToGrid(base)));
          // Example: first 0, last 40, 3 channels, spacing 5 give offset max(13, 5) = 13, so
          // positions are taken near 20, 33 and 7.
          final double offset = Math.max(Math.floor((last - first) / channelCount), getTrackSpacing());
          for (double i = offset;
               positions.size() < channelCount && i <= 0.5 * (last - first); i += offset) {
            positions.add(new Double(roundToGrid(base + i)));
            if (positions.size() < channelCount) {
              positions.add(new Double(roundToGrid(base - i)));
            }
          }
        } else {
          // A single channel uses track spacing as its step; otherwise the span is divided into
          // channelCount - 1 steps of at least track spacing.
          final double defOffset = channelCount == 1 ? getTrackSpacing() : Math.max(Math.floor((last - first) / (channelCount - 1)), getTrackSpacing());
          // Half of the leftover span shifts the row so it sits centered: 40 split for 3 channels
          // gives step 20 with no leftover, so positions are 0, 20 and 40.
          final double offset = roundToGrid((last - first) % defOffset) * 0.5;
          double pos = first + offset;
          while (pos <= last && positions.size() < channelCount) {
            positions.add(new Double(roundToGrid(pos)));
            pos += defOffset;
          }
        }
      }
      return positions;
    }

    /**
     * Counts how many tracks fit in each gap between crossings, with one more entry for the gap
     * after the last crossing. Example: range 0 to 40, crossing 20, spacing 5 counts [0,15] and
     * [25,40].
     */
    int[] distributeTracks(double[] boxBounds, double from, double to,
                           boolean horizontal) {
      final double dist = Math.max(getTrackSpacing(), 1.0);
      final int[] distribution = new int[boxBounds.length + 1];
      double leftTarget = from;
      for (int b = 0; b < boxBounds.length; b++) {
        final double boxRight = boxBounds[b];
        // Each gap stops dist before the crossing, and the next gap starts dist after it.
        distribution[b] += countTracks(leftTarget, boxRight - dist, horizontal);
        leftTarget = boxRight + dist;
      }
      distribution[distribution.length - 1] += countTracks(leftTarget, to, horizontal);
      return distribution;
    }

    int countTracks(double d1, double d2, boolean horizontal) {
      if (d2 < d1) {
        return 0;
      }
      // Compact routing counts grid lines between the first and last usable targets at gridSize
      // steps; the centered variant counts outward from the snapped middle.
      if (isCompactRouting()) {
        double[] bounds = computeTrackRange(d1, d2, horizontal);
        final double gridSize = bounds[0];
        final double minTarget = bounds[1];
        final double maxTarget = bounds[2];
        if (maxTarget < minTarget) {
          return 0;
        }
        if (centerPC) {
          final int gridOrigin = (int)
                  (horizontal ? settings.getGridOrigin().getX()
                          : settings.getGridOrigin().getY());
          double prefPos = BusRouter.snapToTrackInRange(
                  0.5 * (d1 + d2), gridOrigin, getGridSize(), minTarget, maxTarget);
          if (Double.isNaN(prefPos)) {
            return 0;
          }
          // The middle position plus the whole steps that fit above and below it.
          return 1 + (int) Math.floor((maxTarget - prefPos) / gridSize)
                  + (int) Math.floor((prefPos - minTarget) / gridSize);
        } else {
          return 1 + (int) Math.floor((maxTarget - minTarget) / gridSize);
        }
      } else { // !isCompactRouting()
        if (centerPC) {
          // Centered tracks come in pairs around one middle track: [0,15] with spacing 5 gives 1 +
          // 2 * floor(1.5) = 3.
          final int diff = (int) Math.floor(0.5 * (d2 - d1) / getTrackSpacing());
          return 1 + 2 * diff;
        } else {
          // The same range without centering gives 1 + floor(15 / 5) = 4.
          final int diff = (int) Math.floor((d2 - d1) / getTrackSpacing());
          return 1 + diff;
        }
      }
    }

    /**
     * Returns the track distance and the first and last grid position
     * within the given range.
     */
    private double[] computeTrackRange(double from, double to,
                                       boolean horizontal) {
      // Returns {track step, first grid line at or above from, last grid line at or below to}; the
      // last may end up below the first when no grid line fits.
      final int gridOrigin = (int)
              (horizontal ? settings.getGridOrigin().getX()
                      : settings.getGridOrigin().getY());
      // Track spacing rounded up to a whole number of grid cells, at least 1: spacing 5 with grid
      // 2 gives ceil(2.5) * 2 = 6.
      final double gridSize =
              Math.max(1.0, Math.ceil((double) getTrackSpacing() / getGridSize()) * getGridSize());
      final double firstTarget =
              snapToTrackDirectional(from, gridOrigin, getGridSize(), true);
      double lastTarget =
              snapToTrackDirectional(to, gridOrigin, getGridSize(), false);
      return new double[]{gridSize, firstTarget, lastTarget};
    }
  }


  /**
   * Defines the range of a backbone and stores its edges.
   */
  static class SegmentRange {
    /**
     * End nodes of the range; both are null for an empty range.
     */
    private final y.graph.Node first;
    private final y.graph.Node last;
    private final double length;
    private final y.graph.EdgeList edges;

    /**
     * Follows edges from start, always to the neighbour whose center lies further right on the
     * same y (up true) or further down on the same x (up false). Because that coordinate grows at
     * every step, the walk ends. The length is the distance between the centers of the end nodes.
     */
    static SegmentRange
    createPath(final LayoutGraph graph, final y.graph.Node start, final boolean up) {
      final y.graph.EdgeList path = new y.graph.EdgeList();
      y.graph.Node next = start;
      for (y.graph.Edge edge = findNextEdge(graph, next, up);
           edge != null; edge = findNextEdge(graph, next, up)) {
        next = edge.opposite(next);
        path.add(edge);
      }
      // No matching edge gives an empty range with null ends and length negative infinity.
      return path.isEmpty() ?
              new SegmentRange() :
              new SegmentRange(path, start, next,
              graph.getCenter(start).distanceTo(graph.getCenter(next)));
    }

    /**
     * Returns the first matching edge in the node's edge order, so with several candidates the
     * earlier one wins.
     */
    private static y.graph.Edge findNextEdge(final LayoutGraph graph,
                                      final y.graph.Node node, final boolean right) {
      final app.geometry.Point2 pos = graph.getCenter(node);
      for (y.graph.EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        final app.geometry.Point2 oppPos = graph.getCenter(ec.edge().opposite(node));
        // Coordinates are compared with EPSILON, while the direction test uses a strict less-than.
        if (right && approxEqual(pos.getY(), oppPos.getY()) && pos.getX() < oppPos.getX()
                || !right && approxEqual(pos.getX(), oppPos.getX()) && pos.getY() < oppPos.getY()) {
          return ec.edge();
        }
      }
      return null;
    }

    /**
     * Empty range; its length of negative infinity compares below every real length.
     */
    private SegmentRange() {
      edges = new y.graph.EdgeList();
      first = last = null;
      length = Double.NEGATIVE_INFINITY;
    }

    private SegmentRange(final y.graph.EdgeList edges, final y.graph.Node first,
                         final y.graph.Node last, final double length) {
      this.edges = edges;
      this.first = first;
      this.last = last;
      this.length = length;
    }

    y.graph.EdgeList getEdges() {
      return edges;
    }

    y.graph.Node getFirst() {
      return first;
    }

    y.graph.Node getLast() {
      return last;
    }

    double getLength() {
      return length;
    }

    public String toString() {
      return new StringBuffer().append("[first=").append(first).append(" last=").
              append(last).append(" length=").append(length).append("]").toString();
    }
  }

  /**
   * Insertion-ordered set: the map holds each item's list cell, so removal does not need a search
   * and duplicates are ignored.
   */
  private static class IndexedNodeList {

    /**
     * Maps each item to its cell in nodeList; both structures must change together, which add,
     * remove and clear do.
     */
    final Map nodeIndex = new HashMap();
    final y.graph.Config nodeList = new y.graph.Config();

    IndexedNodeList() {
    }

    void clear() {
      nodeIndex.clear();
      nodeList.clear();
    }

    /**
     * A second add of the same item keeps its original position.
     */
    void add(Object node) {
      if (!nodeIndex.containsKey(node)) {
        final y.graph.ListCell cell = nodeList.addLast(node);
        nodeIndex.put(node, cell);
      }
    }

    /**
     * Removing an item that is absent does nothing.
     */
    void remove(Object node) {
      if (nodeIndex.containsKey(node)) {
        final y.graph.ListCell cell = (y.graph.ListCell) nodeIndex.remove(node);
        nodeList.removeCell(cell);
      }
    }

    Iterator iterator() {
      return nodeList.iterator();
    }

    int size() {
      return nodeIndex.size();
    }

  }

  /**
   * Holds the edges of one bus id and the bus nodes their endpoints form. Fixed edges are pending
   * and pin their bus nodes; all other bus nodes stay movable. Instances are ordered by node count
   * and then by length.
   */
  static class Bus implements Comparable {

    private final LayoutGraph graph;
    private final Object key;
    /**
     * Sum over the bus's nodes of their location x plus y, each truncated to long; used only to
     * break ties in compareTo.
     */
    private long length;
    private final y.graph.EdgeList edges;
    /**
     * Edges whose descriptor is fixed; newEdgeCursor returns them, and commitPendingEdges empties
     * this list.
     */
    private final y.graph.EdgeList pendingEdges;
    /**
     * Edges whose descriptor is not fixed, plus any pending ones moved over by commitPendingEdges.
     */
    private final y.graph.EdgeList routedEdges;
    private final y.graph.NodeList nodes;
    /**
     * Per graph node, a map from group id to BusNode, so one node can hold several bus nodes.
     */
    private final y.graph.NodeMap busNodeMaps;
    private final y.graph.NodeMap nodeTracks;
    /**
     * Source-side bus node per edge; containsEdge relies on this map.
     */
    private final y.graph.EdgeSet leftBusNodes;
    private final y.graph.EdgeSet rightBusNodes;
    private final y.graph.Config busNodes;
    /**
     * Bus nodes without a fixed edge; doLayout skips buses in which this list is empty.
     */
    private final IndexedNodeList movableNodes;

    Bus(final LayoutGraph graph, final Object key) {
      this.graph = graph;
      this.key = key;
      this.length = 0L;
      // a bus keeps all edges it is connected to
      this.edges = new y.graph.EdgeList();
      this.pendingEdges = new y.graph.EdgeList();
      this.routedEdges = new y.graph.EdgeList();
      this.nodes = new y.graph.NodeList();
      this.busNodeMaps = y.util.Maps.createHashedNodeMap(); // nodes -> (group id -> BusNode)
      this.nodeTracks = y.util.Maps.createHashedNodeMap(); // nodes -> port candidates
      // a mapping between edges and their BusNodes (source and target)
      this.leftBusNodes = y.util.Maps.createHashedEdgeMap();
      this.rightBusNodes = y.util.Maps.createHashedEdgeMap();
      this.movableNodes = new IndexedNodeList();
      this.busNodes = new y.graph.Config();
    }

    /**
     * Each edge may join a bus only once, and both of its ends are registered as bus nodes.
     */
    void addEdgeGroup(final y.graph.Edge edge, final y.c.o.BusDescriptor ids) {
      if (containsEdge(edge)) {
        throw new IllegalArgumentException("Edge is already part of this bus: " + edge);
      }
      edges.add(edge);
      // The fixed flag decides both the list the edge joins and whether its bus nodes get pinned
      // in addEndpoint.
      if (ids.isFixed()) {
        pendingEdges.add(edge);
      } else {
        routedEdges.add(edge);
      }
      addEndpoint(edge, ids, true);
      addEndpoint(edge, ids, false);
    }

    /**
     * Registers one end of an edge. The bus node for (node, group id) is created on first use. A
     * fixed edge pins it to the snapped end point, and any collinear-bend overlap becomes its
     * tracks.
     */
    private void addEndpoint(final y.graph.Edge edge, final y.c.o.BusDescriptor ids, final boolean sourcePart) {
      final y.graph.Node busNode = sourcePart ? edge.source() : edge.target();
      final Object gequal = sourcePart ? ids.getSourceGroupId() : ids.getTargetGroupId();
      addNode(busNode);
      // Edges sharing a node and a group id share one BusNode.
      BusNode bn = getBusNodeAt(busNode, gequal);
      if (bn == null) {
        bn = new BusNode(busNode, gequal);
        ((Map) busNodeMaps.get(busNode)).put(gequal, bn);
        busNodes.add(bn);
        movableNodes.add(bn);
      }
      // Once pinned, a bus node stays out of the movable list even if non-fixed edges follow; a
      // later fixed edge overwrites the position.
      if (ids.isFixed()) {
        movableNodes.remove(bn);
        bn.position = sourcePart ? snapPoint(graph.getSourcePoint(edge)) :
                snapPoint(graph.getTargetPoint(edge));
      }
      (sourcePart ? leftBusNodes : rightBusNodes).set(edge, bn);
      bn.edges.add(edge);
      // Only a non-empty overlap replaces the tracks, so an earlier result is kept otherwise.
      final Collection crossingSegments =
              CollinearBendUtil.copyBendList(graph, edge, sourcePart);
      final Collection overlap =
              CollinearBendUtil.addBend(graph, edge, crossingSegments, sourcePart);
      if (overlap != null && !overlap.isEmpty()) {
        bn.tracks = overlap;
      }
    }

    /**
     * Rejects nodes outside the graph; each node is added and counted in length only once.
     */
    private void addNode(final y.graph.Node node) {
      if (!graph.contains(node)) {
        throw new IllegalArgumentException(
                "This graph does not contain the node " + node.toString());
      }
      if (!containsNode(node)) {
        nodes.add(node);
        busNodeMaps.set(node, new HashMap());
        final app.geometry.Point2 c = ((LayoutGraph) node.getGraph()).getLocation(node);
        // For example, nodes at (10.9,20.9) and (30,5) add 30 and 35, giving 65.
        length += (long) c.getX() + (long) c.getY();
      }
    }

    /**
     * Turns every pending edge into a routed one and clears every bus node's position, making all
     * of them movable again.
     */
    private void commitPendingEdges() {
      routedEdges.addAll(pendingEdges);
      pendingEdges.clear();
      for (y.graph.NodeIterator it = busNodes.cursor(); it.ok(); it.next()) {
        final BusNode bn = (BusNode) it.current();
        bn.setPosition(null);
        movableNodes.add(bn);
      }
    }

    void setNodeTracks(final y.graph.Node node, final PortCandidateSet set) {
      nodeTracks.set(node, set);
    }

    y.graph.NodeMap getNodeTracks() {
      return nodeTracks;
    }

    boolean containsEdge(final y.graph.Edge edge) {
      // The source-side map is set for every added edge, so it serves as the membership test.
      return leftBusNodes.get(edge) != null;
    }

    boolean containsNode(final y.graph.Node node) {
      return busNodeMaps.get(node) != null;
    }

    Collection getBusNodesAt(final y.graph.Node node) {
      return ((Map) busNodeMaps.get(node)).values();
    }

    BusNode getBusNodeAt(final y.graph.Node node, final Object groupId) {
      return (BusNode) ((Map) busNodeMaps.get(node)).get(groupId);
    }

    BusNode getLeftBusNode(final y.graph.Edge edge) {
      return (BusNode) leftBusNodes.get(edge);
    }

    BusNode getRightBusNode(final y.graph.Edge edge) {
      return (BusNode) rightBusNodes.get(edge);
    }

    Object getKey() {
      return key;
    }

    LayoutGraph getGraph() {
      return graph;
    }

    y.graph.EdgeCursor edgeCursor() {
      return edges.edges();
    }

    y.graph.EdgeCursor newEdgeCursor() {
      return pendingEdges.edges();
    }

    y.graph.EdgeCursor routedEdgeCursor() {
      return routedEdges.edges();
    }

    y.graph.NodeCursor nodeCursor() {
      return nodes.nodes();
    }

    Collection getBusNodes() {
      return Collections.unmodifiableCollection(busNodes);
    }

    /**
     * Read-only view backed by the live list, so it reflects later add and remove calls.
     */
    Collection getMovableNodes() {
      return Collections.unmodifiableCollection(movableNodes.nodeList);
    }

    /**
     * Node counts are compared with the other bus first; equal counts fall back to length in
     * ascending order.
     */
    public int compareTo(Object obj) {
      final Bus other = (Bus) obj;
      int cmp = app.cursor.ArraySorter2.compare(other.nodes.size(), this.nodes.size());
      if (cmp != 0) return cmp;
      return this.length == other.length ? 0 :
              this.length < other.length ? -1 : 1;
    }

    public String toString() {
      return new StringBuffer().append("[n=").append(nodes.size())
              .append(" e=").append(edges.size())
              .append(" movable=").append(movableNodes.size())
              .append("]").toString();
    }
  }

  /**
   * One endpoint group of a bus: a graph node together with a group id, plus the edges attached
   * through it.
   */
  static class BusNode {

    private final y.graph.Node node;
    private final Object key;
    /**
     * addEdge appends each edge here and prepends it to rightEdges, so the two lists start out in
     * opposite orders.
     */
    private final y.graph.EdgeList leftEdges;
    private final y.graph.EdgeList rightEdges;
    private final y.graph.EdgeList edges;
    /**
     * Overlap segments taken from the collinear-bend check, or null when none were found.
     */
    private Collection tracks;
    /**
     * Snapped end point of a fixed edge, or null while the node is movable.
     */
    private app.geometry.Point2 position;

    BusNode(y.graph.Node node, Object key) {
      this.node = node;
      this.key = key;
      this.edges = new y.graph.EdgeList();
      this.tracks = null;
      this.position = null;
      this.leftEdges = new y.graph.EdgeList();
      this.rightEdges = new y.graph.EdgeList();
    }

    Object getKey() {
      return key;
    }

    y.graph.Node getNode() {
      return node;
    }

    y.graph.EdgeList getEdges() {
      return edges;
    }

    Collection getTracks() {
      return tracks;
    }

    app.geometry.Point2 getPosition() {
      return position;
    }
    void setPosition(app.geometry.Point2 pos) { position = pos; }

    y.graph.EdgeCursor leftEdgeCursor() {
      return leftEdges.edges();
    }

    y.graph.EdgeCursor rightEdgeCursor() {
      return rightEdges.edges();
    }

    y.graph.EdgeList getRightEdges() {
      return rightEdges;
    }


    /**
     * Without a sort in between, this is the edge added most recently by addEdge, because addEdge
     * prepends.
     */
    y.graph.Edge getLastRightEdge() {
      return rightEdges.firstEdge();
    }

    void sortEdges(final Comparator c) {
      leftEdges.sort(c);
      rightEdges.sort(c);
    }

    /**
     * The returned cell lets removeEdgeLink later drop this edge from rightEdges alone.
     */
    y.graph.ListCell addEdge(final y.graph.Edge edge) {
      leftEdges.add(edge);
      return rightEdges.addFirst(edge);
    }

    void removeEdgeLink(final y.graph.ListCell lastCell) {
      rightEdges.removeCell(lastCell);
    }

    /**
     * True when every left edge has the same snapped target point as leftEdges.firstEdge().
     */
    boolean sharesPosition() {
      // Compares snapped target points with equals, so points that differ only below the snapping
      // step count as the same.
      final LayoutGraph graph = (LayoutGraph) node.getGraph();
      final app.geometry.Point2 pointL = snapPoint(graph.getTargetPoint(leftEdges.firstEdge()));
      for (y.graph.EdgeCursor ec = leftEdges.edges(); ec.ok(); ec.next()) {
        final y.graph.Edge e = ec.edge();
        app.geometry.Point2 pointA = snapPoint(graph.getTargetPoint(e));
        if (!pointL.equals(pointA)) {
          return false;
        }
      }
      return true;
    }


    public String toString() {
      return new StringBuffer()
              .append("[node=").append(node)
              .append(" id=").append(key).append("]")
              .toString();
    }

  }

}
