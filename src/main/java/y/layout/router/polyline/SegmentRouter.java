/*
 * Lays out the parallel segments of edge paths. Each edge's track is made of path segments, and
 * these are grouped into chains of segments that lie close together. Each chain is then ordered,
 * bundled and spaced, and finally each listed edge's path is written back to the graph. route
 * drives this in up to two passes: the first may merge neighboring segments of a chain by
 * rerouting tracks through assignTracks, after which the chains are rebuilt and sorted again. The
 * segmentGroups map links each segment to its chain during a pass; partitionSegments and
 * groupBundles fill it and computeRange reads it. setContext must precede route, since the graph,
 * the edge settings and the deadline all come from the context.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import app.cursor.ArraySorter2;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.ListCell;
import y.graph.NodeIterator;
import app.layout.LayoutGraph;
import app.layout.PortSide;
import graph.algorithms.Deadline;

/**
 * Holds per-run state, the context and the segment-to-chain map, which reset discards.
 */
public class SegmentRouter {
    /**
     * Orders segments by the low end of their span; it holds no state, so one static instance
     * serves every partitionSegments call.
     */
    private static final SegmentComparator segmentComparator = new SegmentComparator();

    /**
     * Position threshold for areClose: two segments of a chain are close only when their positions
     * differ by less than 1.
     */
    static final int ONE = 1;
    private LayoutContext context;
    /**
     * Maps each PathSegmentGroup to its SegmentChain, including the merged bundle heads added by
     * groupBundles. It is cleared at the start of every pass, and computeRange returns null for
     * neighbors that are missing from it.
     */
    private HashMap segmentGroups = new HashMap();

    /**
     * Must be called before route, because getGraph, updateWeights, overlaps and totalWeight all
     * read through this context.
     */
    public void setContext(final LayoutContext context) {
        this.context = context;
    }

    /**
     * Drops the chain map and the context; route cannot run again until setContext supplies a new
     * context, since getGraph dereferences it.
     */
    public void reset() {
        this.segmentGroups.clear();
        this.context = null;
    }

    protected LayoutContext getContext() {
        return this.context;
    }

    private LayoutGraph getGraph() {
        return this.context.getGraph();
    }

    /**
     * Sets the path of each edge in edges from its track in pathInfos, and records in pathInfos
     * whether segments were merged. Chains are built from all edges of the graph, not only the
     * listed ones. On a graph without nodes it returns at once, leaving paths and the dirty flag
     * untouched.
     */
    public void route(final EdgeList edges, final PathInfoMap pathInfos) {
        // Holds the chains of the latest pass; the do-while runs at least once, so it is set
        // before splitBundles uses it.
        Config node = null;
        boolean dirty = false;
        final LayoutGraph graph = this.getGraph();
        if (graph.nodeCount() == 0) {
            return;
        }
        // One deadline covers the whole run; sortChains reads it again so it can fall back to
        // plain alignment per chain.
        final Deadline timelimit = Deadline.getOrDefault(graph);
        int pass = 0;
        // at most two passes: a second one only runs after segments were merged
        do {
            // Entries from the previous pass would point at chains that are rebuilt below.
            this.segmentGroups.clear();
            node = this.collectChains(pathInfos);
            this.updateWeights(node);
            final Comparator comp = this.createComparator(node, pathInfos, this.context);
            this.sortChains(node, comp);
            // Once time is up, the sorted chains of this pass are kept and merging is skipped.
            if (timelimit.isExpired()) {
                this.resetBundles(node);
                break;
            }
            // Merging is tried only while dirty is false, which means only in the first pass. A
            // second pass happens only when the first one merged something, and it just rebuilds
            // and resorts the chains over the changed tracks.
            if (!dirty) {
                dirty = this.mergeChains(node, pathInfos);
                // Nothing was merged, so the first pass result is final and there is no second
                // pass.
                if (!dirty) {
                    this.resetBundles(node);
                    break;
                }
            }
            // Clears the windows set while bundling, before the next pass rebuilds the chains or
            // before splitBundles runs.
            this.resetBundles(node);
            ++pass;
        } while (pass < 2);
        // Gives every unplaced segment its chain position and replaces each bundle head by its
        // member segments.
        this.splitBundles(node);
        final EdgeCursor cursor = edges.cursor();
        while (cursor.ok()) {
            final Edge edge = cursor.edge();
            // Only edges in the given list are updated; each gets the path held by its info after
            // merging and placement.
            graph.setPath(edge, pathInfos.getOrCreateInfo(edge).getTrack());
            cursor.next();
        }
        // True only when mergeChains changed at least one track in this run.
        pathInfos.setDirty(dirty);
    }

    /**
     * Clears the window of each segment currently listed in each chain, including the bundle heads
     * that groupBundles put in place of their members.
     */
    private void resetBundles(final Config chains) {
        ListCell cell = chains.firstCell();
        while (cell != null) {
            SegmentChain chain = (SegmentChain) cell.getValue();
            for (final Object elem : chain.getSegments()) {
                final PathSegmentGroup group = (PathSegmentGroup) elem;
                group.setWindow(null);
            }
            cell = cell.next();
        }
    }

    /**
     * Uses |= rather than ||, so every chain is visited even after an earlier chain has already
     * merged something.
     */
    private boolean mergeChains(final Config chains, final PathInfoMap pathInfos) {
        boolean dirty = false;
        ListCell cell = chains.firstCell();
        while (cell != null) {
            dirty |= this.mergeSegments((SegmentChain) cell.getValue(), pathInfos);
            cell = cell.next();
        }
        return dirty;
    }

    /**
     * Walks neighboring pairs in the chain's sorted order. When two segments outside a common
     * group sit at almost the same position and their free ranges along their tracks overlap only
     * partly, one of them is rerouted; returns true if any pair was rerouted. prev advances to
     * each segment whether or not it was merged.
     */
    private boolean mergeSegments(final SegmentChain chain, final PathInfoMap pathInfos) {
        boolean dirty = false;
        final List segments = chain.getSegments();
        PathSegmentGroup prev = null;
        int i = 0;
        while (i < segments.size()) {
            final PathSegmentGroup segment = (PathSegmentGroup) segments.get(i);
            // A pair qualifies when at least one side is not fixed, neither has a window, they do
            // not share a group, and their chain positions differ by less than ONE.
            final boolean mergeable = prev != null && (!prev.isFixed() || !segment.isFixed()) && prev.getWindow() == null && segment.getWindow() == null && differentBundles(prev, segment) && areClose(prev, segment, chain);
            if (mergeable) {
                final EdgeSegment track1 = this.trackOf(prev, pathInfos);
                final EdgeSegment track2 = this.trackOf(segment, pathInfos);
                // Each range runs from the position of the track's previous segment to that of its
                // next one, or to the segment's own interval ends at a track end; it is null when
                // a neighbor has no chain.
                final Interval span1 = this.computeRange(prev, track1);
                final Interval span2 = this.computeRange(segment, track2);
                if (span1 != null && span2 != null && span1.gapTo(span2) == 0.0) {
                    final Interval intersection = Interval.intersection(span1, span2);
                    // The intersection is shorter than both ranges only when neither range lies
                    // inside the other. For example, [0,10] and [6,20] intersect in [6,10], whose
                    // length 4 is below both 10 and 14, so the pair passes.
                    if (intersection.length() < span1.length() && intersection.length() < span2.length()) {
                        // left is true when prev's range starts lower; segment2 is then the
                        // lower-starting one and segment3 the other, so with [0,10] and [6,20]
                        // segment2 is prev.
                        final boolean left = span1.getLow() < span2.getLow();
                        final PathSegmentGroup segment2 = left ? prev : segment;
                        final PathSegmentGroup segment3 = left ? segment : prev;
                        // The candidate range for segment2 is its stretch below the intersection,
                        // and the one for segment3 is its stretch above it. Either is null when a
                        // fixed range leaves no room, which makes canExtend fail.
                        final Interval intersectLeft = intersectRight(intersection, segment2);
                        final Interval intersectRight = intersectLeft(intersection, segment3);
                        // These flags choose which track neighbor canExtend inspects (index minus
                        // 1 when true, plus 1 when false) and later which neighbor becomes the
                        // target. The first is true for a non-terminal segment2, the second for a
                        // terminal segment3.
                        final boolean segment1mayMove = !this.isTerminal(segment2);
                        final boolean segment2mayMove2 = this.isTerminal(segment3);
                        final boolean m1 = this.canExtend(segment2, intersectLeft, segment1mayMove, pathInfos);
                        final boolean m2 = this.canExtend(segment3, intersectRight, segment2mayMove2, pathInfos);
                        // At least one side must be extendable; when both are, the side with the
                        // longer candidate range wins, and ties go to segment2.
                        if (m1 || m2) {
                            boolean sideA = m1;
                            if (m1 && m2) {
                                final double length1 = intersectLeft.length();
                                final double length2 = intersectRight.length();
                                sideA = length1 >= length2;
                            }
                            EdgeSegment track3;
                            // track3 is the track of the chosen source. With sideA and left both
                            // true, the source is prev and the track is track1; flipping exactly
                            // one of the two flags switches to segment and track2.
                            if (sideA ^ left) {
                                track3 = track2;
                            } else {
                                track3 = track1;
                            }
                            final PathSegmentGroup source = sideA ? segment2 : segment3;
                            final boolean sourceIsLeaf = this.isTerminal(source);
                            // The target is the source's neighbor on its track, on the same side
                            // that canExtend checked for it.
                            final PathSegmentGroup target = track3.getSegment((sideA ? segment1mayMove : segment2mayMove2) ? (source.getIndex() - 1) : (source.getIndex() + 1));
                            final boolean targetIsLeaf = this.isTerminal(target);
                            final Interval range = sideA ? intersectLeft : intersectRight;
                            // These XOR chains derive the mast flags passed to assignTracks. For
                            // example, a non-terminal source on side A with a terminal target
                            // gives sourceIsSlave true, sourceIsMast false and targetIsMast true.
                            final boolean sourceIsSlave = sideA ^ sourceIsLeaf;
                            final boolean sourceIsMast = sourceIsSlave ^ targetIsLeaf;
                            final boolean targetIsMast = sourceIsSlave;
                            this.assignTracks(source, target, sourceIsMast, targetIsMast, range, intersection, pathInfos);
                            dirty = true;
                        }
                    }
                }
            }
            prev = segment;
            ++i;
        }
        return dirty;
    }

    /**
     * Returns the stretch of segment1 above the intersection, from the intersection's high end to
     * the segment's interval high. For a segment with a fixed range it returns the overlapRange of
     * that range and the intersection, but only if the fixed range starts above the intersection;
     * otherwise it returns null.
     */
    private static Interval intersectLeft(final Interval intersection, final PathSegmentGroup segment1) {
        Interval intersectLeft = null;
        if (segment1.getFixedRange() == null) {
            intersectLeft = new Interval(intersection.getHigh(), segment1.getInterval().getHigh());
        } else if (intersection.getHigh() < segment1.getFixedRange().getLow()) {
            intersectLeft = Interval.overlapRange(segment1.getFixedRange(), intersection);
        }
        return intersectLeft;
    }

    /**
     * Mirrors intersectLeft below the intersection: it returns the stretch from the segment's
     * interval low to the intersection's low end. With a fixed range it returns the overlapRange
     * only when that range ends below the intersection; otherwise it returns null.
     */
    private static Interval intersectRight(final Interval intersection, final PathSegmentGroup segment2) {
        Interval intersectRight = null;
        if (segment2.getFixedRange() == null) {
            intersectRight = new Interval(segment2.getInterval().getLow(), intersection.getLow());
        } else if (segment2.getFixedRange().getHigh() < intersection.getLow()) {
            intersectRight = Interval.overlapRange(segment2.getFixedRange(), intersection);
        }
        return intersectRight;
    }

    /**
     * The test is strictly less than ONE, so positions 3.0 and 4.0 are not close while 3.0 and 3.5
     * are.
     */
    private static boolean areClose(final PathSegmentGroup s0, final PathSegmentGroup s1, final SegmentChain chain) {
        return Math.abs(chain.positionOf(s0) - chain.positionOf(s1)) < ONE;
    }

    /**
     * Two ungrouped segments count as different bundles; only sharing the same non-null group
     * rules a pair out.
     */
    private static boolean differentBundles(final PathSegmentGroup s0, final PathSegmentGroup s1) {
        return s0.getGroup() == null || s0.getGroup() != s1.getGroup();
    }

    /**
     * Calls replace on the source's track with a new stub and bend built from source and target,
     * and pins the fixed ranges of source and target to a single point. When the lower-indexed of
     * the two belongs to a group, the same rewrite is applied to every edge of that group, and the
     * new stubs and bends are gathered into two new PathGroups.
     */
    private void assignTracks(final PathSegmentGroup source, final PathSegmentGroup target, final boolean sourceMast, final boolean targetMast, final Interval range, final Interval intersection, final PathInfoMap pathInfos) {
        final int sourceIndex = source.getIndex();
        final int targetIndex = target.getIndex();
        // The group of whichever segment comes first on the track decides whether one edge or a
        // whole group is rerouted.
        PathGroup mast = sourceIndex < targetIndex ? source.getGroup() : target.getGroup();
        if (mast == null) {
            final EdgeSegment track = pathInfos.getOrCreateInfo(source.getEdge());
            final PathSegmentGroup head = this.createStub(source, target, sourceMast, range);
            final PathSegmentGroup tail = this.createBend(source, target, targetMast, range, intersection);
            final Interval fixedRange1 = source.getFixedRange();
            if (fixedRange1 != null) {
                // Collapses the fixed range to one end. For example, [3,7] becomes [3,3] when
                // exactly one of targetMast and isTerminal(source) holds, and [7,7] otherwise.
                final double low = (targetMast ^ this.isTerminal(source)) ? fixedRange1.getLow() : fixedRange1.getHigh();
                source.setFixedRange(new Interval(low, low));
            }
            final Interval fixedRange2 = target.getFixedRange();
            if (fixedRange2 != null) {
                // The target's fixed range collapses to its high end when the source is mast, and
                // to its low end otherwise.
                final double low2 = sourceMast ? fixedRange2.getHigh() : fixedRange2.getLow();
                target.setFixedRange(new Interval(low2, low2));
            }
            track.replace(head, tail);
        } else {
            // stub gets the shared range as its window; bend's window is filled in after the loop,
            // once all tail spans are known.
            final List segments = new ArrayList(mast.getSegments().size());
            final PathGroup stub = new PathGroup(range, segments);
            final ArrayList tails = new ArrayList(mast.getSegments().size());
            final PathGroup bend = new PathGroup(null, tails);
            // These start as an empty hull so that the first tail span sets both bounds; if no
            // edge qualifies, they keep these extreme values.
            double low3 = Double.MAX_VALUE;
            double high2 = -1.7976931348623157E308;
            for (final Object elem : mast.getSegments()) {
                final PathSegmentGroup segment = (PathSegmentGroup) elem;
                final EdgeSegment track2 = pathInfos.getOrCreateInfo(segment.getEdge());
                final PathSegmentGroup source2 = track2.getSegment(sourceIndex);
                final PathSegmentGroup target2 = track2.getSegment(targetIndex);
                // Group edges whose track lacks a segment at either index are left as they are.
                if (source2 != null && target2 != null) {
                    final PathSegmentGroup head2 = this.createStub(source2, target2, sourceMast, range);
                    head2.updateWindow(stub);
                    segments.add(head2);
                    final PathSegmentGroup tail2 = this.createBend(source2, target2, targetMast, range, intersection);
                    tails.add(tail2);
                    low3 = Math.min(low3, tail2.getSpan().getLow());
                    high2 = Math.max(high2, tail2.getSpan().getHigh());
                    final Interval fixedRange3 = source2.getFixedRange();
                    if (fixedRange3 != null) {
                        final double low4 = (targetMast ^ this.isTerminal(source2)) ? fixedRange3.getLow() : fixedRange3.getHigh();
                        source2.setFixedRange(new Interval(low4, low4));
                    }
                    final Interval fixedRange4 = target2.getFixedRange();
                    if (fixedRange4 != null) {
                        final double low5 = sourceMast ? fixedRange4.getHigh() : fixedRange4.getLow();
                        target2.setFixedRange(new Interval(low5, low5));
                    }
                    track2.replace(head2, tail2);
                }
            }
            // stub is merged once all heads are added. bend gets the hull of the tail spans as its
            // window before updateWindow is called on each tail and bend is merged.
            stub.merge();
            bend.setWindow(new Interval(low3, high2));
            for (int i = 0; i < tails.size(); ++i) {
                ((PathSegmentGroup) tails.get(i)).updateWindow(bend);
            }
            bend.merge();
        }
    }

    /**
     * The bend takes the source's edge and side, the target's interval shrunk by 1 at both ends
     * (so [10,30] becomes [11,29]), the intersection, and the union of range and intersection. Its
     * index is the source's index when targetMast is true, else two past it.
     */
    private PathSegmentGroup createBend(final PathSegmentGroup source, final PathSegmentGroup target, final boolean targetMast, final Interval range, final Interval intersection) {
        final Interval span = new Interval(target.getInterval().getLow() + 1.0, target.getInterval().getHigh() - 1.0);
        return new PathSegmentGroup(source.getEdge(), targetMast ? source.getIndex() : (source.getIndex() + 2), source.getSide(), span, intersection, Interval.union(range, intersection), null);
    }

    /**
     * The stub sits one index past the source, with the target's side and the candidate range. Its
     * second interval is a single point at the target interval's low end when sourceMast is true,
     * else at its high end.
     */
    private PathSegmentGroup createStub(final PathSegmentGroup source, final PathSegmentGroup target, final boolean sourceMast, final Interval range) {
        final Interval span = sourceMast ? new Interval(target.getInterval().getLow(), target.getInterval().getLow()) : new Interval(target.getInterval().getHigh(), target.getInterval().getHigh());
        return new PathSegmentGroup(source.getEdge(), source.getIndex() + 1, target.getSide(), range, span, target.getInterval(), null);
    }

    /**
     * Returns true when the segment may be extended over range, which always holds for an
     * ungrouped segment with a non-null range. For a grouped segment, the neighbor index must not
     * be negative, every member's track must have a segment at that index, and all those neighbors
     * must share one PortSide. A null range gives false.
     */
    private boolean canExtend(final PathSegmentGroup segment, final Interval range, final boolean atLow, final PathInfoMap pathInfos) {
        if (range == null) {
            return false;
        }
        if (segment.getGroup() == null) {
            return true;
        }
        PortSide side = null;
        // atLow selects the previous segment (index minus 1); otherwise the next one is checked.
        final int index = (atLow) ? (segment.getIndex() - 1) : (segment.getIndex() + 1);
        if (index < 0) {
            return false;
        }
        final Iterator iterator = segment.getGroup().getSegments().iterator();
        while (iterator.hasNext()) {
            final EdgeSegment track = pathInfos.getOrCreateInfo(((PathSegmentGroup) iterator.next()).getEdge());
            if (track.getSegmentCount() <= index) {
                return false;
            }
            final PortSide s = track.getSegment(index).getSide();
            if (side == null) {
                side = s;
            } else if (!side.equals(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A segment without an edge is resolved through the first member of its group, recursively,
     * until a segment with an edge is found.
     */
    private EdgeSegment trackOf(final PathSegmentGroup segment, final PathInfoMap pathInfos) {
        if (segment.getEdge() == null) {
            return this.trackOf((PathSegmentGroup) segment.getGroup().getSegments().get(0), pathInfos);
        }
        return pathInfos.getOrCreateInfo(segment.getEdge());
    }

    /**
     * LEFT and RIGHT count as terminal sides; any other side, or null, does not.
     */
    private boolean isTerminal(final PathSegmentGroup segment) {
        return segment.getSide() == PortSide.LEFT || segment.getSide() == PortSide.RIGHT;
    }

    /**
     * The left end at the track's first segment is the segment's own interval low if it is
     * terminal, else its interval high; otherwise it is the position of the previous segment. The
     * right end mirrors this with the next segment. The result is null when a neighbor is not
     * registered in segmentGroups.
     */
    private Interval computeRange(final PathSegmentGroup segment, final EdgeSegment track) {
        final int index = segment.getIndex();
        double leftPos;
        if (index == 0) {
            if (this.isTerminal(segment)) {
                leftPos = segment.getInterval().getLow();
            } else {
                leftPos = segment.getInterval().getHigh();
            }
        }
        else {
            // A neighbor is replaced by the merged head of its window, or failing that of its
            // group, before the chain lookup.
            PathSegmentGroup neighbor = track.getSegment(index - 1);
            if (neighbor.getWindow() != null) {
                neighbor = neighbor.getWindow().getMerged();
            } else if (neighbor.getGroup() != null) {
                neighbor = neighbor.getGroup().getMerged();
            }
            final SegmentChain chain = (SegmentChain) this.segmentGroups.get(neighbor);
            if (chain == null) {
                return null;
            }
            // For a fixed chain the neighbor's own position is used; otherwise the position the
            // chain holds for it is used.
            if (chain.isFixed()) {
                leftPos = neighbor.getPosition();
            } else {
                leftPos = chain.positionOf(neighbor);
            }
        }
        double rightPos;
        // Applies the same choice at the track's last segment with the interval ends swapped: high
        // if terminal, else low.
        if (index == track.getSegmentCount() - 1) {
            if (this.isTerminal(segment)) {
                rightPos = segment.getInterval().getHigh();
            } else {
                rightPos = segment.getInterval().getLow();
            }
        }
        else {
            PathSegmentGroup neighbor = track.getSegment(index + 1);
            if (neighbor.getWindow() != null) {
                neighbor = neighbor.getWindow().getMerged();
            } else if (neighbor.getGroup() != null) {
                neighbor = neighbor.getGroup().getMerged();
            }
            final SegmentChain chain = (SegmentChain) this.segmentGroups.get(neighbor);
            if (chain == null) {
                return null;
            }
            if (chain.isFixed()) {
                rightPos = neighbor.getPosition();
            } else {
                rightPos = chain.positionOf(neighbor);
            }
        }
        return new Interval(leftPos, rightPos);
    }

    /**
     * Sets each listed segment's offset to the distance setting of its edge; this runs in every
     * pass.
     */
    private void updateWeights(final Config chains) {
        ListCell cell = chains.firstCell();
        while (cell != null) {
            final List segments = ((SegmentChain) cell.getValue()).getSegments();
            for (int i = 0; i < segments.size(); ++i) {
                final PathSegmentGroup segment = (PathSegmentGroup) segments.get(i);
                segment.setOffset(this.context.getConfig().getSettings(segment.getEdge()).getDistance());
            }
            cell = cell.next();
        }
    }

    /**
     * Protected hook for another ordering; the default is an EdgeOrderComparator over the chains,
     * the path infos and the context.
     */
    protected Comparator createComparator(final Config chains, final PathInfoMap pathInfos, final LayoutContext context) {
        return new EdgeOrderComparator(chains, pathInfos, context);
    }

    /**
     * Two segments conflict when their intervals overlap and their spans lie closer than the
     * larger distance setting of the two edges. With distances 5 and 8 the limit is 8, so spans 6
     * apart still conflict.
     */
    private boolean overlaps(final PathSegmentGroup s1, final PathSegmentGroup s2) {
        final PolylineRouter config = this.context.getConfig();
        final double minGap = Math.max(config.getSettings(s1.getEdge()).getDistance(), config.getSettings(s2.getEdge()).getDistance());
        return s1.getInterval().overlaps(s2.getInterval()) && s1.getSpan().gapTo(s2.getSpan()) < minGap;
    }

    /**
     * Sorts input in place, then sweeps it in order of span low while keeping a list of open
     * chains. Each segment joins the one open chain it conflicts with, opens a new chain if there
     * is none, or seeds a new chain that absorbs all conflicting open chains when there are
     * several. Every segment ends in exactly one chain and is registered in segmentGroups; a chain
     * is fixed only when all its segments are fixed.
     */
    private Config partitionSegments(final List input) {
        Collections.sort(input, segmentComparator);
        final Config others = new Config();
        final Config partition = new Config();
        for (final Object aIt : input) {
            final PathSegmentGroup c = (PathSegmentGroup) aIt;
            final double cLow = c.getSpan().getLow();
            // chains that end before this segment starts are finished
            ListCell interval = partition.firstCell();
            while (interval != null) {
                final SegmentChain chain = (SegmentChain) interval.getValue();
                final double weight = this.totalWeight(chain);
                // A chain stays open until a segment starts past its range high plus the largest
                // distance of its edges. With high 40 and distance 10, a segment starting at 55
                // closes it and one starting at 50 does not.
                final double sHigh = chain.getRange().getHigh() + weight;
                final int compare = sHigh < cLow ? -1 : (sHigh == cLow ? 0 : 1);
                if (compare < 0) {
                    final ListCell lastCell = interval;
                    // The next cell is read before the current one is detached and moved to
                    // others.
                    interval = interval.next();
                    others.add(partition.detach(lastCell));
                    continue;
                }
                interval = interval.next();
            }
            ListCell firstK = null;
            SegmentChain newChain = null;
            ListCell cell = partition.firstCell();
            while (cell != null) {
                final boolean overlap = this.chainContains((SegmentChain) cell.getValue(), c);
                if (overlap) {
                    // The first conflicting chain is only remembered; it is detached only if a
                    // second conflicting chain turns up.
                    if (firstK == null) {
                        firstK = cell;
                        cell = cell.next();
                        continue;
                    }
                    final ListCell nextCell = cell.next();
                    if (newChain == null) {
                        newChain = new SegmentChain(c);
                        newChain.addChain((SegmentChain) partition.detach(firstK));
                    }
                    newChain.addChain((SegmentChain) partition.detach(cell));
                    cell = nextCell;
                    continue;
                }
                cell = cell.next();
            }
            // With no conflict a new chain is opened, with one conflict the segment joins that
            // chain, and with several the merged newChain goes back into the open list.
            if (firstK == null) {
                partition.add(new SegmentChain(c));
            }
            else if (newChain == null) {
                ((SegmentChain) firstK.getValue()).addSegment(c);
            }
            else {
                partition.add(newChain);
            }
        }
        // Chains still open at the end join the closed ones, so the result holds all chains.
        others.appendAll(partition);
        for (final Object aIt2 : others) {
            final SegmentChain chain = (SegmentChain) aIt2;
            boolean isFixed = true;
            final Iterator dIt = chain.getSegments().iterator();
            while (dIt.hasNext()) {
                final PathSegmentGroup d = (PathSegmentGroup) dIt.next();
                this.segmentGroups.put(d, chain);
                isFixed &= d.isFixed();
            }
            chain.setFixed(isFixed);
        }
        return others;
    }

    /**
     * Returns the largest distance setting among the chain's edges, not their sum; it is 0.0 for
     * an empty chain.
     */
    private double totalWeight(final SegmentChain chain) {
        double weight = 0.0;
        for (final Object aIt : chain.getSegments()) {
            final PathSegmentGroup s = (PathSegmentGroup) aIt;
            weight = Math.max(weight, this.context.getConfig().getSettings(s.getEdge()).getDistance());
        }
        return weight;
    }

    /**
     * Returns true as soon as any member conflicts with s under overlaps.
     */
    private boolean chainContains(final SegmentChain chain, final PathSegmentGroup s) {
        for (final Object aIt : chain.getSegments()) {
            final PathSegmentGroup sCmp = (PathSegmentGroup) aIt;
            if (this.overlaps(s, sCmp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers every segment of every graph edge and partitions reversed and ordinary segments
     * separately, so the two kinds never share a chain; ordinary chains come first in the result.
     */
    private Config collectChains(final PathInfoMap pathInfos) {
        final List usualSegments = new ArrayList();
        final List specialSegments = new ArrayList();
        EdgeCursor cursor = getGraph().edges();
        while (cursor.ok()) {
            final EdgeSegment info = pathInfos.getOrCreateInfo(cursor.edge());
            if (info != null) {
                for (int i = 0; i < info.getSegmentCount(); ++i) {
                    final PathSegmentGroup s = info.getSegment(i);
                    if (s.isReversed()) {
                        specialSegments.add(s);
                    }
                    else {
                        usualSegments.add(s);
                    }
                }
            }
            cursor.next();
        }
        final Config others = this.partitionSegments(usualSegments);
        final Config special = this.partitionSegments(specialSegments);
        others.appendAll(special);
        return others;
    }

    /**
     * Consistency check: throws a RuntimeException when a segment appears in two chains or when a
     * segment of an edge's track is in no chain.
     */
    private void verifySegments(final Config partition, final PathInfoMap pathInfos) {
        final HashSet registered = new HashSet();
        final NodeIterator cIt = partition.cursor();
        while (cIt.ok()) {
            for (final Object aIt : ((SegmentChain) cIt.current()).getSegments()) {
                final PathSegmentGroup s = (PathSegmentGroup) aIt;
                if (!registered.add(s)) {
                    throw new RuntimeException(new StringBuffer().append("segment registered twice ").append(s.getEdge()).append(" ").append(s.getIndex()).append(" ").append(s.isReversed()).toString());
                }
            }
            cIt.next();
        }
        for (EdgeCursor eIt = this.getGraph().edges(); eIt.ok(); eIt.next()) {
            final EdgeSegment info = pathInfos.getOrCreateInfo(eIt.edge());
            if (info == null) {
                continue;
            }
            for (int i = 0; i < info.getSegmentCount(); ++i) {
                final PathSegmentGroup s = info.getSegment(i);
                if (!registered.contains(s)) {
                    throw new RuntimeException(new StringBuffer().append("segment not in channel ").append(s.getEdge()).append(" ").append(s.getIndex()).append(" ").append(s.isReversed()).toString());
                }
            }
        }
    }

    /**
     * Fixed chains are left untouched; once the deadline has passed, each remaining unfixed chain
     * is only aligned instead of sorted.
     */
    private void sortChains(final Config chains, final Comparator comparator) {
        final Deadline timelimit = Deadline.getOrDefault(this.getGraph());
        ListCell cell = chains.firstCell();
        while (cell != null) {
            final SegmentChain chain = (SegmentChain) cell.getValue();
            if (!chain.isFixed()) {
                if (timelimit.isExpired()) {
                    alignSegments(chain);
                } else {
                    this.sortChain(chain, comparator);
                }
            }
            cell = cell.next();
        }
    }

    /**
     * Places each segment at the center of its span, without ordering or spacing.
     */
    private static void alignSegments(final SegmentChain chain) {
        for (int i = 0; i < chain.size(); ++i) {
            final PathSegmentGroup segment = chain.getSegment(i);
            chain.setPosition(segment, segment.getSpan().center());
        }
    }

    /**
     * The steps run in order: bundling looks at placed segments in the sorted list, and the three
     * NodePlacer steps then work on the chain with bundle heads in place of their members.
     */
    private void sortChain(final SegmentChain chain, final Comparator comparator) {
        this.insertSorted(chain.getSegments(), comparator);
        this.groupBundles(chain);
        this.applySpacing(chain);
        this.applyPadding(chain);
        this.applyLayout(chain);
    }

    /**
     * Insertion sort through a linked Config; the given list is rewritten in place, so callers
     * holding it see the new order.
     */
    protected void insertSorted(final List segments, final Comparator comparator) {
        final Config sorted = new Config();
        for (final Object aIt : segments) {
            final PathSegmentGroup segment = (PathSegmentGroup)aIt;
            ListCell before = null;
            // scan backwards from the end for the insertion point
            for (ListCell cursorCell = sorted.lastCell(); cursorCell != null; cursorCell = cursorCell.prev()) {
                // Scanning stops at the first element the segment is greater than, and before ends
                // at the earliest element after it that ranks above the segment. For sorted
                // [A,B,C], a segment greater than A, equal to B and less than C goes before C and
                // behind B, so equal elements keep their input order.
                final int c = comparator.compare(segment, cursorCell.getValue());
                if (c > 0) {
                    break;
                }
                if (c < 0) {
                    before = cursorCell;
                }
            }
            if (before != null) {
                sorted.insertBefore(segment, before);
                continue;
            }
            // Nothing in the scanned tail ranks above the segment, so it is appended.
            sorted.append(segment);
        }
        segments.clear();
        segments.addAll(sorted);
    }

    /**
     * assignPositions runs first in each chain, so the heads still listed are positioned before
     * expandBundles copies head positions to members.
     */
    private void splitBundles(final Config chains) {
        final Iterator aIt = chains.iterator();
        while (aIt.hasNext()) {
            final SegmentChain chain = (SegmentChain) aIt.next();
            assignPositions(chain);
            expandBundles(chain);
        }
    }

    /**
     * Finds runs of placed segments that share a position in the chain's order and turns each run
     * into bundles through buildBundles. It then replaces the members of every group found, old or
     * new, by the group's merged head in the chain's list.
     */
    private void groupBundles(final SegmentChain chain) {
        final List segments = chain.getSegments();
        final ArrayList groups = new ArrayList();
        final HashMap toParent = new HashMap();
        PathSegmentGroup last = null;
        final ArrayList candidates = new ArrayList();
        for (final Object aIt : segments) {
            final PathSegmentGroup segment = (PathSegmentGroup) aIt;
            final PathGroup candidate = segment.getGroup();
            // Groups already present on segments are listed once each, and each maps to itself in
            // toParent until mergeBundle absorbs it.
            if (candidate != null && !toParent.containsKey(candidate)) {
                toParent.put(candidate, candidate);
                groups.add(candidate);
            }
            // Unplaced segments neither start nor end a run.
            if (! segment.isPlaced()) {
                continue;
            }
            if (last == null) {
                last = segment;
            }
            else {
                // Positions within 1e-6 count as equal; a larger jump ends the current run.
                if (Math.abs(segment.getPosition() - last.getPosition()) >= 1.0E-6) {
                    SegmentRouter.buildBundles(candidates, groups, toParent);
                    candidates.clear();
                }
            }
            candidates.add(segment);
            last = segment;
        }
        SegmentRouter.buildBundles(candidates, groups, toParent);
        candidates.clear();
        for (final Object aIt2 : groups) {
            final PathGroup bundle = (PathGroup) aIt2;
            // The head's offset becomes the largest offset among the head and its members.
            double offset = bundle.getMerged().getOffset();
            for (final Object aIt3 : bundle.getSegments()) {
                final PathSegmentGroup b = (PathSegmentGroup) aIt3;
                offset = Math.max(offset, b.getOffset());
            }
            bundle.getMerged().setOffset(offset);
        }
        for (int i = 0; i < groups.size(); ++i) {
            final PathGroup group = (PathGroup) groups.get(i);
            int position = 0;
            for (final Object aIt4 : group.getSegments()) {
                final PathSegmentGroup s = (PathSegmentGroup) aIt4;
                // The head is inserted at the average list index of its members, using integer
                // division: members at 2 and 5 give index 3.
                position += segments.indexOf(s);
            }
            position /= group.getSegments().size();
            final PathSegmentGroup head = group.getMerged();
            // Heads are registered so that computeRange can find the chain through them.
            this.segmentGroups.put(head, chain);
            segments.add(position, head);
            // The members leave the list only after the head is inserted, so the head takes their
            // place.
            segments.removeAll(group.getSegments());
            chain.addGroup(group);
        }
    }

    /**
     * Splits one run of same-position segments into sets by sweeping over their ranges; each set
     * of at least two becomes a new group. The window of every new group is the span of the run's
     * first segment, read before sorting.
     */
    private static void buildBundles(final ArrayList segments, final ArrayList bundles, final HashMap toGroup) {
        if (segments.size() <= 1) {
            return;
        }
        final Interval span = ((PathSegmentGroup) segments.get(0)).getSpan();
        // The sort key is the fixed range low for segments with a fixed range and the interval
        // high otherwise.
        Collections.sort(segments, new Comparator() {
            public int compare(final Object a, final Object b) {
                final PathSegmentGroup s1 = (PathSegmentGroup)a;
                final PathSegmentGroup s2 = (PathSegmentGroup)b;
                final double p1 = (s1.getFixedRange() != null) ? s1.getFixedRange().getLow() : s1.getInterval().getHigh();
                final double p2 = (s2.getFixedRange() != null) ? s2.getFixedRange().getLow() : s2.getInterval().getHigh();
                return ArraySorter2.compare(p1, p2);
            }
        });
        ArrayList set = new ArrayList();
        double lowBound = Double.MAX_VALUE;
        double highBound = -1.7976931348623157E308;
        // Only a segment with a fixed range can open a set. The bounds start as an empty hull and
        // are reset to it, so a free segment then always fails the gap test and just closes the
        // current set.
        for (final Object segment1 : segments) {
            final PathSegmentGroup segment = (PathSegmentGroup) segment1;
            if (segment.getFixedRange() != null) {
                // A fixed range starting more than 1e-6 above the current hull closes the set and
                // starts a new one; otherwise it joins the set and widens the hull. For example,
                // [0,4] followed by [3,6] join with hull [0,6].
                if (segment.getFixedRange().getLow() - highBound > 1.0E-6) {
                    if (set.size() > 1) {
                        mergeBundle(set, bundles, toGroup, span);
                    }
                    set.clear();
                    set.add(segment);
                    lowBound = segment.getFixedRange().getLow();
                    highBound = segment.getFixedRange().getHigh();
                    continue;
                }
                else {
                    set.add(segment);
                    lowBound = Math.min(lowBound, segment.getFixedRange().getLow());
                    highBound = Math.max(highBound, segment.getFixedRange().getHigh());
                    continue;
                }
            }
            if (segment.getInterval().getLow() - highBound > 1.0E-6) {
                if (set.size() > 1) {
                    mergeBundle(set, bundles, toGroup, span);
                }
                set.clear();
                highBound = -1.7976931348623157E308;
                lowBound = Double.MAX_VALUE;
                continue;
            }
            else {
                // A free segment joins only when its interval lies inside the hull by more than
                // 1e-6 at both ends, as [2,5] does inside [0,6]. Otherwise it is skipped without
                // closing the set.
                if (!(segment.getInterval().getLow() - lowBound > 1.0E-6)) {
                    continue;
                }
                final double pos = segment.getInterval().getHigh();
                if (!(highBound - pos > 1.0E-6)) {
                    continue;
                }
                set.add(segment);
                continue;
            }
        }
        if (set.size() > 1) {
            mergeBundle(set, bundles, toGroup, span);
        }
    }

    /**
     * Creates a group with the given window and moves into it each ungrouped segment of the set,
     * plus every member of each current group that a segment belongs to. Each absorbed group is
     * mapped to the new one in toGroup and dropped from bundles.
     */
    private static void mergeBundle(final List set, final List bundles, final HashMap toGroup, final Interval window) {
        final PathGroup newGroup = new PathGroup(window, new Config());
        toGroup.put(newGroup, newGroup);
        bundles.add(newGroup);
        for (final Object cIt : set) {
            final PathSegmentGroup seg = (PathSegmentGroup) cIt;
            final PathGroup oldGroup = seg.getGroup();
            if (oldGroup != null) {
                // toGroup maps a group to itself only while it is current, so each group is
                // absorbed once even when several of its members are in the set.
                if (oldGroup != toGroup.get(oldGroup)) {
                    continue;
                }
                final PathGroup group = oldGroup;
                toGroup.put(group, newGroup);
                bundles.remove(group);
                for (final Object bIt : group.getSegments()) {
                    final PathSegmentGroup grpSeg = (PathSegmentGroup) bIt;
                    grpSeg.setWindow(newGroup);
                    newGroup.getSegments().add(grpSeg);
                }
            }
            else {
                newGroup.getSegments().add(seg);
                seg.setWindow(newGroup);
            }
        }
        newGroup.merge();
        final PathSegmentGroup head = newGroup.getMerged();
        // The merged head is placed at the center of its span.
        head.setPosition(head.getSpan().center());
    }

    /**
     * Protected hook; the default runs NodePlacer.optimize on this chain with the context.
     */
    protected void applySpacing(final SegmentChain chain) {
        new NodePlacer(chain, this.context).optimize();
    }

    /**
     * Protected hook; the default runs NodePlacer.balance on this chain with the context.
     */
    protected void applyPadding(final SegmentChain chain) {
        new NodePlacer(chain, this.context).balance();
    }

    /**
     * Protected hook; the default runs NodePlacer.run on this chain with the context.
     */
    protected void applyLayout(final SegmentChain chain) {
        NodePlacer.run(chain, this.context);
    }

    /**
     * Gives each unplaced segment the position the chain holds for it; segments that are already
     * placed keep theirs.
     */
    private void assignPositions(final SegmentChain chain) {
        final List segments = chain.getSegments();
        for (int i = 0; i < segments.size(); ++i) {
            final PathSegmentGroup segment = (PathSegmentGroup) segments.get(i);
            if (!segment.isPlaced()) {
                segment.setPosition(chain.positionOf(segment));
            }
        }
    }

    /**
     * Replaces each group head still listed in the chain by the group's members, at the head's
     * index; unplaced members take the head's position. Groups whose head is not in the list are
     * left alone.
     */
    private void expandBundles(final SegmentChain chain) {
        final List segments = chain.getSegments();
        for (int i = 0, groups = chain.groupCount(); i < groups; ++i) {
            final PathGroup group = chain.getGroup(i);
            final PathSegmentGroup head = group.getMerged();
            final int index = segments.indexOf(head);
            if (index > -1) {
                segments.remove(head);
                for (final Object aIt : group.getSegments()) {
                    final PathSegmentGroup segment = (PathSegmentGroup) aIt;
                    if (segment.isPlaced()) {
                        continue;
                    }
                    segment.setPosition(head.getPosition());
                }
                segments.addAll(index, group.getSegments());
            }
        }
    }

    /**
     * Orders by span low, and equal lows compare as 0; since Collections.sort is stable, such
     * segments keep their input order.
     */
    private static class SegmentComparator implements Comparator
    {
        public int compare(Object a, Object b) {
            double aMin = ((PathSegmentGroup)a).getSpan().getLow();
            double bMin = ((PathSegmentGroup)b).getSpan().getLow();
            double diff = aMin - bMin;
            if (diff == 0) {
                return 0;
            }
            if (diff < 0) {
                return -1;
            }
            return 1;
        }
    }
}
