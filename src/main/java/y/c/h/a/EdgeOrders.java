/*
 * Computes, for a graph split into layers, each node's layer number and position and each edge
 * end's side flag and rank, then provides comparators that sort edges by these values. The builder
 * walks every layer in order and stores a layer and a position per node. It classifies each edge
 * end by its port constraint into the flag arrays, and ranks strongly constrained ends by
 * coordinate in steps of the node's degree plus one. The first factory wraps the filled arrays in
 * node, flag and rank comparators, and the instance methods chain those parts into edge orders
 * grouped by source or by target. All arrays are stored by reference, so every comparator built
 * from one instance reads the same data and sees later writes to it.
 */
package y.c.h.a;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

// Builds edge orderings from node layer and position indices and from per-edge side flags and ranks.
final class EdgeOrders {
    /**
     * These four values equal the side flags the builder writes: -2 for a missing or any-side
     * constraint, -1 for a west end, 0 for any other constrained end and 1 for an east end. The
     * flag comparators o, e, g and f each treat -2 specially.
     */
    public static final byte if_ = -2;
    public static final byte char_ = -1;
    public static final byte try_ = 0;
    public static final byte for_ = 1;
    /**
     * Holds the second constructor argument. The first factory fills it with a d over the layer
     * indices, and only the j, k, r and t comparators receive it.
     */
    private final Comparator c;
    /**
     * Node comparator that every grouped order relies on. From the first factory it is a c over
     * the position array, so two nodes compare by their place within their layer.
     */
    private final Comparator do_;
    /**
     * b compares source-end flags and e compares target-end flags; both are built by the
     * targetRankMode switch over sourceFlags and targetFlags.
     */
    private final Comparator b;
    private final Comparator e;
    /**
     * long_ compares ranks in the array the builder fills from out-edges at their source node; d
     * compares ranks in rotationOffsets, filled from in-edges at their target node.
     */
    private final Comparator long_;
    private final Comparator d;
    /**
     * Per-node index array passed to every grouped comparator. A negative entry makes those
     * comparators place the edge by a neighbouring edge at the same node instead of by the node
     * itself.
     */
    private final int[] void_;
    /**
     * Values 0, 2 and 3 equal the case labels of the targetRankMode switch; 1 and any other value
     * take its default branch.
     */
    public static final byte case_ = 0;
    public static final byte a = 1;
    public static final byte else_ = 2;
    public static final byte int_ = 3;
    /**
     * Values 1 and 3 equal the case labels of the sourceOrderMode switch; 0 and any other value
     * take its default branch.
     */
    public static final byte goto_ = 0;
    public static final byte new_ = 1;
    public static final byte byte_ = 3;

    /**
     * Turns filled arrays into an instance. targetRankMode picks how the -2 flag sorts relative to
     * real flags, and sourceOrderMode picks how ranks of zero or less sort relative to positive
     * ones. The same comparator class is built for both ends, so source and target ends follow one
     * policy.
     */
    public static EdgeOrders a(int[] indices, int[] sourceRanks, byte[] sourceFlags,
                       int[] targetRanks, byte[] targetFlags, int[] rotationOffsets, byte targetRankMode, byte sourceOrderMode) {
        // With stopFlag false each case below ends at its own break, so exactly one branch runs;
        // these comments trace that path.
        boolean checked = layout.routing.Flags.stopFlag;
        Comparator sourceFlagOrder, targetFlagOrder;
        // Mode 0 gives o, which reads -2 as 0, between -1 and 1. Mode 2 gives e, which puts -2
        // after every real flag. Mode 3 gives f, where any pair involving -2 ties. Mode 1 and
        // other values give g, which puts -2 first. Example with flags -2 and 1: o returns
        // compare(0, 1), negative; e returns 1; f returns 0; g returns -1.
        switch (targetRankMode) {
            default:
                sourceFlagOrder = new g(sourceFlags);
                targetFlagOrder = new g(targetFlags);
                if (!checked) break;
            case 2:
                sourceFlagOrder = new e(sourceFlags);
                targetFlagOrder = new e(targetFlags);
                if (!checked) break;
            case 0:
                sourceFlagOrder = new o(sourceFlags);
                targetFlagOrder = new o(targetFlags);
                if (!checked) break;
            case 3:
                sourceFlagOrder = new f(sourceFlags);
                targetFlagOrder = new f(targetFlags);
                break;
        }
        Comparator targetRankOrder, rotationOrder;
        // Mode 1 gives i, where ranks of zero or less sort after every positive rank. Mode 3 gives
        // p, where only two positive ranks are compared and any other pair ties. Mode 0 and other
        // values give m, where zero or less sorts first. Example for ranks 0 and 4: i gives 1, p
        // gives 0, m gives -1.
        switch (sourceOrderMode) {
            case 1:
                targetRankOrder = new i(targetRanks);
                rotationOrder = new i(rotationOffsets);
                if (!checked) break;
            default:
                targetRankOrder = new m(targetRanks);
                rotationOrder = new m(rotationOffsets);
                if (!checked) break;
            case 3:
                targetRankOrder = new p(targetRanks);
                rotationOrder = new p(rotationOffsets);
                break;
        }
        // The private constructor's fifth slot is the source-rank comparator and its sixth the
        // target-key comparator. So targetRankOrder, built over targetRanks (which the builder
        // fills from out-edges at their source), becomes long_, and targetFlagOrder becomes e.
        return new EdgeOrders(indices, new d(indices),
                new c(sourceRanks), sourceFlagOrder, targetRankOrder, targetFlagOrder, rotationOrder);
    }

    // Assigns layer and position indices to the nodes, side flags and ranks to the edge ends, then builds the orders.
    public static EdgeOrders a(app.layout.LayoutGraph graph,
                       layout.routing.NodeLayer layers,
                       layout.routing.ElementResolver context,
                       int[] indices,
                       int[] sourceRanks,
                       byte[] sourceFlags,
                       int[] targetRanks,
                       byte[] targetFlags,
                       int[] rotationOffsets,
                       byte targetRankMode,
                       byte sourceOrderMode) {
        // Read once. When it is false, every labelled block below ends through its break and each
        // loop advances normally, which is the path these comments follow.
        boolean checked = layout.routing.Flags.stopFlag;
        // One buffer serves every chain. A chain holds edges of a single node, so it never exceeds
        // the edge count, and toArray copies into the buffer when it is large enough. Each sort
        // covers only the first size entries, so leftovers from a longer earlier chain are never
        // read.
        y.graph.Edge[] scratch = new y.graph.Edge[graph.edgeCount()];
        // Per-node buckets for strongly constrained ends: east ones, west ones and the rest. They
        // are cleared before each node's out-edges and again before its in-edges, so no edge leaks
        // into another node's ranking.
        ArrayList upChain = new ArrayList(31), downChain = new ArrayList(31),
                zeroChain = new ArrayList(31);
        // The first flag picks the source point (true) or the target point (false); the second
        // picks x (true) or y (false). Every q sorts descending, so the loops below read from the
        // front for descending and from the back for ascending coordinate order.
        q upComparator = new q(graph, true, true),
                downComparator = new q(graph, true, false),
                zeroUpComparator = new q(graph, false, true),
                zeroDownComparator = new q(graph, false, false);
        // Only the four edge arrays are allocated on demand, each sized to the edge count; indices
        // and sourceRanks must be supplied with room for every node index. A freshly allocated
        // array is passed on at the end and ends up inside the returned comparators.
        if (sourceFlags == null)
            sourceFlags = new byte[graph.edgeCount()];
        // Both flag arrays are reset to -2 whether supplied or new, so an edge whose node lies in
        // no listed layer reads as unconstrained. The two rank arrays are not reset. Entries the
        // loops never write keep their earlier values, which is 0 in a fresh array; i, m and p
        // treat 0 as unranked.
        Arrays.fill(sourceFlags, (byte) -2);
        if (targetRanks == null)
            targetRanks = new int[graph.edgeCount()];
        if (targetFlags == null)
            targetFlags = new byte[graph.edgeCount()];
        Arrays.fill(targetFlags, (byte) -2);
        if (rotationOffsets == null)
            rotationOffsets = new int[graph.edgeCount()];

        // Each outer pass reloads cursor from layerIndex. Once layerIndex reaches layers.size(),
        // the scan ends and control reaches the final return.
        int layerIndex = 0;
        layerLoop:
        while (true) {
            int cursor = layerIndex;
            layerScan:
            while (cursor < layers.size()) {
                layout.routing.NodeChain layer = layers.getChain(layerIndex);
                // Position of the current node within its layer, counting list cells from 0.
                int itemIndex = 0;
                y.graph.ListCell cell = layer.getNodes().firstCell();
                cellLoop:
                while (true) {
                    cellBlock:
                    {
                        if (cell != null) {
                            Object item = cell.getInfo();
                            nodeLoop:
                            while (true) {
                                y.graph.Node node = (y.graph.Node) item;
                                int nodeIndex = node.index();
                                // The layer number goes to indices and the position to
                                // sourceRanks, both keyed by node index; the d and c comparators
                                // of the first factory read exactly these two arrays. A node
                                // listed twice keeps the values written last.
                                indices[nodeIndex] = layerIndex;
                                sourceRanks[nodeIndex] = itemIndex;
                                upChain.clear();
                                downChain.clear();
                                zeroChain.clear();
                                // Ranks grow in steps of degree plus one. With degree at least 1,
                                // every written rank is at least 2, so it stays positive and apart
                                // from the 0 left in unranked entries. Example: degree 3 gives gap
                                // 4 and ranks 4, 8, 12.
                                int gap = node.degree() + 1;
                                if (checked) {
                                    break cellBlock;
                                }
                                // outgoing edges: side flags at the source end
                                y.graph.Edge edge = node.firstOutEdge();
                                while (edge != null) {
                                    int edgeIndex = edge.index();
                                    // Each out-edge is classified by the constraint at its source
                                    // end. The result goes to sourceFlags and, for strong
                                    // constraints, into one of the three buckets.
                                    app.layout.ArrowEnd relation = context.getEdgeContext(edge).getSourceConstraint();
                                    item = relation;
                                    if (checked) {
                                        continue nodeLoop;
                                    }
                                    outSide:
                                    {
                                        // A missing or any-side constraint writes -2 and adds the
                                        // edge to no bucket, so it gets no rank.
                                        if (relation == null || relation.isAtAnySide()) {
                                            sourceFlags[edgeIndex] = -2;
                                            if (!checked) {
                                                break outSide;
                                            }
                                        }
                                        if (relation != null) {
                                            // A weak constraint still records 1, -1 or 0 by side
                                            // but skips the buckets, so the edge's rank entry
                                            // keeps whatever it held before.
                                            if (!relation.isStrong()) {
                                                if (relation.isEast()) {
                                                    sourceFlags[edgeIndex] = 1;
                                                    if (!checked) {
                                                        break outSide;
                                                    }
                                                }
                                                if (relation.isWest()) {
                                                    sourceFlags[edgeIndex] = -1;
                                                    if (!checked) {
                                                        break outSide;
                                                    }
                                                }
                                                sourceFlags[edgeIndex] = 0;
                                                if (!checked) {
                                                    break outSide;
                                                }
                                            }
                                            // Strong constraints: east writes 1 and joins upChain,
                                            // west writes -1 and joins downChain, any other side
                                            // writes 0 and joins zeroChain.
                                            if (relation.isEast()) {
                                                sourceFlags[edgeIndex] = 1;
                                                upChain.add(edge);
                                                if (!checked) {
                                                    break outSide;
                                                }
                                            }
                                            if (relation.isWest()) {
                                                sourceFlags[edgeIndex] = -1;
                                                downChain.add(edge);
                                                if (checked) {
                                                    sourceFlags[edgeIndex] = 0;
                                                    zeroChain.add(edge);
                                                }
                                            } else {
                                                sourceFlags[edgeIndex] = 0;
                                                zeroChain.add(edge);
                                            }
                                        }
                                    }
                                    edge = edge.nextOutEdge();
                                    if (checked) {
                                        break;
                                    }
                                }
                                int cmpUp;
                                outUpBlock:
                                {
                                    // East ends are sorted by source y descending and read from
                                    // the front, so the highest point gets the smallest rank.
                                    // Example, gap 3 and y values 30, 30, 10: the first 30 differs
                                    // from the start value and takes 3, the second 30 equals last
                                    // and keeps 3, then 10 differs and takes 6.
                                    if (upChain.size() > 0) {
                                        upChain.toArray(scratch);
                                        app.cursor.ArraySorter2.sort(scratch, 0, upChain.size(), downComparator);
                                        int rank = 0;
                                        // Starting at the most negative double makes the first
                                        // edge normally open a new rank rather than share rank 0.
                                        double last = -1.7976931348623157E308;
                                        int k = 0;
                                        do {
                                            if (k >= upChain.size()) {
                                                break;
                                            }
                                            y.graph.Edge current = scratch[k];
                                            double coordinate = graph.getSourcePoint(current).y;
                                            cmpUp = coordinate > last ? 1 : coordinate == last ? 0 : -1;
                                            if (checked) {
                                                break outUpBlock;
                                            }
                                            // Only a change of coordinate moves to the next rank.
                                            // Equal coordinates share one rank, so rank counts
                                            // distinct positions, scaled by gap.
                                            if (cmpUp != 0) {
                                                last = coordinate;
                                                rank += gap;
                                            }
                                            targetRanks[current.index()] = rank;
                                            k++;
                                        } while (!checked);
                                    }
                                    // cmpUp is reused to carry the west bucket's size into the
                                    // next block's test.
                                    cmpUp = downChain.size();
                                }
                                int cmpDown;
                                outDownBlock:
                                {
                                    // West ends use the same descending sort but are read from the
                                    // back, so the lowest source y gets the smallest rank.
                                    // Example, gap 2 and sorted y values 40, 20, 20: reading 20,
                                    // 20, 40 gives ranks 2, 2, 4.
                                    if (cmpUp > 0) {
                                        downChain.toArray(scratch);
                                        app.cursor.ArraySorter2.sort(scratch, 0, downChain.size(), downComparator);
                                        int rank = 0;
                                        double last = -1.7976931348623157E308;
                                        int k = downChain.size() - 1;
                                        do {
                                            if (k < 0) {
                                                break;
                                            }
                                            y.graph.Edge current = scratch[k];
                                            double coordinate = graph.getSourcePoint(current).y;
                                            cmpDown = coordinate > last ? 1 : coordinate == last ? 0 : -1;
                                            if (checked) {
                                                break outDownBlock;
                                            }
                                            if (cmpDown != 0) {
                                                last = coordinate;
                                                rank += gap;
                                            }
                                            targetRanks[current.index()] = rank;
                                            k--;
                                        } while (!checked);
                                    }
                                    // cmpDown now carries the size of the remaining bucket.
                                    cmpDown = zeroChain.size();
                                }
                                int cmpZero;
                                outZeroBlock:
                                {
                                    // Other strongly constrained ends are sorted by source x
                                    // descending and read from the back, so ranks rise with x.
                                    // Example, gap 5 and x values 90, 10: x 10 takes 5 and x 90
                                    // takes 10. Each bucket restarts at 0, so an east, a west and
                                    // another edge of one node can hold the same rank.
                                    if (cmpDown > 0) {
                                        zeroChain.toArray(scratch);
                                        app.cursor.ArraySorter2.sort(scratch, 0, zeroChain.size(), upComparator);
                                        int rank = 0;
                                        double last = -1.7976931348623157E308;
                                        int k = zeroChain.size() - 1;
                                        do {
                                            if (k < 0) {
                                                break;
                                            }
                                            y.graph.Edge current = scratch[k];
                                            double coordinate = graph.getSourcePoint(current).x;
                                            cmpZero = coordinate > last ? 1 : coordinate == last ? 0 : -1;
                                            if (checked) {
                                                break outZeroBlock;
                                            }
                                            if (cmpZero != 0) {
                                                last = coordinate;
                                                rank += gap;
                                            }
                                            targetRanks[current.index()] = rank;
                                            k--;
                                        } while (!checked);
                                    }
                                    // Buckets are emptied so the in-edges of the same node start
                                    // fresh; gap stays the node's degree plus one.
                                    upChain.clear();
                                    downChain.clear();
                                    zeroChain.clear();
                                    // incoming edges: side flags at the target end
                                    y.graph.Edge inEdge = node.firstInEdge();
                                    while (inEdge != null) {
                                        int edgeIndex = inEdge.index();
                                        // In-edges are classified by the constraint at their
                                        // target end, under the same rules, into targetFlags.
                                        // Their ranks go to rotationOffsets instead of
                                        // targetRanks.
                                        app.layout.ArrowEnd relation = context.getEdgeContext(inEdge).getTargetConstraint();
                                        item = relation;
                                        if (checked) {
                                            continue nodeLoop;
                                        }
                                        inSide:
                                        {
                                            if (relation == null || relation.isAtAnySide()) {
                                                targetFlags[edgeIndex] = -2;
                                                if (!checked) {
                                                    break inSide;
                                                }
                                            }
                                            if (relation != null) {
                                                if (!relation.isStrong()) {
                                                    if (relation.isEast()) {
                                                        targetFlags[edgeIndex] = 1;
                                                        if (!checked) {
                                                            break inSide;
                                                        }
                                                    }
                                                    if (relation.isWest()) {
                                                        targetFlags[edgeIndex] = -1;
                                                        if (!checked) {
                                                            break inSide;
                                                        }
                                                    }
                                                    targetFlags[edgeIndex] = 0;
                                                    if (!checked) {
                                                        break inSide;
                                                    }
                                                }
                                                if (relation.isEast()) {
                                                    targetFlags[edgeIndex] = 1;
                                                    upChain.add(inEdge);
                                                    if (!checked) {
                                                        break inSide;
                                                    }
                                                }
                                                if (relation.isWest()) {
                                                    targetFlags[edgeIndex] = -1;
                                                    downChain.add(inEdge);
                                                    if (checked) {
                                                        targetFlags[edgeIndex] = 0;
                                                        zeroChain.add(inEdge);
                                                    }
                                                } else {
                                                    targetFlags[edgeIndex] = 0;
                                                    zeroChain.add(inEdge);
                                                }
                                            }
                                        }
                                        inEdge = inEdge.nextInEdge();
                                        if (checked) {
                                            break;
                                        }
                                    }
                                    inUpBlock:
                                    {
                                        // East target ends are sorted by target y descending and
                                        // read from the back, so ranks rise with y, the opposite
                                        // of the east source ends above.
                                        if (upChain.size() > 0) {
                                            upChain.toArray(scratch);
                                            app.cursor.ArraySorter2.sort(scratch, 0, upChain.size(), zeroDownComparator);
                                            int rank = 0;
                                            double last = -1.7976931348623157E308;
                                            int k = upChain.size() - 1;
                                            do {
                                                if (k < 0) {
                                                    break;
                                                }
                                                y.graph.Edge current = scratch[k];
                                                double coordinate = graph.getTargetPoint(current).y;
                                                cmpZero = coordinate > last ? 1 : coordinate == last ? 0 : -1;
                                                if (checked) {
                                                    break inUpBlock;
                                                }
                                                if (cmpZero != 0) {
                                                    last = coordinate;
                                                    rank += gap;
                                                }
                                                rotationOffsets[current.index()] = rank;
                                                k--;
                                            } while (!checked);
                                        }
                                        // cmpZero carries the west bucket's size into the next
                                        // test.
                                        cmpZero = downChain.size();
                                    }
                                }
                                int cmpInDown;
                                inDownBlock:
                                {
                                    // West target ends are read from the front of the descending
                                    // sort, so the highest target y gets the smallest rank, again
                                    // opposite to the west source ends.
                                    if (cmpZero > 0) {
                                        downChain.toArray(scratch);
                                        app.cursor.ArraySorter2.sort(scratch, 0, downChain.size(), zeroDownComparator);
                                        int rank = 0;
                                        double last = -1.7976931348623157E308;
                                        int k = 0;
                                        do {
                                            if (k >= downChain.size()) {
                                                break;
                                            }
                                            y.graph.Edge current = scratch[k];
                                            double coordinate = graph.getTargetPoint(current).y;
                                            cmpInDown = coordinate > last ? 1 : coordinate == last ? 0 : -1;
                                            if (checked) {
                                                break inDownBlock;
                                            }
                                            if (cmpInDown != 0) {
                                                last = coordinate;
                                                rank += gap;
                                            }
                                            rotationOffsets[current.index()] = rank;
                                            k++;
                                        } while (!checked);
                                    }
                                    // cmpInDown carries the last bucket's size.
                                    cmpInDown = zeroChain.size();
                                }
                                // Remaining strongly constrained target ends are ranked by target
                                // x ascending, read from the back of the descending sort.
                                if (cmpInDown > 0) {
                                    zeroChain.toArray(scratch);
                                    app.cursor.ArraySorter2.sort(scratch, 0, zeroChain.size(), zeroUpComparator);
                                    int rank = 0;
                                    double last = -1.7976931348623157E308;
                                    int k = zeroChain.size() - 1;
                                    do {
                                        if (k < 0) {
                                            break;
                                        }
                                        y.graph.Edge current = scratch[k];
                                        double coordinate = graph.getTargetPoint(current).x;
                                        cursor = coordinate > last ? 1 : coordinate == last ? 0 : -1;
                                        if (checked) {
                                            continue layerScan;
                                        }
                                        if (cursor != 0) {
                                            last = coordinate;
                                            rank += gap;
                                        }
                                        rotationOffsets[current.index()] = rank;
                                        k--;
                                    } while (!checked);
                                }
                                // Next cell and next position; the inner loop repeats until the
                                // layer's list ends.
                                cell = cell.succ();
                                itemIndex++;
                                if (checked) {
                                    break;
                                }
                                continue cellLoop;
                            }
                        }
                        // Layer finished; the next outer pass starts the following layer with
                        // itemIndex back at 0.
                        layerIndex++;
                    }
                    if (checked) {
                        break;
                    }
                    continue layerLoop;
                }
                break;
            }
            // All arrays, including any allocated above, are handed to the first factory, which
            // wraps them by reference in the comparators.
            return a(indices, sourceRanks, sourceFlags, targetRanks,
                    targetFlags, rotationOffsets, targetRankMode, sourceOrderMode);
        }
    }

    /**
     * Takes ready-made comparators. It accepts targetKeyComparator as its fifth argument and
     * sourceRankComparator as its sixth, then passes them to the constructor in the opposite order
     * to match the constructor's slots.
     */
    public static EdgeOrders a(int[] indices, Comparator edgeIndexComparator,
                       Comparator edgeValueComparator, Comparator sourceKeyComparator,
                       Comparator targetKeyComparator, Comparator sourceRankComparator,
                       Comparator targetRankComparator) {
        return new EdgeOrders(indices, edgeIndexComparator, edgeValueComparator,
                sourceKeyComparator, sourceRankComparator, targetKeyComparator,
                targetRankComparator);
    }

    /**
     * Only stores references. In the first factory's terms, c orders nodes by layer, do_ by
     * position, b and e compare source and target flags, and long_ and d compare source-end and
     * target-end ranks.
     */
    private EdgeOrders(int[] indices,
               Comparator edgeIndexComparator, Comparator edgeValueComparator,
               Comparator sourceKeyComparator, Comparator sourceRankComparator,
               Comparator targetKeyComparator, Comparator targetRankComparator) {
        c = edgeIndexComparator;
        this.void_ = indices;
        this.do_ = edgeValueComparator;
        b = sourceKeyComparator;
        e = targetKeyComparator;
        this.long_ = sourceRankComparator;
        d = targetRankComparator;
    }

    /**
     * true gives h, which groups edges by source node and breaks ties by source flag, then
     * source-end rank. false gives b, which does the same around target nodes with target flag and
     * target-end rank. Neither falls back to edge index, so two edges at one node with equal flag
     * and rank compare as 0.
     */
    public Comparator a(boolean sourceFirst) {
        if (sourceFirst)
            return new h(void_, do_, b, long_);
        return new b(void_, do_, e, d);
    }

    /**
     * This works like if_, but each comparison starts with the end flags through EdgeOrders.a, so a pair
     * with an unplaced, unconstrained end ties at that first step and falls through to the rank
     * step.
     */
    public Comparator a(boolean useForward, layout.routing.ElementResolver context) {
        // true gives j, false gives r. Each receives the stored parts plus context, which may be
        // null; with a null context the static guard finds no edge constrained.
        if (useForward)
            return new j(void_, c, do_, b, long_, e, d, context);
        return new r(void_, c, do_, e, d, b, long_, context);
    }

    /**
     * true gives k, which orders by target node and finishes with target flag, target-end rank and
     * edge index. false gives t, the mirror around source nodes. Each call builds a new
     * comparator, but all of them share the stored arrays.
     */
    public Comparator if_(boolean sourceFirst) {
        if (sourceFirst)
            return new k(void_, c, do_, b, long_, e, d);
        return new t(void_, c, do_, e, d, b, long_);
    }

    // Edges that touch an unplaced node and carry no port constraint compare as equal.
    private static int a(y.graph.Edge first, y.graph.Edge second, Comparator active, int[] indices, layout.routing.ElementResolver context) {
        // A pair reaches active only when neither edge has a negative node entry without a
        // constraint. If context is null the constraint test is false, so any edge with a negative
        // entry forces 0. Example: the first edge has source entry -1 and no constraints and the
        // second is fully placed, so the result is 0 whatever active would say.
        if (a(first, indices) && !a(first, context) || a(second, indices) && !a(second, context))
            return 0;
        return active.compare(first, second);
    }

    private static boolean a(y.graph.Edge edge, int[] indices) {
        // Either endpoint counts, so the array must cover both node indices.
        return indices[edge.source().index()] < 0 || indices[edge.target().index()] < 0;
    }

    private static boolean a(y.graph.Edge edge, layout.routing.ElementResolver context) {
        // An edge counts as constrained when either end has a constraint that is not any-side; a
        // missing context or missing edge context gives false.
        if (context != null && context.getEdgeContext(edge) != null) {
            layout.routing.LayoutContext info = context.getEdgeContext(edge);
            app.layout.ArrowEnd head = info.getSourceConstraint();
            app.layout.ArrowEnd tail = info.getTargetConstraint();
            return head != null && !head.isAtAnySide()
                    || tail != null && !tail.isAtAnySide();
        }
        return false;
    }

    /**
     * Orders edges by a float key at their target node, after a flag rule that can split off a
     * group of edges. Nothing is cached: every comparison reads the constraints and points afresh.
     */
    static final class l implements Comparator {
        private final layout.routing.ElementResolver do_;
        private final app.layout.LayoutGraph a;
        private final layout.routing.NodeLayer if_;

        public l(app.layout.LayoutGraph graph, layout.routing.NodeLayer layers, layout.routing.ElementResolver context) {
            a = graph;
            this.do_ = context;
            this.if_ = layers;
        }

        /**
         * The key is the target node's getIndexB value plus a fraction taken from the target
         * point. Example with getIndexB 3: an unconstrained end at x 250 gives 3.025; side 4 at y
         * 100 gives 3.31; side 8 at y 100 gives 2.69.
         */
        final float a(y.graph.Edge edge) {
            boolean checked = layout.routing.Flags.stopFlag;
            app.layout.ArrowEnd end = do_.getEdgeContext(edge).getTargetConstraint();
            app.geometry.Point2 point = a.getTargetPoint(edge);
            float offset;
            // With stopFlag false a missing or any-side constraint returns here, so end is
            // non-null when the switch runs.
            if (end == null || end.isAtAnySide()) {
                offset = (float) (point.x / 10000.0);
                if (!checked) {
                    return do_.getInfo(edge.target()).getIndexB() + offset;
                }
            }
            // Side 4 adds 0.3 plus y/10000. Side 8 falls through to subtract 0.3 and y/10000
            // below. Every other side uses x/10000 like an unconstrained end.
            switch (end.getSide()) {
                case 4:
                    offset = 0.3F + (float) (point.y / 10000.0);
                    if (checked) {
                        break;
                    }
                    return do_.getInfo(edge.target()).getIndexB() + offset;
                case 8:
                    break;
                default: {
                    float plain = (float) (point.x / 10000.0);
                    return do_.getInfo(edge.target()).getIndexB() + plain;
                }
            }
            offset = -0.3F - (float) (point.y / 10000.0);
            if (!checked) {
                return do_.getInfo(edge.target()).getIndexB() + offset;
            }
            offset = (float) (point.x / 10000.0);
            return do_.getInfo(edge.target()).getIndexB() + offset;
        }

        /**
         * Only the first edge's source flag is read. When it is 12 or 13, an edge whose target
         * shares that flag is split from one whose target does not: with 12 the matching edge
         * sorts after, with 13 before. Example: source flag 13, first target flag 13, second
         * target flag 0 gives -1. When both or neither match, the keys decide.
         */
        public int compare(Object o1, Object o2) {
            y.graph.Edge edge1 = (y.graph.Edge) o1;
            y.graph.Edge edge2 = (y.graph.Edge) o2;
            byte nodeFlag = do_.getInfo(edge1.source()).getFlag();
            if (nodeFlag == 12 || nodeFlag == 13) {
                int ref = nodeFlag == 12 ? 1 : 0;
                layout.routing.NodeCursor cursor1 = do_.getInfo(edge1.target());
                layout.routing.NodeCursor cursor2 = do_.getInfo(edge2.target());
                if (nodeFlag == cursor1.getFlag() && nodeFlag != cursor2.getFlag())
                    return ref != 0 ? 1 : -1;
                if (nodeFlag != cursor1.getFlag() && nodeFlag == cursor2.getFlag())
                    return ref != 0 ? -1 : 1;
            }
            return app.cursor.ArraySorter2.compare(a(edge1), a(edge2));
        }
    }

    /**
     * Same key as l, but computed once for all in-edges of listed nodes, using the node's position
     * in its layer instead of getIndexB; compare then only reads the array.
     */
    static final class s implements Comparator {
        private final float[] a;

        public s(app.layout.LayoutGraph graph, layout.routing.NodeLayer layers, layout.routing.ElementResolver context) {
            boolean checked = layout.routing.Flags.stopFlag;
            // One slot per edge index; edges the walk never reaches keep 0.0.
            a = new float[graph.edgeCount()];
            int layerIndex = 0;
            // Within each layer the cell loop walks every node; when the list ends, layerIndex
            // advances and the break returns to this loop's test.
            while (layerIndex < layers.size()) {
                layout.routing.NodeChain layer = layers.getChain(layerIndex);
                int itemIndex = 0;
                y.graph.ListCell cell = layer.getNodes().firstCell();
                cellLoop:
                while (true) {
                    if (cell != null) {
                        Object item = cell.getInfo();
                        nodeLoop:
                        while (true) {
                            y.graph.Node node = (y.graph.Node) item;
                            if (checked) {
                                break cellLoop;
                            }
                            y.graph.Edge edge = node.firstInEdge();
                            while (edge != null) {
                                app.layout.ArrowEnd end = context.getEdgeContext(edge).getTargetConstraint();
                                app.geometry.Point2 point = graph.getTargetPoint(edge);
                                item = end;
                                if (checked) {
                                    continue nodeLoop;
                                }
                                float offset;
                                weight:
                                {
                                    // Same rules as l.a. Unconstrained or any-side uses x/10000,
                                    // side 4 adds 0.3 plus y/10000, side 8 subtracts 0.3 and
                                    // y/10000, and other sides use x/10000.
                                    if (end == null || end.isAtAnySide()) {
                                        offset = (float) (point.x / 10000.0);
                                        if (!checked) {
                                            break weight;
                                        }
                                    }
                                    byPoint:
                                    {
                                        switch (end.getSide()) {
                                            case 4:
                                                offset = 0.3F + (float) (point.y / 10000.0);
                                                if (checked) {
                                                    break;
                                                }
                                                break weight;
                                            case 8:
                                                break;
                                            default:
                                                break byPoint;
                                        }
                                        offset = -0.3F - (float) (point.y / 10000.0);
                                        if (!checked) {
                                            break weight;
                                        }
                                    }
                                    offset = (float) (point.x / 10000.0);
                                }
                                // Example: the third node of a layer (itemIndex 2) with an
                                // unconstrained in-edge ending at x 500 stores 2.05. Only the
                                // position is used, so edges in different layers can get equal
                                // keys.
                                a[edge.index()] = itemIndex + offset;
                                edge = edge.nextInEdge();
                                if (checked) {
                                    break;
                                }
                            }
                            cell = cell.succ();
                            itemIndex++;
                            if (checked) {
                                break;
                            }
                            continue cellLoop;
                        }
                    }
                    layerIndex++;
                    break;
                }
                if (checked) {
                    return;
                }
            }
        }

        /**
         * Both edges must have had an index below edgeCount when the array was built.
         */
        public int compare(Object o1, Object o2) {
            return app.cursor.ArraySorter2.compare(a[((y.graph.Edge) o1).index()], a[((y.graph.Edge) o2).index()]);
        }
    }

    /**
     * Source-end mirror of l. The key uses the source constraint, source point and source node's
     * getIndexB, and the flag test reads the first edge's target and compares the two sources.
     */
    static final class a implements Comparator {
        private final layout.routing.ElementResolver do_;
        private final app.layout.LayoutGraph a;
        private final layout.routing.NodeLayer if_;

        public a(app.layout.LayoutGraph graph, layout.routing.NodeLayer layers, layout.routing.ElementResolver context) {
            a = graph;
            this.do_ = context;
            this.if_ = layers;
        }

        final float a(y.graph.Edge edge) {
            boolean checked = layout.routing.Flags.stopFlag;
            app.layout.ArrowEnd end = do_.getEdgeContext(edge).getSourceConstraint();
            app.geometry.Point2 point = a.getSourcePoint(edge);
            float offset;
            if (end == null || end.isAtAnySide()) {
                offset = (float) (point.x / 10000.0);
                if (!checked) {
                    return do_.getInfo(edge.source()).getIndexB() + offset;
                }
            }
            switch (end.getSide()) {
                case 4:
                    // The signs are swapped relative to l: side 4 gives 0.3 minus y/10000 and side
                    // 8 gives -0.3 plus y/10000. Example with getIndexB 3 and y 100: side 4 gives
                    // 3.29 and side 8 gives 2.71.
                    offset = 0.3F - (float) (point.y / 10000.0);
                    if (checked) {
                        break;
                    }
                    return do_.getInfo(edge.source()).getIndexB() + offset;
                case 8:
                    break;
                default: {
                    float plain = (float) (point.x / 10000.0);
                    return do_.getInfo(edge.source()).getIndexB() + plain;
                }
            }
            offset = -0.3F + (float) (point.y / 10000.0);
            if (!checked) {
                return do_.getInfo(edge.source()).getIndexB() + offset;
            }
            offset = (float) (point.x / 10000.0);
            return do_.getInfo(edge.source()).getIndexB() + offset;
        }

        /**
         * Results are also swapped relative to l. With target flag 12, a first edge whose source
         * matches sorts before one whose source does not; with 13 it sorts after. Example: flag
         * 12, first source 12, second source 0 gives -1.
         */
        public int compare(Object o1, Object o2) {
            y.graph.Edge edge1 = (y.graph.Edge) o1;
            y.graph.Edge edge2 = (y.graph.Edge) o2;
            byte nodeFlag = do_.getInfo(edge1.target()).getFlag();
            if (nodeFlag == 12 || nodeFlag == 13) {
                int ref = nodeFlag == 12 ? 1 : 0;
                layout.routing.NodeCursor cursor1 = do_.getInfo(edge1.source());
                layout.routing.NodeCursor cursor2 = do_.getInfo(edge2.source());
                if (nodeFlag == cursor1.getFlag() && nodeFlag != cursor2.getFlag())
                    return ref != 0 ? -1 : 1;
                if (nodeFlag != cursor1.getFlag() && nodeFlag == cursor2.getFlag())
                    return ref != 0 ? 1 : -1;
            }
            return app.cursor.ArraySorter2.compare(a(edge1), a(edge2));
        }
    }

    /**
     * Source-end mirror of s, filled from out-edges with the sign rules of class a.
     */
    static final class n implements Comparator {
        private final float[] a;

        public n(app.layout.LayoutGraph graph, layout.routing.NodeLayer layers, layout.routing.ElementResolver context) {
            boolean checked = layout.routing.Flags.stopFlag;
            a = new float[graph.edgeCount()];
            int layerIndex = 0;
            while (layerIndex < layers.size()) {
                layout.routing.NodeChain layer = layers.getChain(layerIndex);
                int itemIndex = 0;
                y.graph.ListCell cell = layer.getNodes().firstCell();
                cellLoop:
                while (true) {
                    if (cell != null) {
                        Object item = cell.getInfo();
                        nodeLoop:
                        while (true) {
                            y.graph.Node node = (y.graph.Node) item;
                            if (checked) {
                                break cellLoop;
                            }
                            y.graph.Edge edge = node.firstOutEdge();
                            while (edge != null) {
                                app.layout.ArrowEnd end = context.getEdgeContext(edge).getSourceConstraint();
                                app.geometry.Point2 point = graph.getSourcePoint(edge);
                                item = end;
                                if (checked) {
                                    continue nodeLoop;
                                }
                                float offset;
                                weight:
                                {
                                    if (end == null || end.isAtAnySide()) {
                                        offset = (float) (point.x / 10000.0);
                                        if (!checked) {
                                            break weight;
                                        }
                                    }
                                    byPoint:
                                    {
                                        switch (end.getSide()) {
                                            case 4:
                                                // Side 4 gives 0.3 minus y/10000; side 8 falls to
                                                // -0.3 plus y/10000. Example at itemIndex 1 and y
                                                // 200: side 4 stores 1.28 and side 8 stores 0.72.
                                                offset = 0.3F - (float) (point.y / 10000.0);
                                                if (checked) {
                                                    break;
                                                }
                                                break weight;
                                            case 8:
                                                break;
                                            default:
                                                break byPoint;
                                        }
                                        offset = -0.3F + (float) (point.y / 10000.0);
                                        if (!checked) {
                                            break weight;
                                        }
                                    }
                                    offset = (float) (point.x / 10000.0);
                                }
                                a[edge.index()] = itemIndex + offset;
                                edge = edge.nextOutEdge();
                                if (checked) {
                                    break;
                                }
                            }
                            cell = cell.succ();
                            itemIndex++;
                            if (checked) {
                                break;
                            }
                            continue cellLoop;
                        }
                    }
                    layerIndex++;
                    break;
                }
                if (checked) {
                    return;
                }
            }
        }

        public int compare(Object o1, Object o2) {
            return app.cursor.ArraySorter2.compare(a[((y.graph.Edge) o1).index()], a[((y.graph.Edge) o2).index()]);
        }
    }

    // Orders edges in descending order of one coordinate of their source or target point.
    static final class q implements Comparator {
        /**
         * true reads source points, false reads target points.
         */
        boolean if_;
        /**
         * true compares x, false compares y.
         */
        boolean a;
        app.layout.LayoutGraph do_;

        q(app.layout.LayoutGraph graph, boolean atSource, boolean primary) {
            this.if_ = atSource;
            this.do_ = graph;
            a = primary;
        }

        /**
         * The arguments are swapped so larger coordinates come first. Example with source x: edges
         * at x 5 and x 9 give compare(9, 5), which is positive, so the x-5 edge sorts after the
         * x-9 edge.
         */
        public int compare(Object o1, Object o2) {
            y.graph.Edge second = (y.graph.Edge) o2;
            y.graph.Edge first = (y.graph.Edge) o1;
            if (if_) {
                if (a)
                    return app.cursor.ArraySorter2.compare(do_.getSourcePoint(second).x, do_.getSourcePoint(first).x);
                return app.cursor.ArraySorter2.compare(do_.getSourcePoint(second).y, do_.getSourcePoint(first).y);
            }
            if (a)
                return app.cursor.ArraySorter2.compare(do_.getTargetPoint(second).x, do_.getTargetPoint(first).x);
            return app.cursor.ArraySorter2.compare(do_.getTargetPoint(second).y, do_.getTargetPoint(first).y);
        }
    }

    /**
     * Orders nodes by their entry in the index array; the builder writes layer numbers there.
     */
    static final class d implements Comparator {
        final int[] a;

        d(int[] indices) {
            a = indices;
        }

        public int compare(Object o1, Object o2) {
            int i0 = a[((y.graph.Node) o1).index()],
                    i1 = a[((y.graph.Node) o2).index()];

            // negative entries encode the index as -(index + 1)
            if (i0 < 0) i0 = -(i0 + 1);
            if (i1 < 0) i1 = -(i1 + 1);
            // Example: entries -3 and 2 both become 2 and tie, while -1 becomes 0 and sorts before
            // 1.
            return app.cursor.ArraySorter2.compare(i0, i1);
        }
    }

    /**
     * Ranks of zero or less count as absent and sort after every positive rank; two absent ranks
     * tie. Example: 0 vs 6 gives 1, and 3 vs 6 gives a negative result.
     */
    static final class i implements Comparator {
        final int[] a;

        i(int[] indices) {
            a = indices;
        }

        public int compare(Object o1, Object o2) {
            int i0 = a[((y.graph.Edge) o1).index()],
                    i1 = a[((y.graph.Edge) o2).index()];

            if (i0 <= 0) {
                if (i1 <= 0) return 0;
                return 1;
            }
            if (i1 <= 0) return -1;
            return app.cursor.ArraySorter2.compare(i0, i1);
        }
    }

    /**
     * Like i, but absent ranks sort first. Example: 0 vs 6 gives -1, and -2 vs 0 gives 0.
     */
    static final class m implements Comparator {
        final int[] a;

        m(int[] indices) {
            a = indices;
        }

        public int compare(Object o1, Object o2) {
            int i0 = a[((y.graph.Edge) o1).index()],
                    i1 = a[((y.graph.Edge) o2).index()];

            if (i0 <= 0) {
                if (i1 <= 0) return 0;
                return -1;
            }
            if (i1 <= 0) return 1;
            return app.cursor.ArraySorter2.compare(i0, i1);
        }
    }

    /**
     * Only two positive ranks are ordered; a pair with any absent rank ties and is left to later
     * steps. Example: 4 vs 0 gives 0, and 4 vs 9 is negative.
     */
    static final class p implements Comparator {
        final int[] a;

        p(int[] indices) {
            a = indices;
        }

        public int compare(Object o1, Object o2) {
            int i0 = a[((y.graph.Edge) o1).index()];
            int i1 = a[((y.graph.Edge) o2).index()];
            if (i0 > 0 && i1 > 0)
                return app.cursor.ArraySorter2.compare(i0, i1);
            return 0;
        }
    }

    /**
     * -2 is read as 0, placing unconstrained ends beside side-neutral ones between -1 and 1.
     * Example: -2 vs -1 compares 0 with -1 and is positive; -2 vs 0 ties.
     */
    static final class o implements Comparator {
        final byte[] a;

        o(byte[] bytes) {
            a = bytes;
        }

        public int compare(Object o1, Object o2) {
            byte x0 = a[((y.graph.Edge) o1).index()],
                    x1 = a[((y.graph.Edge) o2).index()];

            if (x0 == -2)
                if (x1 == -2)
                    return 0;
                else
                    return app.cursor.ArraySorter2.compare(0, x1);
            else if (x1 == -2)
                return app.cursor.ArraySorter2.compare(x0, 0);

            return app.cursor.ArraySorter2.compare(x0, x1);
        }
    }

    /**
     * -2 sorts after every other flag, and two -2 flags tie. Example: -2 vs 1 gives 1.
     */
    static final class e implements Comparator {
        final byte[] a;

        e(byte[] bytes) {
            a = bytes;
        }

        public int compare(Object o1, Object o2) {
            byte x0 = a[((y.graph.Edge) o1).index()],
                    x1 = a[((y.graph.Edge) o2).index()];

            if (x0 == -2)
                if (x1 == -2)
                    return 0;
                else
                    return 1;
            else if (x1 == -2)
                return -1;

            return app.cursor.ArraySorter2.compare(x0, x1);
        }
    }

    /**
     * -2 sorts before every other flag. Example: -2 vs -1 gives -1.
     */
    static final class g implements Comparator {
        final byte[] a;

        g(byte[] bytes) {
            a = bytes;
        }

        public int compare(Object o1, Object o2) {
            byte x0 = a[((y.graph.Edge) o1).index()],
                    x1 = a[((y.graph.Edge) o2).index()];

            if (x0 == -2)
                if (x1 == -2)
                    return 0;
                else
                    return -1;
            else if (x1 == -2)
                return 1;
            return app.cursor.ArraySorter2.compare(x0, x1);
        }
    }

    /**
     * Any pair with a -2 flag ties; otherwise flags compare numerically. Example: -1 vs 1 is
     * negative, and -2 vs 1 is 0.
     */
    static final class f implements Comparator, app.cursor.ArraySorter2.OrderedComparator {
        final byte[] l;

        f(byte[] bytes) {
            l = bytes;
        }

        public int compare(Object o1, Object o2) {
            byte x0 = l[((y.graph.Edge) o1).index()];
            byte x1 = l[((y.graph.Edge) o2).index()];
            if (x0 != -2 && x1 != -2)
                return app.cursor.ArraySorter2.compare(x0, x1);
            return 0;
        }
    }

    /**
     * Orders nodes by a plain int array without decoding negatives. The first factory builds it
     * over sourceRanks, so nodes compare by position in layer.
     */
    static final class c implements Comparator {
        final int[] a;

        c(int[] indices) {
            a = indices;
        }

        public int compare(Object o1, Object o2) {
            return app.cursor.ArraySorter2.compare(a[((y.graph.Node) o1).index()],
                    a[((y.graph.Node) o2).index()]);
        }
    }

    /**
     * Source-grouped edge order. From if_(false), P is the position comparator, R the source
     * flags, N the source-end ranks, and O and Q the target flags and target-end ranks, which are
     * applied only to neighbouring edges.
     */
    static final class t implements Comparator, app.cursor.ArraySorter2.OrderedComparator {
        private final Comparator S;
        private final Comparator P;
        private final Comparator O;
        private final Comparator Q;
        private final Comparator R;
        private Comparator N;
        /**
         * Per-node index array; only the sign of an entry is read here.
         */
        private final int[] T;

        t(int[] indices, Comparator edgeIndexComparator,
          Comparator edgeValueComparator, Comparator targetKeyComparator,
          Comparator targetRankComparator, Comparator sourceKeyComparator,
          Comparator next) {
            T = indices;
            S = edgeIndexComparator;
            P = edgeValueComparator;
            O = targetKeyComparator;
            Q = targetRankComparator;
            N = next;
            R = sourceKeyComparator;
        }

        Comparator b() {
            return N;
        }

        /**
         * Replaces N, the tie-breaker after the source flag, for every later comparison by this
         * instance.
         */
        void int_(Comparator nextComparator) {
            N = nextComparator;
        }

        /**
         * Edges out of nodes with non-negative entries are ordered by source position, then source
         * flag, then N, then edge index. An edge out of a node with a negative entry is instead
         * placed by its neighbouring out-edge at that node, taken as nextOutEdge or else
         * prevOutEdge. Such a node needs a second out-edge, or the lookup throws
         * NullPointerException.
         */
        public int compare(Object o1, Object o2) {
            y.graph.Edge first = (y.graph.Edge) o1;
            y.graph.Edge second = (y.graph.Edge) o2;
            y.graph.Node firstTarget = first.target();
            y.graph.Node secondTarget = second.target();
            y.graph.Node firstSource = first.source();
            y.graph.Node secondSource = second.source();
            if (T[firstSource.index()] < 0) {
                y.graph.Edge firstNeighbor = first.nextOutEdge() == null ? first.prevOutEdge() : first.nextOutEdge();
                y.graph.Node firstOther = firstNeighbor.target();
                if (T[secondSource.index()] < 0) {
                    y.graph.Edge secondNeighbor = second.nextOutEdge() == null ? second.prevOutEdge() : second.nextOutEdge();
                    y.graph.Node secondOther = secondNeighbor.target();
                    // Direction is the sign of comparing this edge's target with the neighbour's
                    // target. Example: first's target at position 1 and its neighbour's at 4 gives
                    // -1; second's target at 5 and its neighbour's at 2 gives 1. The method
                    // returns 1, so first sorts after second.
                    int firstDirection = P.compare(firstTarget, firstOther);
                    int secondDirection = P.compare(secondTarget, secondOther);
                    if (firstDirection < 0) {
                        if (secondDirection > 0) {
                            return 1;
                        }
                    } else if (secondDirection < 0) {
                        return -1;
                    }
                    // Arguments are reversed here and in the two checks below, so a larger
                    // neighbour target, flag or rank sorts first.
                    int byOther = P.compare(secondOther, firstOther);
                    if (byOther == 0) {
                        int byKey = O.compare(secondNeighbor, firstNeighbor);
                        if (byKey == 0) {
                            int byRank = Q.compare(secondNeighbor, firstNeighbor);
                            if (byRank == 0) {
                                // Source index order is kept when firstDirection is 1, reversed
                                // when it is -1, and gives 0 when it is 0.
                                return app.cursor.ArraySorter2.compare(firstSource.index(), secondSource.index()) * firstDirection;
                            }
                            return byRank;
                        }
                        return byKey;
                    }
                    return byOther;
                }
                // Only the first edge's source is negative, and its direction alone decides,
                // reversed: it sorts after the regular edge when its target precedes its
                // neighbour's target.
                return P.compare(firstOther, firstTarget);
            }
            if (T[secondSource.index()] < 0) {
                y.graph.Node secondOther = second.nextOutEdge() == null ? second.prevOutEdge().target() : second.nextOutEdge().target();
                // Only the second edge's source is negative; its own direction decides, mirroring
                // the previous case.
                return P.compare(secondTarget, secondOther);
            }
            // Both sources regular: distinct source nodes at the same position tie here and go on
            // to the flag, N and index steps.
            int byNode = P.compare(firstSource, secondSource);
            if (byNode == 0) {
                int byKey = R.compare(first, second);
                if (byKey == 0) {
                    int byNext = N.compare(first, second);
                    if (byNext == 0) {
                        return app.cursor.ArraySorter2.compare(first.index(), second.index());
                    }
                    return byNext;
                }
                return byKey;
            }
            return byNode;
        }
    }

    static final class r implements Comparator, app.cursor.ArraySorter2.OrderedComparator {
        /**
         * From a(false, context), L is the position comparator, J the target flags, M the
         * target-end ranks, F the source flags and K the source-end ranks. J and M lead the order,
         * and the remaining steps repeat t's.
         */
        private final Comparator H;
        private final Comparator L;
        private final Comparator J;
        private final Comparator M;
        private final Comparator F;
        private Comparator K;
        private final int[] G;
        private final layout.routing.ElementResolver I;

        r(int[] indices, Comparator edgeIndexComparator,
          Comparator edgeValueComparator, Comparator targetKeyComparator,
          Comparator targetRankComparator, Comparator sourceKeyComparator,
          Comparator next, layout.routing.ElementResolver context) {
            G = indices;
            I = context;
            H = edgeIndexComparator;
            L = edgeValueComparator;
            J = targetKeyComparator;
            M = targetRankComparator;
            K = next;
            F = sourceKeyComparator;
        }

        public Comparator void_() {
            return K;
        }

        /**
         * Replaces K, the tie-breaker after the source flag in the final steps.
         */
        public void for_(Comparator nextComparator) {
            K = nextComparator;
        }

        /**
         * The fourth constructor argument is compared first, guarded by EdgeOrders.a. Then the fifth
         * decides, and after that the same source-grouped order as t.
         */
        public int compare(Object o1, Object o2) {
            y.graph.Edge first = (y.graph.Edge) o1;
            y.graph.Edge second = (y.graph.Edge) o2;
            y.graph.Node firstTarget = first.target();
            y.graph.Node secondTarget = second.target();
            // With a null context, an edge touching a node with a negative entry forces 0 here,
            // which passes the decision to M.
            int guarded = EdgeOrders.a(first, second, J, G, I);
            if (guarded == 0) {
                int byRankFirst = M.compare(first, second);
                if (byRankFirst == 0) {
                    y.graph.Node firstSource = first.source();
                    y.graph.Node secondSource = second.source();
                    // From here the steps match t's compare, with L, J, M, F and K in place of P,
                    // O, Q, R and N.
                    if (G[firstSource.index()] < 0) {
                        y.graph.Edge firstNeighbor = first.nextOutEdge() == null ? first.prevOutEdge() : first.nextOutEdge();
                        y.graph.Node firstOther = firstNeighbor.target();
                        if (G[secondSource.index()] < 0) {
                            y.graph.Edge secondNeighbor = second.nextOutEdge() == null ? second.prevOutEdge() : second.nextOutEdge();
                            y.graph.Node secondOther = secondNeighbor.target();
                            int firstDirection = L.compare(firstTarget, firstOther);
                            int secondDirection = L.compare(secondTarget, secondOther);
                            if (firstDirection < 0) {
                                if (secondDirection > 0) {
                                    return 1;
                                }
                            } else if (secondDirection < 0) {
                                return -1;
                            }
                            int byOther = L.compare(secondOther, firstOther);
                            if (byOther == 0) {
                                int byKey = J.compare(secondNeighbor, firstNeighbor);
                                if (byKey == 0) {
                                    int byRank = M.compare(secondNeighbor, firstNeighbor);
                                    if (byRank == 0) {
                                        return app.cursor.ArraySorter2.compare(firstSource.index(), secondSource.index()) * firstDirection;
                                    }
                                    return byRank;
                                }
                                return byKey;
                            }
                            return byOther;
                        }
                        return L.compare(firstOther, firstTarget);
                    }
                    if (G[secondSource.index()] < 0) {
                        y.graph.Node secondOther = second.nextOutEdge() == null ? second.prevOutEdge().target() : second.nextOutEdge().target();
                        return L.compare(secondTarget, secondOther);
                    }
                    int byNode = L.compare(firstSource, secondSource);
                    if (byNode == 0) {
                        int byKey = F.compare(first, second);
                        if (byKey == 0) {
                            int byNext = K.compare(first, second);
                            if (byNext == 0) {
                                return app.cursor.ArraySorter2.compare(first.index(), second.index());
                            }
                            return byNext;
                        }
                        return byKey;
                    }
                    return byNode;
                }
                return byRankFirst;
            }
            return guarded;
        }
    }

    /**
     * Target-grouped order without a final edge-index step. From a(false), j is the position
     * comparator, i the target flags and k the target-end ranks.
     */
    static final class b implements Comparator, app.cursor.ArraySorter2.OrderedComparator {
        final Comparator j;
        final Comparator i;
        final Comparator k;
        final int[] h;

        b(int[] indices, Comparator edgeValueComparator,
          Comparator targetKeyComparator, Comparator targetRankComparator) {
            h = indices;
            j = edgeValueComparator;
            i = targetKeyComparator;
            k = targetRankComparator;
        }

        public int compare(Object o1, Object o2) {
            y.graph.Edge first = (y.graph.Edge) o1;
            y.graph.Edge second = (y.graph.Edge) o2;
            y.graph.Node firstTarget = first.target();
            y.graph.Node secondTarget = second.target();
            // Edges into the same node are decided by target flag, then target-end rank, and may
            // tie at 0.
            if (firstTarget == secondTarget) {
                int byKey = i.compare(first, second);
                if (byKey == 0) {
                    return k.compare(first, second);
                }
                return byKey;
            }
            // A negative target entry places the edge by its neighbouring in-edge, taken as
            // nextInEdge or else prevInEdge. That target needs a second in-edge, or the lookup
            // throws NullPointerException. Directions compare this edge's source with the
            // neighbour's source.
            if (h[firstTarget.index()] < 0) {
                y.graph.Edge firstNeighbor = first.nextInEdge() == null ? first.prevInEdge() : first.nextInEdge();
                y.graph.Node firstOther = firstNeighbor.source();
                if (h[secondTarget.index()] < 0) {
                    y.graph.Edge secondNeighbor = second.nextInEdge() == null ? second.prevInEdge() : second.nextInEdge();
                    y.graph.Node secondOther = secondNeighbor.source();
                    int firstDirection = j.compare(first.source(), firstOther);
                    int secondDirection = j.compare(second.source(), secondOther);
                    if (firstDirection < 0) {
                        if (secondDirection > 0) {
                            return 1;
                        }
                    } else if (secondDirection < 0) {
                        return -1;
                    }
                    int byOther = j.compare(secondOther, firstOther);
                    if (byOther == 0) {
                        int byKey = i.compare(secondNeighbor, firstNeighbor);
                        if (byKey == 0) {
                            int byRank = k.compare(secondNeighbor, firstNeighbor);
                            if (byRank == 0) {
                                // Target index order is kept for firstDirection 1, reversed for
                                // -1, and gives 0 for 0.
                                return app.cursor.ArraySorter2.compare(firstTarget.index(), secondTarget.index()) * firstDirection;
                            }
                            return byRank;
                        }
                        return byKey;
                    }
                    return byOther;
                }
                return j.compare(firstOther, first.source());
            }
            if (h[secondTarget.index()] < 0) {
                y.graph.Node secondOther = second.nextInEdge() == null ? second.prevInEdge().source() : second.nextInEdge().source();
                return j.compare(second.source(), secondOther);
            }
            // Both targets regular and distinct: position alone decides, so two targets at the
            // same position in different layers tie.
            return j.compare(firstTarget, secondTarget);
        }
    }

    /**
     * Target-grouped mirror of t. From if_(true), z is the position comparator, A and y_3 the
     * source flags and source-end ranks applied to neighbouring edges, E the target flags and C
     * the target-end ranks.
     */
    static final class k implements Comparator, app.cursor.ArraySorter2.OrderedComparator {
        private final Comparator D;
        private final Comparator z;
        private final Comparator A;
        private final Comparator y_3;
        private final Comparator E;
        private Comparator C;
        private final int[] B;

        k(int[] indices, Comparator edgeIndexComparator,
          Comparator edgeValueComparator, Comparator sourceKeyComparator,
          Comparator sourceRankComparator, Comparator targetKeyComparator,
          Comparator next) {
            B = indices;
            D = edgeIndexComparator;
            this.z = edgeValueComparator;
            A = sourceKeyComparator;
            this.y_3 = sourceRankComparator;
            C = next;
            E = targetKeyComparator;
        }

        Comparator long_() {
            return C;
        }

        /**
         * Replaces C, the tie-breaker after the target flag.
         */
        void do_(Comparator nextComparator) {
            C = nextComparator;
        }

        public int compare(Object o1, Object o2) {
            y.graph.Edge first = (y.graph.Edge) o1;
            y.graph.Edge second = (y.graph.Edge) o2;
            y.graph.Node firstSource = first.source();
            y.graph.Node secondSource = second.source();
            y.graph.Node firstTarget = first.target();
            y.graph.Node secondTarget = second.target();
            if (B[firstTarget.index()] < 0) {
                y.graph.Edge firstNeighbor = first.nextInEdge() == null ? first.prevInEdge() : first.nextInEdge();
                y.graph.Node firstOther = firstNeighbor.source();
                if (B[secondTarget.index()] < 0) {
                    y.graph.Edge secondNeighbor = second.nextInEdge() == null ? second.prevInEdge() : second.nextInEdge();
                    y.graph.Node secondOther = secondNeighbor.source();
                    // Example: first's source at position 3 with its neighbour's source at 1 gives
                    // 1; second's source at 0 with its neighbour's at 2 gives -1. The method
                    // returns -1, so first sorts before second.
                    int firstDirection = z.compare(firstSource, firstOther);
                    int secondDirection = z.compare(secondSource, secondOther);
                    if (firstDirection < 0) {
                        if (secondDirection > 0) {
                            return 1;
                        }
                    } else if (secondDirection < 0) {
                        return -1;
                    }
                    int byOther = z.compare(secondOther, firstOther);
                    if (byOther == 0) {
                        int byKey = A.compare(secondNeighbor, firstNeighbor);
                        if (byKey == 0) {
                            int byRank = this.y_3.compare(secondNeighbor, firstNeighbor);
                            if (byRank == 0) {
                                return app.cursor.ArraySorter2.compare(firstTarget.index(), secondTarget.index()) * firstDirection;
                            }
                            return byRank;
                        }
                        return byKey;
                    }
                    return byOther;
                }
                return z.compare(firstOther, firstSource);
            }
            if (B[secondTarget.index()] < 0) {
                y.graph.Node secondOther = second.nextInEdge() == null ? second.prevInEdge().source() : second.nextInEdge().source();
                return z.compare(secondSource, secondOther);
            }
            // Both targets regular: target position, then target flag E, then C, then edge index,
            // so this path returns 0 only for equal edge indices.
            int byNode = z.compare(firstTarget, secondTarget);
            if (byNode == 0) {
                int byKey = E.compare(first, second);
                if (byKey == 0) {
                    int byNext = C.compare(first, second);
                    if (byNext == 0) {
                        return app.cursor.ArraySorter2.compare(first.index(), second.index());
                    }
                    return byNext;
                }
                return byKey;
            }
            return byNode;
        }
    }

    /**
     * From a(true, context), s is the position comparator, q the source flags, t the source-end
     * ranks, u the target flags and r the target-end ranks.
     */
    static final class j implements Comparator, app.cursor.ArraySorter2.OrderedComparator {
        private final Comparator v;
        private final Comparator s;
        private final Comparator q;
        private final Comparator t;
        private final Comparator u;
        private Comparator r;
        private final int[] w;
        private final layout.routing.ElementResolver x_2;

        j(int[] indices, Comparator edgeIndexComparator,
          Comparator edgeValueComparator, Comparator sourceKeyComparator,
          Comparator sourceRankComparator, Comparator targetKeyComparator,
          Comparator next, layout.routing.ElementResolver context) {
            this.w = indices;
            this.x_2 = context;
            this.v = edgeIndexComparator;
            s = edgeValueComparator;
            q = sourceKeyComparator;
            t = sourceRankComparator;
            r = next;
            u = targetKeyComparator;
        }

        public Comparator goto_() {
            return r;
        }

        /**
         * Replaces r, the tie-breaker after the target flag.
         */
        public void if_(Comparator nextComparator) {
            r = nextComparator;
        }

        /**
         * This works like k, preceded by q guarded by EdgeOrders.a and then t on the edges themselves.
         */
        public int compare(Object o1, Object o2) {
            y.graph.Edge first = (y.graph.Edge) o1;
            y.graph.Edge second = (y.graph.Edge) o2;
            y.graph.Node firstSource = first.source();
            y.graph.Node secondSource = second.source();
            // Example: when q is a g and two edges between regular nodes carry source flags 1 and
            // -1, this compares 1 against -1 and returns a positive value without reaching the
            // later steps.
            int guarded = EdgeOrders.a(first, second, q, w, x_2);
            if (guarded == 0) {
                int byRankFirst = t.compare(first, second);
                if (byRankFirst == 0) {
                    y.graph.Node firstTarget = first.target();
                    y.graph.Node secondTarget = second.target();
                    if (w[firstTarget.index()] < 0) {
                        y.graph.Edge firstNeighbor = first.nextInEdge() == null ? first.prevInEdge() : first.nextInEdge();
                        y.graph.Node firstOther = firstNeighbor.source();
                        if (w[secondTarget.index()] < 0) {
                            y.graph.Edge secondNeighbor = second.nextInEdge() == null ? second.prevInEdge() : second.nextInEdge();
                            y.graph.Node secondOther = secondNeighbor.source();
                            int firstDirection = s.compare(firstSource, firstOther);
                            int secondDirection = s.compare(secondSource, secondOther);
                            if (firstDirection < 0) {
                                if (secondDirection > 0) {
                                    return 1;
                                }
                            } else if (secondDirection < 0) {
                                return -1;
                            }
                            int byOther = s.compare(secondOther, firstOther);
                            if (byOther == 0) {
                                int byKey = q.compare(secondNeighbor, firstNeighbor);
                                if (byKey == 0) {
                                    int byRank = t.compare(secondNeighbor, firstNeighbor);
                                    if (byRank == 0) {
                                        return app.cursor.ArraySorter2.compare(firstTarget.index(), secondTarget.index()) * firstDirection;
                                    }
                                    return byRank;
                                }
                                return byKey;
                            }
                            return byOther;
                        }
                        return s.compare(firstOther, firstSource);
                    }
                    if (w[secondTarget.index()] < 0) {
                        y.graph.Node secondOther = second.nextInEdge() == null ? second.prevInEdge().source() : second.nextInEdge().source();
                        return s.compare(secondSource, secondOther);
                    }
                    int byNode = s.compare(firstTarget, secondTarget);
                    if (byNode == 0) {
                        int byKey = u.compare(first, second);
                        if (byKey == 0) {
                            int byNext = r.compare(first, second);
                            if (byNext == 0) {
                                return app.cursor.ArraySorter2.compare(first.index(), second.index());
                            }
                            return byNext;
                        }
                        return byKey;
                    }
                    return byNode;
                }
                return byRankFirst;
            }
            return guarded;
        }
    }

    /**
     * Source-grouped order without a final edge-index step. From a(true), n is the position
     * comparator, m the source flags and p the source-end ranks.
     */
    static final class h implements Comparator, app.cursor.ArraySorter2.OrderedComparator {
        final int[] o;
        final Comparator n;
        final Comparator m;
        final Comparator p;

        h(int[] indices, Comparator edgeValueComparator,
          Comparator sourceKeyComparator, Comparator sourceRankComparator) {
            o = indices;
            n = edgeValueComparator;
            m = sourceKeyComparator;
            p = sourceRankComparator;
        }

        public int compare(Object o1, Object o2) {
            y.graph.Edge first = (y.graph.Edge) o1;
            y.graph.Edge second = (y.graph.Edge) o2;
            y.graph.Node firstSource = first.source();
            y.graph.Node secondSource = second.source();
            // Edges out of the same node are decided by source flag, then source-end rank, and may
            // tie at 0.
            if (firstSource == secondSource) {
                int byKey = m.compare(first, second);
                if (byKey == 0) {
                    return p.compare(first, second);
                }
                return byKey;
            }
            // A negative source entry places the edge by its neighbouring out-edge, taken as
            // nextOutEdge or else prevOutEdge. The node needs a second out-edge, or the lookup
            // throws NullPointerException.
            if (o[firstSource.index()] < 0) {
                y.graph.Edge firstNeighbor = first.nextOutEdge() == null ? first.prevOutEdge() : first.nextOutEdge();
                y.graph.Node firstOther = firstNeighbor.target();
                if (o[secondSource.index()] < 0) {
                    y.graph.Edge secondNeighbor = second.nextOutEdge() == null ? second.prevOutEdge() : second.nextOutEdge();
                    y.graph.Node secondOther = secondNeighbor.target();
                    int firstDirection = n.compare(first.target(), firstOther);
                    int secondDirection = n.compare(second.target(), secondOther);
                    if (firstDirection < 0) {
                        if (secondDirection > 0) {
                            return 1;
                        }
                    } else if (secondDirection < 0) {
                        return -1;
                    }
                    int byOther = n.compare(secondOther, firstOther);
                    if (byOther == 0) {
                        int byKey = m.compare(secondNeighbor, firstNeighbor);
                        if (byKey == 0) {
                            int byRank = p.compare(secondNeighbor, firstNeighbor);
                            if (byRank == 0) {
                                return app.cursor.ArraySorter2.compare(firstSource.index(), secondSource.index()) * firstDirection;
                            }
                            return byRank;
                        }
                        return byKey;
                    }
                    return byOther;
                }
                return n.compare(firstOther, first.target());
            }
            if (o[secondSource.index()] < 0) {
                y.graph.Node secondOther = second.nextOutEdge() == null ? second.prevOutEdge().target() : second.nextOutEdge().target();
                return n.compare(second.target(), secondOther);
            }
            // Both sources regular: source position alone decides, so nodes at the same position
            // in different layers tie.
            return n.compare(firstSource, secondSource);
        }
    }
}
