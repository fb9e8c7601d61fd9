package layout.orthogonal;

import y.graph.Config;
import y.graph.ListCell;
import app.cursor.ArraySorter2;
import app.geometry.Point2;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assigns tracks to a given number of segments.
 * Segments are distinguished, marked and identified
 * by arbitrary Objects that are provided when the
 * Segment is added and can be queried later on.
 */
public class TrackAssigner {
  /**
   * One way of assigning positions to Segments is
   * through mirroring the scheme provided in the
   * input along a diagonal axis from the upper left
   * corner to the lower right, thus swapping the x/y
   * axes.
   */
  public static final byte MODE_MIRRORED = 0;
  /**
   * The direct mode means, that the Segments
   * will be considered and positioned in the given
   * coordinate system without swapping the axes.
   */
  public static final byte MODE_DIRECT = 1;

  private byte orientation;
  private double minCoord;
  private double midCoord;
  private double maxCoord;
  private int maxTrack;
  private List segments;
  private List chains;
  private Map segmentByKey;
  private Map chainOfKey;
  private Map chainByKey;
  private Set keys;
  private boolean collapseShort;
  private double threshold;

  /**
   * Creates an instance of TrackAssigner operating in
   * the given orientation mode between the coordinates
   * first and second.
   * @param first one end of the segment placement area
   * @param second the other end of the segment placement area
   * @param orientation one of MODE_MIRRORED or MODE_DIRECT
   */
  public TrackAssigner(double first, double second, byte orientation) {
    chainByKey = new HashMap();
    chains = new ArrayList();
    chainOfKey = new HashMap();
    keys = new HashSet();
    collapseShort = true;
    threshold = 0.5d;
    segmentByKey = new HashMap(11);
    segments = new ArrayList(62);
    // reset clears these collections, so they have to exist before it runs.
    reset(first, second, orientation);
  }

  /**
   * Convenience method for
   * <code>TrackAssigner(first, second, MODE_DIRECT)</code>.
   * @param first one end of the segment placement area
   * @param second the other end of the segment placement area
   */
  public TrackAssigner(double first, double second) {
    this(first, second, MODE_DIRECT);
  }

  /**
   * Resets an instance of TrackAssigner so that it can
   * be reused. This is done by removing all previously added
   * Segments and chains from the instance and setting the
   * placement area's coordinates and orientation mode.
   * @param first one end of the segment placement area
   * @param second the other end of the segment placement area
   * @param orientation one of MODE_MIRRORED or MODE_DIRECT
   */
  public void reset(double first, double second, byte orientation) {
    keys.clear();
    chainOfKey.clear();
    chains.clear();
    chainByKey.clear();
    minCoord = Math.min(first, second);
    maxCoord = Math.max(first, second);
    midCoord = (first + second)/2.0d;
    this.orientation = orientation;
    segmentByKey.clear();
    segments.clear();
    // With -1, getTrackCount returns 0 until tracks are assigned.
    maxTrack = -1;
  }

  /**
   * Adds one segment to this instance of TrackAssigner.
   * In MODE_MIRRORED the x/y axes of the endpoints are swapped.
   * The endpoints are stored ordered by their x coordinate.
   * @param key the key to identify the Segment queried
   * by getTrack().
   * @param start one endpoint of the segment
   * @param end the other endpoint of the segment
   */
  public void addSegment(Object key, Point2 start, Point2 end) {
    if (orientation == MODE_MIRRORED) {
      start = Point2.swapAxes(start);
      end = Point2.swapAxes(end);
    }
    Segment s;
    // Endpoints are stored with start.x <= end.x. The sweepline and the comparator both rely on
    // this order.
    if (start.x > end.x) {
      s = new Segment(key, end, start);
      if (!OrthogonalEdgeRouter.abort) {
        segmentByKey.put(key, s);
        segments.add(s);
        keys.add(key);
        return;
      }
    }
    s = new Segment(key, start, end);
    // A repeated key replaces the lookup entry, but both segments stay in the list and both take
    // tracks.
    segmentByKey.put(key, s);
    segments.add(s);
    keys.add(key);
  }

  /**
   * Adds one segment to the chain with the given chain key.
   * All segments of a chain are merged into a single segment
   * when the tracks are assigned.
   * In MODE_MIRRORED the x/y axes of the endpoints are swapped.
   * @param key the key used for the segment
   * @param chainKey the key to identify the chain queried
   * by getChainTrack().
   * @param start one endpoint of the segment
   * @param end the other endpoint of the segment
   */
  public void addChainSegment(Object key, Object chainKey, Point2 start, Point2 end) {
    if (orientation == MODE_MIRRORED) {
      start = Point2.swapAxes(start);
      end = Point2.swapAxes(end);
    }
    Config chain = (Config)chainByKey.get(chainKey);
    if (chain == null) {
      chain = new Config();
      chainByKey.put(chainKey, chain);
      chains.add(chain);
    }
    if (start.x > end.x) {
      chain.add(new Segment(key, end, start));
      if (!OrthogonalEdgeRouter.abort) {
        chainOfKey.put(key, chain);
        return;
      }
    }
    chain.add(new Segment(key, start, end));
    chainOfKey.put(key, chain);
  }

  /**
   * Returns an iterator over all keys currently known.
   * @return an iterator over all keys currently known
   */
  public Iterator keyIterator() {
    return keys.iterator();
  }

  /**
   * Returns whether or not the given key
   * was used for registering Segments with
   * this TrackAssigner.
   * @param key the key to query for use
   * @return <code>true</code> if the given key
   * was used for registering Segments, <code>false</code>
   * otherwise.
   */
  public boolean hasKey(Object key) {
    return keys.contains(key);
  }

  /**
   * Returns whether or not the given key
   * was used as a chain key and the segments
   * of that chain have been merged into a placeable
   * segment.
   * @param key the chain key to query for
   * @return <code>true</code> if a chain with the given
   * key exists and was merged, <code>false</code>
   * otherwise.
   */
  public boolean isChainPlaced(Object key) {
    Object val = chainByKey.get(key);
    return val != null && segmentByKey.containsKey(val);
  }

  /*
   * Sorts and distributes the segments along the track axis.
   */
  public void assignTracks() {
    // The abort flag is read once. Loops stop early only if it was set before this call.
    final boolean abort = OrthogonalEdgeRouter.abort;
    if (chainByKey.size() > 0) buildSegments();
    Segment[] segs = new Segment[segments.size()];
    // With no segments the sentinels stay at the extreme values, nothing is placed, and maxTrack
    // stays -1.
    double minStart = Double.MAX_VALUE;
    double maxEnd = -Double.MAX_VALUE;
    collect: {
      for (int i = segments.size()-1; i >= 0; --i) {
        segs[i] = ((Segment)segments.get(i));
        maxEnd = Math.max(maxEnd, segs[i].end.x);
        minStart = Math.min(minStart, segs[i].start.x);
        if (abort) break collect;
      }
      ArraySorter2.sort(segs, new SegmentComparator());
    }
    Config events = new Config();
    // These sentinels span every segment at level -1, so the first segment placed gets track 0.
    events.addFirst(new Endpoint(minStart, -1.0d));
    events.addLast(new Endpoint(maxEnd, -1.0d));
    for (int i = 0; i < segs.length; ++i) {
      placeSegment(events, segs[i]);
      if (abort) return;
    }
  }

  /*
   * Here we merge all segments that belong to registered
   * chains together to a single placeable segment.
   */
  private void buildSegments() {
    final boolean abort = OrthogonalEdgeRouter.abort;
    for (int i = chains.size()-1; i >= 0; --i) {
      double minStart = Double.MAX_VALUE;
      double maxEnd = -Double.MAX_VALUE;
      // minYPos starts at Double.MAX_VALUE and maxYPos at -Double.MAX_VALUE, so the first endpoint
      // sets both.
      double minYPos = minStart;
      double maxYPos = maxEnd;
      boolean below1 = true;
      boolean below2 = true;
      Config chain = (Config)chains.get(i);
      ListCell entry = chain.firstCell();
      while (entry != null) {
        Segment s = (Segment)entry.getValue();
        if (s.end.y < minYPos) minYPos = s.end.y;
        if (abort) return;
        if (s.start.y < minYPos) minYPos = s.start.y;
        if (s.end.y > maxYPos) maxYPos = s.end.y;
        if (s.start.y > maxYPos) maxYPos = s.start.y;
        // Each end of the merged segment takes the lowest or highest y of the whole chain. Which
        // one depends on whether the segment that gave the extreme x has that endpoint below
        // midCoord.
        if (s.start.x < minStart) {
          minStart = s.start.x;
          byte bmode = s.classify(midCoord);
          below1 = bmode == Segment.BOTH_BELOW || bmode == Segment.START_BELOW;
        }
        if (s.end.x > maxEnd) {
          maxEnd = s.end.x;
          byte bmode = s.classify(midCoord);
          below2 = bmode == Segment.BOTH_BELOW || bmode == Segment.END_BELOW;
        }
        // Keys of chain segments become known only here, so hasKey is false for them until
        // assignTracks has run.
        keys.add(s.owner);
        entry = entry.next();
        if (abort) return;
      }
      Point2 p1 = new Point2(minStart, below1 ? minYPos : maxYPos);
      Point2 p2 = new Point2(maxEnd, below2 ? minYPos : maxYPos);
      Segment s = new Segment(chain, p1, p2);
      // The merged segment is keyed by the chain object itself, so findSegment goes from a segment
      // key through chainOfKey to this entry. isChainPlaced also tests for it.
      segmentByKey.put(chain, s);
      segments.add(s);
      if (abort) return;
    }
  }

  /**
   * A query operation that returns the position of the track
   * with the given key. The position is computed through
   * the track number as provided by the equation:
   * <code>position = min + num * (max - min)/maxnum;</code>
   * If only one track is used, the middle of the
   * placement area is returned.
   * @param key the key of the track to be queried
   * @return the position of the track with the given key
   * @throws IllegalArgumentException if no Segment with the
   * given key has been registered
   */
  public double getPosition(Object key) {
    // A single track is put in the middle. For example, with min 0, max 100 and maxTrack 4, track
    // 1 lies at 25.
    if (maxTrack == 0) return (minCoord+maxCoord)*0.5d;
    return minCoord+((double)getTrack(key)/(double)maxTrack)*(maxCoord-minCoord);
  }

  /**
   * Returns the number of tracks currently used
   * by this TrackAssigner.
   * @return the number of tracks currently used
   * by this TrackAssigner.
   */
  public int getTrackCount() {
    return maxTrack + 1;
  }

  /**
   * A query operation that returns the number of the track
   * assigned to the Segment with the given key, or to the
   * chain that Segment belongs to.
   * @param key the key of the Segment that we query for
   * @return the track of the registered Segment with the
   * given key
   * @throws IllegalArgumentException if no Segment with the
   * given key has been registered
   */
  public int getTrack(Object key) {
    return findSegment(key).track;
  }

  /**
   * The same as getTrack(key) but this time the
   * track of the chain registered with the given
   * chain key is looked up.
   * @param chainKey the chain key that we query for
   * a track of the according chain of segments.
   * @return the track of the registered chain with the
   * given key
   */
  public int getChainTrack(Object chainKey) {
    // An unknown chain key looks up null, which findSegment rejects with IllegalArgumentException.
    return getTrack(chainByKey.get(chainKey));
  }

  /*
   * Places a Segment in the given sweepline-structure.
   */
  private void placeSegment(Config events, Segment s) {
    final boolean abort = OrthogonalEdgeRouter.abort;
    // Length is measured along x only. A collapsed segment never enters the sweepline, so it
    // raises no other segment's track.
    if (collapseShort && Math.abs(s.start.x - s.end.x) < threshold) {
      s.track = 0;
      maxTrack = Math.max(maxTrack, 0);
      return;
    }
    byte direction = s.classify(midCoord);
    Endpoint e1 = new Endpoint(s.start.getX(), s.start.getY(),
                (direction == Segment.BOTH_BELOW || direction == Segment.START_BELOW));
    Endpoint e2 = new Endpoint(s.end.getX(), s.end.getY(),
                (direction == Segment.END_BELOW || direction == Segment.BOTH_BELOW));
    // The events list is a sweepline: each Endpoint's y is the highest track in use from its x up
    // to the next event's x, and -1 means free. A segment's start replaces the level found before
    // it, and its end restores the level that was covered.
    ListCell currentPos = events.firstCell();
    Endpoint evnt = (Endpoint)currentPos.getValue();
    double startTrack = evnt.getY();
    ListCell startPos;
    // Walk to the first event with x >= start.x, keeping the level of the last event left of it.
    // The end sentinel keeps this walk on the list, since no start lies beyond maxEnd and a
    // removed sentinel is replaced by an end event at the same x.
    while (true) {
      if (e1.getX() > evnt.getX()) {
        startTrack = evnt.getY();
        currentPos = currentPos.next();
        startPos = currentPos;
        if (abort) break;
        evnt = (Endpoint)currentPos.getValue();
        continue;
      }
      // Now we have a cell at currentPos that is right
      // of e1.x, so we insert e1 before it.
      startPos = events.insertBefore(e1, currentPos);
      break;
    }
    // Remove all events covered by the segment and remember the highest track.
    double endTrack = startTrack;
    ListCell leftPos;
    // Every event with x <= end.x is removed and startTrack becomes the highest level seen, so the
    // new segment lies above all it overlaps. endTrack keeps the last removed level, which applies
    // again after the segment ends.
    while (true) {
      if (e2.getX() >= evnt.getX()) {
        endTrack = evnt.getY();
        startTrack = Math.max(endTrack, startTrack);
        events.remove(currentPos);
        currentPos = currentPos.next();
        leftPos = currentPos;
        if (abort) break;
        if (currentPos != null) {
          evnt = (Endpoint)currentPos.getValue();
          continue;
        }
      }
      leftPos = startPos.previous();
      break;
    }
    // Close neighbors on the other side of the middle coordinate raise the track.
    if (leftPos != null) {
      Endpoint left = (Endpoint)startPos.previous().getValue();
      if ((left.getX()+5) > e1.getX() && left.below != e1.below && startPos.previous().previous() != null) {
        left = (Endpoint)startPos.previous().previous().getValue();
        startTrack = Math.max(startTrack, left.getY());
      }
    }
    if (startPos.next() != null) {
      Endpoint right = (Endpoint)startPos.next().getValue();
      if ((right.getX()-5) < e2.getX() && right.below != e2.below)
        startTrack = Math.max(startTrack, right.getY());
    }
    // And at last we add the last entry inside the sweepline-structure.
    startPos.setValue(new Endpoint(s.start.getX(), startTrack+1));
    events.insertAfter(new Endpoint(s.end.getX(), endTrack), startPos);
    // For example, covered levels -1, 0 and 2 give track 3.
    s.track = (int)Math.round(startTrack + 1.0d);
    maxTrack = Math.max(maxTrack, s.track);
  }

  /*
   * Returns the segment for a public query as described
   * in the according methods' docs.
   */
  private Segment findSegment(Object key) {
    Segment s = (Segment)segmentByKey.get(key);
    if (s == null) {
      Object chainKey = chainOfKey.get(key);
      if (chainKey != null) {
        s = (Segment)segmentByKey.get(chainKey);
      } else {
        throw new IllegalArgumentException("No such key registered!");
      }
    }
    return s;
  }

  /**
   * Returns whether Segments shorter than the threshold
   * are collapsed to track 0.
   * @return the current mode
   */
  public boolean isCollapseShort() {
    return collapseShort;
  }

  /**
   * Sets the current mode to the given value.
   * @param collapseShort if Segments should be
   * collapsed.
   * @see #isCollapseShort()
   */
  public void setCollapseShort(boolean collapseShort) {
    this.collapseShort = collapseShort;
  }

  /**
   * Returns the current lower Segment length
   * threshold. Shorter Segments are collapsed
   * to track 0 if collapsing is enabled.
   * @return the lower Segment length
   * threshold.
   */
  public double getThreshold() {
    return threshold;
  }

  /**
   * Sets the lower Segment length threshold.
   * Shorter Segments are collapsed to track 0
   * if collapsing is enabled.
   * @param threshold the lower Segment length
   * threshold.
   */
  public void setThreshold(double threshold) {
    this.threshold = threshold;
  }


  static class Segment {
    static final byte BOTH_BELOW = 0;
    static final byte START_BELOW = 1;
    static final byte END_BELOW = 2;
    static final byte BOTH_ABOVE = BOTH_BELOW | START_BELOW | END_BELOW;
    int track;
    Object owner;
    Point2 start;
    Point2 end;

    Segment(Object owner, Point2 start, Point2 end) {
      this.owner = owner;
      this.start = start;
      this.end = end;
    }
    byte classify(double coord) {
      // An endpoint exactly on coord counts as above. BOTH_ABOVE is 0|1|2, which is 3.
      if (start.y < coord) {
        if (end.y < coord) {
          return BOTH_BELOW;
        }
        return START_BELOW;
      } else if (end.y < coord) {
        return END_BELOW;
      } else {
        return BOTH_ABOVE;
      }
    }
  }

  // The Comparator that orders all Segments in the right order.
  private class SegmentComparator implements Comparator, ArraySorter2.OrderedComparator {
    public int compare(Object arg1, Object arg2) {
      Segment s1 = (Segment)arg1;
      Segment s2 = (Segment)arg2;
      // Segments are grouped by classification first. Within a group, the earlier one is placed
      // first, so it gets the lower track wherever the two overlap.
      byte s1r = s1.classify(midCoord);
      byte s2r = s2.classify(midCoord);
      if (s1r != s2r) {
        return ArraySorter2.compare(s1r, s2r);
      }
      switch (s1r) {
        // Below: a segment nested inside another comes first, and of two disjoint ones the left
        // comes first.
        case Segment.BOTH_BELOW:
          if (s1.start.x > s2.start.x && s1.end.x < s2.end.x) {
            return -1;
          } else if (s2.start.x > s1.start.x && s2.end.x < s1.end.x) {
            return 1;
          }
          if (s1.end.x < s2.start.x) {
            return -1;
          } else if (s2.end.x < s1.start.x) {
            return 1;
          }
          break;
        case Segment.START_BELOW:
          // A segment lying further right on both ends comes first. On a shared start the longer
          // one comes first, and on a shared end the later start comes first.
          if (s1.start.x > s2.start.x && s1.end.x > s2.end.x) {
            return -1;
          } else if (s2.start.x > s1.start.x && s2.end.x > s1.end.x) {
            return 1;
          }
          if (s1.start.x == s2.start.x) {
            return s1.end.x > s2.end.x ? -1 : 1;
          } else if (s1.end.x == s2.end.x) {
            return s1.start.x > s2.start.x ? -1 : 1;
          }
          return s1.start.x <= s2.start.x ? -1 : 1;
        case Segment.END_BELOW:
          // A segment lying further left on both ends comes first. On a shared start the shorter
          // one comes first, and on a shared end the earlier start comes first.
          if (s1.start.x < s2.start.x && s1.end.x < s2.end.x) {
            return -1;
          } else if (s2.start.x < s1.start.x && s2.end.x < s1.end.x) {
            return 1;
          }
          if (s1.start.x == s2.start.x) {
            return s1.end.x < s2.end.x ? -1 : 1;
          } else if (s1.end.x == s2.end.x) {
            return s1.start.x < s2.start.x ? -1 : 1;
          }
          return s1.start.x >= s2.start.x ? -1 : 1;
        // Above: the enclosing segment comes first, so nesting runs the other way round from the
        // below group.
        case Segment.BOTH_ABOVE:
          if (s1.start.x < s2.start.x && s1.end.x > s2.end.x) {
            return -1;
          } else if (s2.start.x < s1.start.x && s2.end.x > s1.end.x) {
            return 1;
          }
          if (s1.end.x < s2.start.x) {
            return -1;
          } else if (s2.end.x < s1.start.x) {
            return 1;
          }
          break;
      }
      // Segments with equal start and end compare as 0.
      final int sx = ArraySorter2.compare(s1.start.x, s2.start.x);
      if (sx == 0) {
        final int ex = ArraySorter2.compare(s1.end.x, s2.end.x);
        return ex == 0 ? -ArraySorter2.compare(s1.start.x, s2.start.x): ex;
      }
      return sx;
    }
  }

  private static class Endpoint extends Point2D.Double {
     boolean below;
     Endpoint(double x, double y) {
       this(x, y, true);
     }
     Endpoint(double x, double y, boolean below) {
       super(x, y);
       this.below = below;
     }
  }
}
