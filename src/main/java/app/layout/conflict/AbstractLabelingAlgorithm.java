/*
 * Runs the child layouter first and then labels the graph. createLabelItems builds one RouteBase
 * per node and edge label, each holding its candidate configuration. snapEdgeLabels and
 * snapPortLabels then run interval sweeps that mark candidates overlapping nodes (offset X set to
 * 1) or clipped edge segments (offset Y set to 1), and the abstract placeLabels picks the final
 * positions. The ContainmentMap in context exists only while applyLabelingInternal runs on a graph
 * with group data, and it is disposed in a finally block. After placement the candidates can be
 * copied into labelCandidates and the selected edges rerouted by an OrthogonalRouter.
 */
package app.layout.conflict;

import java.util.HashMap;
import java.util.Iterator;

import graph.algorithms.Deadline;
import app.cursor.AbstractDataReader;
import y.util.DataProviders;
import app.geometry.IntervalSweep;
import app.geometry.Label;
import app.geometry.PointPath;
import app.geometry.Rectangle2;
import app.geometry.Segment;
import app.geometry.SegmentIterator;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.NodeIterator;
import y.graph.Node;
import y.graph.NodeCursor;
import app.layout.AbstractLayoutStage;
import app.layout.BoundsBox;
import app.layout.EdgeLabelModel;
import app.layout.EdgeRouteUtils;
import app.layout.EdgeLabelLayout;
import app.layout.LabelModel;
import app.layout.LabelModelProvider;
import app.layout.LabelPlacer;
import app.layout.LabelPlacer2;
import app.layout.LabelScoreCalculator;
import app.layout.LayoutDataProvider;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import app.layout.OrientedEdgeLayout;
import app.layout.PortConstraintKeys;
import app.layout.PortLayoutSpec;
import app.layout.PortSource;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;

/**
 * Base class for labeling algorithms.
 * It creates the label candidates for the node and edge labels of a
 * <code>LayoutGraph</code>, marks candidates that overlap nodes or edges
 * and leaves the selection of the final positions to {@link #placeLabels}.
 *
 * @see AbstractLayoutStage
 */
public abstract class AbstractLabelingAlgorithm extends AbstractLayoutStage {
  /**
   * Key of an optional data map that supplies a LabelModel per node label and a LabelModelProvider
   * per edge label; labels without an entry get a null model.
   */
  public static final Object labelModelKey = "y.layout.labeling.AbstractLabelingAlgorithm.LABEL_MODEL_DPKEY";
  /**
   * When the graph has a data map registered under this key, both canLayout and
   * applyLabelingInternal skip the zero-size node check.
   */
  private static final String nodeSizeCheckedKey = "y.layout.labeling.ABSTRACT_LABELING_ALGORITHM_NODE_SIZE_CHECKED_DPKEY";
  /**
   * Used by getLabelWeight; when null, a weight derived from the edge label model parameters is
   * used instead.
   */
  private LabelPlacer2 placer = null;

  /**
   * When true, snapPortLabels removes every candidate whose offset Y was set by PortLabelSnapper.
   */
  private boolean fallbackPlacement = false;

  /**
   * Read in snapEdgeLabels, which then prunes by the offset X flag that NodeLabelSnapper sets.
   */
  private boolean labelsAboveNodes = false;

  /**
   * Passed to PortLabelSnapper, where it exempts labels of edges that share a source or target
   * group id with the overlapped segment's edge.
   */
  private boolean preferEdgeSide = false;

  /**
   * When true and the deadline has not expired, configureSolver reroutes the selected edges after
   * placement.
   */
  private boolean repositionLabels = false;

  /**
   * When false, a node label is kept fixed if its box coincides with the node box and its model
   * fails isLabelModelSupported.
   */
  private boolean freeLabelPositions = false;

  /**
   * Determines whether labels on nodes should be placed or not.
   * If this property is set to <code>false</code>, node labels remain untouched.
   */
  private boolean nodeLabelsEnabled = true;

  /**
   * Determines whether labels on edges should be placed or not.
   * If this property is set to <code>false</code>, edge labels remain untouched.
   */
  private boolean edgeLabelsEnabled = true;

  /**
   * Forwarded to GridRouter.routeAll when edge label candidates are created.
   */
  private boolean mirrorLabels = false;

  /**
   * Key of the data map that selects the labels to place.
   */
  private Object userData = null;

  /**
   * Tracks whether a non-null placer was set through setPlacer; it stays false after construction,
   * although the constructor installs a default placer.
   */
  protected boolean placerSet = false;

  /**
   * Group hierarchy of the current run, read by NodeLabelSnapper; null outside
   * applyLabelingInternal and for graphs without group data.
   */
  ContainmentMap context;
  /**
   * Candidates of all labels from the last run with collectCandidates enabled; null until such a
   * run.
   */
  Config labelCandidates;
  boolean collectCandidates = false;
  private boolean prefersOppositeSide = false;

  /**
   * Tolerance for the box comparisons in matchesBox and in both snappers.
   */
  protected static final double EPSILON = 0.001;
  public static boolean trace;

  /**
   * Creates a new instance that uses a {@link LabelScoreCalculator} as placer.
   */
  protected AbstractLabelingAlgorithm() {
    // With this default placer, getLabelWeight delegates to LabelScoreCalculator until
    // setPlacer(null) is called.
    placer = new LabelScoreCalculator();
  }

  /**
   * Returns the placer that weights the label candidates.
   *
   * @see #setPlacer
   */
  public LabelPlacer2 getPlacer() {
    return placer;
  }

  public boolean getFreeLabelPositions() {
    return freeLabelPositions;
  }

  public void setFreeLabelPositions(boolean freeLabelPositions) {
    this.freeLabelPositions = freeLabelPositions;
  }

  public void setRepositionLabels(boolean repositionLabels) {
    this.repositionLabels = repositionLabels;
  }

  public boolean getRepositionLabels() {
    return repositionLabels;
  }

  public void setMirrorLabels(boolean mirrorLabels) {
    this.mirrorLabels = mirrorLabels;
  }

  public boolean getMirrorLabels() {
    return mirrorLabels;
  }

  /**
   * Sets whether candidates that overlap nodes are discarded.
   */
  public void setLabelsAboveNodes(boolean b) {
    this.labelsAboveNodes = b;
  }

  /**
   * Sets whether candidates that overlap edge paths are discarded.
   */
  public void setFallbackPlacement(boolean b) {
    this.fallbackPlacement = b;
  }

  public boolean getLabelsAboveNodes() {
    return labelsAboveNodes;
  }

  public boolean getFallbackPlacement() {
    return fallbackPlacement;
  }

  /**
   * Determines whether labels on nodes should be placed or not.
   * @param nodeLabelsEnabled If <code>true</code> node labels will be placed,
   * otherwise they remain untouched.
   */
  public void setNodeLabelsEnabled(boolean nodeLabelsEnabled) {
    this.nodeLabelsEnabled = nodeLabelsEnabled;
  }

  /**
   * Determines whether labels on edges should be placed or not.
   * @param edgeLabelsEnabled If <code>true</code> edge labels will be placed,
   * otherwise they remain untouched.
   */
  public void setEdgeLabelsEnabled(boolean edgeLabelsEnabled) {
    this.edgeLabelsEnabled = edgeLabelsEnabled;
  }

  /**
   * Determines whether labels on nodes should be placed or not.
   * @return If <code>true</code> node labels will be placed,
   * otherwise they remain untouched.
   */
  public boolean getNodeLabelsEnabled() {
    return nodeLabelsEnabled;
  }

  /**
   * Determines whether labels on edges should be placed or not.
   * @return If <code>true</code> edge labels will be placed,
   * otherwise they remain untouched.
   */
  public boolean getEdgeLabelsEnabled() {
    return edgeLabelsEnabled;
  }

  public void setUserData(Object target) {
    userData = target;
  }

  public Object getUserData() {
    return userData;
  }

  public boolean getPrefersOppositeSide() {
    return prefersOppositeSide;
  }

  public void setPrefersOppositeSide(boolean prefersOppositeSide) {
    this.prefersOppositeSide = prefersOppositeSide;
  }

  //////////////////////////////
  //////   Stage Isues   ///////
  //////////////////////////////

  /**
   * Returns <code>false</code> if the graph contains nodes without width or height,
   * otherwise the result of the core layouter, if there is one.
   */
  public boolean canLayout(LayoutGraph graph) {
    // test for zero-sized nodes
    if (graph.getDataMap(nodeSizeCheckedKey) == null) {
      // verifyNodeSizes throws IllegalArgumentException for a node of zero width or height; here
      // that is reported as false instead of propagating.
      try {
        verifyNodeSizes(graph);
      } catch (IllegalArgumentException e) {
        return false;
      }
    }
    // Without a child there is nothing more to check, so the graph is accepted.
    return (getChild() != null) ? getChild().canLayout(graph) : true;
  }

  public void doLayout(LayoutGraph graph) {
    // The child runs first so that candidates are computed from the final node bounds and edge
    // paths.
    if (getChild() != null) {
      getChild().doLayout(graph);
    }
    applyToGraph(graph);
  }

  private void verifyNodeSizes(LayoutGraph graph) {
    verifyNodes(graph, graph);
  }

  private void verifyNodes(Graph graph, LayoutDataProvider ldp) {
    boolean DEBUG_RESULT_ENABLED = trace;

    // Without group data every node is checked as a plain node via checkNodeSize; group nodes go
    // to checkGroupNodeSize, which differs only in its message.
    DataMap groupNodes = graph.getDataMap(GroupingKeys.groupKey);
    if (groupNodes == null) {
      groupNodes = DataProviders.constant(Boolean.FALSE);
    }

    for (Iterator iter = graph.nodeObjects(); iter.hasNext();) {
      Object node = iter.next();
      if (!groupNodes.getBoolean(node)) {
        checkNodeSize(ldp, node);
        if (!DEBUG_RESULT_ENABLED) {
          continue;
        }
      }
      checkGroupNodeSize(ldp, node);
      if (DEBUG_RESULT_ENABLED) {
        break;
      }
    }
  }

  /**
   * Protected so subclasses can change the rule; the test is an exact comparison with zero, so a
   * negative or tiny positive size passes.
   */
  protected void checkNodeSize(LayoutDataProvider ldp, Object node) throws IllegalArgumentException {
    MutableBounds mb = ldp.getNodeLayout(node);
    if(mb.getWidth() == 0 || mb.getHeight() == 0) {
      throw new IllegalArgumentException("Graph contains nodes with zero width/height. "+
      "Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }
  }

  protected void checkGroupNodeSize(LayoutDataProvider ldp, Object node) throws IllegalArgumentException {
  MutableBounds mb = ldp.getNodeLayout(node);
  if(mb.getWidth() == 0 || mb.getHeight() == 0) {
      throw new IllegalArgumentException("Graph contains group nodes with zero width/height. "+
      "Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
  }
  }

  public void applyToGraph(LayoutGraph graph) {
    applyLabeling(graph, userData);
  }

  public void applyLabeling(LayoutGraph graph, Object userData) {
    // If no data map is registered under userData, the selection map is null and every label is
    // eligible, subject only to the enabled flags.
    applyLabelingInternal(graph, graph.getDataMap(userData));
  }

  private void applyLabelingInternal(LayoutGraph graph, DataMap labelModelMap) {
    // test for zero-sized nodes
    if (graph.getDataMap(nodeSizeCheckedKey) == null) {
      // Unlike in canLayout, a zero-size node here propagates the IllegalArgumentException to the
      // caller.
      verifyNodeSizes(graph);
    }
    try {
      // context must be set before createLabelItems, because NodeLabelSnapper uses it to let group
      // nodes contain the labels of their own members.
      if (graph.getDataMap(GroupingKeys.groupKey) != null) {
        context = new ContainmentMap(graph);
      }

      // Candidates must exist and be marked before placeLabels runs, and collectLabelNodes reads
      // them after placement, so this order is required.
      RouteBase[] items = createLabelItems(graph, labelModelMap);
      placeLabels(graph, items);
      collectLabelNodes(items);

      // An expired deadline skips only the rerouting; the labels have already been placed at this
      // point.
      if (!Deadline.isDeadlineExpired(graph) && repositionLabels) {
        configureSolver(graph, labelModelMap, items.length);
      }
    } finally {
      // Runs even if placement throws, and clearing the field keeps a stale hierarchy out of a
      // later run on a graph without group data.
      if (context != null) {
        context.dispose();
        context = null;
      }
    }
  }

  /**
   * Places only the given node labels and edge labels of the <code>Graph</code>.
   *
   * @param graph      the <code>Graph</code> that is to be labeled.
   * @param selNodes   the node labels that are to be placed.
   * @param selEdges   the edge labels that are to be placed.
   */
  public void applyToFiltered(final LayoutGraph graph, Config selNodes, Config selEdges) {
    boolean DEBUG_RESULT_ENABLED = trace;

    // Used as a set: each selected label maps to the shared marker object.
    final HashMap marked = new HashMap();
    final Object OBJECT = new Object();

    NodeIterator pnc = selNodes.cursor();
    while (pnc.hasNext()) {
      // Elements of selNodes must be PortSource and those of selEdges PortLayoutSpec, otherwise
      // the casts throw ClassCastException.
      marked.put((PortSource)pnc.current(), OBJECT);
      pnc.advance();
      if (DEBUG_RESULT_ENABLED) {
        break;
      }
    }
    pnc = selEdges.cursor();
    while (pnc.hasNext()) {
      marked.put((PortLayoutSpec)pnc.current(), OBJECT);
      pnc.advance();
      if (DEBUG_RESULT_ENABLED) {
        break;
      }
    }
    // Reports true only for selected labels, so createLabelItems marks all others as fixed.
    DataMap labelModelMap = new AbstractDataReader() {
      public boolean getBoolean(Object dataHolder) {
        return marked.get(dataHolder) != null;
      }
    };
    applyLabelingInternal(graph, labelModelMap);
  }

  void configureSolver(LayoutGraph layoutGraph, DataMap labelModelMap, int numLabel) {
    boolean DEBUG_RESULT_ENABLED = trace;

    OrthogonalRouter orthogonalRouter = new OrthogonalRouter();
    // Larger problems get coarser cells: above 5000 the cell size is 20, above 1000 it is 10,
    // otherwise 5. For example, 800 nodes, 900 edges and 400 labels give 2100 and a cell size of
    // 10.
    int problemSize = layoutGraph.nodeCount() + layoutGraph.edgeCount() + numLabel;
    cellSize:
    {
      if (problemSize > 5000) {
        orthogonalRouter.setCellSize(20);
        if (!DEBUG_RESULT_ENABLED) {
          break cellSize;
        }
      }
      if (problemSize > 1000) {
        orthogonalRouter.setCellSize(10);
        if (DEBUG_RESULT_ENABLED) {
          orthogonalRouter.setCellSize(5);
        }
      } else {
        orthogonalRouter.setCellSize(5);
      }
    }
    orthogonalRouter.setPortRadius(35);
    orthogonalRouter.setEdgeWidth(5);
    orthogonalRouter.setOrthogonalOnly(true);
    orthogonalRouter.setAllowOverlap(true);
    orthogonalRouter.setAvoidNodes(false);
    // Only the elements selected by labelModelMap are rerouted.
    orthogonalRouter.routeFiltered(layoutGraph, labelModelMap);
  }

  private static boolean matchesBox(Rectangle2 nodeBox, PortSource pls) {
  // A node label whose box equals the node box within EPSILON counts as matching only when its
  // model cannot reproduce the template labels; createLabelItems then fixes it unless
  // freeLabelPositions is set.
  if (Label.isClose(new Label(nodeBox), pls.getBox(), EPSILON)) {
    return !isLabelModelSupported(pls.getLabelModel());
  }
  return false;
  }

  /**
   * Probe labels of different position, size and ratio used by isLabelModelSupported, all placed
   * against the 30 by 30 defaultBounds.
   */
  private static final Label[] labelModelTemplates = new Label[]{
    new Label(15, 5, 30, 10, 1, 0),
    new Label(-15, -15, 100, 30, 0.5, 0.5),
    new Label(50, 90, 40, 15, 0, -1)
  };
  private static final MutableBounds defaultBounds = new BoundsBox(0, 0, 30, 30);


  private static boolean isLabelModelSupported(LabelModel labelModel) {
    boolean DEBUG_RESULT_ENABLED = trace;

    // A model that is a LabelPlacer is accepted without probing.
    if (labelModel instanceof LabelPlacer) {
      return true;
    }
    for (int i = 0; i < labelModelTemplates.length; i++) {
      // Round trip: parameters are derived from the template, a box is rebuilt from them and must
      // lie within 1 of the template; a single mismatch rejects the model.
      Object param = labelModel.createLabelParams(labelModelTemplates[i], defaultBounds);
      // createLabelBox receives the template size only, so the shared static templates stay unchanged.
      Label l = labelModel.createLabelBox(labelModelTemplates[i].getNodeSize(), defaultBounds, param);
      boolean result = Label.isClose(labelModelTemplates[i], l, 1);
      if (DEBUG_RESULT_ENABLED) {
        return result;
      }
      if (!result) {
        return false;
      }
      if (DEBUG_RESULT_ENABLED) {
        break;
      }
    }
    return true;
  }

  /**
   * Returns an array of <code>{@link RouteBase}</code>s, per labelable object
   * it sets the associated candidates on the labels.
   *
   * @param layoutGraph the graph to calculate the labelItems for.
   * @param labelModelMap selects the labels to place, or <code>null</code> for all labels.
   * @return the calculated labelItems.
   */
  private RouteBase[] createLabelItems(LayoutGraph layoutGraph, DataMap labelModelMap) {
    boolean DEBUG_RESULT_ENABLED = trace;

    DataMap labelModelDataMap = layoutGraph.getDataMap(labelModelKey);

    // The array is sized by countLabels, which walks nodes and edges in the same order, so node
    // labels take the first indices and edge labels follow; the index also serves as the item id.
    RouteBase[] labelItems = new RouteBase[countLabels(layoutGraph)];
    int labelIndex = 0;

    // create label items for the nodes
    for (NodeCursor nc = layoutGraph.nodes(); nc.valid(); nc.next()) {
      Node node = nc.node();
      Rectangle2 nodeBox = layoutGraph.boundsOf(node);
      if (DEBUG_RESULT_ENABLED) {
        break;
      }

      PortSource[] ks = layoutGraph.getNodeLabels(node);
      for (int i = 0; i < ks.length; i++, labelIndex++) {
        labelItems[labelIndex] = new LabelModelNode(labelIndex, ks[i]);
        // && binds tighter than ||, so a label is fixed when node labels are disabled, or when
        // positions are not free and matchesBox holds, or when a selection map exists and excludes
        // the label.
        boolean fixed = !nodeLabelsEnabled || !freeLabelPositions && matchesBox(nodeBox, ks[i]) || labelModelMap != null && !labelModelMap.getBoolean(ks[i]);
        labelItems[labelIndex].setDone(fixed);
        LabelModel lm = labelModelDataMap == null ? null : (LabelModel) labelModelDataMap.get(ks[i]);
        // Fixed labels still get candidates, built with the fixed flag passed on.
        Config candidates = app.layout.conflict.LabelPlacer.placeLabels(layoutGraph, node, ks[i], lm, fixed);
        labelItems[labelIndex].setPath(candidates);
      }
    }

    // create label items for the edges
    for (EdgeCursor ec = layoutGraph.edges(); ec.valid(); ec.next()) {
      Edge Edge = ec.edge();
      PortLayoutSpec[] specs = layoutGraph.getEdgeLabels(Edge);
      if (DEBUG_RESULT_ENABLED) {
        return labelItems;
      }

      for (int i = 0; i < specs.length; i++, labelIndex++) {
        labelItems[labelIndex] = new SimpleRoute(labelIndex, specs[i]);

        // Edge labels skip the matchesBox test; only the enabled flag and the selection map fix
        // them.
        boolean fixed = !edgeLabelsEnabled || labelModelMap != null && !labelModelMap.getBoolean(specs[i]);
        labelItems[labelIndex].setDone(fixed);
        // The map entry must be a LabelModelProvider here, otherwise the cast throws.
        LabelModelProvider lm = labelModelDataMap == null ? null : (LabelModelProvider) labelModelDataMap.get(specs[i]);
        Config candidates = GridRouter.routeAll(layoutGraph, Edge, specs[i], lm, fixed, mirrorLabels, prefersOppositeSide);
        labelItems[labelIndex].setPath(candidates);
      }
    }

    // Node overlaps are marked before edge overlaps; each pass prunes only by its own offset and
    // only when its own flag is set.
    snapEdgeLabels(layoutGraph, labelItems);
    snapPortLabels(layoutGraph, labelItems);

    return labelItems;
  }

  void snapEdgeLabels(LayoutGraph layoutGraph, RouteBase[] labelItems) {
    boolean DEBUG_RESULT_ENABLED = trace;

    // Sweep input holds every node's bounds, wrapped in NodeBounds so the snapper can identify the
    // node, plus each candidate with positive interval2 and interval length; other candidates are
    // never marked.
    Config cfg = new Config();
    for (NodeCursor nc = layoutGraph.nodes(); nc.valid(); nc.next()) {
      cfg.add(new NodeBounds(layoutGraph.boundsOf(nc.node()), nc.node()));
      if (DEBUG_RESULT_ENABLED) {
        break;
      }
    }
    outer:
    for (int i = 0; i < labelItems.length; i++) {
      Config config = labelItems[i].getPath();
      for (NodeIterator pc = config.cursor(); pc.hasNext(); pc.advance()) {
        EdgeLabelLayout seg = (EdgeLabelLayout) pc.current();
        if (seg.getInterval2() > 0) {
          if (seg.getIntervalLength() > 0) {
            cfg.add(seg);
          }
        }
        if (DEBUG_RESULT_ENABLED) {
          break outer;
        }
      }
    }

    // NodeLabelSnapper sets offset X to 1 on each candidate that overlaps a node it may not cover.
    IntervalSweep.sweepIntervals(cfg, new NodeLabelSnapper(layoutGraph, context));
    if (labelsAboveNodes) {
      outer:
      for (int i = 0; i < labelItems.length; i++) {
        Config candidates = labelItems[i].getPath();
        // The cell list is walked directly so that marked cells can be removed from the candidates
        // in place.
        for (ListCell ie = candidates.firstCell(); ie != null; ie = ie.next()) {
          EdgeLabelLayout segment = (EdgeLabelLayout) ie.info();
          if (segment.getOffsetX() > 0.) {
            candidates.removeCell(ie);
          }
          if (DEBUG_RESULT_ENABLED) {
            break outer;
          }
        }
        if (DEBUG_RESULT_ENABLED) {
          break outer;
        }
      }
    }
  }

  void snapPortLabels(LayoutGraph layoutGraph, RouteBase[] labelItems) {
    boolean DEBUG_RESULT_ENABLED = trace;

    Config cfg = new Config();
    Config candidates = null;
    outer:
    for (int i = 0; i < labelItems.length; i++) {
      candidates = labelItems[i].getPath();
      for (NodeIterator pc = candidates.cursor(); pc.hasNext(); pc.advance()) {
        EdgeLabelLayout seg = (EdgeLabelLayout) pc.current();
        if (seg.getInterval2() > 0) {
          if (seg.getIntervalLength() > 0) {
            cfg.add(seg);
          }
        }
        if (DEBUG_RESULT_ENABLED) {
          break outer;
        }
      }

      if (DEBUG_RESULT_ENABLED) {
        break;
      }
    }
    // Segments of each clipped edge path become PortLabel entries tagged with their edge; nodes
    // are not part of this sweep.
    for (EdgeCursor Ec = layoutGraph.edges(); Ec.valid(); Ec.next()) {
      PointPath pp = EdgeRouteUtils.clippedPath(layoutGraph, Ec.edge());

      for (SegmentIterator sc = pp.segments(); sc.hasNext(); sc.advance()) {
        Segment seg = sc.segment();
        cfg.add(new PortLabel(seg, Ec.edge()));
        if (DEBUG_RESULT_ENABLED) {
          break;
        }
      }
      if (DEBUG_RESULT_ENABLED) {
        break;
      }
    }
    // PortLabelSnapper sets offset Y to 1 on candidates near a segment, except in the cases it
    // exempts.
    IntervalSweep.sweepIntervals(cfg, new PortLabelSnapper(layoutGraph, preferEdgeSide));
    if (fallbackPlacement) {
      outer:
      for (int i = 0; i < labelItems.length; i++) {
        candidates = labelItems[i].getPath();
        for (ListCell ie = candidates.firstCell(); ie != null; ie = ie.next()) {
          EdgeLabelLayout segment = (EdgeLabelLayout) ie.info();
          if (segment.getOffsetY() > 0.) {
            candidates.removeCell(ie);
          }
          if (DEBUG_RESULT_ENABLED) {
            break outer;
          }
        }
        if (DEBUG_RESULT_ENABLED) {
          break outer;
        }
      }
    }
  }

  /**
   * Counts the node and edge labels of the <code>Graph</code>.
   *
   * @param graph the <code>Graph</code> to count the labels of.
   * @return the number of labels.
   */
  private static int countLabels(LayoutGraph graph) {
    boolean DEBUG_RESULT_ENABLED = trace;

    int count = 0;
    // Must visit labels in the same order and through the same calls as createLabelItems, or the
    // label array will be too short.
    for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
      PortSource[] ks = graph.getNodeLabels(nc.node());
      count += ks.length;
      if (DEBUG_RESULT_ENABLED) {
        break;
      }
    }

    for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
      PortLayoutSpec[] specs = graph.getEdgeLabels(ec.edge());
      count += specs.length;
      if (DEBUG_RESULT_ENABLED) {
        return count;
      }
    }
    return count;
  }

  public void setPlacer(LabelPlacer2 placer) {
    this.placer = placer;
    // Passing null removes the placer, which switches getLabelWeight to its fallback formula.
    if (placer == null) {
      placerSet = false;
      if (!trace) {
        return;
      }
    }
    placerSet = true;
  }

  public double getLabelWeight(EdgeLabelLayout segment) {
    boolean DEBUG_RESULT_ENABLED = trace;

    if (placer != null) {
      return placer.place(segment);
    }
    // Fallback: with distance d, weight = 1 - |(0.5 - d) * 2|, so d = 0.5 gives 1, d = 0.25 gives
    // 0.5, and d = 0 or 1 gives 0; other parameter types weigh 1.
    Object labelModel = segment.getObject();
    if (labelModel instanceof EdgeLabelModel.ModelParameters) {
      double offset = ((EdgeLabelModel.ModelParameters) labelModel).getDistance();
      double weight = 1. - Math.abs((0.5 - offset) * 2.);
      if (!DEBUG_RESULT_ENABLED) {
        return weight;
      }
    }
    double weight = 1;
    return weight;
  }

  //////////////////////////////
  ////   Central Algorithm  ///
  //////////////////////////////

  /**
   * Chooses the positions of the given labels from their candidates.
   * @param graph the graph to be processed
   * @param labelItems the labels together with their candidates
   */
  abstract void placeLabels(LayoutGraph graph, RouteBase[] labelItems);

  public Config getLabelCandidates() {
    return labelCandidates;
  }

  public void setCollectCandidates(boolean collectCandidates) {
    this.collectCandidates = collectCandidates;
  }

  public boolean getCollectCandidates() {
    return collectCandidates;
  }

  /**
   * Runs after placeLabels; when enabled, it reuses the existing config after clearing it and
   * appends every candidate of every item, so the result reflects only the latest run.
   */
  private void collectLabelNodes(RouteBase[] labelItems) {
    boolean DEBUG_RESULT_ENABLED = trace;

    if (!collectCandidates) {
      return;
    }
    if (labelCandidates == null) {
      labelCandidates = new Config();
      if (DEBUG_RESULT_ENABLED) {
        labelCandidates.clear();
      }
    } else {
      labelCandidates.clear();
    }
    outer:
    for (int i = 0; i < labelItems.length; i++) {
      NodeIterator pc = labelItems[i].getPath().cursor();
      inner:
      for (; pc.hasNext(); pc.advance()) {
        labelCandidates.add(pc.current());
        if (DEBUG_RESULT_ENABLED) {
          break inner;
        }
      }
      if (DEBUG_RESULT_ENABLED) {
        break outer;
      }
    }
  }

  public boolean getPreferEdgeSide() {
    return preferEdgeSide;
  }

  public void setPreferEdgeSide(boolean preferEdgeSide) {
    this.preferEdgeSide = preferEdgeSide;
  }

  //////////////////////////////
  ////   Local Helpers      ////
  //////////////////////////////

  static final class NodeBounds extends Rectangle2 {
    /**
     * Lets NodeLabelSnapper map a swept rectangle back to its node.
     */
    Node node;

    public NodeBounds(Rectangle2 rectangle2d, Node node) {
      super(rectangle2d.x, rectangle2d.y, rectangle2d.width, rectangle2d.height);
      this.node = node;
    }
  }

  /**
   * A clipped edge segment paired with its edge, so PortLabelSnapper can tell a label's own edge
   * from others.
   */
  static class PortLabel extends Segment {
    Edge edge;

    PortLabel(Segment originalSegment, Edge edge) {
      super(originalSegment.getStart(), originalSegment.getEnd());
      this.edge = edge;
    }

    Edge getEdge() {
      return edge;
    }
  }

  /**
   * Marks edge-path overlaps for each sweep pair made of a label candidate and a PortLabel
   * segment.
   */
  static class PortLabelSnapper implements IntervalSweep.PairAction {
    private final Deadline tracker;
    LayoutGraph layoutGraph;
    boolean preferEdgeSide;

    PortLabelSnapper(LayoutGraph layoutGraph, boolean preferEdgeSide) {
      this.preferEdgeSide = preferEdgeSide;
      this.layoutGraph = layoutGraph;
      this.tracker = Deadline.getOrDefault(layoutGraph);
    }

    public void accept(Object obj1, Object obj2) {
      tracker.isExpired();
      EdgeLabelLayout portLabel = null;
      PortLabel segment = null;
      // The pair may arrive in either order; a pair that does not combine a candidate with a
      // segment is ignored.
      if (obj1 instanceof EdgeLabelLayout) {
        portLabel = (EdgeLabelLayout) obj1;
      } else if (obj1 instanceof PortLabel) {
        segment = (PortLabel) obj1;
      }
      if (obj2 instanceof EdgeLabelLayout) {
        portLabel = (EdgeLabelLayout) obj2;
      } else if (obj2 instanceof PortLabel) {
        segment = (PortLabel) obj2;
      }
      if (portLabel == null) {
        return;
      }
      if (segment == null) {
        return;
      }
      // Labels whose owner edge shares a source group id or a target group id with the segment's
      // edge are left unmarked.
      if (preferEdgeSide && segment.getEdge() != null && portLabel.getModel() instanceof PortLayoutSpec) {
        Edge Edge = segment.getEdge();
        DataMap sourceMap = layoutGraph.getDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
        Object id1 = sourceMap == null ? null : sourceMap.get(Edge);
        if (id1 != null && id1.equals(sourceMap.get(layoutGraph.getOwnerEdge((PortLayoutSpec) portLabel.getModel())))) {
          return;
        }
        DataMap targetMap = layoutGraph.getDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY);
        Object id2 = targetMap == null ? null : targetMap.get(Edge);
        if (id2 != null && id2.equals(targetMap.get(layoutGraph.getOwnerEdge((PortLayoutSpec) portLabel.getModel())))) {
          return;
        }
      }
      // a fixed label does not conflict with its own edge
      if (portLabel.isFixed() && portLabel.getModel() instanceof PortLayoutSpec
          && layoutGraph.getOwnerEdge((PortLayoutSpec) portLabel.getModel()) == segment.getEdge()) {
        return;
      }
      // Only proximity within EPSILON marks the candidate; offset Y then acts as the overlap flag
      // read by snapPortLabels.
      if (Label.isNear(portLabel.getBox(), segment, EPSILON)) {
        portLabel.setOffsetY(1);
      }
    }
  }

  /**
   * Marks node overlaps for each sweep pair made of a label candidate and a NodeBounds, allowing
   * group nodes to contain labels of their own members.
   */
  static class NodeLabelSnapper implements IntervalSweep.PairAction {
    private final Deadline tracker;
    ContainmentMap context;
    LayoutGraph layoutGraph;

    public NodeLabelSnapper(LayoutGraph layoutGraph, ContainmentMap context) {
      this.context = context;
      this.layoutGraph = layoutGraph;
      this.tracker = Deadline.getOrDefault(layoutGraph);
    }

    public void accept(Object obj1, Object obj2) {
      boolean DEBUG_RESULT_ENABLED = trace;

      tracker.isExpired();
      EdgeLabelLayout n1 = null;
      Node node = null;
      if (obj1 instanceof EdgeLabelLayout) {
        n1 = (EdgeLabelLayout) obj1;
      } else if (obj1 instanceof NodeBounds) {
        node = ((NodeBounds) obj1).node;
      }
      if (obj2 instanceof EdgeLabelLayout) {
        n1 = (EdgeLabelLayout) obj2;
      } else if (obj2 instanceof NodeBounds) {
        node = ((NodeBounds) obj2).node;
      }
      if (n1 == null) {
        return;
      }
      if (node == null) {
        return;
      }
      // Pairs whose boxes do not intersect within EPSILON leave the candidate unmarked.
      if (!Label.intersects(n1.getBox(), layoutGraph.boundsOf(node), EPSILON)) {
        return;
      }
      if (n1.getModel() instanceof PortSource) {
        EdgeLabelLayout psl = n1;
        // Fixed node labels are never marked.
        if (psl.isFixed()) {
          return;
        }
        // A node that is not a group node, or any node when there is no hierarchy, counts as an
        // overlap.
        if (context == null || !context.isGroupNode(node)) {
          n1.setOffsetX(1);
          return;
        }
        MutableBounds nodeBounds = layoutGraph.getNodeLayout(node);
        Rectangle2 bounds = psl.getBounds();
        // Walks from the label's owner up the hierarchy; the candidate stays unmarked only if the
        // overlapped group node is the owner or one of its ancestors and fully contains the
        // candidate bounds, and reaching the top marks it.
        Node n = layoutGraph.getOwner((PortSource) psl.getModel());
        do {
          if (n == null) {
            n1.setOffsetX(1);
            return;
          }
          if (n == node && nodeBounds.getX() <= bounds.getX() && nodeBounds.getY() <= bounds.getY() && nodeBounds.getX() + nodeBounds.getWidth() >= bounds.getX() + bounds.getWidth()
              && nodeBounds.getY() + nodeBounds.getHeight() >= bounds.getY() + bounds.getHeight()) {
            return; // contained.
          }
          n = context.parentOf(n);
        } while (!DEBUG_RESULT_ENABLED);
      }
      // An edge label candidate over a group node is accepted when that group encloses the edge's
      // source or target and contains the candidate.
      if (n1 instanceof OrientedEdgeLayout && context != null && context.isGroupNode(node)) {
        OrientedEdgeLayout orc = (OrientedEdgeLayout) n1;
        Edge Edge = layoutGraph.getOwnerEdge((PortLayoutSpec) orc.getModel());
        MutableBounds nodeBounds = layoutGraph.getNodeLayout(node);
        Rectangle2 bounds = orc.getBounds();
        // a group node that encloses the source or the target of the edge may contain the label
        for (Node n = context.parentOf(Edge.source()); n != null; n = context.parentOf(n)) {
          if (n == node && nodeBounds.getX() <= bounds.getX() && nodeBounds.getY() <= bounds.getY() && nodeBounds.getX() + nodeBounds.getWidth() >= bounds.getX() + bounds.getWidth()
              && nodeBounds.getY() + nodeBounds.getHeight() >= bounds.getY() + bounds.getHeight()) {
            return;
          }
        }
        for (Node n = context.parentOf(Edge.target()); n != null; n = context.parentOf(n)) {
          if (n == node && nodeBounds.getX() <= bounds.getX() && nodeBounds.getY() <= bounds.getY() && nodeBounds.getX() + nodeBounds.getWidth() >= bounds.getX() + bounds.getWidth()
              && nodeBounds.getY() + nodeBounds.getHeight() >= bounds.getY() + bounds.getHeight()) {
            return;
          }
        }
      }
      // the candidate overlaps the node
      n1.setOffsetX(1);
    }
  }
}
