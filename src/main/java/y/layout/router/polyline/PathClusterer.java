/*
 * Groups edge paths by the range their segment takes at one depth and repeatedly splits off the
 * lowest-cost cluster, merging its paths' segment groups into one PathGroup that becomes the
 * window of the matching route states. buildClusters gets its clusters from collectSortedItems,
 * which sorts and groups each port side with groupOverlapping and joins both sides in
 * mergeClusters. It then indexes clusters by path and calls splitCluster on the cheapest one,
 * which removes that cluster's paths from every other cluster holding them. Paths that run on past
 * the next depth go to a new clusterer one depth deeper, and each PathCluster reads the outer
 * depth, paths, context and newIntervals.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.layout.PortSide;
import y.graph.Config;
import y.graph.ListCell;

class PathClusterer
{
  final List paths;
  final int depth;
  /**
   * Spans of every PathCluster built here; mergeClusters skips an overlap whose span is already
   * present, which relies on Interval.equals and hashCode.
   */
  final HashSet newIntervals = new HashSet();
  final boolean horizontal;
  /**
   * May be null; computeCost then adds no crossing penalty.
   */
  final Grid context;

  PathClusterer(List paths, int depth, Grid context)
  {
    this.paths = paths;
    this.depth = depth;
    this.context = context;
    // Orientation is read from the first path's segment at depth, so paths must not be empty.
    this.horizontal = ((EdgeSegment)paths.get(0)).getSegment(depth).isHorizontal();
  }

  /**
   * Returns the child clusterers produced by the splits, each working one depth deeper on the
   * paths that continue.
   */
  Config buildClusters()
  {
	boolean abortReq=RouterBase.abortRequested;
    Config result = new Config();

    Config clusters = collectSortedItems();

    PathCluster cluster = null;
    HashMap cellsByPath = new HashMap();

    // index the cluster cells by the paths they hold
    ListCell cell = clusters.firstCell();
    while (cell != null)
    {
      cluster = (PathCluster)cell.getValue();
      // Costs are computed once here and recomputed only when removePaths shrinks a cluster.
      cluster.computeCost();

      Iterator i = cluster.paths.iterator();
      if(abortReq) break;
      while (i.hasNext())
      {
        EdgeSegment path = (EdgeSegment)i.next();

        List cells;
        if (cellsByPath.containsKey(path))
        {
          cells = (List)cellsByPath.get(path);
        }
        else
        {
          cells = new Config();
          cellsByPath.put(path, cells);
        }
        cells.add(cell);
      }
      cell = cell.next();
    }

    // an interrupted scan splits the cluster it stopped at without removing it first
    boolean splitCurrent = cell != null;
    while (splitCurrent || clusters.size() > 0)
    {
      if (!splitCurrent)
      {
        // The lowest-cost cluster is split next; removing its cell keeps it from being picked
        // again.
        ListCell smallest = findSmallestCluster(clusters);
        cluster = (PathCluster)smallest.getValue();
        clusters.removeCell(smallest);
      }
      splitCurrent = false;

      PathClusterer child = splitCluster(cluster, clusters, cellsByPath);
      if (child != null)
      {
        if(abortReq) return result;
        result.add(child);
      }
    }
    return result;
  }

  /**
   * For a cluster of several paths, collects each path's segment group at depth into one
   * PathGroup, points matching source and target route states at it, and notes paths that continue
   * past the next depth. It also gathers every other cluster cell sharing a path with this one,
   * then strips this cluster's paths from them and drops cells that become empty.
   */
  private PathClusterer splitCluster(PathCluster cluster, Config clusters, HashMap cellsByPath)
  {
	boolean abortReq=RouterBase.abortRequested;
    HashSet visitedCells = new HashSet();
    ArrayList neighbourCells = new ArrayList();
    ArrayList continuingPaths = new ArrayList();
    List groups = new ArrayList(5);
    PathGroup pathGroup = new PathGroup(cluster.span, groups);
    boolean interrupted = false;
    Iterator pathIterator = cluster.paths.iterator();
    scan:
    while (pathIterator.hasNext())
    {
      EdgeSegment path = (EdgeSegment)pathIterator.next();
      PathSegmentGroup group = path.getSegment(this.depth);

      // A single-path cluster gets no shared window and yields no continuing path, though its
      // neighbour cells are still gathered below.
      if (cluster.paths.size() > 1)
      {
        groups.add(group);
        group.updateWindow(pathGroup);

        int level;
        int limit;
        states:
        {
          Iterator stateIterator = path.getRouteStates().iterator();
          while (stateIterator.hasNext())
          {
            EdgeRouteState state = (EdgeRouteState)stateIterator.next();

            if (state.getSourceRange() != null)
            {
              // States whose index equals depth take the group as source window; states whose
              // source index equals depth take it as target window.
              if (state.getIndex() == this.depth)
              {
                state.setSourceWindow(pathGroup);
              }
            }

            if (state.getTargetRange() == null)
            {
              continue;
            }
            int sourceIndex = state.getSourceIndex();
            if (abortReq)
            {
              level = sourceIndex;
              limit = this.depth;
              break states;
            }
            if (sourceIndex == this.depth)
            {
              state.setTargetWindow(pathGroup);
            }
          }
          // On a full pass a path continues when its last segment index exceeds depth + 1: at
          // depth 0 a path of 3 segments gives 2 > 1 and continues, one of 2 segments does not.
          level = path.getSegmentCount() - 1;
          limit = this.depth + 1;
        }

        // paths that go on past the next depth are clustered again there
        if (level > limit)
        {
          continuingPaths.add(path);
        }
      }

      Iterator cellIterator = ((List)cellsByPath.get(path)).iterator();
      while (cellIterator.hasNext())
      {
        ListCell other = (ListCell)cellIterator.next();
        if (abortReq)
        {
          interrupted = true;
          break scan;
        }
        if (other.getValue() != cluster)
        {
          // visitedCells lists each neighbour cell once even when it shares several paths with
          // this cluster.
          if (visitedCells.add(other))
          {
            neighbourCells.add(other);
          }
        }
      }
    }
    if (!interrupted && pathGroup.getGroups().size() > 0)
    {
      // The window is merged only after every group has added itself to it.
      pathGroup.merge();
    }

    for (int i = 0; i < neighbourCells.size(); i++)
    {
      ListCell other = (ListCell)neighbourCells.get(i);

      // removePaths reports true once a neighbour has no path left; its cell is then removed so it
      // is never picked for splitting.
      boolean emptied = ((PathCluster)other.getValue()).removePaths(cluster.paths);
      if(abortReq) return null;
      if (emptied)
      {
        clusters.removeCell(other);
      }
    }

    // Fewer than two continuing paths yield null instead of a child clusterer.
    return continuingPaths.size() > 1 ? new PathClusterer(continuingPaths, this.depth + 1, this.context) : null;
  }

  /**
   * Paths are split by whether their segment side at depth is the same object as the first path's
   * side; each half is sorted and grouped, and the two cluster lists are merged.
   */
  private Config collectSortedItems()
  {
	  boolean abortReq=RouterBase.abortRequested;
    PortSide firstSide = null;
    ArrayList sameSide = new ArrayList(this.paths.size());
    ArrayList otherSide = new ArrayList(this.paths.size());

    for (EdgeSegment path : (List<EdgeSegment>)this.paths)
    {
      PortSide side = path.getSegment(this.depth).getSide();
      if (firstSide == null)
      {
        firstSide = side;
      }
      if (firstSide == side)
      {
        sameSide.add(path);
        if(!abortReq) continue;
      }
      otherSide.add(path);
      if(abortReq) break;
    }
    Comparator byRange = new Comparator()
    {
      // Orders by ascending low end, then descending high end, so wider ranges lead among equal
      // lows: [0,5], [0,10], [2,4] sort to [0,10], [0,5], [2,4].
      public int compare(Object first, Object second)
      {
        Interval firstRange = ((EdgeSegment)first).getSegment(PathClusterer.this.depth).getRange();
        double firstLow = firstRange.getLow();
        Interval secondRange = ((EdgeSegment)second).getSegment(PathClusterer.this.depth).getRange();
        double secondLow = secondRange.getLow();

        if (firstLow < secondLow)
        {
          return -1;
        }
        if (firstLow > secondLow)
        {
          return 1;
        }

        double firstHigh = firstRange.getHigh();
        double secondHigh = secondRange.getHigh();

        if (firstHigh > secondHigh)
        {
          return -1;
        }
        if (firstHigh < secondHigh)
        {
          return 1;
        }
        return 0;
      }
    };
    Collections.sort(sameSide, byRange);
    Collections.sort(otherSide, byRange);

    Config sameSideClusters = groupOverlapping(sameSide);

    Config otherSideClusters = groupOverlapping(otherSide);

    return mergeClusters(sameSideClusters, otherSideClusters);
  }

  /**
   * Expects items sorted by byRange. A first pass puts each run of consecutive paths with nearly
   * equal ranges into one cluster, and a second pass adds clusters for overlaps with earlier
   * clusters.
   */
  private Config groupOverlapping(ArrayList items)
  {
	boolean abortReq=RouterBase.abortRequested;
    Config clusters = new Config();

    PathCluster current = null;
    int i = 0;
    while (i < items.size())
    {
      EdgeSegment path = (EdgeSegment)items.get(i);

      append:
      {
        // Nearly equal means both ends within 1.0E-6 of the current cluster's span, which is its
        // first path's range.
        if ((current != null) && (current.span.nearlyEquals(path.getSegment(this.depth).getRange())))
        {
          current.addPath(path);
          if(!abortReq) break append;
        }
        current = new PathCluster(path);
        clusters.add(current);
      }
      i++;
      if(abortReq) break;
    }

    // add a cluster for each overlap of a cluster with an earlier one, unless an equal one follows
    ListCell cell = clusters.firstCell();
    while (cell != null)
    {
      PathCluster cluster = (PathCluster)cell.getValue();
      Interval span = cluster.span;
      if(abortReq) return clusters;
      for (ListCell other = clusters.firstCell(); other != cell; other = other.succ())
      {
        PathCluster otherCluster = (PathCluster)other.getValue();
        Interval otherSpan = otherCluster.span;
        // containsInterval is true when this span lies inside the earlier one, so this cluster
        // also takes all paths of the earlier, wider cluster.
        if (span.containsInterval(otherSpan))
        {
          cluster.addAllPaths(otherCluster.paths);
        }
        else if (span.overlapsWithin(otherSpan, 1.0E-006D))
        {
          Interval overlap = Interval.intersection(span, otherSpan);
          boolean exists = false;
          ListCell probe = cell.next();
          while (probe != null)
          {
            Interval probeSpan = ((PathCluster)probe.getValue()).span;

            // The probe walks later cells whose spans start no later than the overlap's low and
            // end no earlier than its high, within 1.0E-6; the new cluster is inserted where it
            // stops, so the outer loop visits it later.
            double lowLimit = overlap.getLow() + 1.0E-006D;
            if ((probeSpan.getLow() > lowLimit) || (probeSpan.getHigh() < overlap.getHigh() - 1.0E-006D))
            {
              break;
            }
            if (probeSpan.nearlyEquals(overlap))
            {
              exists = true;
              break;
            }
            probe = probe.next();
          }
          if (!exists)
          {
            // The overlap cluster holds this cluster's paths plus the earlier one's, spanning only
            // their intersection.
            PathCluster overlapCluster = new PathCluster(cluster, otherCluster, overlap);
            if (probe == null)
            {
              clusters.add(overlapCluster);
            }
            else
            {
              clusters.insertBefore(overlapCluster, probe);
            }
          }
        }
      }
      cell = cell.next();
    }
    return clusters;
  }

  /**
   * Each second-side cluster is matched against the first-side clusters: a nearly equal span
   * merges into the first-side cluster, a span inside a first-side span takes its paths and ends
   * the search, and partial overlaps add an intersection cluster unless one with an equal span was
   * built before.
   */
  private Config mergeClusters(Config first, Config second)
  {
	boolean abortReq=RouterBase.abortRequested;
    Config result = new Config();
    ListCell cell = second.firstCell();
    while (cell != null)
    {
      PathCluster cluster = (PathCluster)cell.getValue();
      Interval span = cluster.span;
      if(abortReq) return first;
      ListCell other = first.firstCell();
      while (other != null)
      {
        PathCluster otherCluster = (PathCluster)other.getValue();
        Interval otherSpan = otherCluster.span;
        if (otherSpan.nearlyEquals(span))
        {
          otherCluster.mergeWith(cluster);
          break;
        }
        if (span.containsInterval(otherSpan))
        {
          cluster.addAllPaths(otherCluster.paths);
          result.add(cluster);
          break;
        }
        if (otherSpan.containsInterval(span))
        {
          otherCluster.addAllPaths(cluster.paths);
        }
        else if (otherSpan.overlapsWithin(span, 1.0E-006D))
        {
          Interval overlap = Interval.intersection(otherSpan, span);
          if (!this.newIntervals.contains(overlap))
          {
            PathCluster overlapCluster = new PathCluster(otherCluster, cluster, overlap);
            result.add(overlapCluster);
          }
        }
        other = other.nextCell();
        if (other == null)
        {
          // no cluster of the first side took this one over
          result.add(cluster);
        }
      }
      cell = cell.nextCell();
    }
    // First-side clusters follow all second-side and overlap clusters in the result.
    result.addAll(first);
    return result;
  }

  /**
   * Returns the first cell with the strictly lowest cost, so ties go to the earlier cell; an empty
   * list gives null.
   */
  private ListCell findSmallestCluster(Config clusters)
  {
	  boolean abortReq=RouterBase.abortRequested;
    double minCost = 1.7976931348623157E+308D;
    ListCell smallest = null;

    ListCell cell = clusters.firstCell();
    while (cell != null)
    {
      if(abortReq) return cell;
      double cost = ((PathCluster)cell.getValue()).getCost();
      if (cost < minCost)
      {
        minCost = cost;
        smallest = cell;
      }
      cell = cell.next();
    }
    return smallest;
  }

  /**
   * A set of paths with the span they share at the clusterer's depth and a cost used to choose the
   * next split; ports holds the same paths as a set so addPath skips duplicates.
   */
  class PathCluster
  {
    Config paths;
    Set ports;
    Interval span;
    double cost;
    private static final double PENALTY_CROSSING = 1.0D;
    private static final double WEIGHT_DENSITY = 5.0D;

    PathCluster(EdgeSegment path)
    {
      this.paths = new Config();
      this.ports = new HashSet();

      this.paths.add(path);
      this.ports.add(path);

      this.span = path.getSegment(PathClusterer.this.depth).getRange();
      PathClusterer.this.newIntervals.add(this.span);
    }

    /**
     * Starts from base's paths, adds other's paths, and takes the given span rather than either
     * cluster's own.
     */
    PathCluster(PathCluster base, PathCluster other, Interval span)
    {
      this.paths = new Config(base.paths);
      this.ports = new HashSet(base.ports);

      addAllPaths(other.paths);
      this.span = span;
      PathClusterer.this.newIntervals.add(this.span);
    }

    public void addPath(EdgeSegment path)
    {
      boolean added = this.ports.add(path);

      if (added)
      {
        this.paths.add(path);
      }
    }

    public void addAllPaths(Config others)
    {
      boolean abortReq=RouterBase.abortRequested;
      Iterator i = others.iterator();
      while (i.hasNext())
      {
        addPath((EdgeSegment)i.next());
        if(abortReq) return;
      }
    }

    public void mergeWith(PathCluster other)
    {
      this.paths.addAll(other.paths);
      this.ports.addAll(other.ports);
    }

    public double getCost()
    {
      return this.cost;
    }

    /**
     * Cost is density plus crossing plus mean deviation. Density is (all paths / paths here - 1) *
     * 5, so 2 of 6 paths give (3 - 1) * 5 = 10 and a cluster of all paths gives 0; crossing adds 1
     * when the context does not fit the span.
     */
    private void computeCost()
    {
      boolean abortReq=RouterBase.abortRequested;
      double count = this.paths.size();
      double densityCost = (PathClusterer.this.paths.size() / count - 1.0D) * 5.0D;

      double crossingCost = (PathClusterer.this.context != null) && (!PathClusterer.this.context.fits(this.span, PathClusterer.this.horizontal)) ? 1.0D : 0.0D;

      double deviation = 0.0D;
      Iterator i = this.paths.iterator();
      while (i.hasNext())
      {
        EdgeSegment path = (EdgeSegment)i.next();
        PathSegmentGroup group = path.getSegment(PathClusterer.this.depth);
        Interval range = group.getRange();
        // Zero-length ranges are skipped, which keeps the division below finite, yet they still
        // count in the divisor of the mean.
        if (range.length() == 0.0D) {
          continue;
        }
        byte direction = group.getDirection();
        if(abortReq) return;
        // Deviation is how far the span lies from the range end chosen by direction, relative to
        // range length: span [10,20], range [0,30] and direction -1 add 10 / 30.
        if (direction == -1)
        {
          deviation += this.span.distanceTo(range.getLow()) / range.length();
        }
        else if (direction == 1)
        {
          deviation += this.span.distanceTo(range.getHigh()) / range.length();
        }
      }
      this.cost = (densityCost + crossingCost + deviation / this.paths.size());
    }

    public boolean removePaths(Config removed)
    {
      // An emptied cluster returns true without updating ports or cost; splitCluster then removes
      // its cell.
      this.paths.removeAll(removed);
      if (this.paths.size() == 0)
      {
        return true;
      }
      this.ports.removeAll(removed);
      computeCost();
      return false;
    }
  }
}
