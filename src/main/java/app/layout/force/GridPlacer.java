package app.layout.force;

import java.util.HashMap;

import app.layout.bh;

/**
 * Moves nodes into the cells of the partition grid of a layout graph.
 * <p>
 * For each direction a network is built from the tracks (columns or rows) and the node spans assigned to them. Its
 * solution yields new track positions and sizes. If no valid assignment can be found, nodes are moved into their
 * cells instead.
 * </p>
 * === Terminology
 * <dl>
 * <dt>track</dt><dd>A track represents a single row or column of a partition grid.</dd>
 * <dt>group</dt><dd>Set of nodes assigned to the same cell. A {@link NodeGroup} object keeps track of the overall
 * size of its nodes.</dd>
 * </dl>
 * <p>
 * This class cannot be instantiated from the outside. There exists only a static method to call.
 * </p>
 */
public class GridPlacer {

  /**
   * Tolerance for floating-point comparisons of track positions, sizes and node bounds.
   */
  private static final double EPSILON = 0.000001;


  private GridPlacer() {
  }

  /**
   * Place nodes in grid cells.
   *
   * @param graph          Graph including grid information.
   * @param useNodeSubset  If {@code true}, the node subset registered at the graph is used when the grid cannot be
   *                       fitted otherwise.
   * @param boundsProvider Group bounds provider, or {@code null}.
   * @param sizes          A data provider containing node sizes. If {@code null}, actual node sizes are used.
   */
  public static void layout(bh graph, boolean useNodeSubset, y.c.d.d boundsProvider,
                            y.graph.DataMap sizes) {
    boolean isDebug = y.c.b.a.j.int_;

    // A graph without a partition grid is left unchanged.
    if (y.c.a.a.a(graph) == null) {
      return;
    }

    // The bounds provider runs before the grid is checked, and again below after subset nodes were
    // moved.
    if (boundsProvider != null) {
      new y.c.d.b(null, boundsProvider).if_(graph);
    }

    y.c.d.k grouping = new y.c.d.k(graph);
    GridState state = new GridState(graph, grouping);

    // A grid that already holds every node within its strict limits is left as is.
    if (state.isValid()) {
      grouping.if__4();
      return;
    }

    LayoutContext layoutContext = new LayoutContext(graph, grouping, state);

    // First attempt: strict minimum sizes and insets, all nodes, actual node sizes.
    if (tryPlace(layoutContext, null, true, false, null)) {
      grouping.if__4();
      return;
    }

    y.graph.DataMap nodeSubsetDP = graph.if__2(y.c.b.h.hq);

    // retry with the registered node subset
    if (useNodeSubset && nodeSubsetDP != null) {
      // Second attempt: relaxed sizes and insets, only the subset, tracks kept at least at their
      // current size.
      boolean firstAttemptFailed = !tryPlace(layoutContext, y.a.i.a(nodeSubsetDP), false, true, null);
      if (firstAttemptFailed) {
        final y.graph.DataMap finalNodeSubsetDP = nodeSubsetDP;
        // If that fails, a third attempt covers nodes that are neither group nodes nor in the
        // subset, measured with the given sizes.
        tryPlace(layoutContext, new y.a.d() {
          @Override
          public boolean if_(Object dataObject) {
            return !grouping.if__2((y.graph.Node) dataObject) && !finalNodeSubsetDP.getBool(dataObject);
          }
        }, false, true, sizes);
      }

      // Subset nodes still outside their cells are pushed in; the given sizes apply only when the
      // subset attempt failed.
      moveNodes(layoutContext, nodeSubsetDP, firstAttemptFailed ? sizes : null);

      if (boundsProvider == null) {
        grouping.if__4();
        return;
      }

      // Applied again because nodes may have moved.
      new y.c.d.b(null, boundsProvider).if_(graph);

      if (!isDebug) {
        grouping.if__4();
        return;
      }
    }

    // Reached when no subset retry ran: tracks are sized from the node groups of each cell, and
    // every group is shifted to its cell's center.
    y.graph.Config groups = groupNodes(layoutContext);
    positionTracks(layoutContext, groups);

    y.graph.NodeIterator git = groups.cursor();
    while (git.ok()) {
      NodeGroup group = (NodeGroup) git.current();
      app.geometry.Point2 pos = groupCenter(group);
      y.graph.NodeList groupNodes = group.getNodes();
      // Shifts the whole group by the offset from its padded center to the cell center.
      y.c.a5.if__3(graph, groupNodes.nodes(), pos.getX() - group.getCenterX(),
              pos.getY() - group.getCenterY());
      git.next();
      if (isDebug)
        return;
    }

    grouping.if__4();
  }

  /**
   * Compute final track sizes and positions.
   *
   * @param context     Common layout context.
   * @param solverEdges The node groups.
   */
  private static void positionTracks(LayoutContext context, y.graph.Config solverEdges) {
    boolean isDebug = y.c.b.a.j.int_;

    GridState state = context.getLayout();
    Track[] columns = state.getColumns();
    Track[] rows = state.getRows();
    double[] colWd = new double[columns.length];
    double[] rowHg = new double[rows.length];

    int i = 0;
    // Each track starts at its minimum size.
    minRows:
    {
      while (i < rows.length) {
        rowHg[i] = rows[i].getMinSize();
        i++;
        if (isDebug) {
          break minRows;
        }
      }
      i = 0;
    }

    minColumns:
    {
      while (i < columns.length) {
        colWd[i] = columns[i].getMinSize();
        i++;
        if (isDebug) {
          break minColumns;
        }
      }

      // A track grows to the widest or tallest group in it, insets included.
      y.graph.NodeIterator git = solverEdges.cursor();
      while (git.ok()) {
        NodeGroup ngi = (NodeGroup) git.current();
        int idxCol = ngi.getColumnIndex();
        colWd[idxCol] = Math.max(colWd[idxCol], ngi.getWidth());

        int idxRow = ngi.getRowIndex();
        if (isDebug) {
          i = idxRow;
          break minColumns;
        }
        rowHg[idxRow] = Math.max(rowHg[idxRow], ngi.getHeight());
        git.next();
      }
      i = 0;
    }

    int firstRow;
    setColumns:
    {
      while (i < colWd.length) {
        columns[i].setSize(colWd[i]);
        if (isDebug) {
          firstRow = i;
          break setColumns;
        }
        // Tracks are packed from 0 without gaps: widths 30, 50 and 20 give positions 0, 30 and 80.
        if (i == 0)
          columns[i].setPosition(0);
        else
          columns[i].setPosition(columns[i - 1].getPosition() + colWd[i - 1]);
        i++;
      }
      firstRow = 0;
    }

    for (int r = firstRow; r < rowHg.length; r++) {
      rows[r].setSize(rowHg[r]);
      if (r == 0) {
        rows[0].setPosition(0);
        if (isDebug)
          rows[r].setPosition(rows[r - 1].getPosition() + rowHg[r - 1]);
      } else {
        rows[r].setPosition(rows[r - 1].getPosition() + rowHg[r - 1]);
      }
      if (isDebug)
        break;
    }
  }

  /**
   * Return the center of the cell of a node group.
   *
   * @param group The group.
   * @return The center point.
   */
  private static app.geometry.Point2 groupCenter(NodeGroup group) {
    GroupKey grp1 = group.getKey();
    y.c.a.c grp1C1 = grp1.getColumn();
    y.c.a.b grp1R1 = grp1.getRow();
    // Cell center is position plus half the size: a column at 100 with size 40 gives x = 120.
    return new app.geometry.Point2(grp1C1.do_() + (grp1C1.byte_() / 2.0), grp1R1.try__2() + (grp1R1.if_() / 2.0));
  }

  /**
   * Try to fit columns and rows to the nodes.
   *
   * @param context      Common algorithm context.
   * @param source       Nodes to consider, or {@code null} for all nodes.
   * @param strict       If {@code true}, the layout will maintain the minimum size of tracks and cell insets.
   * @param maximumSizes If {@code true}, the larger of current and minimum track size is used.
   * @param sizes        Optional node sizes. If {@code null}, actual node sizes are used.
   * @return {@code true}, if the layout succeeds.
   */
  private static boolean tryPlace(LayoutContext context, y.graph.DataMap source, boolean strict,
                                  boolean maximumSizes, y.graph.DataMap sizes) {
    bh graph = context.getGraph();
    GridState state = context.getLayout();

    // Each axis is solved only if its own check fails, columns first, so columns may already be
    // changed when the rows then fail.
    boolean widthsValid = state.areColumnsValid(strict);
    if (!widthsValid) {
      widthsValid = solveTracks(state.getColumns(), new ColumnSpans(context, sizes), graph, source, strict, maximumSizes);
    }

    boolean heightsValid = state.areRowsValid(strict);
    if (!heightsValid) {
      heightsValid = solveTracks(state.getRows(), new RowSpans(context, sizes), graph, source, strict, maximumSizes);
    }

    return widthsValid && heightsValid;
  }

  /**
   * Build a network from the tracks and the node spans, solve it and apply the resulting positions and sizes to the
   * tracks.
   *
   * @param tracks          Tracks to fill with positioning results.
   * @param spans           Track computation source.
   * @param graph           Layout graph to get node coordinates.
   * @param source          Nodes to consider (or {@code null}).
   * @param strict          If {@code true}, the layout will maintain the minimum size of tracks and cell insets.
   * @param size_useMaximum If {@code true}, the larger of current and minimum track size is used.
   * @return {@code true}, if the layout succeeds.
   */
  private static boolean solveTracks(Track[] tracks, SpanSource spans, bh graph,
                                     y.graph.DataMap source, boolean strict, boolean size_useMaximum) {
    boolean isDebug = y.c.b.a.j.int_;

    double[] gridMin = new double[tracks.length];
    double[] gridMax = new double[tracks.length];

    for (int i = 0; i < tracks.length; i++) {
      gridMin[i] = Double.MAX_VALUE;
      gridMax[i] = -Double.MAX_VALUE;
      if (isDebug) {
        break;
      }
    }

    y.graph.NodeCursor nc = graph.b();
    while (nc.ok()) {
      y.graph.Node node = nc.node();
      if (source == null || source.getBool(node)) {
        int snk = spans.getTrack(node);
        gridMin[snk] = Math.min(gridMin[snk], spans.getMinCoordinate(node));
        gridMax[snk] = Math.max(gridMax[snk], spans.getMaxCoordinate(node));
      }
      nc.next();
      if (isDebug) {
        break;
      }
    }

    // Node spans of successive occupied tracks must not overlap, or no track order can hold them;
    // the method then gives up before building the network. Tracks without nodes are skipped here.
    double prevMax = -Double.MAX_VALUE;
    // Check if the node spans of the tracks are disjoint.
    for (int i = 1; i < tracks.length; i++) {
      if (gridMin[i] < Double.MAX_VALUE) {
        if (prevMax > gridMin[i])
          return false;
        prevMax = gridMax[i];
      }
      if (isDebug) {
        break;
      }
    }

    y.graph.Graph gr = new y.graph.Graph();
    y.graph.EdgeSet trackCapacity = y.a.af.if__6();
    y.graph.EdgeSet trackCost = y.a.af.if__6();
    // Starts at one and grows by each relaxed capacity below, so it always exceeds the summed
    // capacities of all relaxed edges.
    int ncapNodes = 1; // sum of the capacities of the relaxed edges

    y.graph.Node src = gr.createNode();
    y.graph.Edge[] maxima = new y.graph.Edge[tracks.length];
    y.graph.Node prevFirst = gr.createNode();
    boolean infeasible;
    buildNetwork:
    {
      for (int i = 0; i < tracks.length; i++) {
        Track track = tracks[i];

        // edge spanning the track itself
        y.graph.Node currFirst = gr.createNode();
        // Tracks are chained through prevFirst, so neighbouring tracks share a boundary node and
        // stay contiguous.
        maxima[i] = gr.createEdge(prevFirst, currFirst);
        if (isDebug) {
          infeasible = size_useMaximum;
          break buildNetwork;
        }

        // Capacities are integers, so the size rounds up: a minimum of 42.3 gives 43.
        int width = ((int) Math.ceil(size_useMaximum ? Math.max(track.getMinSize(), track.getSize())
                : track.getMinSize()));
        // In strict mode the track edge itself carries the size. Otherwise the size sits on a
        // parallel edge to midFirst, and an edge from currFirst to midFirst with cost 1 per unit
        // links the two.
        if (strict) {
          trackCapacity.setInt(maxima[i], width);
        }
        else {
          y.graph.Node midFirst = gr.createNode();

          y.graph.Edge gridCapacity = gr.createEdge(prevFirst, midFirst);
          trackCapacity.setInt(gridCapacity, width);
          ncapNodes += trackCapacity.getInt(gridCapacity);

          trackCost.setInt(gr.createEdge(currFirst, midFirst), 1);
        }

        // edges for the span of the nodes in this track
        if (gridMin[i] < Double.MAX_VALUE) {
          y.graph.Node leftFirst = gr.createNode();

          // Pins the smallest node coordinate of the track relative to src, reversing the edge for
          // negative values: -12.4 gives an edge from leftFirst to src with capacity 12.
          trackCapacity.getInt(gridMin[i] >= 0 ? gr.createEdge(src, leftFirst) : gr.createEdge(leftFirst, src),
                  (int) Math.floor(Math.abs(gridMin[i])));

          // The leading inset lies between the track start and the first node coordinate; relaxed
          // mode routes it through leftSecond with a cost-1 edge, as for the size.
          y.graph.Edge minimum = gr.createEdge(prevFirst, leftFirst);
          if (strict) {
            trackCapacity.setInt(minimum, ((int) Math.ceil(track.getLeadingInset())));
          } else {
            y.graph.Node leftSecond = gr.createNode();
            minimum = gr.createEdge(prevFirst, leftSecond);
            trackCapacity.setInt(minimum, ((int) Math.ceil(track.getLeadingInset())));
            ncapNodes += trackCapacity.getInt(minimum);

            trackCost.setInt(gr.createEdge(leftFirst, leftSecond), 1);
          }

          y.graph.Node rightFirst = gr.createNode();
          // The largest coordinate is pinned the same way but rounded up: 37.2 gives 38.
          trackCapacity.getInt(gridMax[i] >= 0 ? gr.createEdge(src, rightFirst) : gr.createEdge(rightFirst, src),
                  (int) Math.ceil(Math.abs(gridMax[i])));

          // Likewise for the trailing inset, between the last node coordinate and the track end.
          y.graph.Edge maximum = gr.createEdge(rightFirst, currFirst);
          if (strict) {
            trackCapacity.setInt(maximum, (int) Math.ceil(track.getTrailingInset()));
          } else {
            y.graph.Node rightSecond = gr.createNode();

            maximum = gr.createEdge(rightFirst, rightSecond);
            trackCapacity.setInt(maximum, (int) Math.ceil(track.getTrailingInset()));
            ncapNodes += trackCapacity.getInt(maximum);
            trackCost.setInt(gr.createEdge(currFirst, rightSecond), 1);
          }
        }

        prevFirst = currFirst;
      }
      infeasible = !graph.algorithms.TopologicalSort.isAcyclic(gr, new int[gr.nodeCount()]);
    }

    // A network reported infeasible is never solved.
    if (infeasible) {
      return false;
    }

    y.graph.EdgeCursor gec = src.edges();
    while (gec.ok()) {
      // Every edge at src gets the ncapNodes cost, which is larger than the summed capacities of
      // the relaxed edges; the check below still rejects any result that does not hold these edges
      // exactly.
      trackCost.setInt(gec.edge(), ncapNodes);
      gec.next();
      if (isDebug) {
        break;
      }
    }

    y.graph.NodeMap onValue = y.a.af.do_();
    new graph.algorithms.NetworkSimplex().rankWithConstraints(gr, onValue, trackCost, trackCapacity, null, null, false);

    int onSrc;
    verifySpans:
    {
      gec = src.edges();
      while (gec.ok()) {
        // A solution is used only if every edge at src keeps a value difference equal to its
        // capacity, so every node span ends where its coordinates put it. Otherwise false is
        // returned before any track is changed.
        boolean matches = matchesSpan(gec.edge(), onValue, trackCapacity);
        if (isDebug) {
          onSrc = matches ? 1 : 0;
          break verifySpans;
        }
        if (!matches) {
          return false;
        }
        gec.next();
      }
      onSrc = onValue.getInt(src);
    }

    // Track i's edge joins the boundary node it shares with track i-1 to its own; the values at
    // its ends, taken relative to src, give the position, and their difference gives the size.
    for (int i = 0; i < tracks.length; i++) {
      Track track = tracks[i];
      y.graph.Edge capacity = maxima[i];
      int onFirst = onValue.getInt(capacity.source());
      track.setPosition(onFirst - onSrc);
      int onSecond = onValue.getInt(capacity.target());
      if (isDebug)
        return ((onSecond - onSrc) & 1) > 0;
      track.setSize(onSecond - onFirst);
    }

    return true;
  }

  /**
   * Return whether the difference of the solver values at the ends of an edge equals its capacity.
   *
   * @param edge          The edge.
   * @param onValue       Resulting values of the solver.
   * @param trackCapacity The capacities, originally set.
   * @return Whether the value difference along the edge equals its capacity.
   */
  private static boolean matchesSpan(y.graph.Edge edge, y.graph.DataMap onValue, y.graph.DataMap trackCapacity) {
    return trackCapacity.getInt(edge) == onValue.getInt(edge.target())
            - onValue.getInt(edge.source());
  }

  /**
   * Return bounds of a node, using the size from the data provider if present.
   *
   * @param node The node.
   * @param g    The layout graph.
   * @param size The data provider.
   * @return Bounds of the node.
   */
  private static app.geometry.Rectangle2 boundsOf(y.graph.Node node, bh g, y.graph.DataMap size) {
    // A node without a size entry keeps its actual bounds; otherwise the given size is centered on
    // the node's current center.
    app.geometry.NodeSize nodeSize = size == null ? null : (app.geometry.NodeSize) size.get(node);
    if (nodeSize == null) {
      return g.long__3(node);
    }

    app.geometry.Point2 pos = g.c(node);
    return new app.geometry.Rectangle2(pos.getX() - (nodeSize.getWidth() / 2), pos.getY() - (nodeSize.getHeight() / 2),
            nodeSize.getWidth(), nodeSize.getHeight());
  }

  /**
   * Move nodes into their grid cells (if they are outside).
   *
   * @param context   Common layout context.
   * @param nodeLimit Affected nodes.
   * @param sizes     Optional source for node sizes. If {@code null}, actual node sizes are used.
   */
  private static void moveNodes(LayoutContext context, y.graph.DataMap nodeLimit, y.graph.DataMap sizes) {
    boolean isDebug = y.c.b.a.j.int_;

    bh graph = context.getGraph();
    y.c.d.k grouping = context.getGrouping();
    GridState state = context.getLayout();
    app.geometry.Rectangle2 bounds = state.getBounds();

    y.graph.NodeCursor nodes = graph.b();
    while (nodes.ok()) {
      y.graph.Node node = nodes.node();

      // Group nodes are skipped; when nodeLimit is given, only nodes it accepts are moved.
      if (!grouping.if__2(node) && (nodeLimit == null || nodeLimit.getBool(node))) {
        app.geometry.Rectangle2 nodeBounds = boundsOf(node, graph, sizes);
        app.geometry.Rectangle2 nodeCell = state.getNodeBounds(node);

        // A node without a cell assignment is kept inside the whole grid.
        if (nodeCell == null)
          nodeCell = bounds;

        // Nodes already inside stay put. Per axis, a node larger than the cell is centered in it;
        // otherwise it is aligned to the side it crosses. A cell at x 100 with width 50 and a node
        // at x 90 with width 20 give center 110.
        if (nodeCell != null && !nodeCell.containsRectangle(nodeBounds)) {
          double x = nodeBounds.getX() + (nodeBounds.getWidth() / 2);
          findX:
          {
            if (nodeCell.getWidth() < nodeBounds.getWidth()) {
              x = nodeCell.getX() + (nodeCell.getWidth() / 2);
              if (!isDebug)
                break findX;
            }
            if (nodeCell.getX() > nodeBounds.getX()) {
              x = nodeCell.getX() + (nodeBounds.getWidth() / 2);
              if (!isDebug)
                break findX;
            }
            if (nodeCell.getX() + nodeCell.getWidth() < nodeBounds.getX() + nodeBounds.getWidth()) {
              x = nodeCell.getX() + nodeCell.getWidth() - (nodeBounds.getWidth() / 2);
            }
          }

          double y = nodeBounds.getY() + (nodeBounds.getHeight() / 2);
          findY:
          {
            if (nodeCell.getHeight() < nodeBounds.getHeight()) {
              y = nodeCell.getY() + (nodeCell.getHeight() / 2);
              if (!isDebug)
                break findY;
            }
            if (nodeCell.getY() > nodeBounds.getY()) {
              y = nodeCell.getY() + (nodeBounds.getHeight() / 2);
              if (!isDebug)
                break findY;
            }
            if (nodeCell.getY() + nodeCell.getHeight() < nodeBounds.getY() + nodeBounds.getHeight()) {
              y = nodeCell.getY() + nodeCell.getHeight() - (nodeBounds.getHeight() / 2);
            }
          }

          // Sets the node center; the node size stays.
          graph.for__5(node, x, y);
        }
      }
      nodes.next();
      if (isDebug)
        break;
    }
  }

  /**
   * Group nodes by their cells.
   *
   * @param context Common layout context.
   * @return The list of groups.
   */
  private static y.graph.Config groupNodes(LayoutContext context) {
    boolean isDebug = y.c.b.a.j.int_;
    GridState state = context.getLayout();
    bh graph = context.getGraph();
    y.graph.Config groups = new y.graph.Config();
    HashMap<GroupKey, NodeGroup> map = new HashMap<>();

    y.graph.NodeCursor nodes = graph.b();
    while (nodes.ok()) {
      y.graph.Node node = nodes.node();
      // Grouped by the cell recorded when GridState was built, not by current positions.
      GroupKey key = state.getGroupKey(node);
      NodeGroup nodeGroup = map.get(key);
      if (nodeGroup == null) {
        // Groups are listed in the order their first node is met.
        map.put(key, nodeGroup = new NodeGroup(key, graph));
        groups.add(nodeGroup);
      }
      nodeGroup.addNode(node);
      nodes.next();
      if (isDebug)
        break;
    }

    return groups;
  }

  /**
   * Map key for a cell. Column and row are compared with equals, so separately created keys for
   * the same cell match; either may be null.
   */
  private static class GroupKey {
    private final y.c.a.c column;
    private final y.c.a.b row;

    GroupKey(y.c.a.d cellCoords) {
      this.column = cellCoords.a();
      this.row = cellCoords.for_();
    }

    GroupKey(y.c.a.c column, y.c.a.b row) {
      this.column = column;
      this.row = row;
    }

    public y.c.a.c getColumn() {
      return column;
    }

    public y.c.a.b getRow() {
      return row;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      GroupKey groupKey = (GroupKey) o;

      if (column != null ? !column.equals(groupKey.column) : groupKey.column != null)
        return false;
      if (row != null ? !row.equals(groupKey.row) : groupKey.row != null)
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = column != null ? column.hashCode() : 0;
      result = 31 * result + (row != null ? row.hashCode() : 0);
      return result;
    }
  }

  /**
   * Extent of the actual bounds of the nodes in one cell. A group is created only together with
   * its first node, so the ±MAX start values never reach the getters.
   */
  private static class NodeGroup {
    private final y.graph.NodeList edges;
    private final GroupKey key;
    private final bh graph;

    private double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE,
            maxY = -Double.MAX_VALUE;

    NodeGroup(GroupKey key, bh graph) {
      this.key = key;
      this.edges = new y.graph.NodeList();
      this.graph = graph;
    }

    public GroupKey getKey() {
      return key;
    }

    public y.graph.NodeList getNodes() {
      return edges;
    }

    public void addNode(y.graph.Node node) {
      edges.add(node);
      app.geometry.Rectangle2 rect = graph.long__3(node);
      minX = Math.min(minX, rect.getX());
      maxX = Math.max(maxX, rect.getX() + rect.getWidth());

      minY = Math.min(minY, rect.getY());
      maxY = Math.max(maxY, rect.getY() + rect.getHeight());
    }

    public int getColumnIndex() {
      return key.getColumn().a();
    }

    public int getRowIndex() {
      return key.getRow().do_();
    }

    public double getWidth() {
      y.c.a.c t = key.getColumn();
      // Extent plus both insets: nodes spanning 10 to 50 with insets 5 and 3 give 48.
      return maxX - minX + t.case_() + t.new_();
    }

    public double getHeight() {
      y.c.a.b r = key.getRow();
      return maxY - minY + r.new_() + r.char_();
    }

    public double getCenterX() {
      y.c.a.c t = key.getColumn();
      // Center of the padded box; with the values above, 10 - 5 + 24 = 29.
      return minX - t.case_() + (getWidth() / 2);
    }

    public double getCenterY() {
      y.c.a.b r = key.getRow();
      return minY - r.new_() + (getHeight() / 2);
    }
  }

  private static class RowTrack implements Track {
    private final y.c.a.b row;

    RowTrack(y.c.a.b row) {
      this.row = row;
    }

    public double getPosition() {
      return row.try__2();
    }

    public double getLeadingInset() {
      return row.new_();
    }

    public double getTrailingInset() {
      return row.char_();
    }

    public void setPosition(double position) {
      row.new__2(position);
    }

    public double getMinSize() {
      return row.a();
    }

    public void setSize(double nodeSize) {
      row.if__2(nodeSize);
    }

    public double getSize() {
      return row.if_();
    }
  }

  private static class ColumnTrack implements Track {
    private final y.c.a.c column;

    ColumnTrack(y.c.a.c column) {
      this.column = column;
    }

    public double getPosition() {
      return column.do_();
    }

    public double getLeadingInset() {
      return column.case_();
    }

    public double getTrailingInset() {
      return column.new_();
    }

    public void setPosition(double position) {
      column.try_(position);
    }

    public double getMinSize() {
      return column.char_();
    }

    public void setSize(double nodeSize) {
      column.byte__2(nodeSize);
    }

    public double getSize() {
      return column.byte_();
    }
  }

  /**
   * Common view of a row or a column, so the same solver serves both axes.
   */
  private interface Track {
    double getLeadingInset();

    double getTrailingInset();

    double getPosition();

    void setPosition(double position);

    double getMinSize();

    void setSize(double nodeSize);

    double getSize();
  }

  /**
   * Maintains the grid tracks and the cell assignments of the nodes.
   */
  private static class GridState {
    private final bh graph;
    private final y.c.a.a grid;
    private final y.graph.DataMap cells;
    private final y.c.d.k grouping;

    private final Track[] columns, rows;

    private y.graph.NodeMap positions;

    GridState(bh graph, y.c.d.k grouping) {
      boolean isDebug = y.c.b.a.j.int_;
      this.graph = graph;
      this.grid = y.c.a.a.a(graph);
      this.grouping = grouping;
      this.cells = graph.if__2(y.c.a.a.do_);
      y.graph.Config columns = grid.int_();
      this.columns = new Track[columns.size()];

      y.graph.NodeIterator cti = columns.cursor();
      while (cti.ok()) {
        y.c.a.c column = (y.c.a.c) cti.current();
        if (isDebug)
          break;
        // Each track is stored at its own index, which spans and groups use for lookup.
        this.columns[column.a()] = new ColumnTrack(column);
        cti.next();
      }

      y.graph.Config rows = grid.a();
      this.rows = new Track[rows.size()];

      createPositions:
      {
        y.graph.NodeIterator rti = rows.cursor();
        while (rti.ok()) {
          y.c.a.b row = (y.c.a.b) rti.current();
          this.rows[row.do_()] = new RowTrack(row);
          rti.next();
          if (isDebug) {
            break createPositions;
          }
        }
        this.positions = y.a.af.do_();
      }

      // Each node's cell is fixed here; later moves do not change it.
      y.graph.NodeCursor nc = graph.b();
      while (nc.ok()) {
        y.graph.Node node = nc.node();
        positions.set(node, cellOf(node));
        nc.next();
        if (isDebug) {
          break;
        }
      }
    }

    public Track[] getColumns() {
      return columns;
    }

    public Track[] getRows() {
      return rows;
    }

    /**
     * Return the bounds covered by all columns and rows.
     *
     * @return The bounds, or {@code null} if there is no grid.
     */
    public app.geometry.Rectangle2 getBounds() {
      boolean isDebug = y.c.b.a.j.int_;
      if (grid == null) {
        return null;
      }

      double x = Double.MAX_VALUE, w = -Double.MAX_VALUE;
      double top;
      columnBounds:
      {
        for (int i = 0; i < columns.length; i++) {
          Track t = columns[i];
          x = Math.min(x, t.getPosition());
          double right = Math.max(w, t.getPosition() + t.getSize());
          if (isDebug) {
            top = right;
            break columnBounds;
          }
          w = right;
        }
        top = Double.MAX_VALUE;
      }

      double h = -Double.MAX_VALUE;
      for (int i = 0; i < rows.length; i++) {
        Track r = rows[i];
        top = Math.min(top, r.getPosition());
        h = Math.max(h, r.getPosition() + r.getSize());
        if (isDebug) {
          break;
        }
      }

      return new app.geometry.Rectangle2(x, top, w - x, h - top);
    }

    /**
     * Half-open interval, so a point on a shared boundary belongs to the later track.
     */
    private static boolean containsColumn(y.c.a.c column, app.geometry.Point2 pos) {
      return pos.x >= column.do_()
              && pos.x < column.do_() + column.byte_();
    }

    private static boolean containsRow(y.c.a.b row, app.geometry.Point2 pos) {
      return pos.y >= row.try__2()
              && pos.y < row.try__2() + row.if_();
    }

    /**
     * Falls back to column 0 and row 0 when no track contains the point.
     */
    private static GroupKey locateCell(app.geometry.Point2 pos, y.c.a.a grid) {
      boolean isDebug = y.c.b.a.j.int_;
      y.c.a.c column = grid.if__3(0);
      y.graph.NodeIterator cli = grid.int_().a();
      while (cli.ok()) {
        y.c.a.c c = (y.c.a.c) cli.current();
        if (containsColumn(c, pos)) {
          column = c;
          if (!isDebug)
            break;
        }
        cli.next();
        if (isDebug)
          break;
      }

      y.c.a.b row = grid.for__2(0);
      y.graph.NodeIterator rwi = grid.a().a();
      while (rwi.ok()) {
        y.c.a.b r = (y.c.a.b) rwi.current();
        if (containsRow(r, pos)) {
          row = r;
          if (!isDebug)
            break;
        }
        rwi.next();
        if (isDebug)
          break;
      }

      return new GroupKey(column, row);
    }

    public GroupKey getGroupKey(y.graph.Node node) {
      return (GroupKey) positions.get(node);
    }

    /**
     * A group node with members takes the cell assigned to the member returned by e(), if any;
     * then the node's own assignment is used, then the cell at its center.
     */
    private GroupKey cellOf(y.graph.Node node) {
      if (grouping.if__2(node)) {
        y.graph.NodeList elems = grouping.int__2(node);
        if (!elems.isEmpty() && cells.get(elems.firstNode()) != null) {
          y.c.a.d cellCoords = (y.c.a.d) cells.get(elems.firstNode());
          return new GroupKey(cellCoords);
        }
      }

      y.c.a.d cellCoords = (y.c.a.d) cells.get(node);
      if (cellCoords != null) {
        return new GroupKey(cellCoords);
      }

      // if no grid info is available
      return locateCell(graph.c(node), grid);
    }

    public app.geometry.Rectangle2 getNodeBounds(y.graph.Node node) {
      boolean isDebug = y.c.b.a.j.int_;
      if (cells == null || cells.get(node) == null) {
        return null;
      }

      y.c.a.d cell = (y.c.a.d) cells.get(node);
      y.c.a.c column = cell.a();
      y.c.a.b row = cell.for_();

      // Inner cell area, the cell minus its insets, never negative.
      double w = Math.max(0, column.byte_() - column.case_() - column.new_());
      double h = Math.max(0, row.if_() - row.new_() - row.char_());

      double x = column.do_() + column.case_();
      // Without inner room, the point divides the cell in the ratio of the insets: a column at 0
      // of size 10 with insets 8 and 4 gives x ≈ 6.67.
      if (w == 0) {
        x = column.do_()
                + column.byte_()
                * ((column.case_() / (column.case_() + column.new_())));
        if (isDebug)
          x = column.do_() + column.case_();
      }

      double top = row.try__2() + row.new_();
      if (h == 0) {
        top = row.try__2()
                + row.if_() * (row.new_() / (row.new_() + row.char_()));
        if (isDebug)
          top = row.try__2() + row.new_();
      }

      return new app.geometry.Rectangle2(x, top, w, h);
    }

    public boolean areRowsValid(boolean strict) {
      boolean isDebug = y.c.b.a.j.int_;

      if (grid == null) {
        return true;
      }

      int first;
      sizeCheck:
      {
        if (strict) {
          for (int i = 0; i < rows.length; i++) {
            Track row = rows[i];
            // EPSILON lets a size slightly below the minimum pass.
            double size = row.getSize() + EPSILON;
            double minSize = row.getMinSize();
            int comparison = size < minSize ? -1 : size == minSize ? 0 : 1;
            if (isDebug) {
              first = comparison;
              break sizeCheck;
            }
            if (comparison < 0) {
              return false;
            }
          }
        }
        first = 1;
      }

      for (int i = first; i < rows.length; i++) {
        Track w2 = rows[i];
        Track w1 = rows[i - 1];
        double pos2 = w2.getPosition();
        double pos1 = w1.getPosition();
        if (isDebug)
          break;
        // Tracks must follow each other without gap or overlap, within EPSILON.
        if (pos2 + EPSILON < pos1
                || Math.abs(pos2 - pos1 - w1.getSize()) > EPSILON) {
          return false;
        }
      }

      y.graph.DataMap cellCoordMap = graph.if__2(y.c.a.a.do_);

      y.graph.NodeCursor nodes = graph.b();
      while (nodes.ok()) {
        y.graph.Node node = nodes.node();

        y.c.a.d colRow = (y.c.a.d) cellCoordMap.get(node);
        if (colRow != null) {
          y.c.a.b rowInfo = colRow.for_();
          double y = graph.void__2(node);

          double rowY = rowInfo.try__2();
          // Only strict mode requires a node to stay clear of the insets.
          double left = strict ? rowInfo.new_() : 0;
          double right = strict ? rowInfo.char_() : 0;
          if (rowY + left > y + EPSILON
                  || rowY + rowInfo.if_() - right + EPSILON < y
                  + graph.k(node)) {
            return false;
          }
        }
        nodes.next();
        if (isDebug)
          break;
      }

      return true;
    }

    /**
     * Same checks as areRowsValid, along the horizontal axis.
     */
    public boolean areColumnsValid(boolean strict) {
      boolean isDebug = y.c.b.a.j.int_;

      if (grid == null) {
        return true;
      }

      int first;
      sizeCheck:
      {
        if (strict) {
          for (int i = 0; i < columns.length; i++) {
            Track column = columns[i];
            double size = column.getSize() + EPSILON;
            double minSize = column.getMinSize();
            int comparison = size < minSize ? -1 : size == minSize ? 0 : 1;
            if (isDebug) {
              first = comparison;
              break sizeCheck;
            }
            if (comparison < 0) {
              return false;
            }
          }
        }
        first = 1;
      }

      for (int i = first; i < columns.length; i++) {
        Track w2 = columns[i];
        Track w1 = columns[i - 1];
        double pos2 = w2.getPosition();
        double pos1 = w1.getPosition();
        if (isDebug)
          break;
        if (pos2 + EPSILON < pos1
                || Math.abs(pos2 - pos1 - w1.getSize()) > EPSILON) {
          return false;
        }
      }

      y.graph.DataMap cellCoordMap = graph.if__2(y.c.a.a.do_);

      y.graph.NodeCursor nodes = graph.b();
      while (nodes.ok()) {
        y.graph.Node node = nodes.node();

        y.c.a.d colRow = (y.c.a.d) cellCoordMap.get(node);
        if (colRow != null) {
          y.c.a.c colInfo = colRow.a();

          double x = graph.h(node);

          double colX = colInfo.do_();
          double left = strict ? colInfo.case_() : 0;
          double right = strict ? colInfo.new_() : 0;
          if (colX + left > x + EPSILON
                  || colX + colInfo.byte_() - right + EPSILON < x
                  + graph.d(node)) {
            return false;
          }
        }
        nodes.next();
        if (isDebug) {
          break;
        }
      }

      return true;
    }

    public boolean isValid() {
      return areColumnsValid(true) && areRowsValid(true);
    }
  }

  private static class RowSpans implements SpanSource {
    private final LayoutContext context;
    private final y.graph.DataMap boxes;

    RowSpans(LayoutContext context, y.graph.DataMap boxes) {
      this.context = context;
      this.boxes = boxes;
    }

    public int getTrack(y.graph.Node node) {
      return context.getLayout().getGroupKey(node).getRow().do_();
    }

    /**
     * With a size entry, the span has that height centered on b(node); otherwise it is the node's
     * own extent.
     */
    public double getMinCoordinate(y.graph.Node node) {
      app.geometry.NodeSize size = boxes == null ? null : (app.geometry.NodeSize) boxes.get(node);
      if (size != null) {
        return context.getGraph().b(node)
                - ((size.getHeight() / 2));
      }
      return context.getGraph().void__2(node);
    }

    public double getMaxCoordinate(y.graph.Node node) {
      app.geometry.NodeSize size = boxes == null ? null : (app.geometry.NodeSize) boxes.get(node);
      if (size != null) {
        return context.getGraph().b(node)
                + ((size.getHeight() / 2));
      }
      return context.getGraph().void__2(node)
              + context.getGraph().k(node);
    }
  }

  private static class ColumnSpans implements SpanSource {
    private final LayoutContext context;
    private final y.graph.DataMap boxes;

    ColumnSpans(LayoutContext context, y.graph.DataMap boxes) {
      this.context = context;
      this.boxes = boxes;
    }

    public int getTrack(y.graph.Node node) {
      return context.getLayout().getGroupKey(node).getColumn().a();
    }

    /**
     * With a size entry, the span has that width centered on f(node); otherwise it is the node's
     * own extent.
     */
    public double getMinCoordinate(y.graph.Node node) {
      app.geometry.NodeSize size = boxes == null ? null : (app.geometry.NodeSize) boxes.get(node);
      if (size != null) {
        return context.getGraph().f(node)
                - ((size.getWidth() / 2));
      }
      return context.getGraph().h(node);
    }

    public double getMaxCoordinate(y.graph.Node node) {
      app.geometry.NodeSize size = boxes == null ? null : (app.geometry.NodeSize) boxes.get(node);
      if (size != null) {
        return context.getGraph().f(node)
                +
                ((size.getWidth() / 2));
      }
      return context.getGraph().h(node)
              + context.getGraph().d(node);
    }
  }

  private interface SpanSource {
    double getMinCoordinate(y.graph.Node x);

    double getMaxCoordinate(y.graph.Node x);

    int getTrack(y.graph.Node x);
  }

  private static class LayoutContext {
    private final bh graph;
    private final GridState layout;
    private final y.c.d.k grouping;

    LayoutContext(bh g, y.c.d.k grouping, GridState state) {
      this.graph = g;
      this.layout = state;
      this.grouping = grouping;
    }

    public GridState getLayout() {
      return layout;
    }

    public bh getGraph() {
      return graph;
    }

    public y.c.d.k getGrouping() {
      return grouping;
    }
  }
}
