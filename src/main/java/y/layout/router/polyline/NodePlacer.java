/*
 * Assigns coordinates to the ordered segment groups of a SegmentChain so that each group stays
 * inside its bounds and groups whose spans come closer than 2.5 keep a gap between them. The
 * greedy pass in computeCandidate starts each group at or above the position of the group before
 * it. A conflict graph over the chain indices is rebuilt for every evaluation. A SwapMap lets the
 * same greedy pass score a trial ordering without touching the chain. optimize reorders the
 * chain's segment list while a move scores better, balance spreads the groups inside their
 * feasible ranges and writes the positions, and the static run pushes groups toward the bound
 * their direction names.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeMap;
import graph.algorithms.Deadline;

/**
 * Finds positions for the segment groups of a segment chain that keep them from colliding.
 */
@SuppressWarnings("unchecked")
class NodePlacer
{
  /**
   * Chain whose order is evaluated; the indices into it are the positions used by every array in
   * this class.
   */
  private final SegmentChain lay_;
  private LayoutContext context;
  /**
   * Passed to every grid snap so that snapping follows the chain's orientation.
   */
  private final boolean flipped;
  /**
   * Grid from the router configuration and may be null; ACTIVE candidates arise only when it is
   * non-null, so code that snaps on isActive can dereference it.
   */
  private final Grid spacing;
  private boolean compact;
  /**
   * Per-group gap taken from each group's offset, indexed by chain index and refilled by
   * initPositions for the current order.
   */
  private double[] positions;

  /**
   * Conflict graph has one node per chain index and an edge from the lower to the higher index of
   * each pair whose spans are closer than DEFAULT_SPACING, unless both groups are placed.
   */
  private Graph graph;
  private NodeMap nodeIndex;
  private Node[] graphNodes;

  /**
   * Tolerance for treating slack as zero and for accepting a position just outside a group's
   * bounds.
   */
  private static final double EPSILON = 0.000001;

  private static final double DEFAULT_SPACING = 2.5;

  /**
   * Maps chain indices to themselves and describes the real order; SwapMap instances replace it to
   * describe a trial order.
   */
  private final IdentityMap identityMap;

  private final Deadline cancel;


  NodePlacer( final SegmentChain lay, final LayoutContext context)
  {
    this.compact = true;
    this.lay_ = lay;
    this.context = context;
    this.flipped = lay.isFlipped();
    this.spacing = context.getConfig().getGrid();
    this.identityMap = new IdentityMap();
    this.cancel = Deadline.getOrDefault(context.getGraph());
  }


  /**
   If set, the open ends of a free range count half a level when segments are distributed.
   Default: true
   */
  public boolean isCompact()
  {
    return this.compact;
  }


  /**
   If set, the open ends of a free range count half a level when segments are distributed.
   Default: true
   */
  public void setCompact(final boolean compact)
  {
    this.compact = compact;
  }


  /**
   * Hill-climbs over chain orderings. Starting from the best arrangement of the current order, it
   * tries each span's move on the segment list, rebuilds the arrangement and keeps the first move
   * that isBetterThan the current one, then starts over from the new arrangement. It stops when no
   * span offers a move, when a pass accepted nothing, or when the deadline expires, and it returns
   * the last accepted arrangement.
   */
  public Arrangement optimize()
  {
    final boolean ABORT = RouterBase.abortRequested;
    final List segs = lay_.getSegments();
    Arrangement arrangement = this.bestArrangement(false);

    boolean somethingMoved = true;
    Deadline deadline = Deadline.getOrDefault(context.getGraph());
    while (arrangement.hasMovingSpan() && somethingMoved && !deadline.isExpired()) {
      somethingMoved = false;

      // Loop through all parallels, going from left to right.
      final ArrayList parallels = arrangement.spans;
      // hasMovingSpan in the loop condition guarantees at least one span, so index 0 exists.
      Span paral = (Span) parallels.get(0);
      int i = 1;
      while (paral != null && !paral.hasMove()) {
        if (ABORT)
          break;
        paral = i < parallels.size() ? (Span) parallels.get(i++) : null;
      }
      while (paral != null) {
        // Move the segment to the alternative position of the span.
        int moveFrom = 0;
        int chooseSegment = 0;
        // Without a lower move the span's own group goes to index upper; otherwise the group at
        // lowerStart goes to lowerEnd. Example: Span(5, 2, 1, -1) removes group 5 and reinserts it
        // at index 2, so groups 2 to 4 shift up by one.
        if (paral.lowerEnd < 0) {
          chooseSegment = paral.index;
          moveFrom = paral.upper;
        }
        else if (paral.lowerStart < paral.lowerEnd) {
          chooseSegment = paral.lowerStart;
          moveFrom = paral.lowerEnd;
        }
        segs.add(moveFrom, segs.remove(chooseSegment));
        final Arrangement moved = this.bestArrangement(false);
        // The old spans refer to the order before the move, so the walk ends here and the outer
        // loop restarts with the new arrangement's spans.
        if (moved.isBetterThan(arrangement)) {
          arrangement = moved;
          somethingMoved = true;
          break;
        }
        // Undo movement if no improvement.
        segs.add(chooseSegment, segs.remove(moveFrom));
        paral = i < parallels.size() ? (Span) parallels.get(i++) : null;
        while (paral != null && !paral.hasMove()) {
          if (ABORT) {
            break;
          }
          paral = i < parallels.size() ? (Span) parallels.get(i++) : null;
        }
      }
    }
    return arrangement;
  }


  /**
   * Rebuilds the graph and gaps for the current order, then raises the spacing level while each
   * level stays unblocked. Every unblocked candidate carries LOWER_BOUND, so at level 0 only
   * blocked candidates produce spans, and a non-empty span list means the order is blocked even
   * without gaps. With doBalance a blocked level falls back to the level below it; without
   * doBalance the blocked level is returned, so optimize can try to repair it.
   */
  private Arrangement bestArrangement(final boolean doBalance)
  {
    this.initGraph();
    this.initPositions();
    final Arrangement unspaced = this.buildArrangement(null, false, false);
    if (unspaced.spans.size() != 0) {
      return unspaced;
    }
    final Arrangement defaultSpaced = this.buildArrangement(null, false, true);
    if (defaultSpaced.hasBlocked()) {
      return doBalance ? unspaced : defaultSpaced;
    }
    final Arrangement nodeSpaced = this.buildArrangement(null, true, true);
    if (spacing != null && !nodeSpaced.hasBlocked()) {
      final Arrangement gridSpaced = this.buildArrangement(this.spacing, true, true);
      return (doBalance && gridSpaced.hasBlocked()) ? nodeSpaced : gridSpaced;
    }
    return (doBalance && nodeSpaced.hasBlocked()) ? defaultSpaced : nodeSpaced;
  }


  /**
   * Places the groups in chain order, each one seeing in resMap the positions chosen before it.
   * The method sums the candidate costs, records whether any candidate is blocked, and adds a Span
   * from makeSpan for every candidate that canAdd accepts.
   */
  private Arrangement buildArrangement(final Grid grid, final boolean bNodeSpacing, final boolean bDefSpacing)
  {
    final boolean ABORT = RouterBase.abortRequested;
    final Candidate[] candidates = new Candidate[lay_.size()];
    int overall_score = 0;
    boolean hasBlocked = false;
    final ArrayList spans = new ArrayList();
    // resMap[i] and shiftMap[i] are written before makeSpan runs, and makeSpan reads only indices
    // up to i.
    final double[] resMap = new double[lay_.size()];
    final boolean[] shiftMap = new boolean[lay_.size()];
    for (int i = 0; i < lay_.size(); ++i) {
      this.cancel.isExpired();
      final Candidate c = this.computeCandidate(i, resMap, grid, bNodeSpacing, bDefSpacing, identityMap);
      resMap[i] = c.getPosition();
      shiftMap[i] = c.isShifted();
      candidates[i] = c;
      overall_score += c.getCost();
      hasBlocked = (c.isBlocked() || hasBlocked);
      if (this.canAdd(c, grid, bNodeSpacing, bDefSpacing)) {
        spans.add(this.makeSpan(i, resMap, shiftMap, grid, bNodeSpacing, bDefSpacing, c.getCost()));
      }
      if (ABORT) break;
    }
    // Status ranks the spacing levels for isBetterThan: 0 none, 1 default spacing, 2 node spacing
    // without grid, 3 node spacing on the grid.
    final int status = bDefSpacing ? (bNodeSpacing ? ((grid != null) ? 3 : 2) : 1) : 0;
    return new Arrangement(candidates, status, overall_score, hasBlocked, spans);
  }


  /**
   * A blocked candidate always qualifies. Any other candidate must not be active, must be
   * unconstrained unless a grid is used and it is not pinned, may carry UPPER_BOUND only at node
   * spacing, and may carry LOWER_BOUND only with default spacing on.
   */
  private boolean canAdd(final Candidate c, final Grid grid, final boolean bNodeSpacing, final boolean bDefSpacing)
  {
    if (c.isBlocked()) {
      return true;
    }
    if (!c.isActive() && (!c.isConstrained() || (grid != null && !c.isPinned())) && (!c.isUpperBound() || bNodeSpacing) && (!c.isLowerBound() || bDefSpacing)) {
      return true;
    }
    return false;
  }


  /**
   * Searches for reorderings around group i that raise the summed cost and packs them into a Span.
   * upper is a target index for group i itself. lowerStart and lowerEnd describe moving the group
   * at upperLO forward. -1 marks a search that found nothing.
   */
  private Span makeSpan(final int i, final double[] resMap, final boolean[] shiftMap, final Grid grid, final boolean bNodeSpacing, final boolean bDefSpacing, final int baseCost)
  {
    final boolean ABORT = RouterBase.abortRequested;
    // Find HI and LO values for upper parallel.
    final Interval bounds = lay_.getSegment(i).getBounds();
    // The search starts at the first earlier index whose position already reaches group i's upper
    // bound, or at i when there is none.
    int upperHI = i;
    for (int j = 0; j < i; ++j) {
      if (resMap[j] >= bounds.getHigh()) {
        upperHI = j;
        break;
      }
      if (ABORT) break;
    }
    int upperLO = 0;
    // The loop reuses upperHI as its cursor, so afterwards upperHI is the index where a trial beat
    // baseCost, or 0 when none did.
    for (; upperHI >= 1; --upperHI) {
      // Scores group i placed at index upperHI, using the positions already fixed below that
      // index.
      final Candidate cShift = this.computeCandidate(upperHI, resMap, grid, bNodeSpacing, bDefSpacing, new SwapMap(i, upperHI));
      final int shiftScore = cShift.getCost();
      if (shiftScore > baseCost) {
        upperLO = upperHI;
        if (!cShift.isShifted()) {
          // The trial was not raised by its own lower bound, so upperLO falls back to the nearest
          // earlier index whose candidate was shifted, or to 0.
          for (int t = upperHI - 1; t >= 0; --t) {
            upperLO = t;
            if (shiftMap[t]) break;
          }
        }
        break;
      }
      if (ABORT) break;
    }
    int upper = upperLO;
    while (upper <= upperHI) {
      this.cancel.isExpired();
      // Both sides recompute indices upper to i; the SwapMap side is the order with group i moved
      // to index upper.
      final boolean better = (this.sumLevels(resMap, upper, i, grid, bNodeSpacing, bDefSpacing, new SwapMap(i, upper)) > this.sumLevels(resMap, upper, i, grid, bNodeSpacing, bDefSpacing, identityMap));
      if (better) {
        break;
      }
      ++upper;
    }
    if (upper > upperHI) {
      upper = -1;
    }
    // Find HI and LO values for lower parallel.
    final int baseLevels = this.sumLevels(resMap, upperLO, i, grid, bNodeSpacing, bDefSpacing, identityMap);
    int lowerHI = upperLO + 1;
    while (lowerHI <= i) {
      // Compares moving the group at upperLO to index lowerHI against the unchanged order's sum
      // over the same range.
      final boolean better = (this.sumLevels(resMap, upperLO, i, grid, bNodeSpacing, bDefSpacing, new SwapMap(upperLO, lowerHI)) > baseLevels);
      if (better) {
        break;
      }
      ++lowerHI;
    }
    if (lowerHI > i) {
      lowerHI = -1;
    }
    return new Span(i, upper, upperLO, lowerHI);
  }


  /**
   * Scores an ordering over indices from to to: it copies the positions below from and recomputes
   * the rest under imap into a new array, so map is not changed. Entries after to stay zero but
   * are never read, because the candidate at index k only reads indices below k.
   */
  private int sumLevels(final double[] map, final int from, final int to, final Grid grid, final boolean bNodeSpacing, final boolean bDefSpacing, final IdentityMap imap)
  {
    final boolean ABORT = RouterBase.abortRequested;
    final double[] newMap = new double[map.length];
    int overall_score = 0;
    for (int i = 0; i < from; ++i) {
      newMap[i] = map[i];
      if (ABORT) break;
    }
    for (int i = from; i <= to; ++i) {
      final Candidate c = this.computeCandidate(i, newMap, grid, bNodeSpacing, bDefSpacing, imap);
      newMap[i] = c.getPosition();
      overall_score += c.getCost();
      if (ABORT) break;
    }
    return overall_score;
  }


  /**
   * Computes the lowest acceptable position for the group that imap puts at index i, given the
   * positions of earlier indices in resMap. The flags record which limit decided the position and
   * set the cost. shifted means the group's own lower bound raised the position.
   */
  private Candidate computeCandidate(final int i, final double[] resMap, final Grid grid, final boolean bNodeSpacing, final boolean bDefSpacing, final IdentityMap imap)
  {
    final boolean ABORT = RouterBase.abortRequested;
    final int group = imap.forward(i);
    final PathSegmentGroup sg = lay_.getSegment(group);
    final boolean bPinned = isFixed(sg);
    final int pinnedFlag = bPinned ? Candidate.PINNED : 0;
    double levelSpacing = 0.0;
    if (bNodeSpacing) {
      levelSpacing = this.positions[group];
    }
    else if (bDefSpacing) {
      levelSpacing = 2.5;
    }
    double nodeMin = sg.getBounds().getLow();
    final double nodeMax = sg.getBounds().getHigh();
    // Index 0 has no predecessor, so its lower limit is -Double.MAX_VALUE.
    final double layerMin = (i > 0) ? resMap[i - 1] : -1.7976931348623157E308;
    // The predecessor already lies past this group's upper bound. A pinned group within EPSILON of
    // that bound stays at its bound; any other group becomes a blocked candidate at the
    // predecessor's position.
    if (layerMin > nodeMax) {
      if (bPinned && layerMin < nodeMax + 0.000001) {
        return new Candidate(nodeMax, (byte)(pinnedFlag | Candidate.LOWER_BOUND), false);
      }
      return new Candidate(layerMin, (byte)(pinnedFlag | Candidate.BLOCKED), false);
    }
    byte baseFlags = (byte)(pinnedFlag | Candidate.LOWER_BOUND);
    // Level 0 leaves no gaps, so the position is simply the larger of the predecessor position and
    // the group's lower bound.
    if (!bDefSpacing) {
      if (nodeMin > layerMin) {
        return new Candidate(nodeMin, baseFlags, true);
      }
      return new Candidate(layerMin, baseFlags, false);
    }
    {
      final double startPos = Math.max(layerMin, nodeMin);
      double upperBound = -1.7976931348623157E308;
      double rightMin = -1.7976931348623157E308;
      // Only conflict neighbours placed earlier in the trial order count. upperBound is the
      // highest of their positions, and rightMin is the highest neighbour position plus the larger
      // of the two groups' gaps.
      final List neighbors = imap.lowerNeighbors(i);
      if (!neighbors.isEmpty()) {
        for (final Integer neighbor : (List<Integer>) neighbors) {
          final int id = neighbor;
          final double edgeUpperBound = resMap[imap.backward(id)];
          if (edgeUpperBound > upperBound) {
            upperBound = edgeUpperBound;
          }
          final double gap = Math.max(bNodeSpacing ? this.positions[id] : (bDefSpacing ? 2.5 : 0.0), levelSpacing);
          rightMin = Math.max(rightMin, edgeUpperBound + gap);
          if (ABORT) break;
        }
      }
      // Without neighbours upperBound stays -MAX, which adding 2.5 does not change, so nodeMin
      // equals layerMin. If the default gap pushes past the upper bound, the group keeps startPos
      // with cost 0.
      nodeMin = Math.max(layerMin, upperBound + 2.5);
      if (nodeMin > nodeMax) {
        return new Candidate(startPos, baseFlags, false);
      }
      byte flags = (byte)(baseFlags | Candidate.UPPER_BOUND);
      // Example: layerMin 10, bounds [12, 30], no neighbours gives nodeMin 10, which is below 12,
      // so the candidate is 12, shifted, with cost 10.
      if (!bNodeSpacing) {
        if (nodeMin < sg.getBounds().getLow()) {
          return new Candidate(sg.getBounds().getLow(), flags, true);
        }
        return new Candidate(nodeMin, flags, false);
      }
      else {
        // Example: a neighbour at 14 with gap 4, own gap 3, layerMin 10 and bounds [12, 30] give
        // rightMin 18 and nodeMin 16.5. That makes toCut 18 and cutByMax false, so without a grid
        // the candidate is 18 with cost 15.
        double ret = Math.max(nodeMin, startPos);
        final double toCut = Math.max(layerMin, rightMin);
        final boolean cutByMax = sg.getBounds().getLow() > toCut;
        if (toCut > nodeMax) {
          return new Candidate(ret, flags, false);
        }
        else {
          flags |= Candidate.CONSTRAINED;
          // The grid snaps upward from the larger of toCut and ret; only a snap that still fits
          // below nodeMax earns ACTIVE and cost 16, and otherwise the unsnapped position is kept.
          if (grid != null && !bPinned) {
            ret = Math.max(toCut, ret);
            final Interval intr = new Interval(ret, Double.MAX_VALUE);
            final double snapped = grid.snapTo(ret, intr, flipped);
            if (snapped > nodeMax) {
              return new Candidate(ret, flags, cutByMax);
            }
            flags |= Candidate.ACTIVE;
            return new Candidate(snapped, flags, cutByMax);
          }
          else {
            if (cutByMax) {
              return new Candidate(sg.getBounds().getLow(), flags, true);
            }
            return new Candidate(toCut, flags, false);
          }
        }
      }
    }
  }


  /**
   * Rebuilds the conflict graph for the current chain order; the edge source is always the lower
   * index, which slackFor relies on.
   */
  private void initGraph()
  {
    final boolean ABORT = RouterBase.abortRequested;
    this.graph = new Graph();
    this.nodeIndex = this.graph.createNodeMap();
    this.graph.addDataProvider("index", this.nodeIndex);
    this.graphNodes = new Node[lay_.size()];
    int i;
    for (i = 0; i < lay_.size(); ++i) {
      final Node n = graph.createNode();
      this.graphNodes[i] = n;
      nodeIndex.setIndex(n, i);
      if (ABORT) break;
    }
    final Interval[] bounds = new Interval[lay_.size()];
    i = 0;
    while (i < lay_.size()) {
      {
        final PathSegmentGroup sg = lay_.getSegment(i);
        bounds[i] = sg.getSpan();
        final Node n2 = graphNodes[i];
        int j = 0;
        while (j < i) {
          final double dist = bounds[i].gapTo(bounds[j]);
          // Pairs whose spans are at least DEFAULT_SPACING apart, or where both groups are placed,
          // stay unlinked and never constrain each other.
          if (dist < DEFAULT_SPACING && (!sg.isPlaced() || !lay_.getSegment(j).isPlaced())) {
            graph.createEdge(graphNodes[j], n2);
          }
          if (ABORT) break;
          ++j;
        }
      }
      if (ABORT) break;
      ++i;
    }
  }


  /**
   * Spreads the groups inside their feasible ranges and writes each final position to the chain.
   * The range of every group runs from its greedy lowest position to its highest position found by
   * propagating backward. Groups are fixed in order of increasing slack, and each fixed position
   * narrows the ranges of the groups before and after it.
   */
  public void balance()
  {
    final boolean ABORT = RouterBase.abortRequested;
    final Arrangement arrangement = this.bestArrangement(true);
    this.cancel.isExpired();
    final double[] minones = this.collectMins(arrangement);
    final double[] maxones = this.collectMaxes(arrangement);

    final double[] slack = new double[lay_.size()];
    int i = 0;
    while (i < lay_.size()) {
      // A negative range means the two passes disagree. A gap smaller than EPSILON collapses to
      // the minimum, and a larger one falls back to the group's full bounds.
      final double explorable = maxones[i] - minones[i];
      if (explorable < 0.0) {
        if (-explorable < EPSILON) {
          maxones[i] = minones[i];
        }
        else {
          final Interval curBounds = lay_.getSegment(i).getBounds();
          minones[i] = curBounds.getLow();
          maxones[i] = curBounds.getHigh();
        }
      }
      slack[i] = Math.max(0.0, maxones[i] - minones[i]);
      if (ABORT) break;
      ++i;
    }
    this.cancel.isExpired();
    // Initialize the priority queue, with the segment having the smallest slack on top.
    final PriorityQueue.HeapEntry[] pos2node = new PriorityQueue.HeapEntry[lay_.size()];
    final PriorityQueue pq = this.createQueue(slack, pos2node);
    // Place the segments in order of increasing slack and narrow the ranges of the others.
    while (!pq.isEmpty()) {
      final PriorityQueue.HeapEntry e = pq.peek();
      pq.remove(e);
      final int winner = (Integer) e.getKey();
      pos2node[winner] = null;
      final double nodePos = this.slackFor(winner, minones, maxones, slack);
      final PathSegmentGroup toAssign = lay_.getSegment(winner);
      // slackFor proposes a target from the levels in the surrounding free range, and
      // clampPosition fits it to the range, the neighbour gaps and the grid.
      double rightPos = this.clampPosition(winner, nodePos, minones, maxones, arrangement);

      final Interval bounds = toAssign.getBounds();
      // A result outside the group's bounds by more than EPSILON is replaced by the centre of the
      // bounds.
      if (bounds.getLow() > rightPos + EPSILON || bounds.getHigh() + EPSILON < rightPos) {
        rightPos = bounds.center();
      }
      lay_.setPosition(toAssign, rightPos);
      // Collapsing the range to one point gives zero slack, so later slackFor scans stop at this
      // group.
      maxones[winner] = rightPos;
      minones[winner] = rightPos;
      slack[winner] = 0.0;

      final double[] tempRes = new double[lay_.size()];
      for (i = 0; i < lay_.size(); ++i) {
        tempRes[i] = maxones[i];
        if (ABORT) break;
      }
      // Recomputes the maxima of earlier groups downward from the new position and keeps only the
      // decreases. It re-keys their queue entries because the comparator reads slack at compare
      // time.
      this.propagateMin(tempRes, winner - 1, arrangement);
      for (i = 0; i < winner; ++i) {
        if (tempRes[i] < maxones[i]) {
          maxones[i] = tempRes[i];
          slack[i] = maxones[i] - minones[i];
          if (pos2node[i] != null) {
            pq.updateKey(pos2node[i], new Integer(i));
          }
        }
        if (ABORT) break;
      }

      for (i = 0; i < lay_.size(); ++i) {
        tempRes[i] = minones[i];
        if (ABORT) break;
      }
      // Mirror step: recomputes the minima of later groups upward from the new position and keeps
      // only the increases.
      this.propagateMax(tempRes, winner + 1, arrangement);
      for (i = winner + 1; i < lay_.size(); ++i) {
        if (tempRes[i] > minones[i]) {
          minones[i] = tempRes[i];
          slack[i] = maxones[i] - minones[i];
          if (pos2node[i] != null) {
            pq.updateKey(pos2node[i], new Integer(i));
          }
        }
        if (ABORT) break;
      }
    }
  }


  /**
   * Reads the gap of each group from its offset in the current order; the values are indexed by
   * chain index, so they must be refreshed after every reorder.
   */
  private void initPositions()
  {
    final boolean ABORT = RouterBase.abortRequested;
    this.positions = new double[lay_.size()];
    int i = 0;
    while (i < lay_.size()) {
      this.positions[i] = lay_.getSegment(i).getOffset();
      if (ABORT) break;
      ++i;
    }
  }


  private static boolean isFixed(final PathSegmentGroup sg)
  {
    return sg.isPlaced() || sg.isFixed();
  }


  /**
   * Orders entries by the value of sortCriterion at each key's index, read at compare time. A
   * changed value therefore needs an updateKey call before the queue reflects it, and equal values
   * compare as 0.
   */
  private PriorityQueue createQueue(final double[] sortCriterion, final PriorityQueue.HeapEntry[] indices)
  {
    final boolean ABORT = RouterBase.abortRequested;
    final PriorityQueue pq = new PriorityQueue(lay_.size(), new Comparator()
    {
      public int compare(final Object arg1, final Object arg2)
      {
        final int first = (Integer) arg1;
        final int second = (Integer) arg2;
        final double l1 = sortCriterion[first];
        final double l2 = sortCriterion[second];
        if (l1 < l2) {
          return -1;
        }
        if (l1 > l2) {
          return 1;
        }
        return 0;
      }
    });
    int i = 0;
    while (i < lay_.size()) {
      final PriorityQueue.HeapEntry entry = pq.insert(new Integer(i), lay_.getSegment(i));
      indices[i] = entry;
      if (ABORT) break;
      ++i;
    }
    return pq;
  }


  /**
   * The minima are the greedy candidate positions, the lowest that each group reaches with every
   * earlier group as low as possible.
   */
  private double[] collectMins(final Arrangement a)
  {
    final boolean ABORT = RouterBase.abortRequested;
    final double[] resMap = new double[lay_.size()];
    int i = 0;
    while (i < lay_.size()) {
      if (ABORT) return resMap;
      resMap[i] = a.candidates[i].getPosition();
      if (ABORT) break;
      ++i;
    }
    return resMap;
  }


  /**
   * Fills a zero array from the last index down. The last unpinned group starts from its upper
   * bound because its successor limit starts at Double.MAX_VALUE.
   */
  private double[] collectMaxes(final Arrangement a)
  {
    final double[] resMap = new double[lay_.size()];
    this.propagateMin(resMap, resMap.length - 1, a);
    return resMap;
  }


  /**
   * Walking down from start, each unpinned group gets the highest position below its successor's
   * value (less the gap from maxFor) and below its upper bound, snapped down when its candidate is
   * active. Pinned groups get their upper bound. The entry at start + 1 must already hold a valid
   * value when start is not the last index.
   */
  private void propagateMin(final double[] resMap, final int start, final Arrangement a)
  {
    final boolean ABORT = RouterBase.abortRequested;
    for (int i = start; i >= 0; --i) {
      final Candidate c = a.candidates[i];
      if (!c.isPinned()) {
        double succ = Double.MAX_VALUE;
        if (i < lay_.size() - 1) {
          succ = this.maxFor(i, resMap[i + 1], resMap, a);
        }
        succ = Math.min(succ, lay_.getSegment(i).getBounds().getHigh());
        if (c.isActive()) {
          succ = spacing.snapTo(succ, new Interval(-Double.MAX_VALUE, succ), flipped);
        }
        resMap[i] = succ;
      }
      else {
        resMap[i] = lay_.getSegment(i).getBounds().getHigh();
      }
      if (ABORT) break;
    }
  }


  /**
   * Mirror of propagateMin: walking up from start, each unpinned group gets the lowest position
   * above its predecessor's value (plus the gap from minFor) and its lower bound, snapped up when
   * its candidate is active.
   */
  private void propagateMax(final double[] resMap, final int start, final Arrangement a)
  {
    final boolean ABORT = RouterBase.abortRequested;
    for (int i = start; i < lay_.size(); ++i) {
      final Candidate c = a.candidates[i];
      if (!c.isPinned()) {
        double pred = -1.7976931348623157E308;
        if (i > 0) {
          pred = this.minFor(i, resMap[i - 1], resMap, a);
        }
        pred = Math.max(pred, lay_.getSegment(i).getBounds().getLow());
        if (c.isActive()) {
          pred = spacing.snapTo(pred, new Interval(pred, Double.MAX_VALUE), flipped);
        }
        resMap[i] = pred;
      }
      else {
        resMap[i] = lay_.getSegment(i).getBounds().getLow();
      }
      if (ABORT) break;
    }
  }


  /**
   * Only a constrained candidate is raised. It must stay the larger of the two gaps above each
   * earlier neighbour; for example, a neighbour at 14 with gaps 3 and 4 raises a minimum of 10 to
   * 18.
   */
  private double minFor(final int i, final double myMin, final double[] resMap, final Arrangement a)
  {
    final boolean ABORT = RouterBase.abortRequested;
    if (!a.candidates[i].isConstrained()) {
      return myMin;
    }
    double ret = myMin;
    final double myPos = this.positions[i];
    for (final Integer neighbor : (List<Integer>) this.identityMap.lowerNeighbors(i)) {
      final int id = neighbor;
      ret = Math.max(ret, resMap[id] + Math.max(myPos, this.positions[id]));
      if (ABORT) break;
    }
    return ret;
  }


  /**
   * Lowers myMax so that group i stays the larger of the two gaps below each later neighbour whose
   * own candidate is constrained; unconstrained neighbours impose nothing.
   */
  private double maxFor(final int i, final double myMax, final double[] resMap, final Arrangement a)
  {
    final boolean ABORT = RouterBase.abortRequested;
    double ret = myMax;
    final double myPos = this.positions[i];
    for (final Integer neighbor : (List<Integer>) this.identityMap.upperNeighbors(i)) {
      final int id = neighbor;
      if (!a.candidates[id].isConstrained()) {
        continue;
      }
      ret = Math.min(ret, resMap[id] - Math.max(myPos, this.positions[id]));
      if (ABORT) break;
    }
    return ret;
  }


  /**
   * Proposes a position for group i inside the free range that reaches left and right to the
   * nearest groups with no slack. The range is divided by conflict levels, so groups that conflict
   * are spread apart.
   */
  private double slackFor(final int i, final double[] minones, final double[] maxones, final double[] slack)
  {
    final boolean ABORT = RouterBase.abortRequested;
    double leftField = minones[i];
    int leftEnd = i;
    int left = i - 1;
    // When no zero-slack group lies to the left, the range starts at index 0 and its left end
    // counts as open.
    for (; left >= 0; --left) {
      leftField = minones[left];
      leftEnd = left;
      if (slack[left] <= EPSILON || ABORT) break;
    }
    final boolean leftTight = left == -1;

    double rightField = maxones[i];
    int rightEnd = i;
    int right = i + 1;
    for (; right < lay_.size(); ++right) {
      rightField = maxones[right];
      rightEnd = right;
      if (slack[right] <= EPSILON || ABORT) break;
    }
    final boolean rightTight = right == lay_.size();

    // Compute the levels of the nodes in the range, from left to right.
    final int[] levels = new int[lay_.size()];
    // For each edge at the node whose source lies inside the range, the level rises to one above
    // the source's level. Carrying the previous level forward keeps levels non-decreasing from
    // left to right.
    for (int level = leftEnd; level <= rightEnd; ++level) {
      for (EdgeCursor it = graphNodes[level].incidentEdges(); it.ok(); it.next()) {
        final Edge e = (Edge) it.current();
        final Node pred = e.getSource();
        final int id = nodeIndex.getIndex(pred);
        if (id < leftEnd) {
          continue;
        }
        levels[level] = Math.max(levels[level], levels[id] + 1);
        if (ABORT) break;
      }
      if (level > 0) {
        levels[level] = Math.max(levels[level], levels[level - 1]);
      }
      if (ABORT) break;
    }
    // Place the segment within the range according to its level.
    final int upperLevel = levels[rightEnd];
    final int lowerLevel = levels[i];
    double divisor = upperLevel;
    double factor = lowerLevel;
    if (this.compact) {
      divisor += (leftTight ? 0.5 : 0) + (rightTight ? 0.5 : 0);
      factor += (leftTight ? 0.5 : 0);
    }
    // With no levels and no open ends to count, the group goes to the middle of the range.
    if (divisor == 0.0) {
      return leftField + (rightField - leftField) / 2.0;
    }
    return leftField + (rightField - leftField) / divisor * factor;
  }


  /**
   * An active candidate snaps into [min, max] directly. Any other candidate is clamped to its
   * range, then to the neighbour gaps when they leave a non-empty interval, and finally snapped to
   * a grid step when a grid is used, the group is not pinned and findStepIndex finds a step.
   */
  private double clampPosition(final int i, final double toClamp, final double[] minMaxes, final double[] maxones, final Arrangement arrangement)
  {

    final Candidate c = arrangement.candidates[i];
    Interval bounds = new Interval(minMaxes[i], maxones[i]);
    if (c.isActive()) {
      return spacing.snapTo(toClamp, bounds, flipped);
    }
    double ret = bounds.clamp(toClamp);
    final double lowerBound = this.minFor(i, ret, minMaxes, arrangement);
    final double upperBound = this.maxFor(i, ret, maxones, arrangement);
    if (upperBound >= lowerBound) {
      bounds = new Interval(lowerBound, upperBound);
      ret = bounds.clamp(ret);
    }
    if (spacing != null && !c.isPinned()) {
      final int offset = spacing.findStepIndex(bounds, flipped, 2);
      if (offset >= 0) {
        ret = spacing.snapTo(ret, bounds, flipped, offset);
        return ret;
      }
    }
    return ret;
  }


  /**
   * A group with an edge uses that edge's configured distance; a group without one uses the
   * largest distance found in its path group.
   */
  private static double weightOf(final PathSegmentGroup sg, final LayoutContext context)
  {
    final PolylineRouter config = context.getConfig();
    return sg.getEdge() != null ? config.getSettings(sg.getEdge()).getDistance() : maxWeightOf(sg.getGroup(), context);
  }

  /**
   * Walks path groups depth-first with an explicit stack and returns the largest configured
   * distance among segments that have an edge. Segments without an edge push their own group
   * unless it is the group being scanned. A null group yields 0.
   */
  private static double maxWeightOf(final PathGroup group, final LayoutContext context)
  {
    final boolean ABORT = RouterBase.abortRequested;
    if (group == null) {
      return 0;
    }
    double sum = 0.0;
    final PolylineRouter config = context.getConfig();
    final List stack = new ArrayList();
    stack.add(group);
    while (!stack.isEmpty()) {
      final PathGroup g = (PathGroup) stack.remove(stack.size() - 1);
      PathGroup current = g;
      while (true) {
        final Iterator it = current.getSegments().iterator();
        while (it.hasNext()) {
          final PathSegmentGroup node = (PathSegmentGroup) it.next();
          if (node.getEdge() != null) {
            sum = Math.max(sum, config.getSettings(node.getEdge()).getDistance());
            if (!ABORT) {
              continue;
            }
          }
          final PathGroup parentGroup = node.getGroup();
          if (parentGroup != null) {
            current = parentGroup;
            if (ABORT) return sum;
            if (current == g) {
              continue;
            }
            stack.add(node.getGroup());
            if (ABORT) {
              return sum;
            }
          }
        }
        break;
      }
    }
    return sum;
  }


  /**
   * Pushes groups toward the bound their direction names. The first pass, from the last index
   * down, raises direction 1 groups toward their upper bound. The second pass, from the first
   * index up, lowers direction -1 groups toward their lower bound. Both passes keep each group the
   * larger of the two weights away from the neighbours they check.
   */
  public static void run(final SegmentChain c, final LayoutContext context)
  {
    final boolean ABORT = RouterBase.abortRequested;
    final boolean flipped = c.isFlipped();
    final Grid grid = context.getConfig().getGrid();
    final int n = c.size();
    int k;
    for (int i = n - 1; i >= 0; --i) {
      // Move groups with direction 1 towards their upper bound.
      final PathSegmentGroup segment = c.getSegment(i);
      int direction = segment.getDirection();
      if (direction == 1) {
        double bound = segment.getBounds().getHigh();
        final double weight = weightOf(segment, context);
        for (int j = i + 1; j < n; ++j) {
          final PathSegmentGroup toAvoid = c.getSegment(j);
          final double diff = Math.max(weight, weightOf(toAvoid, context));
          final double dist = segment.getSpan().gapTo(toAvoid.getSpan());
          // Only later groups whose spans touch exactly (gap 0) cap the bound. Example: upper
          // bound 50, weights 3 and 5, and a touching group at 40 give a bound of 35.
          if (dist == 0.0) {
            bound = Math.min(bound, c.getPosition(toAvoid) - diff);
          }
          if (ABORT) break;
        }
        final double cur = c.getPosition(segment);
        double dotAt;
        // With a grid, an unfixed group snaps to a step inside [cur, bound] when the grid fits
        // there and otherwise stays where it is.
        if (grid != null && !isFixed(segment)) {
          if (grid.fits(new Interval(cur, bound), flipped)) {
            dotAt = grid.snapTo(bound, new Interval(cur, bound), flipped);
          }
          else {
            dotAt = cur;
          }
        }
        else {
          dotAt = bound;
        }
        // The first pass only ever raises a position.
        if (dotAt > cur) {
          c.setPosition(segment, dotAt);
        }
      }
      if (ABORT) break;
    }
    // Now do the other side.
    for (k = 0; k < n; ++k) {
      final PathSegmentGroup segment = c.getSegment(k);
      if (segment.getDirection() == -1) {
        double bound = segment.getBounds().getLow();
        final double weight = weightOf(segment, context);
        for (int j = k - 1; j >= 0; --j) {
          final PathSegmentGroup toAvoid = c.getSegment(j);
          final double diff = Math.max(weight, weightOf(toAvoid, context));
          final double dist = segment.getSpan().gapTo(toAvoid.getSpan());
          // Unlike the first pass, any earlier group whose span gap is below the weight raises the
          // bound, to that group's position plus the weight.
          if (dist < diff) {
            bound = Math.max(bound, c.getPosition(toAvoid) + diff);
          }
          if (ABORT) break;
        }
        final double cur = c.getPosition(segment);
        double dotAt;
        if (grid != null && !isFixed(segment)) {
          if (grid.fits(new Interval(cur, bound), flipped)) {
            dotAt = grid.snapTo(bound, new Interval(cur, bound), flipped);
          }
          else {
            dotAt = cur;
          }
        }
        else {
          dotAt = bound;
        }
        // The second pass only ever lowers a position.
        if (dotAt < cur) {
          c.setPosition(segment, dotAt);
        }
      }
      if (ABORT) break;
    }
  }


  /**
   * Translates between indices in the evaluated order and chain indices; this class uses the real
   * order, so both directions return the argument.
   */
  class IdentityMap
  {
    public int forward(final int arg)
    {
      return arg;
    }


    public int backward(final int arg)
    {
      return arg;
    }


    public List lowerNeighbors(final int node)
    {
      return this.collectNeighbors(node, true);
    }


    public List upperNeighbors(final int node)
    {
      return this.collectNeighbors(node, false);
    }


    /**
     * Returns the chain indices of conflict-graph neighbours that come before (smaller) or after
     * the index in this map's order. The result is an unmodifiable list, or the shared empty list
     * when there are none.
     */
    private List collectNeighbors(final int pos, final boolean smaller)
    {
      final boolean ABORT = RouterBase.abortRequested;
      List ret = null;
      final int node = forward(pos);
      for (EdgeCursor it = NodePlacer.this.graphNodes[node].edges(); it.ok(); it.next()) {
        final Edge e = (Edge) it.current();
        if (ABORT) break;
        final Node neighbor = (e.getSource() != NodePlacer.this.graphNodes[node]) ? e.getSource() : e.getTarget();
        final int neighborIdx = NodePlacer.this.nodeIndex.getIndex(neighbor);
        final int floorIdx = this.backward(neighborIdx);
        if ((smaller && floorIdx < pos) || (!smaller && floorIdx > pos)) {
          if (ret == null) {
            ret = new ArrayList(5);
          }
          ret.add(new Integer(neighborIdx));
        }
      }
      if (ret == null) {
        return Collections.EMPTY_LIST;
      }
      return Collections.unmodifiableList(ret);
    }
  }


  /**
   * Describes the order with the group at fr removed and reinserted at to. Example: SwapMap(5, 2)
   * sends index 2 to group 5 and indices 3, 4, 5 to groups 2, 3, 4; backward sends group 5 to 2
   * and groups 2, 3, 4 to 3, 4, 5.
   */
  class SwapMap extends IdentityMap
  {
    private final int[] forwardMap;
    private final int[] backwardMap;


    SwapMap(final int fr, final int to)
    {
      final boolean ABORT = RouterBase.abortRequested;
      final boolean back = fr > to;
      this.forwardMap = new int[NodePlacer.this.lay_.size()];
      this.backwardMap = new int[NodePlacer.this.lay_.size()];
      for (int j = 0; j < NodePlacer.this.lay_.size(); ++j) {
        // Indices outside the range between fr and to keep their place.
        if ((j < fr && j < to) || (j > fr && j > to)) {
          this.forwardMap[j] = j;
          this.backwardMap[j] = j;
        }
        else if (j != fr && j != to) {
          this.forwardMap[j] = (back ? (j - 1) : (j + 1));
          this.backwardMap[j] = (back ? (j + 1) : (j - 1));
        }
        if (ABORT) break;
      }
      this.forwardMap[fr] = (back ? (fr - 1) : (fr + 1));
      this.backwardMap[fr] = to;
      this.forwardMap[to] = fr;
      this.backwardMap[to] = (back ? (to + 1) : (to - 1));
    }


    public int forward(final int arg)
    {
      return this.forwardMap[arg];
    }


    public int backward(final int arg)
    {
      return this.backwardMap[arg];
    }
  }


  /**
   * Result of placing one group: a position, a bit set of flags and a cost derived from those
   * flags.
   */
  static class Candidate
  {
    static final byte BLOCKED = 32;
    static final byte PINNED = 1;
    static final byte LOWER_BOUND = 2;
    static final byte UPPER_BOUND = 4;
    static final byte CONSTRAINED = 8;
    static final byte ACTIVE = 16;
    private final double position;
    private final byte flags;
    private final int cost;
    private final boolean shifted;


    Candidate(final double position, final byte flags, final boolean shifted)
    {
      this.position = position;
      this.flags = flags;
      // The cost ranks outcomes: blocked -1000, active 16, constrained 15, upper bound 10,
      // anything else 0. Higher totals are better in isBetterThan.
      this.cost = (this.isBlocked() ? -1000 : (this.isActive() ? 16 : (this.isConstrained() ? 15 : (this.isUpperBound() ? 10 : 0))));
      this.shifted = shifted;
    }


    public boolean isBlocked()
    {
      return (this.flags & BLOCKED) != 0x0;
    }


    public boolean isPinned()
    {
      return (this.flags & PINNED) != 0x0;
    }


    public boolean isLowerBound()
    {
      return (this.flags & LOWER_BOUND) != 0x0;
    }


    public boolean isUpperBound()
    {
      return (this.flags & UPPER_BOUND) != 0x0;
    }


    public boolean isConstrained()
    {
      return (this.flags & CONSTRAINED) != 0x0;
    }


    public boolean isActive()
    {
      return (this.flags & ACTIVE) != 0x0;
    }


    public int getCost()
    {
      return this.cost;
    }


    public boolean isShifted()
    {
      return this.shifted;
    }


    public double getPosition()
    {
      return this.position;
    }
  }


  /**
   * A segment group together with the alternative positions it may be moved to; -1 marks a missing alternative.
   */
  static class Span
  {
    /**
     * index is the group the span belongs to, upper is a target index for that group, and
     * lowerStart and lowerEnd describe moving the group at lowerStart to lowerEnd.
     */
    int index;
    int upper;
    int lowerStart;
    int lowerEnd;


    Span(final int index, final int upper, final int lowerStart, final int lowerEnd)
    {
      this.index = index;
      this.upper = upper;
      this.lowerStart = lowerStart;
      this.lowerEnd = lowerEnd;
    }


    boolean hasMove()
    {
      return this.upper != -1 || this.lowerEnd != -1;
    }
  }


  /**
   * The candidates computed for all segment groups, with their status, total cost and the spans that could move.
   */
  static class Arrangement
  {
    final ArrayList spans;
    final Candidate[] candidates;
    int cost;
    int status;
    boolean blocked;


    Arrangement(final Candidate[] nodeCosts, final int status, final int cost, final boolean blocked, final ArrayList spans)
    {
      this.candidates = nodeCosts;
      this.cost = cost;
      this.blocked = blocked;
      this.spans = spans;
      this.status = status;
    }


    /**
     * Ranks by spacing status first, then by higher total cost, and finally prefers fewer spans,
     * so a tie on all three returns false.
     */
    public boolean isBetterThan(final Arrangement rhs)
    {
      if (this.status > rhs.status) {
        return true;
      }
      if (this.status < rhs.status) {
        return false;
      }
      if (this.cost > rhs.cost) {
        return true;
      }
      if (this.cost < rhs.cost) {
        return false;
      }
      return this.spans.size() < rhs.spans.size();
    }


    /**
     * True when at least one span offers a move; optimize's loop depends on this.
     */
    public boolean hasMovingSpan()
    {
      final boolean ABORT = RouterBase.abortRequested;
      int i = 0;
      while (i < spans.size()) {
        final boolean hasMove = ((Span) spans.get(i)).hasMove();
        if (ABORT) return hasMove;
        if (hasMove) {
          return true;
        }
        ++i;
        if (ABORT) break;
      }
      return false;
    }


    public boolean hasBlocked()
    {
      return this.blocked;
    }
  }

}
