/*
 * Fits the rows and columns of a graph's partition grid to its nodes, or moves nodes into their
 * cells when the grid can't be fitted. layout first checks the current grid through GridState and
 * then calls tryPlace. For columns and then rows, tryPlace runs solveTracks, which gathers each
 * track's node span through a SpanSource, builds a constraint network over integer node values and
 * writes the solver's result back through the Track adapters. If fitting fails, moveNodes shifts
 * the registered node subset into its cells when that subset is used; otherwise groupNodes and
 * positionTracks resize the tracks to the node groups, and each group is moved to its cell center.
 * LayoutContext carries the graph, the containment map and the GridState, whose per-node cell keys
 * are fixed when it is built.
 */
package app.layout.force;

import java.util.HashMap;

import app.layout.LayoutGraph;
import graph.algorithms.TopologicalSort;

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
   * Tolerance for the validity checks, so differences of up to a millionth between sizes or
   * positions don't count as a gap, an overlap or an undersized track.
   */
  private static final double EPSILON = 0.000001;

  /**
   * Key of the node subset that {@link #layout} moves into their cells when the grid can't be fitted
   * otherwise: a boolean per node.
   */
  public static final Object NODE_SUBSET_KEY = "GridPlacer.NODE_SUBSET_DPKEY";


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
  public static void layout(LayoutGraph graph, boolean useNodeSubset, layout.grouping.GroupBoundsProvider boundsProvider,
                            y.graph.DataMap sizes) {
    boolean isDebug = ForceLayout.debugFlag;

    // Without a partition grid there is nothing to place, and the method returns before any group
    // layout runs.
    if (app.grid.PartitionGrid.getPartitionGrid(graph) == null) {
      return;
    }

    // Group bounds are computed before the grid is checked, so validity is judged against the
    // group nodes as they are laid out.
    if (boundsProvider != null) {
      new layout.grouping.RecursiveGroupLayouter(null, boundsProvider).doLayout(graph);
    }

    // The containment map is shared with GridState and LayoutContext and is disposed once
    // placement is finished.
    layout.grouping.ContainmentMap grouping = new layout.grouping.ContainmentMap(graph);
    // Cell keys for the nodes are computed here, once, so later node moves don't change which cell
    // a node is grouped into.
    GridState state = new GridState(graph, grouping);

    // A grid that already keeps minimum sizes, contiguous tracks and cell containment for its
    // assigned nodes is left untouched.
    if (state.isValid()) {
      grouping.dispose();
      return;
    }

    LayoutContext layoutContext = new LayoutContext(graph, grouping, state);

    // The first attempt is strict (minimum track sizes and insets kept), covers all nodes, uses
    // the tracks' minimum sizes and measures nodes by their actual bounds.
    if (tryPlace(layoutContext, null, true, false, null)) {
      grouping.dispose();
      return;
    }

    y.graph.DataMap nodeSubsetDP = graph.getDataProvider(NODE_SUBSET_KEY);

    // retry with the registered node subset
    if (useNodeSubset && nodeSubsetDP != null) {
      // The second attempt relaxes minimum sizes and insets, takes spans only from nodes flagged
      // in the subset and uses the larger of current and minimum track size.
      boolean firstAttemptFailed = !tryPlace(layoutContext, y.util.DataProviders.fromMap(nodeSubsetDP), false, true, null);
      if (firstAttemptFailed) {
        final y.graph.DataMap finalNodeSubsetDP = nodeSubsetDP;
        // If that fails too, the tracks are fitted to the complementary nodes (non-group nodes not
        // flagged in the subset), measured with the given sizes; the result is ignored, since the
        // subset nodes are moved into their cells next either way.
        tryPlace(layoutContext, new app.cursor.AbstractDataReader() {
          @Override
          public boolean getBool(Object dataObject) {
            return !grouping.isGroupNode((y.graph.Node) dataObject) && !finalNodeSubsetDP.getBool(dataObject);
          }
        }, false, true, sizes);
      }

      // Subset nodes outside their cells are moved in; the given sizes are used for this only when
      // the subset attempt failed, otherwise actual node sizes are used.
      moveNodes(layoutContext, nodeSubsetDP, firstAttemptFailed ? sizes : null);

      if (boundsProvider == null) {
        grouping.dispose();
        return;
      }

      // Group bounds are computed again because member nodes may have moved into new cells.
      new layout.grouping.RecursiveGroupLayouter(null, boundsProvider).doLayout(graph);

      if (!isDebug) {
        grouping.dispose();
        return;
      }
    }

    // Fallback without a node subset: tracks are resized to fit the node groups, and each group is
    // then moved as a whole.
    y.graph.Config groups = groupNodes(layoutContext);
    positionTracks(layoutContext, groups);

    y.graph.NodeIterator git = groups.cursor();
    while (git.ok()) {
      NodeGroup group = (NodeGroup) git.current();
      // groupCenter reads the track positions and sizes that positionTracks has just written.
      app.geometry.Point2 pos = groupCenter(group);
      y.graph.NodeList groupNodes = group.getNodes();
      // Shifting by the cell center minus the group's inset-padded center places the group in the
      // middle of its cell; e.g. a cell center x of 75 and a group center x of 30 move every
      // member 45 to the right.
      app.layout.EdgeRouteUtils.moveNodes(graph, groupNodes.nodes(), pos.getX() - group.getCenterX(),
              pos.getY() - group.getCenterY());
      git.next();
      if (isDebug)
        return;
    }

    grouping.dispose();
  }

  /**
   * Compute final track sizes and positions.
   *
   * @param context     Common layout context.
   * @param solverEdges The node groups.
   */
  private static void positionTracks(LayoutContext context, y.graph.Config solverEdges) {
    boolean isDebug = ForceLayout.debugFlag;

    GridState state = context.getLayout();
    Track[] columns = state.getColumns();
    Track[] rows = state.getRows();
    // Working sizes start at each track's minimum and can only grow.
    double[] colWd = new double[columns.length];
    double[] rowHg = new double[rows.length];

    int i = 0;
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

      // Each group widens its column to its padded width and its row to its padded height; a track
      // holding no group keeps its minimum size.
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
        // Columns are laid back to back from 0; with widths 50 and 30 they start at 0 and 50.
        if (i == 0)
          columns[i].setPosition(0);
        else
          columns[i].setPosition(columns[i - 1].getPosition() + colWd[i - 1]);
        i++;
      }
      firstRow = 0;
    }

    // Rows are stacked the same way, each starting where the previous one ends.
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
    // Column.getSize holds a column's start and getXPosition its width, as ColumnTrack maps them,
    // and a row keeps its start and height in startPosition and endPosition. So the result is the
    // start plus half the size on each axis; e.g. a column at 50 with width 30 gives x 65.
    GroupKey grp1 = group.getKey();
    app.grid.Column grp1C1 = grp1.getColumn();
    app.grid.Row grp1R1 = grp1.getRow();
    return new app.geometry.Point2(grp1C1.getSize() + (grp1C1.getXPosition() / 2.0), grp1R1.getStartPosition() + (grp1R1.getEndPosition() / 2.0));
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
    LayoutGraph graph = context.getGraph();
    GridState state = context.getLayout();

    // Columns and rows are solved independently, and an axis already valid under the same
    // strictness is not touched. Both must be valid for success, but a column axis that was solved
    // stays changed even if the rows then fail.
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
  private static boolean solveTracks(Track[] tracks, SpanSource spans, LayoutGraph graph,
                                     y.graph.DataMap source, boolean strict, boolean size_useMaximum) {
    boolean isDebug = ForceLayout.debugFlag;

    // For each track, the smallest start and largest end of its nodes' spans; a gridMin still at
    // MAX_VALUE marks a track with no considered nodes.
    double[] gridMin = new double[tracks.length];
    double[] gridMax = new double[tracks.length];

    for (int i = 0; i < tracks.length; i++) {
      gridMin[i] = Double.MAX_VALUE;
      gridMax[i] = -Double.MAX_VALUE;
      if (isDebug) {
        break;
      }
    }

    y.graph.NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      y.graph.Node node = nc.node();
      // A null source counts every node; the track comes from the cell key fixed in GridState, not
      // from the node's current position.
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

    // Non-empty tracks must hold spans in track order: spans 0..50 and 40..90 in consecutive
    // tracks fail because 50 > 40, while touching spans 0..50 and 50..90 pass. Empty tracks are
    // skipped.
    double prevMax = -Double.MAX_VALUE;
    // Check if the node spans of the tracks are disjoint.
    for (int i = 0; i < tracks.length; i++) {
      if (gridMin[i] < Double.MAX_VALUE) {
        if (prevMax > gridMin[i])
          return false;
        prevMax = gridMax[i];
      }
      if (isDebug) {
        break;
      }
    }

    // The network works on integer values per node: an edge's capacity is the distance between the
    // values at its ends that the solve works with (matchesSpan checks exactly this), and its cost
    // weights the edge in the solve.
    y.graph.Graph gr = new y.graph.Graph();
    y.graph.EdgeSet trackCapacity = y.util.Maps.createEdgeMap();
    y.graph.EdgeSet trackCost = y.util.Maps.createEdgeMap();
    int ncapNodes = 1; // sum of the capacities of the relaxed edges

    // src is the origin; a track's position is its start node's value minus the value of src.
    y.graph.Node src = gr.createNode();
    y.graph.Edge[] maxima = new y.graph.Edge[tracks.length];
    // prevFirst is the boundary between the previous track and the current one, and the first
    // boundary is the grid's leading edge.
    y.graph.Node prevFirst = gr.createNode();
    boolean infeasible;
    buildNetwork:
    {
      for (int i = 0; i < tracks.length; i++) {
        Track track = tracks[i];

        // edge spanning the track itself
        y.graph.Node currFirst = gr.createNode();
        // maxima[i] runs from track i's start to its end, so the solved values at its ends give
        // the track's position and size.
        maxima[i] = gr.createEdge(prevFirst, currFirst);
        if (isDebug) {
          infeasible = size_useMaximum;
          break buildNetwork;
        }

        // The size rounds up, so a minimum of 20.3 requires 21.
        int width = ((int) Math.ceil(size_useMaximum ? Math.max(track.getMinSize(), track.getSize())
                : track.getMinSize()));
        // Strict mode puts the full size on the track edge itself. Non-strict mode puts it on a
        // side edge to midFirst, links the track end to midFirst only through a cost-1 edge, and
        // adds the size to ncapNodes.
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

          // The span start is tied to src by its own coordinate: a non-negative start gets an edge
          // out of src and a negative one an edge into src, so the capacity stays non-negative.
          // Starts round down and ends round up, which widens the span; e.g. a start of -12.5
          // gives an edge into src of 12.
          trackCapacity.setInt(gridMin[i] >= 0 ? gr.createEdge(src, leftFirst) : gr.createEdge(leftFirst, src),
                  (int) Math.floor(Math.abs(gridMin[i])));

          // Strict mode puts the leading inset between the track start and the span start.
          // Non-strict mode puts it on an edge to a side node, joins leftFirst to that node with
          // cost 1, and adds the inset to ncapNodes.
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
          // The span end is tied to src the same way, rounded up; e.g. an end of 30.2 gives an
          // edge out of src with capacity 31.
          trackCapacity.setInt(gridMax[i] >= 0 ? gr.createEdge(src, rightFirst) : gr.createEdge(rightFirst, src),
                  (int) Math.ceil(Math.abs(gridMax[i])));

          // The trailing inset between span end and track end is handled like the leading one,
          // strict or relaxed.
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

        // This track's end becomes the next track's start, so the tracks are chained without gaps.
        prevFirst = currFirst;
      }
      // A cycle of required distances can't be met, so the network must be acyclic, or the attempt
      // fails before solving.
      infeasible = !TopologicalSort.isAcyclic(gr, new int[gr.nodeCount()]);
    }

    if (infeasible) {
      return false;
    }

    // Span edges at src get cost ncapNodes, which exceeds the summed capacities of all relaxed
    // edges, so keeping node spans in place is weighted above every relaxed constraint together.
    y.graph.EdgeCursor gec = src.edges();
    while (gec.ok()) {
      trackCost.setInt(gec.edge(), ncapNodes);
      gec.next();
      if (isDebug) {
        break;
      }
    }

    y.graph.NodeMap onValue = y.util.Maps.createNodeMap();
    // The solver writes one integer value per network node into onValue.
    new graph.algorithms.NetworkSimplex().rankWithConstraints(gr, onValue, trackCost, trackCapacity, null, null, false);

    int onSrc;
    verifySpans:
    {
      // If any span edge ends up with a distance other than its capacity, the nodes would have to
      // move to fit the solution, and the attempt fails.
      gec = src.edges();
      while (gec.ok()) {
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

    // Tracks are written only after the checks above, so each false return leaves them unchanged.
    // Positions are relative to src; e.g. values 105 and 135 with src at 5 give position 100 and
    // size 30.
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
    // Target value minus source value, so direction matters; this is why edges for negative
    // coordinates point into src.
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
  private static app.geometry.Rectangle2 boundsOf(y.graph.Node node, LayoutGraph g, y.graph.DataMap size) {
    // A size entry replaces the node's size but keeps its center; e.g. center (50, 50) with size
    // 20x10 gives the rectangle at (40, 45) sized 20x10. A null map or a missing entry falls back
    // to the graph's bounds.
    app.geometry.NodeSize nodeSize = size == null ? null : (app.geometry.NodeSize) size.get(node);
    if (nodeSize == null) {
      return g.getBounds(node);
    }

    app.geometry.Point2 pos = g.getCenter(node);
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
    boolean isDebug = ForceLayout.debugFlag;

    LayoutGraph graph = context.getGraph();
    layout.grouping.ContainmentMap grouping = context.getGrouping();
    GridState state = context.getLayout();
    // The whole grid's bounds are the target for nodes without a cell assignment.
    app.geometry.Rectangle2 bounds = state.getBounds();

    y.graph.NodeCursor nodes = graph.nodes();
    while (nodes.ok()) {
      y.graph.Node node = nodes.node();

      // Group nodes are never moved here; a null nodeLimit selects all other nodes.
      if (!grouping.isGroupNode(node) && (nodeLimit == null || nodeLimit.getBool(node))) {
        app.geometry.Rectangle2 nodeBounds = boundsOf(node, graph, sizes);
        app.geometry.Rectangle2 nodeCell = state.getNodeBounds(node);

        if (nodeCell == null)
          nodeCell = bounds;

        // Nodes already inside their target area stay put; otherwise each axis is corrected on its
        // own, and an axis that fits keeps the node's center.
        if (nodeCell != null && !nodeCell.containsRectangle(nodeBounds)) {
          double x = nodeBounds.getX() + (nodeBounds.getWidth() / 2);
          findX:
          {
            // The rules apply in order: a node wider than the cell is centered in it, one sticking
            // out on the left is aligned to the cell's start, and one sticking out on the right is
            // aligned to its end. E.g. a cell at x 100 with width 50 and a node at x 140 with
            // width 20 get the center 140.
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

          // The same three rules apply vertically, with height and y in place of width and x.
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

          graph.setCenterCoords(node, x, y);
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
    boolean isDebug = ForceLayout.debugFlag;
    GridState state = context.getLayout();
    LayoutGraph graph = context.getGraph();
    y.graph.Config groups = new y.graph.Config();
    // Nodes are grouped by cell key, so nodes whose keys name the same first column and row share
    // one group; groups appear in the order of their first node, and group nodes are included too.
    HashMap<GroupKey, NodeGroup> map = new HashMap<>();

    y.graph.NodeCursor nodes = graph.nodes();
    while (nodes.ok()) {
      y.graph.Node node = nodes.node();
      GroupKey key = state.getGroupKey(node);
      NodeGroup nodeGroup = map.get(key);
      if (nodeGroup == null) {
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
   * Identifies a cell by a first column and row and serves as the hash key in groupNodes;
   * separately built keys for the same cell are equal.
   */
  private static class GroupKey {
    private final app.grid.Column column;
    private final app.grid.Row row;

    GroupKey(app.grid.CellSet cellCoords) {
      this.column = cellCoords.getFirstColumn();
      this.row = cellCoords.getFirstRow();
    }

    GroupKey(app.grid.Column column, app.grid.Row row) {
      this.column = column;
      this.row = row;
    }

    public app.grid.Column getColumn() {
      return column;
    }

    public app.grid.Row getRow() {
      return row;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      GroupKey groupKey = (GroupKey) o;

      // Null-safe comparison of both parts; hashCode combines the same two parts, so equal keys
      // hash equally.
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
   * Collects the nodes of one cell and keeps the bounding box of their actual bounds; node sizes
   * from a data map are not used here.
   */
  private static class NodeGroup {
    private final y.graph.NodeList nodes;
    private final GroupKey key;
    private final LayoutGraph graph;

    /**
     * The box starts inverted, so the first added node sets all four bounds.
     */
    private double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE,
            maxY = -Double.MAX_VALUE;

    NodeGroup(GroupKey key, LayoutGraph graph) {
      this.key = key;
      this.nodes = new y.graph.NodeList();
      this.graph = graph;
    }

    public GroupKey getKey() {
      return key;
    }

    public y.graph.NodeList getNodes() {
      return nodes;
    }

    public void addNode(y.graph.Node node) {
      nodes.add(node);
      app.geometry.Rectangle2 rect = graph.getBounds(node);
      minX = Math.min(minX, rect.getX());
      maxX = Math.max(maxX, rect.getX() + rect.getWidth());

      minY = Math.min(minY, rect.getY());
      maxY = Math.max(maxY, rect.getY() + rect.getHeight());
    }

    public int getColumnIndex() {
      return key.getColumn().getIndex();
    }

    public int getRowIndex() {
      return key.getRow().getIndex();
    }

    /**
     * Box width plus the column insets; e.g. a box from 10 to 40 with insets 5 and 15 gives 50.
     */
    public double getWidth() {
      app.grid.Column t = key.getColumn();
      return maxX - minX + t.getLeftInset() + t.getRightInset();
    }

    public double getHeight() {
      app.grid.Row r = key.getRow();
      return maxY - minY + r.getTopInset() + r.getBottomInset();
    }

    /**
     * Center of the box extended by the insets; with the same numbers, 10 - 5 + 25 = 30 rather
     * than the box center 25.
     */
    public double getCenterX() {
      app.grid.Column t = key.getColumn();
      return minX - t.getLeftInset() + (getWidth() / 2);
    }

    public double getCenterY() {
      app.grid.Row r = key.getRow();
      return minY - r.getTopInset() + (getHeight() / 2);
    }
  }

  /**
   * Adapts a Row to Track: the position lives in startPosition, the size in endPosition, and the
   * top and bottom insets are the leading and trailing insets.
   */
  private static class RowTrack implements Track {
    private final app.grid.Row row;

    RowTrack(app.grid.Row row) {
      this.row = row;
    }

    public double getPosition() {
      return row.getStartPosition();
    }

    public double getLeadingInset() {
      return row.getTopInset();
    }

    public double getTrailingInset() {
      return row.getBottomInset();
    }

    public void setPosition(double position) {
      row.setStartPosition(position);
    }

    public double getMinSize() {
      return row.getMinHeight();
    }

    public void setSize(double nodeSize) {
      row.setEndPosition(nodeSize);
    }

    public double getSize() {
      return row.getEndPosition();
    }
  }

  /**
   * Adapts a Column to Track: the position lives in getSize/setSize and the size in
   * getXPosition/setXPosition, matching how every other part of this class reads a Column.
   */
  private static class ColumnTrack implements Track {
    private final app.grid.Column column;

    ColumnTrack(app.grid.Column column) {
      this.column = column;
    }

    public double getPosition() {
      return column.getSize();
    }

    public double getLeadingInset() {
      return column.getLeftInset();
    }

    public double getTrailingInset() {
      return column.getRightInset();
    }

    public void setPosition(double position) {
      column.setSize(position);
    }

    public double getMinSize() {
      return column.getMinWidth();
    }

    public void setSize(double nodeSize) {
      column.setXPosition(nodeSize);
    }

    public double getSize() {
      return column.getXPosition();
    }
  }

  /**
   * A row or column seen along its own axis, so solveTracks, positionTracks and the validity
   * checks handle both directions with the same code.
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
    private final LayoutGraph graph;
    private final app.grid.PartitionGrid grid;
    /**
     * Map from node to its CellSet under the grid's cell key; nodes without an entry have no
     * assignment.
     */
    private final y.graph.DataMap cells;
    private final layout.grouping.ContainmentMap grouping;

    /**
     * Each track sits at its own index, so the indices must run from 0 to the count minus one.
     */
    private final Track[] columns, rows;

    /**
     * Cell key per node, computed once in the constructor and read by groupNodes and the span
     * sources.
     */
    private y.graph.NodeMap positions;

    GridState(LayoutGraph graph, layout.grouping.ContainmentMap grouping) {
      boolean isDebug = ForceLayout.debugFlag;
      this.graph = graph;
      this.grid = app.grid.PartitionGrid.getPartitionGrid(graph);
      this.grouping = grouping;
      this.cells = graph.getDataProvider(app.grid.PartitionGrid.partitionCellKey);
      y.graph.Config columns = grid.getColumns();
      this.columns = new Track[columns.size()];

      y.graph.NodeIterator cti = columns.cursor();
      while (cti.ok()) {
        app.grid.Column column = (app.grid.Column) cti.current();
        if (isDebug)
          break;
        this.columns[column.getIndex()] = new ColumnTrack(column);
        cti.next();
      }

      y.graph.Config rows = grid.getRows();
      this.rows = new Track[rows.size()];

      createPositions:
      {
        y.graph.NodeIterator rti = rows.cursor();
        while (rti.ok()) {
          app.grid.Row row = (app.grid.Row) rti.current();
          this.rows[row.getIndex()] = new RowTrack(row);
          rti.next();
          if (isDebug) {
            break createPositions;
          }
        }
        this.positions = y.util.Maps.createNodeMap();
      }

      // Nodes get their cell key here, once; later moves don't update it.
      y.graph.NodeCursor nc = graph.nodes();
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
      boolean isDebug = ForceLayout.debugFlag;
      if (grid == null) {
        return null;
      }

      // Union of all column and row extents; starting from extreme values lets the first track set
      // each bound.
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
     * Half-open interval, so a point on the border between two columns belongs to the right-hand
     * one.
     */
    private static boolean containsColumn(app.grid.Column column, app.geometry.Point2 pos) {
      return pos.x >= column.getSize()
              && pos.x < column.getSize() + column.getXPosition();
    }

    private static boolean containsRow(app.grid.Row row, app.geometry.Point2 pos) {
      return pos.y >= row.getStartPosition()
              && pos.y < row.getStartPosition() + row.getEndPosition();
    }

    /**
     * Picks the first column containing the point's x and the first row containing its y, falling
     * back to index 0 on an axis where none does, e.g. for a point left of the grid.
     */
    private static GroupKey locateCell(app.geometry.Point2 pos, app.grid.PartitionGrid grid) {
      boolean isDebug = ForceLayout.debugFlag;
      app.grid.Column column = grid.getColumn(0);
      y.graph.NodeIterator cli = grid.getColumns().cursor();
      while (cli.ok()) {
        app.grid.Column c = (app.grid.Column) cli.current();
        if (containsColumn(c, pos)) {
          column = c;
          if (!isDebug)
            break;
        }
        cli.next();
        if (isDebug)
          break;
      }

      app.grid.Row row = grid.getRow(0);
      y.graph.NodeIterator rwi = grid.getRows().cursor();
      while (rwi.ok()) {
        app.grid.Row r = (app.grid.Row) rwi.current();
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
     * A group node with members takes the cell assigned to its first member, if any;
     * then the node's own assignment is used, then the cell at its center.
     */
    private GroupKey cellOf(y.graph.Node node) {
      if (grouping.isGroupNode(node)) {
        y.graph.NodeList elems = grouping.getChildren(node);
        if (!elems.isEmpty() && cells.get(elems.firstNode()) != null) {
          app.grid.CellSet cellCoords = (app.grid.CellSet) cells.get(elems.firstNode());
          return new GroupKey(cellCoords);
        }
      }

      app.grid.CellSet cellCoords = (app.grid.CellSet) cells.get(node);
      if (cellCoords != null) {
        return new GroupKey(cellCoords);
      }

      // if no grid info is available
      return locateCell(graph.getCenter(node), grid);
    }

    /**
     * Inner area of the node's first cell with the insets removed; returns null when the node has
     * no assignment.
     */
    public app.geometry.Rectangle2 getNodeBounds(y.graph.Node node) {
      boolean isDebug = ForceLayout.debugFlag;
      if (cells == null || cells.get(node) == null) {
        return null;
      }

      app.grid.CellSet cell = (app.grid.CellSet) cells.get(node);
      app.grid.Column column = cell.getFirstColumn();
      app.grid.Row row = cell.getFirstRow();

      double w = Math.max(0, column.getXPosition() - column.getLeftInset() - column.getRightInset());
      double h = Math.max(0, row.getEndPosition() - row.getTopInset() - row.getBottomInset());

      double x = column.getSize() + column.getLeftInset();
      // When the insets fill the cell, the zero-width area is placed between them in proportion;
      // e.g. start 100, width 10 and insets 6 and 4 give x 106.
      if (w == 0) {
        x = column.getSize()
                + column.getXPosition()
                * ((column.getLeftInset() / (column.getLeftInset() + column.getRightInset())));
        if (isDebug)
          x = column.getSize() + column.getLeftInset();
      }

      double top = row.getStartPosition() + row.getTopInset();
      if (h == 0) {
        top = row.getStartPosition()
                + row.getEndPosition() * (row.getTopInset() / (row.getTopInset() + row.getBottomInset()));
        if (isDebug)
          top = row.getStartPosition() + row.getTopInset();
      }

      return new app.geometry.Rectangle2(x, top, w, h);
    }

    /**
     * Rows are valid when, in strict mode, each one reaches its minimum size, each starts where
     * the previous one ends, and each assigned node lies inside its first row, inside the insets
     * in strict mode.
     */
    public boolean areRowsValid(boolean strict) {
      boolean isDebug = ForceLayout.debugFlag;

      if (grid == null) {
        return true;
      }

      int first;
      sizeCheck:
      {
        if (strict) {
          for (int i = 0; i < rows.length; i++) {
            Track row = rows[i];
            // Adding EPSILON lets a size a millionth below the minimum still pass.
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

      // Neighbours are compared from the second row on; e.g. row 0 at 0 with size 40 requires row
      // 1 to start at 40, within EPSILON.
      for (int i = first; i < rows.length; i++) {
        Track w2 = rows[i];
        Track w1 = rows[i - 1];
        double pos2 = w2.getPosition();
        double pos1 = w1.getPosition();
        if (isDebug)
          break;
        if (pos2 + EPSILON < pos1
                || Math.abs(pos2 - pos1 - w1.getSize()) > EPSILON) {
          return false;
        }
      }

      y.graph.DataMap cellCoordMap = graph.getDataProvider(app.grid.PartitionGrid.partitionCellKey);

      y.graph.NodeCursor nodes = graph.nodes();
      while (nodes.ok()) {
        y.graph.Node node = nodes.node();

        app.grid.CellSet colRow = (app.grid.CellSet) cellCoordMap.get(node);
        if (colRow != null) {
          app.grid.Row rowInfo = colRow.getFirstRow();
          double y = graph.getY(node);

          double rowY = rowInfo.getStartPosition();
          double left = strict ? rowInfo.getTopInset() : 0;
          double right = strict ? rowInfo.getBottomInset() : 0;
          // Only the node's first row is checked, and insets count only in strict mode.
          if (rowY + left > y + EPSILON
                  || rowY + rowInfo.getEndPosition() - right + EPSILON < y
                  + graph.getHeight(node)) {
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
     * The same three checks as for rows, using x, width and the left and right insets.
     */
    public boolean areColumnsValid(boolean strict) {
      boolean isDebug = ForceLayout.debugFlag;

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

      y.graph.DataMap cellCoordMap = graph.getDataProvider(app.grid.PartitionGrid.partitionCellKey);

      y.graph.NodeCursor nodes = graph.nodes();
      while (nodes.ok()) {
        y.graph.Node node = nodes.node();

        app.grid.CellSet colRow = (app.grid.CellSet) cellCoordMap.get(node);
        if (colRow != null) {
          app.grid.Column colInfo = colRow.getFirstColumn();

          double x = graph.getX(node);

          double colX = colInfo.getSize();
          double left = strict ? colInfo.getLeftInset() : 0;
          double right = strict ? colInfo.getRightInset() : 0;
          if (colX + left > x + EPSILON
                  || colX + colInfo.getXPosition() - right + EPSILON < x
                  + graph.getWidth(node)) {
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

    /**
     * Strict checks are used here, so the grid is left alone only if it also keeps minimum sizes
     * and insets.
     */
    public boolean isValid() {
      return areColumnsValid(true) && areRowsValid(true);
    }
  }

  /**
   * Vertical span source for solveTracks: a node's track is the row of its fixed cell key.
   */
  private static class RowSpans implements SpanSource {
    private final LayoutContext context;
    private final y.graph.DataMap boxes;

    RowSpans(LayoutContext context, y.graph.DataMap boxes) {
      this.context = context;
      this.boxes = boxes;
    }

    public int getTrack(y.graph.Node node) {
      return context.getLayout().getGroupKey(node).getRow().getIndex();
    }

    /**
     * With a size entry, the span has that height centered on the node's center; otherwise it is the node's
     * own extent.
     */
    public double getMinCoordinate(y.graph.Node node) {
      app.geometry.NodeSize size = boxes == null ? null : (app.geometry.NodeSize) boxes.get(node);
      if (size != null) {
        return context.getGraph().getCenterY(node)
                - ((size.getHeight() / 2));
      }
      return context.getGraph().getY(node);
    }

    /**
     * Mirrors the start; e.g. a center y of 50 with size height 20 gives the span 40 to 60.
     */
    public double getMaxCoordinate(y.graph.Node node) {
      app.geometry.NodeSize size = boxes == null ? null : (app.geometry.NodeSize) boxes.get(node);
      if (size != null) {
        return context.getGraph().getCenterY(node)
                + ((size.getHeight() / 2));
      }
      return context.getGraph().getY(node)
              + context.getGraph().getHeight(node);
    }
  }

  /**
   * Horizontal span source: a node's track is the column of its cell key, and spans use x and
   * width.
   */
  private static class ColumnSpans implements SpanSource {
    private final LayoutContext context;
    private final y.graph.DataMap boxes;

    ColumnSpans(LayoutContext context, y.graph.DataMap boxes) {
      this.context = context;
      this.boxes = boxes;
    }

    public int getTrack(y.graph.Node node) {
      return context.getLayout().getGroupKey(node).getColumn().getIndex();
    }

    /**
     * With a size entry, the span has that width centered on the node's center; otherwise it is the node's
     * own extent.
     */
    public double getMinCoordinate(y.graph.Node node) {
      app.geometry.NodeSize size = boxes == null ? null : (app.geometry.NodeSize) boxes.get(node);
      if (size != null) {
        return context.getGraph().getCenterX(node)
                - ((size.getWidth() / 2));
      }
      return context.getGraph().getX(node);
    }

    public double getMaxCoordinate(y.graph.Node node) {
      app.geometry.NodeSize size = boxes == null ? null : (app.geometry.NodeSize) boxes.get(node);
      if (size != null) {
        return context.getGraph().getCenterX(node)
                +
                ((size.getWidth() / 2));
      }
      return context.getGraph().getX(node)
              + context.getGraph().getWidth(node);
    }
  }

  /**
   * What solveTracks needs from each node along one axis: its track index and the two ends of its
   * span.
   */
  private interface SpanSource {
    double getMinCoordinate(y.graph.Node x);

    double getMaxCoordinate(y.graph.Node x);

    int getTrack(y.graph.Node x);
  }

  /**
   * Bundles the graph, grid state and containment map that layout hands to every helper.
   */
  private static class LayoutContext {
    private final LayoutGraph graph;
    private final GridState layout;
    private final layout.grouping.ContainmentMap grouping;

    LayoutContext(LayoutGraph g, layout.grouping.ContainmentMap grouping, GridState state) {
      this.graph = g;
      this.layout = state;
      this.grouping = grouping;
    }

    public GridState getLayout() {
      return layout;
    }

    public LayoutGraph getGraph() {
      return graph;
    }

    public layout.grouping.ContainmentMap getGrouping() {
      return grouping;
    }
  }
}
