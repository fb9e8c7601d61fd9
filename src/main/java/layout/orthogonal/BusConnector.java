package layout.orthogonal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.geometry.Point2;
import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * Static helpers of the bus router: the graph of the axis-parallel pieces of a set of paths, and
 * the final path of every bus edge, joined from its two ends to the bus backbone.
 */
class BusConnector {

  private BusConnector() {
  }

  /**
   * Gives every routed edge of the bus the path through the bus network (the bundle edges, which
   * join the backbone and the ports of the bus nodes, and the avoided segments) from the port of
   * its source bus node to the port of its target bus node. The edges without such a path are
   * returned for plain routing and keep their paths.
   */
  static EdgeList connectEdges(final BusRouter.Bus bus, final EdgeList bundleEdges, final Collection avoidedSegments) {
    final LayoutGraph graph = bus.getGraph();
    final PointGraph network = new PointGraph();
    for (EdgeCursor ec = bundleEdges.edges(); ec.ok(); ec.next()) {
      network.addPath(BusRouter.snapPoints(graph.getEdgePath(ec.edge()).toArray()));
    }
    for (Iterator it = avoidedSegments.iterator(); it.hasNext();) {
      final app.geometry.Segment segment = (app.geometry.Segment) it.next();
      network.addPath(new Point2[]{segment.getStart(), segment.getEnd()});
    }
    // the bus nodes' ports, each on the nearest backbone piece
    final Map ports = new HashMap();
    for (Iterator it = bus.getBusNodes().iterator(); it.hasNext();) {
      final BusRouter.BusNode busNode = (BusRouter.BusNode) it.next();
      final Point2 position = busNode.getPosition();
      final Point2 port = position == null ? null : network.project(BusRouter.snapPoint(position));
      if (port != null) {
        network.addPoint(port);
        ports.put(busNode, port);
      }
    }
    network.build();

    final EdgeList plain = new EdgeList();
    for (EdgeCursor ec = bus.routedEdgeCursor(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      final Point2 from = (Point2) ports.get(bus.getLeftBusNode(edge));
      final Point2 to = (Point2) ports.get(bus.getRightBusNode(edge));
      final List trunk = from == null || to == null ? null : network.shortestPath(from, to);
      if (trunk == null) {
        plain.add(edge);
        continue;
      }
      final List points = trunk;
      final Config path = new Config();
      Point2 last = null;
      for (Iterator it = points.iterator(); it.hasNext();) {
        final Point2 p = (Point2) it.next();
        if (!p.equals(last)) {
          path.add(p);
          last = p;
        }
      }
      if (path.size() < 2) {
        plain.add(edge);
        continue;
      }
      graph.setEdgePoints(edge, path);
    }
    return plain;
  }

  /**
   * The graph of the axis-parallel pieces of a set of paths. Its nodes are the path points, the
   * single points added and the crossings of the pieces; its edges join neighbouring nodes on a
   * piece.
   */
  static class PointGraph {
    private final List paths = new ArrayList();
    private final Set points = new HashSet();
    private final GraphMappings graph = new GraphMappings();
    private final Map nodeAt = new HashMap();

    void addPath(final Point2[] path) {
      paths.add(path);
    }

    void addPoint(final Point2 p) {
      points.add(p);
    }

    LayoutGraph getGraph() {
      return graph;
    }

    /**
     * The point nearest to p on the axis-parallel pieces of the paths added so far, or null when
     * there is none.
     */
    Point2 project(final Point2 p) {
      Point2 best = null;
      for (Iterator it = paths.iterator(); it.hasNext();) {
        final Point2[] path = (Point2[]) it.next();
        for (int i = 1; i < path.length; i++) {
          final Point2 a = path[i - 1];
          final Point2 b = path[i];
          if (!BusRouter.approxEqual(a.x, b.x) && !BusRouter.approxEqual(a.y, b.y)) {
            continue;
          }
          final Point2 q = new Point2(Math.max(Math.min(a.x, b.x), Math.min(p.x, Math.max(a.x, b.x))),
              Math.max(Math.min(a.y, b.y), Math.min(p.y, Math.max(a.y, b.y))));
          if (best == null || q.distanceTo(p) < best.distanceTo(p)) {
            best = q;
          }
        }
      }
      return best;
    }

    /**
     * Builds the graph from the paths and points added so far.
     */
    void build() {
      final List pieces = new ArrayList();
      final Set all = new HashSet(points);
      for (Iterator it = paths.iterator(); it.hasNext();) {
        final Point2[] path = (Point2[]) it.next();
        for (int i = 0; i < path.length; i++) {
          all.add(path[i]);
          if (i > 0 && !path[i].equals(path[i - 1])
              && (BusRouter.approxEqual(path[i].x, path[i - 1].x) || BusRouter.approxEqual(path[i].y, path[i - 1].y))) {
            pieces.add(new Point2[]{path[i - 1], path[i]});
          }
        }
      }
      // crossings of horizontal and vertical pieces
      for (int i = 0; i < pieces.size(); i++) {
        final Point2[] a = (Point2[]) pieces.get(i);
        for (int j = i + 1; j < pieces.size(); j++) {
          final Point2[] b = (Point2[]) pieces.get(j);
          final Point2 x = crossing(a, b);
          if (x != null) {
            all.add(x);
          }
        }
      }
      for (Iterator it = all.iterator(); it.hasNext();) {
        nodeOf((Point2) it.next());
      }
      final Set joined = new HashSet();
      for (Iterator it = pieces.iterator(); it.hasNext();) {
        final Point2[] piece = (Point2[]) it.next();
        final boolean horizontal = BusRouter.approxEqual(piece[0].y, piece[1].y);
        final double from = Math.min(BusRouter.getCoordinate(piece[0], horizontal), BusRouter.getCoordinate(piece[1], horizontal));
        final double to = Math.max(BusRouter.getCoordinate(piece[0], horizontal), BusRouter.getCoordinate(piece[1], horizontal));
        final List onPiece = new ArrayList();
        for (Iterator pit = all.iterator(); pit.hasNext();) {
          final Point2 p = (Point2) pit.next();
          final double along = BusRouter.getCoordinate(p, horizontal);
          final double across = BusRouter.getCoordinate(p, !horizontal);
          if (BusRouter.approxEqual(across, BusRouter.getCoordinate(piece[0], !horizontal))
              && along >= from - BusRouter.EPSILON && along <= to + BusRouter.EPSILON) {
            onPiece.add(p);
          }
        }
        Collections.sort(onPiece, new Comparator() {
          public int compare(Object o1, Object o2) {
            return BusRouter.compareDoubles(BusRouter.getCoordinate((Point2) o1, horizontal),
                BusRouter.getCoordinate((Point2) o2, horizontal));
          }
        });
        for (int k = 1; k < onPiece.size(); k++) {
          final Node u = nodeOf((Point2) onPiece.get(k - 1));
          final Node v = nodeOf((Point2) onPiece.get(k));
          // one edge per pair, directed towards growing coordinates
          if (joined.add(u.index() + "/" + v.index())) {
            graph.createEdge(u, v);
          }
        }
      }
    }

    /**
     * The maximal horizontal (or vertical) runs of the graph, longest first.
     */
    List getRanges(final boolean horizontal) {
      final List ranges = new ArrayList();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node node = nc.node();
        boolean first = true;
        for (EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) {
          final Point2 prev = graph.getCenter(ec.edge().source());
          if (horizontal ? BusRouter.approxEqual(prev.y, graph.getCenter(node).y)
              : BusRouter.approxEqual(prev.x, graph.getCenter(node).x)) {
            first = false;
          }
        }
        if (first) {
          final BusRouter.SegmentRange range = BusRouter.SegmentRange.createPath(graph, node, horizontal);
          if (range.getFirst() != null) {
            ranges.add(range);
          }
        }
      }
      Collections.sort(ranges, new Comparator() {
        public int compare(Object o1, Object o2) {
          return -BusRouter.compareDoubles(((BusRouter.SegmentRange) o1).getLength(), ((BusRouter.SegmentRange) o2).getLength());
        }
      });
      return ranges;
    }

    /**
     * The points of a shortest path between two points of the graph, or null when they are not
     * joined.
     */
    List shortestPath(final Point2 from, final Point2 to) {
      final Node s = (Node) nodeAt.get(from);
      final Node t = (Node) nodeAt.get(to);
      if (s == null || t == null) {
        return null;
      }
      final double[] dist = new double[graph.nodeCount()];
      final Edge[] via = new Edge[graph.nodeCount()];
      final boolean[] done = new boolean[graph.nodeCount()];
      java.util.Arrays.fill(dist, Double.POSITIVE_INFINITY);
      dist[s.index()] = 0;
      while (true) {
        Node best = null;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          final Node v = nc.node();
          if (!done[v.index()] && dist[v.index()] < Double.POSITIVE_INFINITY
              && (best == null || dist[v.index()] < dist[best.index()])) {
            best = v;
          }
        }
        if (best == null || best == t) {
          break;
        }
        done[best.index()] = true;
        for (EdgeCursor ec = best.edges(); ec.ok(); ec.next()) {
          final Node w = ec.edge().opposite(best);
          final double d = dist[best.index()] + graph.getCenter(best).distanceTo(graph.getCenter(w));
          if (d < dist[w.index()]) {
            dist[w.index()] = d;
            via[w.index()] = ec.edge();
          }
        }
      }
      if (dist[t.index()] == Double.POSITIVE_INFINITY) {
        return null;
      }
      final List result = new ArrayList();
      for (Node v = t; v != null; v = via[v.index()] == null ? null : via[v.index()].opposite(v)) {
        result.add(0, graph.getCenter(v));
      }
      return result;
    }

    private Node nodeOf(final Point2 p) {
      Node node = (Node) nodeAt.get(p);
      if (node == null) {
        node = graph.createNode();
        graph.setSize(node, 0, 0);
        graph.setCenter(node, p);
        nodeAt.put(p, node);
      }
      return node;
    }

    private static Point2 crossing(final Point2[] a, final Point2[] b) {
      final boolean aHorizontal = BusRouter.approxEqual(a[0].y, a[1].y);
      final boolean bHorizontal = BusRouter.approxEqual(b[0].y, b[1].y);
      if (aHorizontal == bHorizontal) {
        return null;
      }
      final Point2[] h = aHorizontal ? a : b;
      final Point2[] v = aHorizontal ? b : a;
      final double x = v[0].x;
      final double y = h[0].y;
      if (x >= Math.min(h[0].x, h[1].x) && x <= Math.max(h[0].x, h[1].x)
          && y >= Math.min(v[0].y, v[1].y) && y <= Math.max(v[0].y, v[1].y)) {
        return new Point2(x, y);
      }
      return null;
    }
  }
}
