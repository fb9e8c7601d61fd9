package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The segments of the routes that lie along each other and may collide, so that the segment
 * routers place them together: their order across, a position across for each, and the bundles
 * that stand in for several of them while they are placed.
 */
class SegmentChain {

  private final ArrayList segments = new ArrayList();
  private final IdentityHashMap positions = new IdentityHashMap();
  private final List groups = new ArrayList();
  private Interval range;
  private boolean fixed;

  SegmentChain(final PathSegmentGroup first) {
    addSegment(first);
  }

  void addSegment(final PathSegmentGroup segment) {
    segments.add(segment);
    final Interval span = segment.getSpan();
    range = range == null ? span : Interval.union(range, span);
  }

  /** Takes over the segments of the other chain. */
  void addChain(final SegmentChain other) {
    for (int i = 0; i < other.size(); i++) {
      addSegment(other.getSegment(i));
    }
  }

  /** The segments in their order across. */
  ArrayList getSegments() {
    return segments;
  }

  int size() {
    return segments.size();
  }

  PathSegmentGroup getSegment(final int index) {
    return (PathSegmentGroup) segments.get(index);
  }

  /** The union of the spans across of the segments. */
  Interval getRange() {
    return range;
  }

  /** The position across given to the segment, else its own position. */
  double positionOf(final PathSegmentGroup segment) {
    final Double position = (Double) positions.get(segment);
    return position != null ? position.doubleValue() : segment.getPosition();
  }

  /** Same as {@link #positionOf(PathSegmentGroup)}. */
  double getPosition(final PathSegmentGroup segment) {
    return positionOf(segment);
  }

  void setPosition(final PathSegmentGroup segment, final double position) {
    positions.put(segment, new Double(position));
  }

  /** True when all segments are fixed, so the chain keeps their positions. */
  boolean isFixed() {
    return fixed;
  }

  void setFixed(final boolean fixed) {
    this.fixed = fixed;
  }

  /** True for a chain of vertical segments, whose positions are x coordinates. */
  boolean isFlipped() {
    return !segments.isEmpty() && !getSegment(0).isHorizontal();
  }

  /** Records a bundle whose head stands in for its members in this chain. */
  void addGroup(final PathGroup group) {
    groups.add(group);
  }

  int groupCount() {
    return groups.size();
  }

  PathGroup getGroup(final int index) {
    return (PathGroup) groups.get(index);
  }
}
