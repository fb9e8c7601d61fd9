/*
 * Builds, once per reference route, tables that sort the four side indices into left, right, or
 * split by interval bounds, and then scores other routes against them. The constructor fills
 * sides, lowerBounds and upperBounds from the reference route's end sides, port ranges and path
 * bounds. resolve looks up both end sides of another route in these tables, gives each end a side
 * marker and compares the two. It returns a Penalty that may carry a pending SideRange;
 * Penalty.mergePending combines that range with the one left from an earlier result.
 */
package y.layout.router.polyline;

import app.geometry.Rectangle2;
import y.graph.Edge;
import app.layout.PortSide;

/**
 * Determines on which side (left or right) of the route of an edge each of the
 * four port sides lies, and computes penalties for other routes whose ends
 * fall on conflicting sides.
 */
class PortSideConstraints {
  /**
   * Tolerance for the interval overlap tests; resolve uses 0 instead when the tested interval is
   * not longer than this.
   */
  private static final double EPSILON = 1.0E-6;

  /**
   * resolve compares these markers with ==, so only these instances may be stored in sides.
   */
  private static final Object LEFT_SIDE = "LEFT_SIDE";
  private static final Object RIGHT_SIDE = "RIGHT_SIDE";
  private static final Object BOTH_SIDES = "BOTH_SIDES";

  private EdgeRouteState context;

  /**
   * True when the reference route lacks a source or target side, or both ends share an index with
   * overlapping ranges; resolve then returns cost 0 for any route.
   */
  private boolean unconstrained;

  /**
   * Indexed by side value 0 to 3; a null entry means the index is not fixed to one side, and
   * resolve decides it through lowerBounds and upperBounds.
   */
  private Object[] sides = new Object[4];
  private Interval[] lowerBounds = new Interval[4];
  private Interval[] upperBounds = new Interval[4];

  /**
   * Flags that make resolve negate the lower or upper bound test; they are set only when both ends
   * share one index.
   */
  boolean inverted;
  boolean swapped;

  /**
   * Creates a new instance for the specified context.
   * @param context the context for which this term should be evaluated
   */
  public PortSideConstraints(final EdgeRouteState context) {
    boolean debug = RouterBase.debug;
    this.context = context;

    final PortSide source = context.getSourceNode();
    final PortSide target = context.getTargetNode();
    if (source == null || target == null) {
      unconstrained = true;
      return;
    }

    // index of the source side and of the side opposite to the target side
    final int sIndex = source.getValue();
    // The target's opposite side is used, so both ends are compared by index as seen along the
    // route.
    final int tIndex = target.opposite().getValue();

    int maxIndex = tIndex;

    if (sIndex == maxIndex) {
      // both ends use the same side index
      final Interval sourceWidth = context.getSourceRange().getInterval();
      final Interval targetWidth = context.getTargetRange().getInterval();

      // The tolerance is EPSILON capped by the shorter range length; if the ranges overlap within
      // it, no side constraint is recorded.
      if (sourceWidth.overlapsWithin(targetWidth, Math.min(EPSILON, Math.min(sourceWidth.length(), targetWidth.length())))) {
        unconstrained = true;
        return;
      } else {
        final boolean horizontal = source == PortSide.WEST || source == PortSide.EAST;
        // Which range comes first picks the default side: for WEST or EAST the lower start
        // decides, otherwise the higher end; e.g. on a horizontal side, source [0,4] and target
        // [6,9] give LEFT_SIDE.
        final boolean twisted = (horizontal &&
                                 sourceWidth.getLow() < targetWidth.getLow()) ||
                                (!horizontal
                                 && sourceWidth.getHigh() > targetWidth.getHigh());

        final Object defaultSide = twisted ? LEFT_SIDE : RIGHT_SIDE;
        for (int i = 0; i < 4; i++) {
          if (sIndex != i) {
            sides[i] = defaultSide;
          } else {
            // At the shared index the overlap and the union of both ranges become the bounds, and
            // inverted or swapped tells resolve which test to negate.
            final Interval in = Interval.overlapRange(sourceWidth, targetWidth);
            final Interval full = Interval.union(sourceWidth, targetWidth);

            if (twisted) {
              inverted = true;
              lowerBounds[i] = in;
              upperBounds[i] = full;
              if (debug) {
                swapped = true;
                upperBounds[i] = in;
                lowerBounds[i] = full;
              }
            } else {
              swapped = true;
              upperBounds[i] = in;
              lowerBounds[i] = full;
            }
          }
          if (debug) {
            break;
          }
        }
        return;
      }
    }

    // Walking up by index from source to target wraps past 3: with sIndex 3 and tIndex 1, maxIndex
    // becomes 5, so only index 0 is marked LEFT_SIDE.
    if (tIndex < sIndex) {
      maxIndex += 4;
    }
    for (int i = sIndex + 1; i < maxIndex; i++) {
      sides[i % 4] = LEFT_SIDE;
      if (debug) {
        break;
      }
    }

    // The indices from target back to source get RIGHT_SIDE; with sIndex 3 and tIndex 1 that is
    // only index 2.
    int sEnd = sIndex;
    if (sIndex < tIndex) {
      sEnd += 4;
    }
    for (int i = tIndex + 1; i < sEnd; i++) {
      sides[i % 4] = RIGHT_SIDE;
      if (debug) {
        return;
      }
    }

    final Rectangle2 bounds = context.getPath().getBounds();

    Interval la, ra;
    // At the source side, the path bounds are split around the source range; for index 0 with
    // bounds x 0 to 100 and range 40 to 60, lower is [0,40] and upper [60,100], and indices 2 and
    // 3 store the two parts the other way round.
    switch (sIndex) {
      case 0:
        la = new Interval(bounds.getX(), context.getSourceRange().lowerEnd());
        ra = new Interval(context.getSourceRange().upperEnd(),
                                           bounds.getX() + bounds.getWidth());
        break;
      case 1:
        la = new Interval(bounds.getY(), context.getSourceRange().lowerEnd());
        ra = new Interval(context.getSourceRange().upperEnd(),
                                           bounds.getY() + bounds.getHeight());
        break;
      case 2:
        la = new Interval(context.getSourceRange().upperEnd(),
                                           bounds.getX() + bounds.getWidth());
        ra = new Interval(bounds.getX(), context.getSourceRange().lowerEnd());
        break;
      case 3:
        la = new Interval(context.getSourceRange().upperEnd(),
                                           bounds.getY() + bounds.getHeight());
        ra = new Interval(bounds.getY(), context.getSourceRange().lowerEnd());
        break;
      default:
        la = null;
        ra = null;
        break;
    }

    lowerBounds[sIndex] = la;
    upperBounds[sIndex] = ra;

    Interval lt, rt;
    switch (tIndex) {
      case 0:
        lt = new Interval(bounds.getX(),
                                           context.getTargetRange().lowerEnd());
        rt = new Interval(context.getTargetRange().upperEnd(),
                                           bounds.getX() + bounds.getWidth());
        break;
      case 1:
        lt = new Interval(bounds.getY(),
                                           context.getTargetRange().lowerEnd());
        rt = new Interval(context.getTargetRange().upperEnd(),
                                           bounds.getY() + bounds.getHeight());
        break;
      case 2:
        lt = new Interval(context.getTargetRange().upperEnd(),
                                           bounds.getX() + bounds.getWidth());
        rt = new Interval(bounds.getX(), context.getTargetRange().lowerEnd());
        break;
      case 3:
        lt = new Interval(context.getTargetRange().upperEnd(),
                                           bounds.getY() + bounds.getHeight());
        rt = new Interval(bounds.getY(), context.getTargetRange().lowerEnd());
        break;
      default:
        lt = null;
        rt = null;
        break;
    }

    // the target end is traversed in opposite direction
    lowerBounds[tIndex] = rt;
    upperBounds[tIndex] = lt;
  }

  /**
   * Returns the index of the given port side, mirrored for target ends.
   */
  private int portSideIndex(final PortSide side, final boolean source) {
    // Source sides are used as is; target side values are shifted by two, e.g. 3 becomes 1 and 2
    // becomes 0.
    return (source ? side.getValue() : (side.getValue() + 2) % 4);
  }

  /**
   * Gives each end of the other route LEFT_SIDE, RIGHT_SIDE, BOTH_SIDES or null. Only when both
   * ends get a marker can a nonzero cost or a pending range result; toMerge is the range left over
   * from an earlier result and may be null.
   */
  public Penalty resolve(final EdgeRouteState route,
                         final SideRange toMerge,
                         final Interval toSource, final Interval toTarget) {

    if (unconstrained || route.getSourceNode() == null || route.getTargetNode() == null) {
      return new Penalty(0);
    }

    Interval el, er = null;

    Object sSide, tSide;

    // compute side constraints at source
    final int sIndex = portSideIndex(route.getSourceNode(), true);

    if (sides[sIndex] != null) {
      sSide = sides[sIndex];
    } else {
      // For kind 0 both ends are tested with the common part of toSource and toTarget, cached in
      // er so the target end reuses it; other kinds test each end with its own interval.
      el = route.getKind() == 0 ? (er = Interval.intersection(toSource, toTarget)) : toSource;

      double eps = el.length() > EPSILON ? EPSILON : 0;

      final boolean left = lowerBounds[sIndex].overlapsWithin(el, eps);
      final boolean toLeft = (inverted ? !left : left);

      final boolean right = upperBounds[sIndex].overlapsWithin(el, eps);
      final boolean toRight = (swapped ? !right : right);

      sSide = toLeft ? (toRight ? BOTH_SIDES : LEFT_SIDE)
              : (toRight ? RIGHT_SIDE : null);
    }

    // compute side constraints at target
    final int tIndex = portSideIndex(route.getTargetNode(), false);

    if (sides[tIndex] != null) {
      tSide = sides[tIndex];
    } else {
      el = route.getKind() == 0 ? (er != null ? er : Interval.intersection(toSource,
                toTarget)) : toTarget;

      double eps = el.length() > EPSILON ? EPSILON : 0;

      // At the target the lower bound feeds the left test, because the constructor stored the
      // target's intervals in swapped order.
      final boolean right = lowerBounds[tIndex].overlapsWithin(el, eps);
      final boolean toLeft = (inverted ? !right : right);

      final boolean left = upperBounds[tIndex].overlapsWithin(el, eps);
      final boolean toRight = (swapped ? !left : left);

      tSide = toLeft ? (toRight ? BOTH_SIDES : LEFT_SIDE) :
              (toRight ? RIGHT_SIDE : null);
    }

    if (sSide != null && tSide != null) {
      if (sSide == BOTH_SIDES && tSide == BOTH_SIDES) {
        // both ends are unconstrained
        return new Penalty(0, toMerge);
      } else if (sSide != BOTH_SIDES && tSide != BOTH_SIDES) {
        if (sSide == tSide) {
          // both ends agree on the same side
          int penalty = toMerge == null || toMerge.side.equals(sSide) ? 0 : toMerge.getWidth();

          // When both routes have kind 2 and both ends of the other route fall on fixed sides, 2
          // is added if neither clamped position lies in the bound for the shared side.
          if (context.getKind() == 2 && route.getKind() == 2) {
            if (sides[sIndex] != null && sides[tIndex] != null) {
              final double ip1, ip2;
              final int idx1, idx2;

              if (route.getSourceNode() == PortSide.WEST || route.getSourceNode() == PortSide.NORTH) {
                ip2 = toTarget.clamp(route.getSourceRange().position());
                ip1 = toSource.clamp(route.getTargetRange().position());
                idx1 = route.getSourceNode().opposite().getValue();
                idx2 = route.getTargetNode().getValue();
              } else {
                ip2 = toSource.clamp(route.getTargetRange().position());
                ip1 = toTarget.clamp(route.getSourceRange().position());
                idx2 = route.getSourceNode().opposite().getValue();
                idx1 = route.getTargetNode().getValue();
              }

              if ((sSide == LEFT_SIDE && !lowerBounds[idx1].contains(ip1) && !lowerBounds[idx2].contains(ip2)) ||
                  (sSide == RIGHT_SIDE && !upperBounds[idx1].contains(ip1) && !upperBounds[idx2].contains(ip2))) {
                penalty += 2;
              }
            }
          }

          return new Penalty(penalty);
        } else {
          // source and target suggest different sides: penalty 1 plus the
          // width of toMerge if it lies on another side than the source end
          int penalty = toMerge == null || toMerge.side.equals(sSide) ? 0 : toMerge.getWidth();

          return new Penalty(1 + penalty);
        }
      } else {
        // one end is unconstrained so take the side of the other one

        // pending side range that still has to be merged with the next edge
        final Object side = sSide != BOTH_SIDES ? sSide : tSide;
        final SideRange range = new SideRange(route.getEdge(),
                                              context.getEdge(), side, 1);
        Penalty result = new Penalty(0, range);
        // The new width-1 range is combined with toMerge, which may add to the cost and shrink or
        // drop the pending range.
        result.mergePending(toMerge);
        return result;
      }
    }

    // If either end got no marker, the cost is 0 and toMerge is not carried on.
    return new Penalty(0);
  }

  /**
   * Represents range of edges of same side.
   */
  static class SideRange {
    /**
     * Edges bounding the range, the side marker it lies on, and the width charged when a range on
     * another side is met.
     */
    private final Edge start, end;
    private Object side;
    private int width;

    SideRange(Edge start, Edge end, Object side, int width) {
      this.start = start;
      this.end = end;
      this.side = side;
      this.width = width;
    }

    public Edge getEnd() {
      return end;
    }

    public Edge getStart() {
      return start;
    }

    public int getWidth() {
      return width;
    }

    public void setWidth(int width) {
      this.width = width;
    }

    public boolean differsFrom(final SideRange other) {
      return !side.equals(other.side);
    }
  }

  /**
   * A penalty value with an optional pending side range that still has to be merged with the next edge.
   */
  static class Penalty {
    private int cost;
    private SideRange pending;

    public Penalty(final int cost) {
      this(cost, null);
    }

    public Penalty(final int cost, final SideRange pending) {
      this.cost = cost;
      this.pending = pending;
    }

    public int getCost() {
      return cost;
    }

    public SideRange getPending() {
      return pending;
    }

    public boolean hasPending() {
      return pending != null;
    }

    /**
     * With nothing pending, other is simply taken over; ranges on the same side leave pending
     * unchanged. E.g. pending LEFT width 2 with other RIGHT width 5 adds 2 and leaves RIGHT width
     * 3, while equal widths 2 and 2 add 2 and clear pending.
     */
    public void mergePending(final SideRange other) {
      final boolean debug = RouterBase.debug;

      if (pending == null) {
        pending = other;
        if (!debug) {
          return;
        }
      }

      if (other != null && pending.differsFrom(other)) {
        // ranges lie on different sides: the smaller width is added to the cost
        // and removed from the remaining range
        final int pWidth = pending.getWidth();
        final int oWidth = other.getWidth();

        final int min = Math.min(pWidth, oWidth);
        cost += min;

        if (oWidth > min) {
          pending = new SideRange(other.start, other.end, other.side, oWidth - min);
          if (!debug) {
            return;
          }
        }
        if (pWidth > min) {
          // Only the pending range was wider, so it keeps its side with the remaining width.
          pending.setWidth(pWidth - min);
          if (!debug) {
            return;
          }
        }

        pending = null;
      }
    }
  }
}
