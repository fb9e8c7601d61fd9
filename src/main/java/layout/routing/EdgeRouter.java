/*
 * Routes queued edges around their source nodes and records the boxes their segments and labels
 * occupy on each node side. Edges enter pendingEdges through addNode, and processNodes adds
 * self-loops that way. assignPorts files each queued edge into its source node's table in portMap,
 * choosing the structure by the side difference of its resolved ends. routeEdges then walks the
 * layers, places end points from those same structures and runs CostCalculator. It feeds path
 * segments and label boxes through emitSegment, emitPortSegments and emitBox into four per-side
 * Point3 entries, working with each node moved to the origin. offsetPoints afterwards adds the
 * source node's position to the path points of marked queued edges.
 */
package layout.routing;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.cursor.AbstractDataReader;
import app.cursor.ArraySorter2;
import app.geometry.Point2;
import app.geometry.Point3;
import app.geometry.PointPath;
import app.geometry.Segment;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.ListCell;
import y.graph.Node;
import app.layout.ArrowEnd;
import app.layout.LabelBox;
import app.layout.LabelFlags;
import app.layout.LayoutGraph;
import app.layout.LayoutPath;
import app.layout.MutableBounds;
import app.layout.PortConstraint2;

// Collects the edges to route, distributes their end points over the sides of
// their source nodes' port tables and records the resulting segments and edge
// labels in the four per-side structures of each node.
class EdgeRouter {
  /**
   * Only addNode adds to this list; ensureAllNodes, assignPorts, offsetPoints and
   * assignDefaultPorts read it in insertion order.
   */
  private EdgeList pendingEdges;             // edges queued for routing
  /**
   * Read at lookup time by the node-spacing, edge-spacing and threshold readers in routeEdges, and
   * passed as the first CostCalculator argument.
   */
  private double defaultGap = 15.0;    // fallback spacing when no settings are present
  /**
   * Also passed as the second CostCalculator argument when routeEdges starts.
   */
  private double defaultSize = 10.0;   // fallback bend spacing when no settings are present
  /**
   * Only findPortCandidate reads it, for the offsets and side of a fixed candidate.
   */
  private byte mode;                   // passed to port constraints to resolve coordinates and side
  /**
   * Filled lazily by getOrCreatePorts; assignPorts creates entries for source nodes, and
   * routeEdges visits only nodes present here.
   */
  private Map portMap = new HashMap();  // Node -> DelegatingTable

  public EdgeRouter(byte mode) {
    this.pendingEdges = new EdgeList();
    this.mode = mode;
  }

  /* *
   * Queues every routable edge of the graph.
   * @param graph the graph to scan.
   */
  public void processNodes(LayoutGraph graph) {
    // The cancel flag is read once into a local, so a cancel raised later in this call is not
    // seen; the loops of this class use the same kind of snapshot.
    boolean cancelled = Flags.cancelled;
    EdgeCursor edges = graph.edgeCursor();
    while(edges.valid()) {
      Edge edge = edges.edge();
      // Only self-loops are queued here; any other edge enters the private queue only through a
      // direct addNode call.
      if(edge.isSelfLoop()) {
        this.addNode(graph, edge);
      }
      edges.next();
      if(cancelled) {
        break;
      }
    }
  }

  /* *
   * Queues one edge for routing; the edge is unmarked first if it is marked.
   * @param graph the graph.
   * @param edge the edge to queue.
   */
  public void addNode(LayoutGraph graph, Edge edge) {
    // Clearing the mark makes offsetPoints skip this edge unless ensureNode or ensureAllNodes
    // marks it again.
    if(graph.isMarked(edge)) graph.unmark(edge);
    pendingEdges.add(edge);
  }

  /* *
   * Marks the edge if it is not marked yet.
   * @param graph the graph.
   * @param edge the edge to mark.
   */
  public void ensureNode(LayoutGraph graph, Edge edge) {
    if(!graph.isMarked(edge)) graph.mark(edge);
  }

  /* *
   * Marks every queued edge.
   * @param graph the graph.
   */
  public void ensureAllNodes(LayoutGraph graph) {
    boolean cancelled = Flags.cancelled;
    // Marks every queued edge, so each one becomes eligible for the shift in offsetPoints.
    ListCell cell = this.pendingEdges.firstCell();
    while(cell != null) {
      this.ensureNode(graph, (Edge) cell.info());
      cell = cell.next();
      if(cancelled) {
        break;
      }
    }
  }

  /* *
   * Returns the port table of a node; creates one from the node bounds when missing.
   * @param graph the graph.
   * @param node the node.
   * @return the port table of the node.
   */
  public DelegatingTable getOrCreatePorts(LayoutGraph graph, Node node) {
    // One table per node, built from the node layout on the first request and returned unchanged
    // on later calls.
    DelegatingTable table = (DelegatingTable) this.portMap.get(node);
    if(table == null) {
      table = new DelegatingTable(new ProfileTable(graph.getNodeLayout(node)));
      this.portMap.put(node, table);
    }
    return table;
  }

  /* *
   * @param node the node.
   * @return true if a port table exists for the node.
   */
  public boolean hasPorts(Node node) {
    // Lets routeEdges skip nodes without a table, without creating one as getOrCreatePorts would.
    return this.portMap.containsKey(node);
  }

  /**
   * Adds each queued edge to the port table of its source node, on the sides its ends resolve to.
   */
  public void assignPorts(LayoutGraph graph, ElementResolver resolver) {
    boolean var4 = Flags.cancelled;
    ListCell portIt = this.pendingEdges.firstCell();
    while(portIt != null) {
      Edge edge = (Edge) portIt.info();
      boolean wasMarked = graph.isMarked(edge);        // Store old mark.
      // The edge is marked only while its ends are resolved and its prior mark is restored below,
      // so the marks that offsetPoints reads are unchanged by this pass.
      if(!wasMarked) {
        graph.mark(edge);
      }

      // Both ends of the edge go into the source node's table, the target end included.
      DelegatingTable table = this.getOrCreatePorts(graph, edge.source());
      table.setRoot(edge);
      // Resolving can write port offsets onto the graph when a fixed candidate wins, as
      // findPortCandidate does.
      ArrowEnd sourceEnd = this.resolvePortA(graph, resolver, edge);
      ArrowEnd targetEnd = this.resolvePortB(graph, resolver, edge);
      boolean sourceActive = !sourceEnd.isNone();
      boolean targetActive = !targetEnd.isNone();
      // The source uses 2 and the target 0 as the second sideIndex argument; routeEdges and
      // PortOrderComparator use the same pair, so change them together.
      int sourceSide = PriorityQueue2.sideIndex(sourceEnd.getSide(), 2);
      int targetSide = PriorityQueue2.sideIndex(targetEnd.getSide(), 0);
      // Java binds & looser than + and -, so this is (4 + target - source) & 3, the side
      // difference modulo 4 in 0..3; e.g. source 3 and target 1 give 6 & 3 = 2, and source 1 and
      // target 0 give 3.
      int sideDelta = 4 + targetSide - sourceSide & 3;

      // Unless cancelled, each case stops after one structure: for the source end a difference of
      // 0 uses getLane, 3 uses getItemAt, and 1 or 2 use getSegment.
      if(sourceActive) {
        switch(sideDelta) {
          case 0:                 // same side
            table.getLane(sourceSide).addPoint(edge);
            if(!var4) break;
          case 3:
            table.getItemAt(sourceSide).addPoint(edge);
            if(!var4) break;
          case 1:
          case 2:
            table.getSegment(sourceSide).addPoint(edge);
            break;
          default:
            break;
        }
      }

      // For the target end, 1 and 2 use getItemAt and 3 uses getSegment; routeEdges reads the end
      // points from this same mapping, so both switches must change together.
      if(targetActive) {
        switch(sideDelta) {
          case 0:                 // same side
            table.getLane(targetSide).addPoint(edge);
            if(!var4) break;
          case 1:
          case 2:
            table.getItemAt(targetSide).addPoint(edge);
            if(!var4) break;
          case 3:
            table.getSegment(targetSide).addPoint(edge);
            break;
          default:
            break;
        }
      }

      if(!wasMarked) {
        graph.unmark(edge);         // Restore the original mark.
      }

      portIt = portIt.next();
      if(var4) break;
    }
  }

  /* *
   * For every node of the layers that has a port table: places the end points of its edges,
   * lets the cost calculator work on them and records the edge segments and labels on the four sides.
   * The node is moved to the origin meanwhile and put back afterwards.
   * @param graph the graph.
   */
  public void routeEdges(LayoutGraph graph, NodeLayer layers, final ElementResolver resolver) {
    boolean cancelled = Flags.cancelled;
    // Each lookup re-runs resolvePortA or resolvePortB, so reading these values can rewrite port
    // offsets again.
    AbstractDataReader sourceEnds = new AbstractDataReader() {
      public Object get(Object edge) {
        return EdgeRouter.this.resolvePortA(graph, resolver, (Edge) edge);
      }
    };
    AbstractDataReader targetEnds = new AbstractDataReader() {
      public Object get(Object edge) {
        return EdgeRouter.this.resolvePortB(graph, resolver, (Edge) edge);
      }
    };
    // The settings-backed readers fall back to defaultGap or defaultSize when the edge context has
    // no layout settings.
    AbstractDataReader nodeSpacing = new AbstractDataReader() {
      public double getDouble(Object edge) {
        LayoutContext ctx = resolver.getEdgeContext((Edge) edge);
        LayoutSettings block = ctx.getLayoutState();
        return block != null ? block.getNodeSpacing() : EdgeRouter.this.defaultGap;
      }
    };
    AbstractDataReader edgeSpacing = new AbstractDataReader() {
      public double getDouble(Object edge) {
        LayoutContext ctx = resolver.getEdgeContext((Edge) edge);
        LayoutSettings block = ctx.getLayoutState();
        return block != null ? block.getEdgeSpacing() : EdgeRouter.this.defaultGap;
      }
    };
    AbstractDataReader bendSpacing = new AbstractDataReader() {
      public double getDouble(Object edge) {
        LayoutContext ctx = resolver.getEdgeContext((Edge) edge);
        LayoutSettings block = ctx.getLayoutState();
        return block != null ? block.getBendSpacing() : EdgeRouter.this.defaultSize;
      }
    };
    // Keyed by node rather than edge: returns the threshold of the node's spacing config, or
    // defaultGap when there is none.
    AbstractDataReader thresholds = new AbstractDataReader() {
      public double getDouble(Object node) {
        NodeCursor model = resolver.getInfo((Node) node);
        SpacingConfig eval = model.getLayerList();
        return eval != null ? eval.getThreshold() : EdgeRouter.this.defaultGap;
      }
    };
    // True only when settings exist and their config's inner value is nonzero.
    AbstractDataReader priorityFlags = new AbstractDataReader() {
      public boolean getBoolean(Object edge) {
        LayoutContext ctx = resolver.getEdgeContext((Edge) edge);
        LayoutSettings block = ctx.getLayoutState();
        return block != null && block.getConfig().getInner() != 0;
      }
    };
    // Unlike the other spacing readers, this one falls back to 0 rather than to a default field.
    AbstractDataReader portSpacing = new AbstractDataReader() {
      public double getDouble(Object edge) {
        LayoutContext ctx = resolver.getEdgeContext((Edge) edge);
        LayoutSettings block = ctx.getLayoutState();
        return block == null ? 0.0 : block.getPortSpacing();
      }
    };
    // The six providers exist only while this method runs; the finally block removes them on
    // normal exit, on cancel return and on any exception.
    graph.addDataProvider(CostCalculator.KEY_BEND, bendSpacing);
    graph.addDataProvider(CostCalculator.KEY_EDGE, edgeSpacing);
    graph.addDataProvider(CostCalculator.KEY_LABEL, thresholds);
    graph.addDataProvider(CostCalculator.KEY_SIZE, nodeSpacing);
    graph.addDataProvider(CostCalculator.KEY_FLAG, priorityFlags);
    graph.addDataProvider(CostCalculator.KEY_OFFSET, portSpacing);

    try {
      // Reused for every node and refilled before use; a null entry makes the emit helpers skip
      // that side.
      Point3[] sides = new Point3[4];
      CostCalculator calculator = new CostCalculator(this.defaultGap, this.defaultSize);
      EdgeRouter.PortOrderComparator comparator = this.new PortOrderComparator(graph, resolver);
      int layer = 0;

      while(layer < layers.size()) {
        ListCell nodeCell = layers.getChain(layer).getNodes().firstCell();

        while(nodeCell != null) {
          Node node = (Node) nodeCell.info();
          MutableBounds bounds = graph.getNodeLayout(node);
          boolean hasTable = this.hasPorts(node);

          if(cancelled) break;

          if(hasTable) {
            DelegatingTable table = this.getOrCreatePorts(graph, node);
            // The sort re-resolves both ends of every compared edge and happens before any end
            // point is placed.
            table.getGraph().sort(comparator);

            // A node whose table holds no edges keeps its position and adds nothing.
            if(table.getGraph().size() >= 1) {
              double oldX = bounds.getX();
              double oldY = bounds.getY();
              // Points, costs and boxes for this node are computed with the node at the origin;
              // offsetPoints later adds the source node's x and y to the path points.
              bounds.setLocation(0.0, 0.0);
              NodeCursor model = resolver.getInfo(node);

              // A nonzero flag clears all four sides, so no boxes are recorded for this node,
              // while end points and costs are still computed.
              if(model.getFlag() == 0) {
                for(int side = 0; side < 4; ++side) {
                  sides[side] = model.getNodeAt(side, bounds);
                }
              } else {
                for(int side = 0; side < 4; ++side) {
                  sides[side] = null;
                }
              }

              for(ListCell edgeCell = table.getLayout(); edgeCell != null; edgeCell = edgeCell.next()) {
                Edge edge = (Edge) edgeCell.info();
                boolean wasMarked = graph.isMarked(edge);
                if(!wasMarked) {
                  graph.mark(edge);
                }

                // Same side difference and structure choice as assignPorts, so each end takes its
                // point from the structure it was filed in.
                ArrowEnd sourceEnd = this.resolvePortA(graph, resolver, edge);
                ArrowEnd targetEnd = this.resolvePortB(graph, resolver, edge);
                int sourceSide = PriorityQueue2.sideIndex(sourceEnd.getSide(), 2);
                int targetSide = PriorityQueue2.sideIndex(targetEnd.getSide(), 0);
                Point2 sourcePoint = null;
                Point2 targetPoint = null;
                int sideDelta = 4 + targetSide - sourceSide & 3;

                RouteMetrics route;
                if(!sourceEnd.isNone()) {
                  switch(sideDelta) {
                    case 0:
                      route = table.getLane(sourceSide);
                      sourcePoint = route.lineBetween(route.getRightX(), 0.0);
                      break;
                    case 1:
                    case 2:
                      route = table.getSegment(sourceSide);
                      sourcePoint = route.lineBetween(route.getRightX(), 0.0);
                      break;
                    case 3:
                      route = table.getItemAt(sourceSide);
                      sourcePoint = route.lineBetween(route.getRightX(), 0.0);
                  }
                  // The masked difference is always 0..3, so one case always sets sourcePoint
                  // before it is stored.
                  graph.setSourcePoint(edge, sourcePoint);
                }

                if(!targetEnd.isNone()) {
                  switch(sideDelta) {
                    case 0:
                      route = table.getLane(targetSide);
                      targetPoint = route.lineBetween(route.getRightX(), 0.0);
                      break;
                    case 1:
                    case 2:
                      route = table.getItemAt(targetSide);
                      targetPoint = route.lineBetween(route.getRightX(), 0.0);
                      break;
                    case 3:
                      route = table.getSegment(targetSide);
                      targetPoint = route.lineBetween(route.getRightX(), 0.0);
                  }
                  graph.setTargetPoint(edge, targetPoint);
                }

                if(!wasMarked) {
                  graph.unmark(edge);
                }
                if(cancelled) break;
              }

              // Runs once per node, after every edge of the table has its end points and before
              // the recording loop below reads the paths.
              calculator.computeCosts(graph, node, table.getLayout(), sourceEnds, targetEnds, sides);

              for(ListCell edgeCell = table.getLayout(); edgeCell != null; edgeCell = edgeCell.next()) {
                Edge edge = (Edge) edgeCell.info();
                LayoutPath path = graph.getLayoutPath(edge);
                // Starting at the source point makes the first segment run from the port to the
                // first bend; the call after the loop closes at the target point, so two bends
                // yield three segments.
                Point2 previous = graph.getSourcePoint(edge);

                for(int i = 0; i < path.getPointCount(); ++i) {
                  Point2 point = path.getPoint(i);
                  EdgeRouter.emitSegment(sides, previous, point);
                  previous = point;
                  if(cancelled) break;
                }

                EdgeRouter.emitSegment(sides, previous, graph.getTargetPoint(edge));
                // Label boxes of an edge are added after all its path segments.
                EdgeRouter.emitPortSegments(sides, graph, edge);
                if(cancelled) break;
              }

              // Puts the node back at the position saved before the move to the origin.
              bounds.setLocation(oldX, oldY);
            }
          }

          nodeCell = nodeCell.next();
          if(cancelled) break;
        }

        ++layer;
        if(cancelled) return;
      }
    } finally {
      graph.removeDataProvider(CostCalculator.KEY_BEND);
      graph.removeDataProvider(CostCalculator.KEY_EDGE);
      graph.removeDataProvider(CostCalculator.KEY_LABEL);
      graph.removeDataProvider(CostCalculator.KEY_SIZE);
      graph.removeDataProvider(CostCalculator.KEY_FLAG);
      graph.removeDataProvider(CostCalculator.KEY_OFFSET);
    }
  }

  /**
   * Records one segment: index 0 receives the smaller y, 2 the larger y, 3 the smaller x and 1 the
   * larger x, matching emitBox.
   */
  private static void emitSegment(Point3[] segs, Point2 from, Point2 to) {
    boolean cancelled = Flags.cancelled;
    // An axis-parallel segment becomes a box range whose longer extent picks the axis; e.g. (0,5)
    // to (10,5) has width 10 against height 0 and is recorded as horizontal at y 5.
    if(from.x == to.x || from.y == to.y) {
      double minX = Math.min(from.x, to.x);
      double maxX = Math.max(from.x, to.x);
      double minY = Math.min(from.y, to.y);
      double maxY = Math.max(from.y, to.y);
      // A zero-length segment has equal extents and takes the vertical branch.
      if(maxX - minX > maxY - minY) {
        if(segs[0] != null) segs[0].addRowBox(minX, maxX, minY);
        // A null side 2 returns at once, after side 0 has been handled; each branch returns once
        // its pair is done.
        if(segs[2] == null) return;
        segs[2].addColumnBox(minX, maxX, maxY);

        if(!cancelled) return;
      }

      if (segs [3] != null) segs [3].addRowBox (minY, maxY, minX);
      if (segs [1] == null) return;
      segs [1].addColumnBox (minY, maxY, maxX);

      if(!cancelled) return;
    }

    // A diagonal segment is stored whole twice, ordered by x for sides 0 and 2 and ordered by y
    // for sides 3 and 1.
    boolean ascending = from.x < to.x;
    double start = ascending ? from.x : to.x;
    double end = ascending ? to.x : from.x;
    double startOther = ascending ? from.y : to.y;
    double endOther = ascending ? to.y : from.y;
    // Arguments are lower x, upper x, then the y at each of those ends; e.g. from (8,1) to (2,5)
    // gives (2, 8, 5, 1).
    Point3 horizontal = new Point3(start, end, startOther, endOther);
    if(segs[0] != null) {
      segs[0].addRow(horizontal);
    }
    if(segs[2] != null) {
      segs[2].addColumn(horizontal);
    }

    ascending = from.y < to.y;
    start = ascending ? from.y : to.y;
    end = ascending ? to.y : from.y;
    startOther = ascending ? from.x : to.x;
    endOther = ascending ? to.x : from.x;
    Point3 vertical = new Point3(start, end, startOther, endOther);
    if (segs [3] != null) segs [3].addRow (vertical);
    if (segs [1] != null) segs [1].addColumn (vertical);
  }

  /**
   * Adds one box for each label of the edge, placed along an inner segment of the edge path.
   */
  private static void emitPortSegments(Point3[] sides, LayoutGraph graph, Edge edge) {
    boolean cancelled = Flags.cancelled;
    PointPath path = graph.getEdgePath(edge);
    EdgeThickness thickness = EdgeThickness.of(graph);
    LabelBox[] labels = thickness.labelsFor(graph, edge);
    if(labels != null) {
      nextLabel:
      for(int i = 0; i < labels.length; ++i) {
        LabelBox label = labels[i];
        LabelFlags flags = label.getFlags();
        boolean flipped = thickness.isFlipped(edge, path);
        // Labels neither at the source nor centered scan from the target end backward, the others
        // forward; with lastIndex 5 both visit 1 to 3, as 3, 2, 1 or 1, 2, 3, and with lastIndex 2
        // or less nothing is visited and no box is added.
        if(!flags.isAtSource() && !flags.isCenter()) {
          for(int j = path.lastIndex() - 2; j > 0; --j) {
            Segment segment = path.segmentAt(j);
            boolean horizontal = segment.isHorizontal();
            if (cancelled) continue nextLabel;
            // A segment qualifies when it is horizontal on a flipped path or vertical on an
            // unflipped one; the first that qualifies gets the box and the scan moves on to the
            // next label.
            if (!horizontal || !flipped) if (!segment.isVertical() || flipped) continue;
            EdgeRouter.emitEdgeSegments(sides, label, flags, segment);
            if(!cancelled) continue nextLabel;
          }
        } else {
          for(int j = 1; j < path.lastIndex() - 1; ++j) {
            Segment segment = path.segmentAt(j);
            boolean horizontal = segment.isHorizontal();
            if (cancelled) continue nextLabel;
            if (!horizontal || !flipped) if (!segment.isVertical() || flipped) continue;
            EdgeRouter.emitEdgeSegments(sides, label, flags, segment);
            if(!cancelled) continue nextLabel;
          }
        }
        if(cancelled) {
          break;
        }
      }
    }
  }

  /**
   * Turns one label and its segment into a rectangle in node-local coordinates for emitBox; a null
   * segment adds nothing.
   */
  private static void emitEdgeSegments (Point3[] sides, LabelBox label, LabelFlags flags, Segment segment)
  {
    boolean cancelled = Flags.cancelled;
    if(segment == null) return;
    Point2 start = segment.getStart();
    Point2 end = segment.getEnd();
    boolean ascendingX = start.getX() < end.getX();
    boolean ascendingY = start.getY() < end.getY();

    // An on-edge label is centered across the segment over its full length; e.g. start (10,20),
    // end (40,20) and height 8 give left 10, top 16, width 30 and height 8.
    if(flags.isOnEdge()){
      if(segment.isHorizontal()) {
        double height = label.getHeight();
        double length = Math.abs(segment.getDeltaX());
        // The box starts at whichever end has the smaller coordinate along the segment.
        if(ascendingX) {
          EdgeRouter.emitBox(sides, start.getX(), start.getY() - height * 0.5, length, height);
          if(!cancelled) return;
        }

        EdgeRouter.emitBox(sides, end.getX(), end.getY() - height * 0.5, length, height);
        if(!cancelled) return;
      }

      double width = label.getWidth();
      double length = Math.abs(segment.getDeltaY());
      if(ascendingY) {
        EdgeRouter.emitBox(sides, start.getX() - width * 0.5, start.getY(), width, length);
        if(!cancelled) return;
      }

      EdgeRouter.emitBox(sides, end.getX() - width * 0.5, end.getY(), width, length);
      if(!cancelled) return;
    }

    // A negative distance counts as 0; the distance extends the box away from the segment.
    double spacing = Math.max(0.0, flags.getDistance());

    if(segment.isHorizontal()) {
      double height = label.getHeight() + spacing;
      double length = Math.abs(segment.getDeltaX());
      // Left follows the direction of travel with y growing downward: toward larger x the box lies
      // above, at smaller y; toward smaller x it lies below.
      if(flags.isLeftOfEdge()) {
        if(ascendingX) {
          // E.g. start (0,50), end (30,50), height 10 and distance 5 give height 15, left 0, top
          // 35 and width 30.
          EdgeRouter.emitBox(sides, start.getX(), start.getY() - height, length, height);
          if(!cancelled) return;
        }

        EdgeRouter.emitBox(sides, end.getX(), end.getY(), length, height);
        if(!cancelled) return;
      }

      // Every horizontal label that is not left of the edge is placed on the opposite side.
      if(ascendingX) {
        EdgeRouter.emitBox(sides, start.getX(), start.getY(), length, height);
        if(!cancelled) return;
      }

      EdgeRouter.emitBox(sides, end.getX(), end.getY() - height, length, height);
      if(!cancelled) return;
    }

    double length = Math.abs(segment.getDeltaY());
    double width = label.getWidth() + spacing;

    // Toward larger y, left is the larger-x side, so the box starts at the segment's x and extends
    // right.
    if(flags.isLeftOfEdge()) {
      if(ascendingY) {
        EdgeRouter.emitBox(sides, start.getX(), start.getY(), width, length);
        if(!cancelled) return;
      }

      EdgeRouter.emitBox(sides, end.getX() - width, end.getY(), width, length);
      if(!cancelled) return;
    }

    // A vertical segment whose label is neither left nor right of the edge adds no box.
    if(flags.isRightOfEdge()) {
      if(ascendingY) {
        EdgeRouter.emitBox(sides, start.getX() - width, start.getY(), width, length);
        if(!cancelled) return;
      }

      EdgeRouter.emitBox(sides, end.getX(), end.getY(), width, length);
    }
  }

  /**
   * Reports the rectangle's edges: the top across x to side 0, the right edge across y to side 1,
   * the bottom across x to side 2 and the left edge across y to side 3; null sides are skipped.
   */
  private static void emitBox(Point3[] sides, double left, double top, double width, double height) {
    if(sides[0] != null) sides[0].addRowBox(left, left + width, top);
    if(sides[1] != null) sides[1].addColumnBox(top, top + height, left + width);
    if(sides[2] != null) sides[2].addColumnBox(left, left + width, top + height);
    if(sides[3] != null) sides[3].addRowBox(top, top + height, left);
  }

  /**
   * Shifts every layout path point of each marked queued edge by its source node's position, e.g.
   * a source at (100,40) turns (5,-3) into (105,37); unmarked edges keep their points, and a
   * second call shifts them again.
   */
  public void offsetPoints(LayoutGraph graph, NodeLayer layers, ElementResolver resolver) {
    boolean cancelled = Flags.cancelled;
    ListCell cell = this.pendingEdges.firstCell();

    while(cell != null) {
      Edge edge = (Edge) cell.info();
      if(graph.isMarked(edge)) {
        LayoutPath path = graph.getLayoutPath(edge);
        MutableBounds bounds = graph.getNodeLayout(edge.source());
        double dx = bounds.getX();
        double dy = bounds.getY();

        for(int i = 0; i < path.getPointCount(); ++i) {
          Point2 point = path.getPoint(i);
          path.setPoint(i, point.x + dx, point.y + dy);
          if(cancelled) {
            break;
          }
        }
      }

      cell = cell.next();
      if(cancelled) {
        break;
      }
    }
  }

  /**
   * Resolves the source end of an edge: the node info, else the best port candidate of the source.
   * When that is unset, a side is derived from the target end; if no rule applies the first result is returned.
   */
  final ArrowEnd resolvePortA(LayoutGraph graph, ElementResolver resolver, Edge edge) {
    LayoutContext context = resolver.getEdgeContext(edge);
    // An explicit source constraint wins over the candidates; the fallback can write port offsets
    // onto the graph.
    ArrowEnd end = context.getSourceConstraint() != null ? context.getSourceConstraint() : this.findPortCandidate(edge, context, graph, true);
    if(end == null || end.isAtAnySide()) {
      // The isStrong result of the unresolved end, false when it is null, becomes the second
      // create argument of the derived end.
      boolean none = end != null && end.isStrong();
      ArrowEnd other = context.getTargetConstraint() != null ? context.getTargetConstraint() : this.findPortCandidate(edge, context, graph, false);
      if(other == null || other.isAtAnySide()) {
        // Derived source sides are WEST when the target end is unresolved, north or south, and
        // SOUTH when it is east or west.
        return ArrowEnd.create(ArrowEnd.WEST, none);
      }

      if(other.isNorth()) {
        return ArrowEnd.create(ArrowEnd.WEST, none);
      }

      if(other.isEast()) {
        return ArrowEnd.create(ArrowEnd.SOUTH, none);
      }

      if(other.isSouth()) {
        return ArrowEnd.create(ArrowEnd.WEST, none);
      }

      if(other.isWest()) {
        return ArrowEnd.create(ArrowEnd.SOUTH, none);
      }
    }

    return end;
  }

  /**
   * Picks the candidate with the lowest priority; on equal priority a non-fixed one wins over a fixed one.
   * A fixed winner also sets the port point of the edge end.
   */
  ArrowEnd findPortCandidate(Edge edge, LayoutContext context, LayoutGraph graph, boolean source) {
    boolean cancelled = Flags.cancelled;
    Collection candidates = source ? context.getSourceCandidates() : context.getTargetCandidates();
    // Null here means no candidates, which both resolve methods treat like an any-side end.
    if(candidates == null || candidates.isEmpty()) return null;

    PortConstraint2 winner = null;
    for(Iterator it = candidates.iterator();
        it.hasNext() && !cancelled; ) {
      PortConstraint2 candidate = (PortConstraint2) it.next();
      // E.g. costs 3 fixed, 2 fixed, then 2 non-fixed: the 2 fixed replaces the 3, and the 2
      // non-fixed replaces it on the tie.
      if(winner == null || candidate.getCost() < winner.getCost() || candidate.getCost() == winner.getCost() && !candidate.isFixed() && winner.isFixed()) {
        winner = candidate;
        if(cancelled) break;
      }
    }

    // Only a fixed winner writes an offset, the source offset for source lookups and the target
    // offset otherwise, both computed with mode.
    if(winner.isFixed()) {
      double portX = winner.getOffsetX(this.mode);
      double portY = winner.getOffsetY(this.mode);
      if(source) {
        graph.setPortOffset(edge, new Point2(portX, portY));
        if(!cancelled) return ArrowEnd.create(winner.getArrowEnd(this.mode).getSide(), winner.isFixed());
      }

      graph.setTargetPortOffset(edge, new Point2(portX, portY));
    }

    return ArrowEnd.create(winner.getArrowEnd(this.mode).getSide(), winner.isFixed());
  }

  /** Mirror of resolvePortA for the target end. */
  final ArrowEnd resolvePortB(LayoutGraph graph, ElementResolver resolver, Edge edge) {
    LayoutContext context = resolver.getEdgeContext(edge);
    ArrowEnd end = context.getTargetConstraint() != null ? context.getTargetConstraint() : this.findPortCandidate(edge, context, graph, false);
    // Falls back on the source end the same way resolvePortA falls back on the target end.
    if(end == null || end.isAtAnySide()) {
      boolean none = end != null && end.isStrong();
      ArrowEnd other = context.getSourceConstraint() != null ? context.getSourceConstraint() : this.findPortCandidate(edge, context, graph, true);
      if(other == null || other.isAtAnySide()) {
        // Derived target sides are NORTH when the source end is unresolved, east or west, and EAST
        // when it is north or south.
        return ArrowEnd.create(ArrowEnd.NORTH, none);
      }

      if(other.isNorth()) {
        return ArrowEnd.create(ArrowEnd.EAST, none);
      }

      if(other.isEast()) {
        return ArrowEnd.create(ArrowEnd.NORTH, none);
      }

      if(other.isSouth()) {
        return ArrowEnd.create(ArrowEnd.EAST, none);
      }

      if(other.isWest()) {
        return ArrowEnd.create(ArrowEnd.NORTH, none);
      }
    }

    return end;
  }

  /** -- ACCESSORS ------------------------------------------------------ */
  public void setDefaultGap(double gap) {
    // The routeEdges readers read this field at lookup time, and the CostCalculator takes it when
    // routeEdges starts.
    this.defaultGap = gap;
  }

  public double getDefaultSize() {
    return this.defaultSize;
  }

  public void setDefaultSize(double size) {
    this.defaultSize = size;
  }

  /** -- HELPER METHODS: PORTS ------------------------------------------ */
  void assignDefaultPorts(ElementResolver resolver, Flags.PortSink sink) {
    boolean cancelled = Flags.cancelled;
    ArrowEnd sourceDefault = ArrowEnd.of((byte) 2);
    ArrowEnd targetDefault = ArrowEnd.of((byte) 1);
    EdgeCursor edges = this.pendingEdges.cursor();

    while(edges.valid()) {
      Edge edge = edges.edge();
      LayoutContext context = resolver.getEdgeContext(edge);
      // A missing or any-side source constraint gets the end built from 2 and a missing or
      // any-side target constraint the end built from 1; concrete sides are left to their
      // constraints.
      if(context.getSourceConstraint() == null || context.getSourceConstraint().isAtAnySide()) {
        sink.assign(edge, true, sourceDefault);
      }

      if(context.getTargetConstraint() == null || context.getTargetConstraint().isAtAnySide()) {
        sink.assign(edge, false, targetDefault);
      }

      edges.next();
      if(cancelled) {
        break;
      }
    }
  }

  /**
   * Orders a node's edges by the side relation of their ends, with the same side-index arguments
   * as assignPorts.
   */
  final class PortOrderComparator implements Comparator {
    LayoutGraph graph;
    ElementResolver ports;
    /**
     * Indexed by side difference: only difference 2 maps to 1, so those edges sort after edges
     * with difference 0, 1 or 3.
     */
    final int[] portOrder = new int[]{0, 0, 1, 0};

    PortOrderComparator(LayoutGraph graph, ElementResolver ports) {
      this.graph = graph;
      this.ports = ports;
    }

    public int compare(Object first, Object second) {
      ArrowEnd firstSource = EdgeRouter.this.resolvePortA(this.graph, this.ports, (Edge) first);
      ArrowEnd secondSource = EdgeRouter.this.resolvePortA(this.graph, this.ports, (Edge) second);
      ArrowEnd firstTarget = EdgeRouter.this.resolvePortB(this.graph, this.ports, (Edge) first);
      ArrowEnd secondTarget = EdgeRouter.this.resolvePortB(this.graph, this.ports, (Edge) second);
      int firstSourceSide = PriorityQueue2.sideIndex(firstSource.getSide(), 2);
      int secondSourceSide = PriorityQueue2.sideIndex(secondSource.getSide(), 2);
      int firstTargetSide = PriorityQueue2.sideIndex(firstTarget.getSide(), 0);
      int secondTargetSide = PriorityQueue2.sideIndex(secondTarget.getSide(), 0);
      int firstDelta = 4 + firstTargetSide - firstSourceSide & 3;
      int secondDelta = 4 + secondTargetSide - secondSourceSide & 3;
      // When both differences are 2, the second edge's smaller side index is passed first, the
      // reverse of the argument order in the other branch.
      if(firstDelta == 2 && secondDelta == 2) {
        return ArraySorter2.compareInts(Math.min(secondSourceSide, secondTargetSide), Math.min(firstSourceSide, firstTargetSide));
      } else {
        int firstOrder = this.portOrder[firstDelta];
        int secondOrder = this.portOrder[secondDelta];
        // E.g. differences 0 and 3 share order 0 and are compared by source side, while
        // differences 2 and 1 compare orders 1 and 0.
        return firstOrder == secondOrder ? ArraySorter2.compareInts(firstSourceSide, secondSourceSide) : ArraySorter2.compareInts(firstOrder, secondOrder);
      }
    }
  }
}
