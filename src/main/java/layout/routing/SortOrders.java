package layout.routing;

import app.cursor.ArraySorter2;
import app.geometry.Point2;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.Node;

/**
 * The port-order model of a layering. Every node has a layer and a position in it; a negative
 * layer -(l + 1) marks a same-layer dummy of layer l. Every edge end has a side (-2 no port
 * constraint, -1 west, 0 north or south, 1 east) and a rank (0 unranked; strong constraints are
 * ranked by their current port point). The comparators order the edges at a node from these
 * arrays; they keep the arrays themselves, so later writes to them change the order.
 */
public class SortOrders {

  final int[] layers;
  final Comparator positionOrder;
  final Comparator sourceSideOrder;
  final Comparator sourceRankOrder;
  final Comparator targetSideOrder;
  final Comparator targetRankOrder;

  private SortOrders(int[] layers, int[] positions, Comparator sourceSideOrder, Comparator sourceRankOrder,
      Comparator targetSideOrder, Comparator targetRankOrder) {
    this.layers = layers;
    this.positionOrder = new EdgeIntComparator(positions);
    this.sourceSideOrder = sourceSideOrder;
    this.sourceRankOrder = sourceRankOrder;
    this.targetSideOrder = targetSideOrder;
    this.targetRankOrder = targetRankOrder;
  }

  /**
   * Wraps filled arrays. sideMode says where side -2 goes: 0 reads it as 0, 2 last, 3 makes a pair
   * with it equal, any other value first. rankMode says where unranked ends (rank 0 or below) go: 1
   * last, 3 makes a pair with one equal, any other value first.
   */
  public static SortOrders create(int[] layers, int[] positions, byte[] sourceSides, int[] sourceRanks,
      byte[] targetSides, int[] targetRanks, byte sideMode, byte rankMode) {
    return new SortOrders(layers, positions, new SideComparator(sourceSides, sideMode),
        new RankComparator(sourceRanks, rankMode), new SideComparator(targetSides, sideMode),
        new RankComparator(targetRanks, rankMode));
  }

  /**
   * Writes the layer and position of every node of the layering, the side of every edge end from
   * its port constraint, and the ranks of the ends with strong constraints, then wraps the arrays as
   * {@link #create} does. Ends without a constraint get side -2; ranks of other ends are left as
   * they were.
   */
  public static SortOrders computeOrder(LayoutGraph graph, NodeLayer layering, ElementResolver resolver,
      int[] layers, int[] positions, byte[] sourceSides, int[] sourceRanks, byte[] targetSides,
      int[] targetRanks, byte sideMode, byte rankMode) {
    java.util.Arrays.fill(sourceSides, (byte) -2);
    java.util.Arrays.fill(targetSides, (byte) -2);
    List[] chains = {new ArrayList(), new ArrayList(), new ArrayList()};
    for (int l = 0; l < layering.size(); l++) {
      int position = 0;
      for (ListCell cell = layering.getChain(l).getNodes().firstCell(); cell != null; cell = cell.succ()) {
        Node v = (Node) cell.getInfo();
        layers[v.index()] = l;
        positions[v.index()] = position++;
        int gap = v.degree() + 1;
        for (int c = 0; c < 3; c++) {
          chains[c].clear();
        }
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          sourceSides[e.index()] = side(resolver.getEdgeContext(e).getSourceConstraint(), e, chains);
        }
        // east ports: the lower the point, the earlier; west ports: the higher, the earlier
        rank(chains[2], graph, true, -1, false, gap, sourceRanks);
        rank(chains[0], graph, true, 1, false, gap, sourceRanks);
        rank(chains[1], graph, true, 1, true, gap, sourceRanks);
        for (int c = 0; c < 3; c++) {
          chains[c].clear();
        }
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          targetSides[e.index()] = side(resolver.getEdgeContext(e).getTargetConstraint(), e, chains);
        }
        rank(chains[2], graph, false, 1, false, gap, targetRanks);
        rank(chains[0], graph, false, -1, false, gap, targetRanks);
        rank(chains[1], graph, false, 1, true, gap, targetRanks);
      }
    }
    return create(layers, positions, sourceSides, sourceRanks, targetSides, targetRanks, sideMode, rankMode);
  }

  /** The side of an edge end; an end with a strong constraint joins the chain of its side. */
  private static byte side(ArrowEnd end, Edge e, List[] chains) {
    if (end == null || end.isAtAnySide()) {
      return -2;
    }
    byte side = (byte) (end.isEast() ? 1 : (end.isWest() ? -1 : 0));
    if (end.isStrong()) {
      chains[side + 1].add(e);
    }
    return side;
  }

  /**
   * Ranks a chain by a coordinate of the port points (x if byX, else y, times sign), in steps of
   * gap from gap on; equal coordinates share a rank.
   */
  private static void rank(List chain, final LayoutGraph graph, final boolean atSource, final int sign,
      final boolean byX, int gap, int[] ranks) {
    if (chain.isEmpty()) {
      return;
    }
    double[] keys = new double[chain.size()];
    Integer[] order = new Integer[chain.size()];
    for (int i = 0; i < keys.length; i++) {
      Edge e = (Edge) chain.get(i);
      Point2 p = atSource ? graph.getSourcePoint(e) : graph.getTargetPoint(e);
      keys[i] = sign * (byX ? p.x : p.y);
      order[i] = Integer.valueOf(i);
    }
    final double[] k = keys;
    java.util.Arrays.sort(order, new Comparator() {
      public int compare(Object a, Object b) {
        return Double.compare(k[((Integer) a).intValue()], k[((Integer) b).intValue()]);
      }
    });
    int rank = 0;
    for (int i = 0; i < order.length; i++) {
      int j = order[i].intValue();
      if (i == 0 || keys[j] != keys[order[i - 1].intValue()]) {
        rank += gap;
      }
      ranks[((Edge) chain.get(j)).index()] = rank;
    }
  }

  /**
   * Orders the edges at a common source (or target) by the side, then the rank of that end; edges
   * of different nodes by the position of the node.
   */
  public Comparator getForwardComparator(final boolean atSource) {
    final Comparator sides = atSource ? sourceSideOrder : targetSideOrder;
    final Comparator ranks = atSource ? sourceRankOrder : targetRankOrder;
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        Edge first = (Edge) o1;
        Edge second = (Edge) o2;
        Node n1 = atSource ? first.source() : first.target();
        Node n2 = atSource ? second.source() : second.target();
        if (n1 == n2) {
          int c = sides.compare(first, second);
          return c != 0 ? c : ranks.compare(first, second);
        }
        if (layers[n1.index()] < 0 || layers[n2.index()] < 0) {
          return throughDummies(first, second, atSource, sides, ranks);
        }
        return positionOrder.compare(n1, n2);
      }
    };
  }

  /**
   * Orders the out-edges (atSource) or in-edges of a node by the position of the node at their
   * other end, then by the side and rank of that end. getBackwardComparator(true) is a
   * {@link BackwardFullComparator}, (false) a {@link BackwardOrderComparator}.
   */
  public Comparator getBackwardComparator(boolean atSource) {
    if (atSource) {
      return new BackwardFullComparator(this);
    }
    return new BackwardOrderComparator(this);
  }

  /**
   * As {@link #getBackwardComparator}, after the side (when the context lets it decide) and the
   * rank of this end.
   */
  public Comparator getComparatorWithContext(boolean atSource, final ElementResolver context) {
    final Comparator sides = atSource ? sourceSideOrder : targetSideOrder;
    final Comparator ranks = atSource ? sourceRankOrder : targetRankOrder;
    return new BackwardComparator(this, atSource) {
      public int compare(Object o1, Object o2) {
        Edge first = (Edge) o1;
        Edge second = (Edge) o2;
        // an edge at a dummy without any port constraint lets the side not decide
        int c = free(first, context) || free(second, context) ? 0 : sides.compare(first, second);
        if (c == 0) {
          c = ranks.compare(first, second);
        }
        return c != 0 ? c : super.compare(first, second);
      }
    };
  }

  private boolean free(Edge e, ElementResolver context) {
    if (layers[e.source().index()] >= 0 && layers[e.target().index()] >= 0) {
      return false;
    }
    LayoutContext info = context == null ? null : context.getEdgeContext(e);
    if (info == null) {
      return true;
    }
    ArrowEnd s = info.getSourceConstraint();
    ArrowEnd t = info.getTargetConstraint();
    return (s == null || s.isAtAnySide()) && (t == null || t.isAtAnySide());
  }

  /**
   * Compares two edges of which at least one ends (at the given end) in a same-layer dummy: such
   * an edge stands for the dummy's partner edge and takes the side of the dummy's other node.
   */
  int throughDummies(Edge first, Edge second, boolean atSource, Comparator sides, Comparator ranks) {
    Node g1 = atSource ? first.source() : first.target();
    Node g2 = atSource ? second.source() : second.target();
    Node far1 = first.opposite(g1);
    Node far2 = second.opposite(g2);
    if (layers[g1.index()] < 0) {
      Edge partner1 = partner(first, atSource);
      Node other1 = partner1.opposite(g1);
      if (layers[g2.index()] < 0) {
        Edge partner2 = partner(second, atSource);
        Node other2 = partner2.opposite(g2);
        int direction1 = positionOrder.compare(far1, other1);
        int direction2 = positionOrder.compare(far2, other2);
        if (direction1 < 0) {
          if (direction2 > 0) {
            return 1;
          }
        } else if (direction2 < 0) {
          return -1;
        }
        int c = positionOrder.compare(other2, other1);
        if (c == 0) {
          c = sides.compare(partner2, partner1);
        }
        if (c == 0) {
          c = ranks.compare(partner2, partner1);
        }
        return c != 0 ? c : ArraySorter2.compare(g1.index(), g2.index()) * direction1;
      }
      return positionOrder.compare(other1, far1);
    }
    Node other2 = partner(second, atSource).opposite(g2);
    return positionOrder.compare(far2, other2);
  }

  /** The other edge at the dummy that the edge ends in. */
  private static Edge partner(Edge e, boolean atSource) {
    if (atSource) {
      return e.nextOutEdge() == null ? e.prevOutEdge() : e.nextOutEdge();
    }
    return e.nextInEdge() == null ? e.prevInEdge() : e.nextInEdge();
  }

  /**
   * Orders edges that share the node at one end by the position of the node at the other end,
   * then by the side of that end, then by the next comparator (at first the rank of that end),
   * then by edge index.
   */
  static class BackwardComparator implements Comparator {
    final SortOrders orders;
    final boolean atSource;
    private Comparator next;

    BackwardComparator(SortOrders orders, boolean atSource) {
      this.orders = orders;
      this.atSource = atSource;
      this.next = atSource ? orders.targetRankOrder : orders.sourceRankOrder;
    }

    public Comparator getNextComparator() {
      return next;
    }

    public void setNextComparator(Comparator next) {
      this.next = next;
    }

    public int compare(Object o1, Object o2) {
      Edge first = (Edge) o1;
      Edge second = (Edge) o2;
      Node n1 = atSource ? first.target() : first.source();
      Node n2 = atSource ? second.target() : second.source();
      if (orders.layers[n1.index()] < 0 || orders.layers[n2.index()] < 0) {
        return orders.throughDummies(first, second, !atSource,
            atSource ? orders.sourceSideOrder : orders.targetSideOrder,
            atSource ? orders.sourceRankOrder : orders.targetRankOrder);
      }
      int c = orders.positionOrder.compare(n1, n2);
      if (c == 0) {
        c = (atSource ? orders.targetSideOrder : orders.sourceSideOrder).compare(first, second);
      }
      if (c == 0) {
        c = next.compare(first, second);
      }
      return c != 0 ? c : ArraySorter2.compare(first.index(), second.index());
    }
  }

  /** The backward comparator of the out-edges of a node. */
  public static class BackwardFullComparator extends BackwardComparator {
    BackwardFullComparator(SortOrders orders) {
      super(orders, true);
    }
  }

  /** The backward comparator of the in-edges of a node. */
  public static class BackwardOrderComparator extends BackwardComparator {
    BackwardOrderComparator(SortOrders orders) {
      super(orders, false);
    }
  }

  /** Compares nodes or edges by an int value per index, such as a position or a group id. */
  public static class EdgeIntComparator implements Comparator {
    private final int[] values;

    public EdgeIntComparator(int[] values) {
      this.values = values;
    }

    public int compare(Object a, Object b) {
      return ArraySorter2.compare(values[index(a)], values[index(b)]);
    }

    private static int index(Object o) {
      return o instanceof Node ? ((Node) o).index() : ((Edge) o).index();
    }
  }

  /** Compares edges by a side per edge; side -2 (none) counts as 0. */
  public static class PortSideComparator extends SideComparator {
    public PortSideComparator(byte[] sides) {
      super(sides, (byte) 0);
    }
  }

  /** Compares edges by a side per edge; the mode says where side -2 goes (see create). */
  static class SideComparator implements Comparator {
    private final byte[] sides;
    private final byte mode;

    SideComparator(byte[] sides, byte mode) {
      this.sides = sides;
      this.mode = mode;
    }

    public int compare(Object a, Object b) {
      int x0 = sides[((Edge) a).index()];
      int x1 = sides[((Edge) b).index()];
      if (x0 != -2 && x1 != -2) {
        return ArraySorter2.compare(x0, x1);
      }
      switch (mode) {
        case 0:
          return ArraySorter2.compare(x0 == -2 ? 0 : x0, x1 == -2 ? 0 : x1);
        case 2:
          return x0 == x1 ? 0 : (x0 == -2 ? 1 : -1);
        case 3:
          return 0;
        default:
          return x0 == x1 ? 0 : (x0 == -2 ? -1 : 1);
      }
    }
  }

  /** Compares edges by a rank per edge; the mode says where unranked edges go (see create). */
  static class RankComparator implements Comparator {
    private final int[] ranks;
    private final byte mode;

    RankComparator(int[] ranks, byte mode) {
      this.ranks = ranks;
      this.mode = mode;
    }

    public int compare(Object a, Object b) {
      int i0 = ranks[((Edge) a).index()];
      int i1 = ranks[((Edge) b).index()];
      if (i0 > 0 && i1 > 0) {
        return ArraySorter2.compare(i0, i1);
      }
      if (mode == 3 || (i0 <= 0 && i1 <= 0)) {
        return 0;
      }
      int unrankedFirst = i0 <= 0 ? -1 : 1;
      return mode == 1 ? -unrankedFirst : unrankedFirst;
    }
  }
}
