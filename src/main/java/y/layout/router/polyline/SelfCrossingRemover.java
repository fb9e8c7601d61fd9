/*
 * A layout stage that runs its child stage, if any, and then post-processes the edge paths one by
 * one. For an edge, it finds crossings between segments of the same path with an interval sweep
 * and cuts out the loop of the crossing pair that lies furthest apart. It repeats this while the
 * sweep reports more than one crossing. If enabled, it then replaces one vertical–horizontal
 * pattern two segments apart with a single corner point. Optional per-edge settings stored under
 * layoutDescriptorKey shorten the first and last segments before the search.
 */
package y.layout.router.polyline;

import app.geometry.Segment;
import app.geometry.Point2;
import app.geometry.PointPath;
import app.geometry.SegmentIterator;
import app.geometry.IntervalSweep;
import app.geometry.Offset;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Config;
import app.layout.AbstractLayoutStage;
import app.layout.NodeHalo;
import app.layout.LayoutGraph;

class SelfCrossingRemover extends AbstractLayoutStage {

  /**
   * Key of the optional per-edge data holding LabelingSettings; without it, the end segments are
   * searched uncut.
   */
  public static final Object layoutDescriptorKey = "y.layout.router.polyline.SelfCrossingRemovalStage.LAYOUT_DESCRIPTOR_DPKEY";

  /**
   * A crossing point together with its two segments; span is their index distance, used to prefer
   * the widest loop.
   */
  private static class CrossingPair {
    final IndexedSegment first;
    final IndexedSegment second;
    final Point2 point;
    final int span;

    private CrossingPair(final IndexedSegment first, final IndexedSegment second, final Point2 point, final int span) {
      this.first = first;
      this.second = second;
      this.point = point;
      this.span = span;
    }

    public int minIndex() {
      return Math.min(first.index, second.index);
    }

    public int maxIndex() {
      return Math.max(first.index, second.index);
    }
  }

  /**
   * A segment tagged with its 1-based position in the path, so segment i runs from point i-1 to
   * point i.
   */
  private static class IndexedSegment extends Segment {
    final int index;

    private IndexedSegment(final Segment segment, final int index) {
      this(segment.start(), segment.end(), index);
    }

    private IndexedSegment(final Point2 start, final Point2 end, final int index) {
      super(start, end);
      this.index = index;
    }
  }

  /**
   * Keeps the crossing whose segments lie furthest apart on the path;
   * {@code found} is set as soon as more than one crossing has been reported.
   */
  private static class CrossingFinder implements IntervalSweep.PairAction {
    private CrossingPair best = null;
    private boolean found = false;

    public void accept(final Object o1, final Object o2) {

      final IndexedSegment c1 = (IndexedSegment) o1;
      final IndexedSegment c2 = (IndexedSegment) o2;

      // Pairs reported by the sweep need not intersect; only actual intersections are counted.
      final Point2 crossing = Segment.intersection(c1, c2);

      if (crossing != null) {
        final int span = Math.abs(c2.index - c1.index);
        if (best != null) {
          found = true;
        }
        // A later pair replaces best only with a strictly larger span, so on ties the first
        // reported pair wins.
        if (best == null || span > best.span) {
          best = new CrossingPair(c1, c2, crossing, span);
        }
      }
    }
  }

  private final boolean removeSelfCrossings;

  SelfCrossingRemover(final boolean removeSelfCrossings) {
    this.removeSelfCrossings = removeSelfCrossings;
  }

  public boolean canLayout(final LayoutGraph graph) {
    // With a child stage its answer is used; otherwise this stage accepts any graph.
    if (getChild() != null) {
      return getChild().canLayout(graph);
    }
    return true;
  }

  public void doLayout(final LayoutGraph graph) {
    final boolean debug = RouterBase.debug;

    // The child runs first, so the cleanup works on the routes it produced.
    if (getChild() != null) {
      getChild().doLayout(graph);
    }

    for (final EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
      final Edge edge = ec.edge();
      while (avoidLabelCrossings(edge, graph)) {
        // repeat while more than one crossing was reported
      }
      if (removeSelfCrossings) {
        fixSelfCrossing(edge, graph);
      }
      if (debug) {
        break;
      }
    }
  }

  private void fixSelfCrossing(final Edge edge, final LayoutGraph graph) {
    final boolean debug = RouterBase.debug;

    // Windows of four consecutive points compare the segment from point k to k+1 with the one from
    // k+2 to k+3; paths with fewer than four points are left as they are.
    final Point2[] points = graph.getEdgePath(edge).toArray();

    int index = 0;

    for (; index <= points.length - 4; ++index) {
      final Segment first = new Segment(points[index], points[index + 1]);
      final Segment second = new Segment(points[index + 2], points[index + 3]);

      Segment vertical;
      if (first.isVertical()) {
        vertical = first;
      } else if (second.isVertical()) {
        vertical = second;
      } else {
        vertical = null;
      }

      Segment horizontal;
      if (first.isHorizontal()) {
        horizontal = first;
      } else if (second.isHorizontal()) {
        horizontal = second;
      } else {
        horizontal = null;
      }

      if (vertical == null || horizontal == null) {
        if (debug) {
          break;
        }
        continue;
      }

      final double vTop = Math.min(vertical.start().y, vertical.end().y);
      final double vBottom = Math.max(vertical.start().y, vertical.end().y);
      final double vX = vertical.start().x;
      final double hLeft = Math.min(horizontal.start().x, horizontal.end().x);
      final double hRight = Math.max(horizontal.start().x, horizontal.end().x);
      final double hY = horizontal.start().y;

      // Either the horizontal line strictly crosses the vertical segment's span or the reverse;
      // e.g. vertical x=5 from y=0 to 10 and horizontal y=4 from x=8 to 12 match by the first
      // test.
      if ((vTop < hY && vBottom > hY) || (hLeft < vX && hRight > vX)) {

        final Config result = new Config();

        for (int i = 0; i <= index; ++i) {
          result.add(points[i]);
          if (debug) {
            break;
          }
        }

        // replace the middle points by the corner of both segments
        result.add(new Point2(vX, hY));

        int i = index + 3;
        for (; i < points.length; ++i) {
          result.add(points[i]);
          if (debug) {
            return;
          }
        }

        // Only the first matching window is changed per call, because the method returns right
        // after setting the path.
        graph.setPath(edge, result);
        return;
      }

      if (debug) {
        break;
      }
    }
  }

  private boolean avoidLabelCrossings(final Edge edge,
                                      final LayoutGraph graph) {
    final boolean debug = RouterBase.debug;

    final PointPath path = graph.getEdgePath(edge);

    // Number of segments; paths with fewer than four are skipped, so a 5-point path with 4
    // segments is the smallest one searched.
    final int fsl = path.size() - 1;
    if (fsl < 4) {
      return false;
    }

    final DataMap dp = graph.getDataProvider(layoutDescriptorKey);
    final LabelingSettings settings = (LabelingSettings) (dp == null ? null : dp.get(edge));

    final Config cp = new Config();

    int i = 1;

    for (SegmentIterator sl = path.segments(); sl.hasNext(); sl.next(), ++i) {
      final Segment seg = sl.current();
      if (i == 1 && settings != null) {
        // shorten the first segment by the distance kept at the source
        double distance = settings.getDistance();
        final NodeHalo spad = NodeHalo.getHalo(graph, edge.getSource());
        // The halo side added depends on the direction in which the first segment leaves, e.g.
        // moving right adds the source's right halo, with a tolerance of 1e-6.
        if (seg.dx() > 1.0E-6) {
          distance += spad.right;
        } else if (seg.dx() < -1.0E-6) {
          distance += spad.left;
        } else if (seg.dy() > 1.0E-6) {
          distance += spad.bottom;
          if (debug) {
            distance += spad.top;
          }
        } else {
          distance += spad.top;
        }
        // If the distance is not positive or not shorter than the segment, the first segment is
        // left out of the search entirely.
        if (distance > 0 && distance < seg.length()) {
          final Offset eo = seg.getDirection();
          eo.normalize();
          eo.setLength(distance);
          final Point2 beg = Offset.translate(seg.start(), eo);
          cp.add(new IndexedSegment(beg, seg.end(), i));
        }
      } else if (i == fsl && settings != null) {
        // shorten the last segment by the distance kept at the target
        double distance = settings.getMaxDistance();
        final NodeHalo tpad = NodeHalo.getHalo(graph, edge.getTarget());
        if (seg.dx() > 1.0E-06) {
          distance += tpad.left;
        } else if (seg.dx() < -1e-06) {
          distance += tpad.right;
        } else if (seg.dy() > 1.0E-6) {
          distance += tpad.top;
          if (debug) {
            distance += tpad.bottom;
          }
        } else {
          distance += tpad.bottom;
        }
        if (distance < seg.length() && distance > 0) {
          final Offset eo = new Offset(seg.start(), seg.end());
          eo.normalize();
          eo.setLength(distance);
          final Point2 end = Offset.translate(seg.end(), eo);
          cp.add(new IndexedSegment(seg.start(), end, i));
        }
      } else {
        cp.add(new IndexedSegment(seg, i));
      }
      if (debug) {
        break;
      }
    }

    final CrossingFinder finder = new CrossingFinder();
    // The sweep hands candidate segment pairs to the finder, which keeps the widest real crossing.
    IntervalSweep.sweepIntervals(cp, finder);

    final CrossingPair cross = finder.best;

    if (cross != null) {
      final Point2[] points = path.toArray();

      final Config result = new Config();

      // The new path keeps the points up to the start of the earlier segment, then the crossing
      // point, then the points from the end of the later segment on; e.g. segments 2 and 5 keep
      // points 0 and 1, the crossing, and points 5 onward.
      for (i = 0; i < cross.minIndex(); ++i) {
        result.add(points[i]);
        if (debug) {
          break;
        }
      }
      result.add(cross.point);

      for (i = cross.maxIndex(); i < points.length; ++i) {
        result.add(points[i]);
        if (debug) {
          return finder.found;
        }
      }

      graph.setPath(edge, result);
    }

    // True only when more than one crossing was reported, which makes doLayout run the search
    // again on the new path.
    return finder.found;
  }

}
