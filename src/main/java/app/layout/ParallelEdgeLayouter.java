/*
 * Bundles edges that join the same pair of nodes. groupEdges removes every edge after the first
 * one between a pair, storing it both in that first edge's group list in edgeGroups and in
 * pendingEdges. The child stage then lays out the thinned graph, and applyPending reinserts the
 * removed edges. bundleEdges routes each group beside its first edge, with spacing sized from the
 * end node boxes and capped by maxOffset. canLayout runs the same remove and reinsert steps around
 * the child's check, and the nested Line class supplies the sortable lines used to measure how
 * much room a node leaves.
 */
package app.layout;

import java.util.Comparator;

import graph.algorithms.Deadline;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import y.graph.Config;
import app.geometry.GeometryUtils;
import app.geometry.Offset;
import app.geometry.Point2;
import app.geometry.PointPath;
import app.geometry.Rectangle2;
import app.geometry.Segment;

public class ParallelEdgeLayouter extends AbstractLayoutStage {

  private static final double SMALL_DISTANCE = 0.001;
  /**
   * Data map key selecting the edges that may be grouped.
   */
  public static final Object SCOPE_KEY = "y.layout.ParallelEdgeLayouter.SCOPE_DPKEY";

  /**
   * Specifies the master edge in case of bundled edges.
   **/
  public static final Object MASTER_EDGE_KEY = "y.layout.ParallelEdgeLayouter.MASTER_EDGE_DPKEY";

  /**
   * When true, self-loops also take part in grouping; otherwise groupEdges only sees edges between
   * two distinct nodes.
   */
  boolean bundleAll = false;
  private boolean preserveOrder = false;
  private double stepSize = 20;
  private double stepFactor = 0.1;
  private boolean clockwise = true;
  private boolean distribute = true;


  /**
   * Edges removed by groupEdges and waiting for applyPending, which empties it unless the stop
   * flag ends its loop early.
   */
  protected EdgeList pendingEdges;
  /**
   * Maps the first edge of each group to an EdgeList of the other edges between the same nodes;
   * edges heading no group map to null. It is created anew in doLayout and canLayout and disposed
   * at their end.
   */
  public EdgeSet edgeGroups;

  /**
   * Upper bound on the spacing between bundled edges; every spacing computed in bundleEdges is
   * clamped to it and floored.
   */
  protected double maxOffset;

  /**
   * keys becomes the child stage, which lays out the graph while the grouped edges are removed.
   */
  public ParallelEdgeLayouter(LayouterKeys keys) {
    this();
    addChild(keys);
  }

  public ParallelEdgeLayouter() {
    pendingEdges = new EdgeList();
    maxOffset = 10d;
  }


  public boolean isBundleAll() {
    return bundleAll;
  }

  public void setBundleAll(boolean bundleAll) {
    this.bundleAll = bundleAll;
  }


  public boolean isDistribute() {
    return distribute;
  }

  public void setDistribute(boolean distribute) {
    this.distribute = distribute;
  }

  public void setMaxOffset(double maxOffset) {
    this.maxOffset = maxOffset;
  }

  public double getMaxOffset() {
    return maxOffset;
  }

  @Override
  public void doLayout(LayoutGraph graph) {
    // Edges must be removed before the child lays out, reinserted before bundleEdges routes them,
    // and the set disposed only after routing.
    edgeGroups = graph.createEdgeSet();

    //group the parallel edges and put all but the first edge of each group aside
    groupEdges(graph);

    //lay out the remaining graph
    doLayoutCore(graph);

    Deadline.getOrDefault(graph).isExpired();

    //add the pending edges again
    applyPending(graph);

    //route the grouped edges along their group's first edge
    bundleEdges(graph, edgeGroups);
    graph.disposeEdgeSet(edgeGroups);
  }

  @Override
  public boolean canLayout(LayoutGraph graph) {
    // Without a child there is nothing to check, so grouping is skipped.
    if (getChild() == null) {
      return true;
    }
    edgeGroups = graph.createEdgeSet();
    //check the graph without the grouped edges
    groupEdges(graph);
    boolean result = canLayoutCore(graph);
    //add the pending edges again
    applyPending(graph);
    graph.disposeEdgeSet(edgeGroups);
    return result;
  }

  /**
   * True for a two-point path whose only segment is shorter than SMALL_DISTANCE, so the head
   * edge's ends nearly coincide.
   */
  private static boolean hasSingleBend(PointPath path) {
    return path.size() == 2 && path.segmentAt(0).length() < SMALL_DISTANCE;
  }

  protected void bundleEdges(final LayoutGraph graph, final EdgeSet edgeGroups) {
    EdgeCursor ec = graph.edges();
    while (ec.valid()) {
      final Edge e = ec.edge();
      // Only group heads have a list; every other edge, including the reinserted members, is
      // passed over.
      if (edgeGroups.get(e) != null) {
        final EdgeList edgeGroup = (EdgeList) edgeGroups.get(e);
        double limit = maxOffset;

        PointPath edgePath = pathOf(e, graph);
        // With no usable direction to offset from, each member is reset by
        // EdgeRouteUtils.resetEdge instead of being bundled.
        if (hasSingleBend(edgePath)) {
          for (EdgeCursor egroup = edgeGroup.edges(); egroup.valid(); egroup.next()) {
            Edge subEdge = egroup.edge();
            EdgeRouteUtils.resetEdge(graph, subEdge);
          }
        } else if (distribute && !preserveOrder) {
          //distribute the group's edges with offsets that fit the node sizes
          if (e.isSelfLoop()) {
            // Half the shorter node side is divided by one more than the edge count and capped at
            // maxOffset. For a 60 by 40 box with a head and two members, groupSize is 3 and 40 ×
            // 0.5 / 4 = 5, so min(5, 10) gives 5.
            int groupSize = edgeGroup.size() + 1;
            Rectangle2 b = graph.getBounds(e.source());
            double sideLength = Math.min(b.getWidth(), b.getHeight());
            double sep = Math.min((sideLength * 0.5) / (1 + groupSize), limit);
            EdgeRouteUtils.routeEdgeBundleWithOffsets(graph, e, edgeGroup, Math.floor(sep), clockwise, false, stepSize, stepFactor);
          } else {
            Line srcLine;
            Line srcLine1;
            Line tgtLine1;
            double xOffset;
            double maxOffsetSrc;
            // Without labels, the straight source-to-target direction is used and both end boxes
            // are measured together. With labels, the first and last path segments give separate
            // directions at the source and the target.
            if (graph.getLabelCollection(e).isEmpty()) {
              Offset xOffset1 = new Offset(graph.getSourcePoint(e), graph.getTargetPoint(e));

              Config srcLines = createBoxLines(graph.getBounds(e.source()), xOffset1);
              srcLines.append(createBoxLines(graph.getBounds(e.target()), xOffset1));
              srcLines.sort();
              // The entries at positions 1 and 2 of the four sorted lines serve as the bounds at
              // both ends.
              srcLine = (Line) srcLines.get(1);
              srcLine1 = (Line) srcLines.get(2);

              tgtLine1 = new Line(graph.getSourcePoint(e), xOffset1);
              double maxOffsetSource = intersectionDistance(srcLine, tgtLine1, xOffset1);
              maxOffsetSrc = intersectionDistance(srcLine1, tgtLine1, xOffset1);
              // The smaller distance from the source port to either bound is doubled and shared by
              // the head, its members and one more gap. Distances 40 and 50 with two members give
              // 2 × 40 / 4 = 20, which maxOffset 10 cuts to 10.
              xOffset = Math.floor(Math.min(2d * Math.min(maxOffsetSource, maxOffsetSrc) / (2 + edgeGroup.size()), limit));
              EdgeRouteUtils.routeEdgeBundleWithOffsets(graph, e, edgeGroup, xOffset, clockwise, preserveOrder, stepSize, stepFactor);
              assignEndPoints(edgeGroup, e.source(), graph.getSourcePoint(e), srcLine, srcLine1, graph);
              assignEndPoints(edgeGroup, e.target(), graph.getTargetPoint(e), srcLine, srcLine1, graph);
            } else {
              Offset srcOffset = edgePath.segmentAt(0).getDirection();

              Config srcLines1 = createBoxLines(graph.getBounds(e.source()), srcOffset);
              tgtLine1 = new Line(graph.getSourcePoint(e), srcOffset);
              double maxOffsetSource = intersectionDistance((Line) srcLines1.first(), tgtLine1, srcOffset);
              maxOffsetSrc = intersectionDistance((Line) srcLines1.last(), tgtLine1, srcOffset);
              // Room at the source is twice the distance from the source port to the nearer outer
              // line.
              xOffset = 2d * Math.min(maxOffsetSource, maxOffsetSrc);
              Offset tgtOffset = edgePath.segmentAt(edgePath.size() - 2).getDirection();
              Config tgtLines = createBoxLines(graph.getBounds(e.target()), tgtOffset);
              // At the target, the full spread between the two outer lines is used instead of the
              // distance from the port.
              double tgtOffsetVal = intersectionDistance((Line) tgtLines.first(), (Line) tgtLines.last(), tgtOffset);
              xOffset = Math.min(xOffset, tgtOffsetVal);
              double offSet = Math.floor(Math.min((xOffset / (2 + edgeGroup.size())), limit));
              EdgeRouteUtils.routeEdgeBundleWithOffsets(graph, e, edgeGroup, offSet, clockwise, preserveOrder, stepSize, stepFactor);
              assignEndPoints(edgeGroup, e.source(), graph.getSourcePoint(e), (Line) srcLines1.first(), (Line) srcLines1.last(), graph);
              assignEndPoints(edgeGroup, e.target(), graph.getTargetPoint(e), (Line) tgtLines.first(), (Line) tgtLines.last(), graph);
            }
          }
        } else if(e.isSelfLoop()) {
          //bundle all the edges of the group with the maximum offset
          EdgeRouteUtils.routeEdgeBundleWithOffsets(graph, e, edgeGroup, Math.floor(limit), clockwise, false, stepSize, stepFactor);
          if(LayoutGraph.stopFlag) {
            EdgeRouteUtils.routeEdgeBundleWithOffsets(graph, e, edgeGroup, Math.floor(limit), clockwise, preserveOrder, stepSize, stepFactor);
          }
        } else {
          //bundle all the edges of the group with the maximum offset
          EdgeRouteUtils.routeEdgeBundleWithOffsets(graph, e, edgeGroup, Math.floor(limit), clockwise, preserveOrder, stepSize, stepFactor);
        }
      }

      ec.next();
      // The stop check comes after advancing, so the edge just handled is always finished.
      if(LayoutGraph.stopFlag) {
        break;
      }
    }
  }

  private static PointPath pathOf(Edge e, LayoutGraph graph) {
    // Paths pass through EdgeRouteUtils.removeRedundantBends, and callers take segmentAt(0) and
    // segmentAt(size - 2) as the first and last segments.
    return new PointPath(EdgeRouteUtils.removeRedundantBends(graph.getEdgePoints(e)));
  }

  /**
   * Moves each edge's end at node onto one axis line through an anchor point, which becomes that
   * end's port.
   */
  private void assignEndPoints(EdgeList edges, Node node, Point2 nodePoint, Line line1, Line line2, LayoutGraph graph) {
    Rectangle2 box = graph.getBounds(node);

    // An end point outside the node box is itself the anchor; one inside the box is replaced by
    // the node center.
    Point2 center = !box.contains(nodePoint) ? nodePoint : graph.getCenter(node);
    Line cLine1 = new Line(center, new Offset(1, 0));
    Line cLine2 = new Line(center, new Offset(0, 1));

    // true selects the horizontal line cLine1 and false the vertical line cLine2, the same for
    // every edge of the group.
    boolean swapAxes = shouldSwapAxes(box, cLine2, cLine1, line1, line2);

    for (EdgeCursor ec = edges.edges(); ec.valid(); ec.next()) {
      Edge edge = ec.edge();
      boolean atSource = edge.source() == node;
      PointPath path = pathOf(edge, graph);
      Segment segment = atSource ? path.segmentAt(0) : path.segmentAt(path.size() - 2);
      Line edgeLine = new Line(segment);
      // The end segment is extended to a full line and crossed with the chosen axis line; that
      // crossing becomes the new end point.
      Point2 pt = swapAxes ? Line.lineIntersection(cLine1, edgeLine) : Line.lineIntersection(cLine2, edgeLine);
      if (atSource) {
        graph.setSourcePoint(edge, pt);

        if (LayoutGraph.stopFlag) {
          graph.getLabelLayout(edge).setPosition(pt.getX(), pt.getY());
        }
      } else {
        graph.setTargetPoint(edge, pt);
      }

      if (LayoutGraph.stopFlag) {
        break;
      }
    }
  }

  /**
   * Picks the vertical axis if both its crossings with the bounding lines lie in the box,
   * otherwise the horizontal axis if its crossings do, checked in that order. A null crossing with
   * line1 decides at once. Failing both, the axis whose two crossings lie closer together wins.
   */
  private boolean shouldSwapAxes(Rectangle2 nbox, Line cLine2, Line cLine1, Line line1, Line line2) {
    Point2 pt1 = Line.lineIntersection(cLine2, line1);
    if (pt1 == null) {
      return true;
    }

    Point2 pt2 = Line.lineIntersection(cLine2, line2);
    if (containsPoint(nbox, pt1) && containsPoint(nbox, pt2)) {
      return false;
    }

    Point2 pt3 = Line.lineIntersection(cLine1, line1);
    if (pt3 == null) {
      return false;
    }

    Point2 pt4 = Line.lineIntersection(cLine1, line2);
    if (containsPoint(nbox, pt3) && containsPoint(nbox, pt4)) {
      return true;
    }

    return Math.abs(pt3.x - pt4.x) < Math.abs(pt1.y - pt2.y);
  }

  private static boolean containsPoint(Rectangle2 nodeBox, Point2 pt) {
    // Each bound is widened by SMALL_DISTANCE, so a box at x 0 with width 10 accepts x from -0.001
    // to 10.001.
    return pt.getX() + SMALL_DISTANCE >= nodeBox.getX() && pt.getX() - nodeBox.getX() <= nodeBox.getWidth() + SMALL_DISTANCE &&
        pt.getY() + SMALL_DISTANCE >= nodeBox.getY() && pt.getY() - nodeBox.getY() <= nodeBox.getHeight() + SMALL_DISTANCE;
  }

  /**
   * For lines parallel to offset, this gives their spacing, since the helper runs across that
   * direction. If either line misses the helper, the result is 0, and every caller's min then
   * turns the spacing into 0. Horizontal lines y = 0 and y = 30 with offset (1, 0) give 30.
   */
  private static double intersectionDistance(Line l1, Line l2, Offset offset) {
    // Helper line through the origin across the given direction; both lines are measured where
    // they cross it.
    Line tgtLine = new Line(0, 0, Offset.orthogonal(offset));
    Point2 is1 = Line.lineIntersection(l1, tgtLine);
    Point2 is2 = Line.lineIntersection(l2, tgtLine);
    double dval = 0d;
    if (is1 != null && is2 != null) {
      dval = Point2.distance(is1, is2);
    }

    return dval;
  }

  private static Config createBoxLines(Rectangle2 nodeBox, Offset dir) {
    //lines in the given direction through the midpoints of the box's sides;
    //the result holds the first and the last of them in sort order
    double w = nodeBox.getWidth() * 0.5;
    double h = nodeBox.getHeight() * 0.5;
    double x = nodeBox.getX();
    double y = nodeBox.getY();

    // These four points are the midpoints of the top, left, bottom and right sides, in that order.
    Point2 tl = new Point2(x + w, y);
    Point2 tr = new Point2(x, y + h);
    Point2 br = new Point2(x + w, y + nodeBox.getHeight());
    Point2 bl = new Point2(x + nodeBox.getWidth(), y + h);

    Config lines = new Config();
    lines.add(new Line(tl, dir));
    lines.add(new Line(tr, dir));
    lines.add(new Line(bl, dir));
    lines.add(new Line(br, dir));

    // Sorting by intercept orders the parallel lines across the direction. For direction (1, 0)
    // the intercepts are y, y + h, y + h and y + 2h, so the result holds the top and bottom lines.
    // For (0, 1) it holds the right and left lines.
    lines.sort();

    Config result = new Config();
    result.add(lines.first());
    result.add(lines.last());
    return result;
  }

  /**
   * Every non-self-loop edge at the node, both in and out, copied into a new list.
   */
  private EdgeList collectEdges(Node node) {
    EdgeList el = new EdgeList();
    for (EdgeCursor ec = node.edges(); ec.valid(); ec.next()) {
      Edge e = ec.edge();
      if (!e.isSelfLoop()) {
        el.add(e);
      }
      if (LayoutGraph.stopFlag) {
        break;
      }
    }
    return el;
  }

  // self-loops too, each once: they are taken from the out-edges only
  private static EdgeList collectAllEdges(Node node) {
    EdgeList el = new EdgeList(node.outEdges());
    for (EdgeCursor ec = node.inEdges(); ec.valid(); ec.next()) {
      if (!ec.edge().isSelfLoop()) {
        el.add(ec.edge());
      }
    }
    return el;
  }


  /**
   * Groups edges that connect the same pair of nodes.
   * The first edge found between two nodes is the key of its group in {@link #edgeGroups};
   * the other edges are added to the group's list and to the pending edges.
   *
   * @param graph the graph whose edges are grouped
   */
  protected void groupEdges(Graph graph) {
    EdgeList currentGroup;
    // For each neighbour of the current node, holds the first in-scope edge seen to it; it is
    // cleared after each node, so it only ever describes one node's neighbours.
    NodeMap nodeMap = graph.createNodeMap();
    DataMap scopeMap = graph.getDataMap(SCOPE_KEY);
    DataMap masterEdgeMap = graph.getDataMap(MASTER_EDGE_KEY);

    for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
      Node n = nc.node();

      if(LayoutGraph.stopFlag) {
        break;
      }

      //collect the edges connected with the current node
      final EdgeList edges = bundleAll ? collectAllEdges(n) : collectEdges(n);

      //if the graph is built up using the master-edge metaphor, reorder
      //the edges so that master edges come first
      if (masterEdgeMap != null) {
        edges.sort(new SelectedFirstComparator(masterEdgeMap));
      }

      for (EdgeCursor ec = edges.edges(); ec.valid(); ec.next()) {
        Edge e = ec.edge();

        if(LayoutGraph.stopFlag) {
          break;
        }

        // With a scope map, only edges it marks true are grouped; without one, every collected
        // edge is.
        if (scopeMap != null && !scopeMap.getBoolean(e)) {
          continue;
        }

        Node otherNode = e.opposite(n);
        Edge edge = (Edge) nodeMap.get(otherNode);
        //the edge is already the first one found
        if (edge == e) {
          continue;
        }
        //the first edge found
        if (edge == null) {
          nodeMap.set(otherNode, e);
          continue;
        }
        //a new group
        if ((currentGroup = (EdgeList) edgeGroups.get(edge)) == null) {
          edgeGroups.set(edge, currentGroup = new EdgeList());
        }
        currentGroup.add(e);
        pendingEdges.addEdge(e);
        // A removed edge no longer shows up at its other end, so when that node is visited only
        // the pair's first edge is left and no second group forms.
        graph.removeEdge(e);
      }

      if(LayoutGraph.stopFlag) {
        break;
      }

      //clear the node map entries of the adjacent nodes
      for (EdgeCursor ec = n.edges(); ec.valid(); ec.next()) {
        Edge e = ec.edge();
        nodeMap.set(e.opposite(n), null);
        if(LayoutGraph.stopFlag) {
          break;
        }
      }

      if(LayoutGraph.stopFlag) {
        break;
      }
    }
    graph.disposeNodeMap(nodeMap);
  }

  private void applyPending(Graph graph) {
    while (!pendingEdges.isEmpty()) {
      // Each popped edge goes back into the graph; if the stop flag ends the loop, the rest stay
      // in pendingEdges.
      graph.reInsertEdge(pendingEdges.pop());
      if (LayoutGraph.stopFlag) {
        break;
      }
    }
  }

  /**
   * Puts edges the map marks true before all others, and edges of the same kind compare equal.
   * Among in-scope edges to one neighbour, a master edge is therefore met first and becomes the
   * group's head.
   */
  private static class SelectedFirstComparator implements Comparator {
    final DataMap selected;

    private SelectedFirstComparator(DataMap selected) {
      this.selected = selected;
    }

    public int compare(Object o1, Object o2) {
      if (selected.getBoolean(o1) && !selected.getBoolean(o2)) {
        return -1;
      }
      if (!selected.getBoolean(o1) && selected.getBoolean(o2)) {
        return 1;
      }
      return 0;
    }
  }

  public boolean isPreserveOrder() {
    return preserveOrder;
  }

  public void setPreserveOrder(boolean preserveOrder) {
    this.preserveOrder = preserveOrder;
  }

  public double getStepSize() {
    return stepSize;
  }

  public void setStepSize(double stepSize) {
    this.stepSize = stepSize;
  }

  public double getStepFactor() {
    return stepFactor;
  }

  public void setStepFactor(double stepFactor) {
    this.stepFactor = stepFactor;
  }

  public boolean isClockwise() {
    return clockwise;
  }

  public void setClockwise(boolean clockwise) {
    this.clockwise = clockwise;
  }


  /**
   * A line through (x1, y1) and (x2, y2) that sorts by its intercept, so lines sharing one
   * direction sort in order across it. Direction (1, 1) through (0, 0) gives 0, and through (0, 5)
   * gives 5.
   */
  static class Line implements Comparable {
    private static final double EPSILON = 1E-5d;
    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;
    /** the y-intercept, or the negated x for vertical lines; used for sorting */
    private final double slope;

    Line(Segment segment) {
      this(segment.getStart(), segment.getDirection());
    }

    Line(double x, double y, Offset offset) {
      this(x, y, offset.getX(), offset.getY());
    }

    Line(Point2 point, Offset offset) {
      this(point.getX(), point.getY(), offset.getX(), offset.getY());
    }

    Line(double x1, double y1, double dx, double dy) {
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x1 + dx;
      this.y2 = y1 + dy;
      this.slope = computeIntercept();
    }

    private double computeIntercept() {
      // Within EPSILON of vertical, -x1 is used, so vertical lines sort by descending x.
      if (Math.abs(this.x1 - this.x2) < EPSILON) {
        return -this.x1;
      }
      double m = (y2 - y1) / (x2 - x1);
      return y1 - (x1 * m);
    }

    public static Point2 lineIntersection(Line l1, Line l2) {
      // Callers treat a null result as lines that do not cross.
      return GeometryUtils.lineIntersection(l1.x1, l1.y1, l1.x2, l1.y2, l2.x1, l2.y1, l2.x2, l2.y2);
    }

    @Override
    public int compareTo(Object o) {
      Line other = (Line) o;
      if (this.slope < other.slope) {
        return -1;
      } else if (this.slope > other.slope) {
        return 1;
      } else {
        return 0;
      }
    }
  }

}
