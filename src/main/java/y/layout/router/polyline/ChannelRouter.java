/*
 * Keeps, for one routing node, the segments of the routes that run past it, and turns them into
 * blocked tracks that decide whether further segments still fit. route() applies a RouteSession,
 * which puts each path segment into one of two ordered segment lists and pushes this node's
 * per-side extremes outward, possibly marking neighbour routers dirty; release() undoes this by
 * share count. assignTracks() first pulls dirty bounds in from the neighbours' extremes and
 * rebuilds cleared cached track lists, while assignTracksFor() computes a one-off track list that
 * includes extra segments. Each edge is then tested with tryPlace(). Routers of nearby nodes reach
 * each other through getParentGroup() and read one another's extremes and dirty flags.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.ListCell;
import y.graph.NodeIterator;
import app.geometry.Rectangle2;

/**
 * Computes the tracks next to a routing node from the segments that pass
 * along its sides and from the nodes beyond those sides.
 */
class ChannelRouter {
   private final RoutingNode graph;
   private final Grid spacing;
   /**
    * Route states in registration order; each RouteSession keeps its own cell here so release()
    * can remove it directly.
    */
   private Config leftEvents;
   /**
    * Spacing kept around each segment and added to the neighbour search box; rounded up to whole
    * grid steps when a grid is given.
    */
   private double margin;
   /**
    * Blocked tracks across the x range, bounds[SIDE_LEFT] to bounds[SIDE_TOP], built from
    * lowerSegments; null means they must be rebuilt before use.
    */
   private List upperTracks;
   /**
    * Blocked tracks across the y range, bounds[SIDE_RIGHT] to bounds[SIDE_BOTTOM], built from
    * upperSegments; null means they must be rebuilt before use.
    */
   private List lowerTracks;
   /**
    * Side indices double as indices into bounds and extremes: 0 and 1 are the minimum x and y
    * sides, 2 and 3 the maximum x and y sides, so opposite sides differ by 2.
    */
   private static final int SIDE_LEFT = 0;
   private static final int SIDE_RIGHT = 1;
   private static final int SIDE_TOP = 2;
   private static final int SIDE_BOTTOM = 3;
   /**
    * Per side, how far this node's routed segments reach plus margin; routers of nodes beyond the
    * opposite side read it to narrow their own bounds. Without a forced reset, start sides only
    * grow and end sides only shrink.
    */
   private double[] extremes;
   /**
    * Usable coordinate range per side, starting at the node's own bounds and narrowed by
    * updateBound().
    */
   private double[] bounds;
   /**
    * Set by a neighbour's markDirty() after its extremes changed; updateBound() only recomputes
    * sides whose flag is set.
    */
   private boolean[] dirty;
   /**
    * Neighbours per side, cached on first use by getCandidates(); a side without neighbours stays
    * null.
    */
   private ArrayList[] candidates;

   /**
    * Creates a new channel router for the specified node.
    */
   ChannelRouter(RoutingNode graph, double margin, Grid spacing) {
      this.graph = graph;
      this.spacing = spacing;
      // Example: margin 7 with a grid step of 5 gives ceil(1.4) * 5 = 10.
      this.margin = spacing != null ? Math.ceil(margin / spacing.getStep()) * spacing.getStep() : margin;

      // Start sides begin as low as possible and end sides as high as possible, so any finite
      // first value offered to setExtreme() replaces them.
      this.extremes = new double[] { -Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
      // Ordered to match the side indices: minX, minY, maxX, maxY.
      this.bounds = new double[] { graph.getMinX(), graph.getMinY(), graph.getMaxX(), graph.getMaxY() };
      this.dirty = new boolean[4];
   }

   /**
    * Returns the upper segment list, creating it on demand.
    */
   private Config getUpper() {
      if (upperSegments == null) {
         upperSegments = new Config();
      }
      return upperSegments;
   }

   /**
    * Returns the lower segment list, creating it on demand.
    */
   private Config getLower() {
      if (lowerSegments == null) {
         lowerSegments = new Config();
      }
      return lowerSegments;
   }

   /**
    * Returns the opposite side of the specified side.
    */
   private static int oppositeSide(int side) {
      return (side + 2) % 4;
   }

   /**
    * Returns whether the specified side is a start (minimum) side of the
    * node bounds.
    */
   private static boolean isStartSide(int side) {
      return side <= SIDE_RIGHT;
   }

   /**
    * True for the y sides (1 and 3), whose extremes findExtreme() takes from upperSegments.
    */
   private static boolean isVertical(int side) {
      return side == SIDE_RIGHT || side == SIDE_BOTTOM;
   }

   /**
    * Returns, per side, the nodes near this node that lie beyond that side.
    */
   private ArrayList[] getCandidates() {

      final boolean abortRequested = RouterBase.abortRequested;

      if (candidates == null) {
         candidates = new ArrayList[4];

         // The node grown by margin on every side, so only nodes within margin of it can become
         // neighbours.
         Rectangle2 bbox = new Rectangle2(
               graph.getMinX() - margin,
               graph.getMinY() - margin,
               graph.getWidth() + 2d * margin,
               graph.getHeight() + 2d * margin);

         // A diagonal node can land in two lists, for example beyond both the minimum x side and
         // the minimum y side; nodes overlapping this node in both axes land in none.
         for (RoutingNode node : (List<RoutingNode>) graph.getPayload().getNodesIn(bbox)) {
            if (graph == node) {
               continue;
            }
            if (abortRequested) {
               return candidates;
            }
            if (graph.getMinX() >= node.getMaxX()) {
               addCandidate(node, SIDE_LEFT);
            }

            if (graph.getMaxX() <= node.getMinX()) {
               addCandidate(node, SIDE_TOP);
            }

            if (graph.getMinY() >= node.getMaxY()) {
               addCandidate(node, SIDE_RIGHT);
            }

            if (graph.getMaxY() <= node.getMinY()) {
               addCandidate(node, SIDE_BOTTOM);
               if (abortRequested) {
                  break;
               }
            }
         }

      }

      return candidates;
   }

   private void addCandidate(RoutingNode node, int side) {
      // Lists are created lazily, so sides that never get a neighbour keep a null entry.
      ArrayList list = candidates[side];
      if (list == null) {
         candidates[side] = list = new ArrayList(3);
      }
      list.add(node);
   }

   /**
    * Returns a node's coordinate on the given side, in the same order as bounds: minX, minY, maxX,
    * maxY for sides 0 to 3.
    */
   private double sideCoordinate(RoutingNode node, int side) {
      switch (side) {
         case SIDE_RIGHT:
            return node.getMinY();
         case SIDE_LEFT:
            return node.getMinX();
         case SIDE_TOP:
            return node.getMaxX();
         default:
         case SIDE_BOTTOM:
            return node.getMaxY();
      }
   }

   /**
    * Returns the list of the registered route states.
    */
   public Config getStartEvents() {
      // Null until some RouteSession has been applied.
      return leftEvents;
   }

   /**
    * Segments of non-forward path items, ordered by interval high end then low end; they feed
    * lowerTracks and the y-side extremes.
    */
   private Config upperSegments;

   /**
    * Segments of forward path items, in the same order; they feed upperTracks and the x-side
    * extremes.
    */
   private Config lowerSegments;

   /**
    * Tries to assign tracks to the specified segments while not inferring
    * with crossings with the obstacles on each side of the source/target. A
    * flag is returned for each segment which indicates whether
    * track could be found without causing a collision.
    */
   public boolean[] assignTracks(CellBorder[] edges, boolean[] forceColliding) {

      final boolean abortRequested = RouterBase.abortRequested;

      boolean[] trackAssigned = new boolean[edges.length];

      // All edges are taken to share the orientation of the first one, so edges must be non-empty.
      boolean vertical = !edges[0].isHorizontal();

      // Invalidate the track candidates when a new upper or lower segment was routed
      resetTracks(vertical);

      // Non-horizontal edges use upperTracks over the x range, horizontal ones lowerTracks over
      // the y range; each is rebuilt only after resetTracks() or a route change cleared it.
      if (vertical && upperTracks == null) {
         setTracks(new Interval(bounds[SIDE_LEFT], bounds[SIDE_TOP]), true);
      }

      if (!vertical && lowerTracks == null) {
         setTracks(new Interval(bounds[SIDE_RIGHT], bounds[SIDE_BOTTOM]), false);
      }

      for (int i = 0; i < edges.length; i++) {
         List tracks = vertical ? upperTracks : lowerTracks;

         // A forced entry only skips the grid clipping in tryPlace(); a null forceColliding array
         // forces no edge.
         boolean force = (forceColliding != null) && forceColliding[i];

         trackAssigned[i] = tryPlace(edges[i], tracks, force);

         if (abortRequested) {
            return trackAssigned;
         }

      }

      return trackAssigned;
   }

   /**
    * Like assignTracks(), but the tracks also include the given extra segments whose horizontal
    * flag matches the first edge. They go into a new Config built from the stored list, not into
    * the stored list itself, the resulting tracks are not cached, and no edge is forced.
    */
   public boolean[] assignTracksFor(CellBorder[] edges, List segments) {

      final boolean abortRequested = RouterBase.abortRequested;

      // The flag is true for horizontal edges and then selects upperSegments, the y range and a
      // false grid flag, the same choice assignTracks() makes for horizontal edges.
      boolean vertical = edges[0].isHorizontal();

      Config segmentTree = vertical ? upperSegments : lowerSegments;

      if (segmentTree != null) {
         segmentTree = new Config(segmentTree);
      } else {
         segmentTree = new Config();
      }

      insertion: {
         for (Iterator it = segments.iterator(); it.hasNext();) {
            CellBorder segment = (CellBorder)it.next();

            if (segment.isHorizontal() != vertical) {
               continue;
            }

            insertSegment(new Segment(segment, spacing), segmentTree);

            if (abortRequested) {
               break insertion;
            }

         }

         // Invalidate the track candidates of the other orientation
         resetTracks(!vertical);
      }

      List tracks = computeTracks(
            vertical ? new Interval(bounds[SIDE_RIGHT], bounds[SIDE_BOTTOM]) : new Interval(bounds[SIDE_LEFT], bounds[SIDE_TOP]),
            segmentTree, !vertical);

      boolean[] trackAssigned = new boolean[edges.length];

      for (int i = 0; i < edges.length; i++) {

         if (abortRequested) {
            return trackAssigned;
         }

         trackAssigned[i] = tryPlace(edges[i], tracks, false);

         if (abortRequested) {
            break;
         }

      }

      return trackAssigned;
   }

   /**
    * Tests whether an edge interval, clipped to the grid unless ignoreSpacing is set and clamped
    * to the node's usable range, avoids the blocked tracks. Tracks are sorted and disjoint, so the
    * first track ending above the clamped minimum decides: the edge fails only when that track
    * starts below the minimum and ends above the maximum. Example: range 10..50 fails against
    * 5..60 but passes against 20..30 or 10..60. No such track means success.
    */
   private boolean tryPlace(CellBorder edge, List tracks, final boolean ignoreSpacing) {

      final boolean abortRequested = RouterBase.abortRequested;

      final boolean vertical = !edge.isHorizontal();

      Interval interval =
            (spacing != null && !ignoreSpacing) ? spacing.clipInterval(edge.getInterval(), vertical) : edge.getInterval();

      // A null clip result counts as not placeable.
      if (interval == null) {
         return false;
      }

      double min = Math.max(interval.getLow(), vertical ? bounds[SIDE_LEFT] : bounds[SIDE_RIGHT]);
      double max = Math.min(interval.getHigh(), vertical ? bounds[SIDE_TOP] : bounds[SIDE_BOTTOM]);

      // The interval lies completely outside of the node range
      if (min > max) {
         return false;
      }

      for (Iterator tracksIt = tracks.iterator(); tracksIt.hasNext();) {
         final Interval track = (Interval)tracksIt.next();

         // Ignore all crossings out of the node range
         if (!(track.getHigh() > min)) {
            continue;
         }

         final double low = track.getLow();
         final int mincomparison = low < min ? -1 : (low == min ? 0 : 1);

         if (!abortRequested) {
            return !(mincomparison < 0 && track.getHigh() > max);
         }

         return (mincomparison & 1) != 0;

      }

      return true;
   }

   /**
    * Refreshes the bounds of one orientation and clears its cached tracks when a bound moved: true
    * handles the x sides (0 and 2) and upperTracks, false the y sides (1 and 3) and lowerTracks.
    */
   private void resetTracks(boolean upper) {

      if (upper) {
         if (!updateBound(SIDE_LEFT) && !updateBound(SIDE_TOP)) {
            return;
         }
         upperTracks = null;
         if (!RouterBase.abortRequested) {
            return;
         }
      }

      if (updateBound(SIDE_RIGHT) || updateBound(SIDE_BOTTOM)) {
         lowerTracks = null;
      }
   }

   /**
    * Recomputes one side of bounds only while it is dirty: starting from the node's own side
    * coordinate, start sides take the largest and end sides the smallest neighbour extreme, so the
    * result never lies outside the node's own side. Example: minX 100 and a neighbour extreme of
    * 112 give bounds[SIDE_LEFT] 112. Returns true only when the stored bound changed; otherwise
    * the dirty flag stays set.
    */
   private boolean updateBound(int side) {

      final boolean abortRequested = RouterBase.abortRequested;

      double bound;

      if (dirty[side] == true) {
         bound = sideCoordinate(graph, side);

         List relateds = getCandidates()[side];

         boolean updated;

         check_dirty: {

            if (relateds != null) {
               for (int c = 0; c < relateds.size(); c++) {
                  RoutingNode related = (RoutingNode)relateds.get(c);

                  // The value read is the extreme the neighbour's own router published for this
                  // same side index.
                  ChannelRouter router = related.getParentGroup();
                  double current = router.extremes[side];

                  boolean direction = isStartSide(side);

                  if (abortRequested) {
                     updated = direction;
                     break check_dirty;
                  }

                  if (direction) {
                     bound = Math.max(bound, current);
                     if (abortRequested) {
                        bound = Math.min(bound, current);
                     }
                  } else {
                     bound = Math.min(bound, current);
                  }

                  if (abortRequested) {
                     break;
                  }

               }
            }

            updated = bounds[side] != bound;
         }

         if (updated) {
            bounds[side] = bound;
            dirty[side] = false;
            return true;
         }

      }

      return false;
   }

   /**
    * Registers a route: apply() adds its segments and extremes here, then the session is appended
    * to the edge's session list.
    */
   public void route(EdgeRouteState route) {
      RouteSession session = new RouteSession(route);
      // Calls the addSegment() method for each path segment...
      session.apply();

      Edge edge = route.getEdge();
      addPath(session, edge);
   }

   private static void addPath(RouteSession session, Edge edge) {
      // The graph must provide an EdgeSet under ROUTE_SESSIONS_KEY; each edge's list is created on
      // first use and gains one session per route() call.
      EdgeSet map = (EdgeSet)edge.getGraph().getDataProvider(PolylineRouter.ROUTE_SESSIONS_KEY);
      ArrayList list = (ArrayList)map.get(edge);
      if (list == null) {
         list = new ArrayList(5);
         map.set(edge, list);
      }
      list.add(session);
   }

   /**
    * One entry of a segment list; path items of the same PathGroup share one entry whose count
    * holds how many registrations use it.
    */
   static class Segment {
      PathGroup group;
      final Interval interval;
      int count;
      /**
       * start and end are scratch positions written by packSegments() during the latest track
       * computation.
       */
      double start;
      double end;

      Segment(PathItem segment, Grid spacing) {
         // The interval is snapped to the grid only when spacing.fits() accepts it; otherwise the
         // raw interval is kept.
         this.interval =
               (spacing != null && spacing.fits(segment.getInterval(), segment.isForward())) ? spacing.clipInterval(
                     segment.getInterval(), segment.isForward()) : segment.getInterval();
         this.count = 1;
      }

      Segment(CellBorder segment, Grid spacing) {
         Interval interval0 = segment.getInterval();
         // Same as above, with the orientation flag taken from !isHorizontal() instead of
         // isForward().
         this.interval =
               (spacing != null && spacing.fits(interval0, !segment.isHorizontal())) ? spacing.clipInterval(interval0, !segment
                     .isHorizontal()) : interval0;
         this.count = 1;
      }
   }

   class RouteSession {
      private final EdgeRouteState route;
      /**
       * Cell of this route in leftEvents; non-null marks the session as applied.
       */
      private ListCell entry;
      private List edges;

      RouteSession(EdgeRouteState route) {
         this.route = route;
      }

      /**
       * Applying again first releases the previous registration, so counts and extremes are not
       * added twice. Forward segments go to lowerSegments and offer their high end plus margin to
       * side 0 and low end minus margin to side 2; other segments do the same for sides 1 and 3
       * via upperSegments. Example: forward interval 40..60 with margin 10 offers 70 and 30, each
       * kept only if it lies further out than the current extreme.
       */
      void apply() {

         final boolean abortRequested = RouterBase.abortRequested;

         if (entry != null) {
            release();
         }

         if (leftEvents == null) {
            leftEvents = new Config();
         }

         Config segments = route.getSegments();
         // Register this route state
         entry = leftEvents.addLast(route);

         // The cells of the segment lists, one per segment of the route,
         // for use by release()
         edges = new ArrayList(segments.size());

         for (PathItem segment : (Iterable<PathItem>) segments) {
            addSegment(segment, segment.isForward() ? getLower() : getUpper());
            Interval interval = segment.getInterval();

            if (segment.isForward()) {
               setExtreme(SIDE_LEFT, interval.getHigh() + margin, false);
               setExtreme(SIDE_TOP, interval.getLow() - margin, false);
               if (abortRequested) {
                  setExtreme(SIDE_RIGHT, interval.getHigh() + margin, false);
                  setExtreme(SIDE_BOTTOM, interval.getLow() - margin, false);
               }
            } else {
               setExtreme(SIDE_RIGHT, interval.getHigh() + margin, false);
               setExtreme(SIDE_BOTTOM, interval.getLow() - margin, false);
            }

            // Forward segments changed lowerSegments, which feed upperTracks; the others clear
            // lowerTracks.
            if (segment.isForward()) {
               upperTracks = null;
               if (!abortRequested) {
                  continue;
               }
            }
            lowerTracks = null;
            if (abortRequested) {
               break;
            }

         }

      }

      /**
       * A grouped path item joins an existing entry of the same group by raising its count;
       * ungrouped items, or the first item of a group, get a new entry in sorted position. Either
       * way the cell is recorded in edges for release().
       */
      private void addSegment(PathItem pathItem, Config segments) {

         final boolean abortRequested = RouterBase.abortRequested;

         PathGroup group = pathItem.getGroup();
         if (group != null) {
            for (ListCell ptr = segments.firstCell(); ptr != null; ptr = ptr.succ()) {
               Segment segment = (Segment)ptr.getInfo();
               if (abortRequested) {
                  ListCell inserted = insertSegment(segment, segments);
                  edges.add(inserted);
                  return;
               }
               if (segment.group == group) {
                  segment.count++;
                  edges.add(ptr);
                  return;
               }
               if (abortRequested) {
                  break;
               }
            }
         }

         Segment segment = new Segment(pathItem, spacing);
         ListCell ptr = insertSegment(segment, segments);
         edges.add(ptr);

      }

      public Edge getNode() {
         return route.getEdge();
      }

      public EdgeRouteState getRoute() {
         return route;
      }

      /**
       * Undoes apply(): removes the route from leftEvents and lowers each segment's share count.
       * Cells are matched to the route's segments by position, so the route must list the same
       * segments in the same order as when apply() ran. At count zero the entry is removed, the
       * matching tracks are cleared and both extremes of that orientation are recomputed and
       * forced, so they can shrink; with no segments left they return to about their initial
       * values.
       */
      void release() {

         final boolean abortRequested = RouterBase.abortRequested;

         if (entry != null) {
            leftEvents.removeCell(entry);
            entry = null;

            Config segments = route.getSegments();
            ListCell handle;

            Iterator bits = edges.iterator();
            for (NodeIterator segs = segments.cursor(); segs.ok(); segs.next()) {
               PathItem pathItem = (PathItem)segs.current();

               handle = (ListCell)bits.next();
               Segment segment = (Segment)handle.getInfo();

               --segment.count;

               if (abortRequested) {
                  return;
               }

               if (segment.count == 0) {
                  if (pathItem.isForward()) {
                     lowerSegments.removeCell(handle);
                     upperTracks = null;
                     // findExtreme(SIDE_LEFT) is the smallest low end and findExtreme(SIDE_TOP)
                     // the largest high end of the remaining forward segments, mirroring the
                     // values apply() offers.
                     double extreme = findExtreme(SIDE_LEFT) - margin;
                     setExtreme(SIDE_TOP, extreme, true);
                     extreme = findExtreme(SIDE_TOP) + margin;
                     setExtreme(SIDE_LEFT, extreme, true);
                  } else {
                     upperSegments.removeCell(handle);
                     lowerTracks = null;
                     double extreme = findExtreme(SIDE_RIGHT) - margin;
                     setExtreme(SIDE_BOTTOM, extreme, true);
                     extreme = findExtreme(SIDE_BOTTOM) + margin;
                     setExtreme(SIDE_RIGHT, extreme, true);
                  }
                  // Remove as this segment has no sharing anymore
               }

            }

            edges = null;
         }
      }

   }

   /**
    * Inserts into the ordered list and returns the new cell, which callers keep for later removal.
    * Order is by high end, then low end, and a segment equal to existing ones goes after them.
    * Example: with highs 5, 8, 12, a new 2..8 after an existing 1..8 lands between that entry and
    * the one ending at 12.
    */
   private ListCell insertSegment(Segment segment, Config segments) {

      final boolean abortRequested = RouterBase.abortRequested;

      final Interval interval = segment.interval;
      final double low = interval.getLow();
      final double high = interval.getHigh();

      ListCell ptr = segments.firstCell();
      Interval current = ptr != null ? ((Segment)ptr.getInfo()).interval : null;
      // keep the segments ordered by their high end, then by their low end
      while (current != null
            && (current.getHigh() < high || (current.getHigh() == high && current.getLow() <= low))) {
         ptr = ptr.succ();
         current = ptr != null ? ((Segment)ptr.getInfo()).interval : null;

         if (abortRequested) {
            break;
         }

      }

      if (ptr != null) {
         ListCell result = segments.insertBefore(segment, ptr);

         if (!abortRequested) {
            return result;
         }
      }

      return segments.addLast(segment);
   }

   /**
    * Smallest low end for start sides or largest high end for end sides among the segments of the
    * side's orientation; with no segments it returns Double.MAX_VALUE or -Double.MAX_VALUE
    * respectively.
    */
   private double findExtreme(int side) {

      final boolean abortRequested = RouterBase.abortRequested;

      final boolean vertical = isVertical(side);
      final boolean direction = isStartSide(side);

      double extreme = direction ? Double.MAX_VALUE : -Double.MAX_VALUE;

      // Use the segment list that belongs to the orientation of the side
      Config segments = vertical ? upperSegments : lowerSegments;
      if (segments != null) {
         for (Segment segment : (Iterable<Segment>) segments) {
            if (direction) {
               extreme = Math.min(extreme, segment.interval.getLow());
               if (abortRequested) {
                  extreme = Math.max(extreme, segment.interval.getHigh());
               }
            } else {
               extreme = Math.max(extreme, segment.interval.getHigh());
            }

            if (abortRequested) {
               break;
            }

         }
      }

      return extreme;
   }

   /**
    * Without force a start side only grows and an end side only shrinks; with force any different
    * value is taken, which release() relies on. Neighbours are marked only when the old or new
    * value passes this node's coordinate on the opposite side. Example: maxX 200, margin 10 and a
    * forward segment ending at 195 offer 205 to side 0; 205 > 200, so routers beyond the maximum x
    * side are marked.
    */
   private void setExtreme(int side, double value, boolean force) {
      double current = extremes[side];
      if ((force && value != current) || (!force && (isStartSide(side) ? value > current : value < current))) {
         extremes[side] = value;

         // Mark the nodes beyond the opposite side dirty when the change
         // affects them
         double opposite = sideCoordinate(graph, oppositeSide(side));

         int direction = isStartSide(side) ? 1 : -1;
         if ((direction * opposite < direction * current)
               || (direction * opposite < direction * value)) {
            markDirty(side);
         }
      }
   }

   /**
    * Sets dirty[side] on the routers of this node's neighbours beyond the opposite side.
    */
   private void markDirty(int side) {

      final boolean abortRequested = RouterBase.abortRequested;

      List candidates = getCandidates()[oppositeSide(side)];

      if (candidates != null) {
         for (int c = 0; c < candidates.size(); c++) {
            RoutingNode node = (RoutingNode)candidates.get(c);
            ChannelRouter router = node.getParentGroup();
            router.dirty[side] = true;
            if (abortRequested) {
               break;
            }
         }
      }
   }

   /**
    * upperTracks come from lowerSegments and lowerTracks from upperSegments, matching where
    * forward and other segments are stored.
    */
   private void setTracks(Interval bounds, boolean vertical) {
      List t = computeTracks(bounds, vertical ? lowerSegments : upperSegments, vertical);
      if (vertical) {
         upperTracks = t;
         if (!RouterBase.abortRequested) {
            return;
         }
      }

      lowerTracks = t;
   }

   /**
    * Merges the packed segments into sorted, disjoint tracks within the
    * specified interval. If the grid leaves no room in the interval, the
    * interval widened by the margin is returned.
    */
   private List computeTracks(Interval interval, List segments, boolean vertical) {

      final boolean abortRequested = RouterBase.abortRequested;

      // No segments means no blocked track, so every edge inside the range fits.
      if (segments == null || segments.isEmpty()) {
         return Collections.EMPTY_LIST;
      }

      Config tracks = new Config();
      final Interval limits = spacing != null ? spacing.clipInterval(interval, vertical) : interval;
      if (limits == null) {
         // With a positive margin this single track starts below and ends above the whole range,
         // so tryPlace() rejects every edge that reaches it.
         tracks.add(new Interval(interval.getLow() - margin, interval.getHigh() + margin));
         return tracks;
      }

      packSegments(segments, limits, vertical);

      for (Iterator it = segments.iterator(); it.hasNext();) {
         final Segment segment = (Segment)it.next();
         // Only segments squeezed to less than twice the margin block anything; their track runs
         // from end minus margin to start plus margin, which is non-empty exactly because end -
         // start < 2 * margin.
         if (!(segment.end - segment.start < 2d * margin)) {
            continue;
         }

         double low = segment.end - margin;
         double high = segment.start + margin;
         ListCell insertBefore = null;

         if (abortRequested) {
            return tracks;
         }

         // Tracks stay sorted and disjoint: tracks ending at or before the new low are passed, the
         // first one starting at or after the new high stops the scan, and each track in between
         // is folded in and removed. Example: tracks 0..4 and 10..14 with a new 3..11 become one
         // track 0..14.
         ListCell ptr = tracks.firstCell();
         while (ptr != null) {
            Interval track = (Interval)ptr.getInfo();
            int comparison = track.getLow() > high ? 1 : (track.getLow() == high ? 0 : -1);

            if (abortRequested) {
               break;
            }

            if (comparison >= 0) {
               insertBefore = ptr;
               break; // no more merges possible
            }
            if (track.getHigh() <= low) {
               ptr = ptr.succ();
               if (abortRequested) {
                  break;
               }
               continue;
            }

            // fold in all tracks in the range:
            low = Math.min(low, track.getLow());
            high = Math.max(high, track.getHigh());

            ListCell remove = ptr;
            ptr = ptr.succ();
            tracks.removeCell(remove);
         }

         final Interval newTrack = new Interval(low, high);
         if (insertBefore != null) {
            tracks.insertBefore(newTrack, insertBefore);
            if (abortRequested) {
               break;
            }
         } else {
            tracks.addLast(newTrack);
            if (abortRequested) {
               break;
            }
         }
      }

      return tracks;
   }

   /**
    * The first pass hands out start positions from the low end, each at least margin after the
    * previous one and rounded up to the grid; the second pass hands out end positions the same way
    * from the high end. Example without grid, margin 10, range 0..100 and two segments both 0..12:
    * starts become 0 and 10, ends 2 and 12, giving tracks -8..10 and 2..20, merged to -8..20.
    */
   private void packSegments(List segments, Interval range, boolean vertical) {

      final boolean abortRequested = RouterBase.abortRequested;

      // First pass: assign the start positions from low to high
      Config free = new Config(segments);
      double position = range.getLow();
      firstPass: {
         while (!free.isEmpty()) {
            Segment next = findMinStart(free, position);
            next.start = Math.max(position, next.interval.getLow());
            position = ceilToGrid(next.start + margin, vertical);

            if (abortRequested) {
               break firstPass;
            }
         }

         free = new Config(segments);
      }

      // Second pass: assign the end positions from high to low
      position = range.getHigh();
      while (!free.isEmpty()) {
         Segment next = findMaxEnd(free, position);
         next.end = Math.min(position, next.interval.getHigh());
         position = floorToGrid(next.end - margin, vertical);

         if (abortRequested) {
            break;
         }
      }
   }

   /**
    * Removes and returns the segment with the smallest low end, scanning in list order; the scan
    * stops at the first candidate whose low end is already at or below position, since it would
    * start at position anyway.
    */
   private Segment findMinStart(Config segments, double position) {

      final boolean abortRequested = RouterBase.abortRequested;

      ListCell result = null;
      double minStart = Double.MAX_VALUE;
      Object found;
      search: {
         for (ListCell ptr = segments.firstCell(); ptr != null; ptr = ptr.succ()) {
            Segment segment = (Segment)ptr.getInfo();
            if (abortRequested) {
               found = segment.interval;
               break search;
            }
            if (segment.interval.getLow() < minStart) {
               minStart = segment.interval.getLow();
               result = ptr;
               if (minStart <= position) {
                  break;
               }
            }
         }
         found = segments.removeCell(result);
      }
      return (Segment)found;
   }

   /**
    * Mirror of findMinStart() from the list's end: largest high end, stopping at the first one at
    * or above position.
    */
   private Segment findMaxEnd(Config segments, double position) {

      final boolean abortRequested = RouterBase.abortRequested;

      ListCell result = null;
      double maxEnd = -Double.MAX_VALUE;
      Object found;
      search: {
         for (ListCell ptr = segments.lastCell(); ptr != null; ptr = ptr.pred()) {
            Segment segment = (Segment)ptr.getInfo();
            if (abortRequested) {
               found = segment.interval;
               break search;
            }
            if (segment.interval.getHigh() > maxEnd) {
               maxEnd = segment.interval.getHigh();
               result = ptr;
               if (maxEnd >= position) {
                  break;
               }
            }
         }
         found = segments.removeCell(result);
      }

      return (Segment)found;
   }

   /**
    * Snaps up to the next grid line, offset by the grid's start offset for the vertical case and
    * its end offset otherwise. Example: step 5, offset 2 and value 13 give ceil(11 / 5) * 5 + 2 =
    * 17, while floorToGrid gives 12.
    */
   private double ceilToGrid(double value, boolean vertical) {
      if (spacing != null) {
         double offsetStart = vertical ? spacing.getStartOffset() : spacing.getEndOffset();
         return Math.ceil((value - offsetStart) / spacing.getStep()) * spacing.getStep() + offsetStart;
      }
      return value;
   }

   private double floorToGrid(double value, boolean vertical) {
      if (spacing != null) {
         double offsetStart = vertical ? spacing.getStartOffset() : spacing.getEndOffset();
         return Math.floor((value - offsetStart) / spacing.getStep()) * spacing.getStep() + offsetStart;
      }
      return value;
   }

}
