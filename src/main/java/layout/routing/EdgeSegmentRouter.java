/*
 * Rewrites a layered graph so that edges sharing a group key run through shared group nodes, then
 * rebuilds each original edge's path from those pieces and optionally smooths step-shaped bends.
 * routeEdges must run first: it fills sourceGroups, targetGroups, sourceNodeGroups and
 * targetNodeGroups, and it replaces each grouped edge by segments through group nodes in extra
 * chains of the NodeLayer. adjustSegmentBends later walks those segments per original edge, using
 * nextSourceBend and nextTargetBend, to copy their coordinates back onto the edge, and then
 * deletes the group nodes. smoothAllEdges then cuts down-across-down steps into diagonals,
 * consulting a set of EdgePointKey entries like the ones adjustSegmentBends records. reset drops
 * the group state but keeps the spacing provider.
 */
package layout.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.graph.DataMap;
import app.geometry.Point2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeIterator;
import app.layout.LabelBox;
import app.layout.LabelFlags;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.LayoutPath;

/**
 * Holds the group bookkeeping from one routeEdges call in fields so that adjustSegmentBends can
 * use it afterwards.
 */
class EdgeSegmentRouter {
    /**
     * Maps each source group node to its SegmentGroup; nextSourceBend reads it, and nextTargetBend
     * uses it to detect where a target chain meets a source group.
     */
    private Map sourceNodeGroups;
    private Map targetNodeGroups;
    /**
     * Every source group in creation order; adjustSegmentBends walks this list and then removes
     * each group's anchor node.
     */
    private Config sourceGroups;
    private Config targetGroups;
    /**
     * Supplies the SortKey for a rank when routeEdges places group nodes; if it is null, no sort
     * keys are assigned.
     */
    private SequenceSorter spacingProvider;
    /**
     * Tolerance used by isAbove and hasSameY when comparing coordinates.
     */
    private static final double EPSILON = 0.001;
    /**
     * Divisor in smoothEdgeBends: the segment spacing divided by the square root of two gives the
     * inset r of each diagonal cut.
     */
    private static final double SQRT_TWO = Math.sqrt(2.0);

    public EdgeSegmentRouter() {
    }

    SequenceSorter getSpacingProvider() {
        return spacingProvider;
    }

    void setSpacingProvider(SequenceSorter spacingProvider) {
        this.spacingProvider = spacingProvider;
    }

    /**
     * Route edges by restructuring them into segment groups.
     * For every pair of adjacent layers, edges sharing a source group id get a
     * common group node in a new layer after the source layer, and edges sharing
     * a target group id get a common group node in a new layer before the target layer.
     * The original edges are removed at the end.
     */
    public void routeEdges(LayoutGraph graph,
                           NodeLayer layerMap,
                           ElementResolver bendMap,
                           GraphOperations edgeTransform,
                           EdgeSet labels,
                           DataMap segmentProvider) {
        // Sort keys are assigned only when the graph carries a router under ROUTER_KEY, that
        // router reports a mapping, and a spacing provider is set.
        DataMap routerMap = graph.getDataMap(Flags.ROUTER_KEY);
        HierarchicEdgeRouter segRouter = routerMap != null ? (HierarchicEdgeRouter) routerMap.get(graph) : null;
        boolean assignSortKeys = segRouter != null && segRouter.hasMapping() && spacingProvider != null;

        graph.getDataMap(LayoutKeys.edgeLabelLayoutKey);

        // Both maps are recreated on every call, so groups from an earlier run are not reachable
        // through them.
        sourceNodeGroups = new HashMap();    // source group node -> segment group
        targetNodeGroups = new HashMap();    // target group node -> segment group

        // Each original edge is added once, even when it belongs to both a source group and a
        // target group, because seen filters repeats. The edges are deleted only after both phases
        // of every layer pair, since phase 2 still reads them through in-edge lists and their
        // contexts.
        ArrayList sortedEdges = new ArrayList(255);   // original edges, removed at the end
        Set seen = new HashSet();

        sourceGroups = new Config();
        targetGroups = new Config();

        // These maps persist across layer pairs. sourceGroupByKey holds a key only while that
        // group still has pendingEdges, which lets phase 2 of a later pair find where an edge's
        // source group ended.
        Map sourceGroupByKey = new HashMap();  // groupKey -> SegmentGroup (for source)
        Map targetGroupByKey = new HashMap();  // groupKey -> SegmentGroup (for target)
        // pending maps a key to its group for the current phase only. groups keeps the same groups
        // in the order their keys were first met.
        Map pending = new HashMap();
        ArrayList groups = new ArrayList(255);

        // Temporary label lists reused across edges
        List sourceLabels = new ArrayList();
        List targetLabels = new ArrayList();
        List routedLabels = new ArrayList();

        // Main iteration loop: for each pair of adjacent layers
        int layerIdxA = 0;
        // The bound is re-read on every pass. layerIdxA grows by one at the end of each pass and
        // by one more for each phase that builds group nodes.
        while (layerIdxA < layerMap.size() - 1) {
            NodeChain srcChain = layerMap.getChain(layerIdxA);
            NodeChain targetChain = layerMap.getChain(layerIdxA + 1);
            // srcChain and targetChain are fetched before layerIdxA is advanced, so both phases of
            // one pass work on the same original pair of chains.
            pending.clear();
            groups.clear();

            // Phase 1: collect outgoing edges that leave the source layer, grouped by source group id
            for (ListCell node = srcChain.getNodes().firstCell(); node != null; node = node.next()) {
                for (Edge edge = ((Node) node.value()).firstOutEdge(); edge != null; edge = edge.nextSourceEdge()) {
                    // Only edges going to a strictly later layer are grouped here; same-layer and
                    // backward edges are left untouched.
                    if (bendMap.getInfo(edge.getTarget()).getLayer() > srcChain.getIndex()) {
                        // The context's user data is the source group key; edges without one are
                        // not grouped by source.
                        Object groupKey = bendMap.getEdgeContext(edge).getUserData();
                        if (groupKey != null) {
                            SegmentGroup group = (SegmentGroup) pending.get(groupKey);
                            if (group == null) {
                                group = new SegmentGroup(groupKey);
                                pending.put(groupKey, group);
                                groups.add(group);
                            }
                            group.edges.add(edge);
                        }
                    }
                }
            }

            // Advancing layerIdxA here makes groupChain the chain right after the source layer. It
            // also means the next pass skips over it.
            if (pending.size() > 0) {
                layerIdxA++;
                NodeChain groupChain = layerMap.findChain((byte) 2, layerIdxA);
                // Groups are handled from the last-created back to the first.
                for (int g = groups.size() - 1; g >= 0; g--) {
                    SegmentGroup group = (SegmentGroup) groups.get(g);
                    sourceGroups.add(group);
                    // The group node is looked up in groupChain by the group key, and the group
                    // and node are cross-linked in both directions.
                    Node groupNode = edgeTransform.lookupItem(groupChain, group.groupKey);
                    group.anchorNode = groupNode;
                    sourceNodeGroups.put(groupNode, group);

                    // continue a group with the same key from an earlier layer
                    SegmentGroup previous = (SegmentGroup) sourceGroupByKey.get(group.groupKey);
                    // A key still in sourceGroupByKey means an earlier group with this key has
                    // edges not yet joined to a target group. Such an entry always has at least
                    // one pending edge, because it is put only when its pendingEdges is non-empty
                    // and removed once that list becomes empty.
                    if (previous != null) {
                        // The first pending edge is passed to splitNodes together with the two
                        // anchor nodes to build the link from the earlier group node to this one.
                        // That link becomes the earlier group's lastBend and this group's
                        // firstBend.
                        Edge firstPending = previous.pendingEdges.isEmpty() ? null
                                : (Edge) previous.pendingEdges.iterator().next();
                        Edge link = edgeTransform.splitNodes(previous.anchorNode, groupNode, firstPending);
                        group.firstBend = link;
                        previous.lastBend = link;
                        group.parent = previous;
                        previous.child = group;
                        // The earlier group's pending edges move to this group, and processedEdges
                        // keeps each edge in the list only once.
                        Iterator itr = previous.pendingEdges.iterator();
                        while (itr.hasNext()) {
                            Edge pendingEdge = (Edge) itr.next();
                            if (group.processedEdges.add(pendingEdge)) {
                                group.pendingEdges.add(pendingEdge);
                            }
                        }
                        // The earlier group is no longer reached through sourceGroupByKey after
                        // this point, because this group, now holding the moved pending edges,
                        // replaces it under the same key further down.
                        previous.pendingEdges.clear();
                        previous.pendingEdges = null;
                        previous.processedEdges.clear();
                        previous.processedEdges = null;
                    }

                    // These bounds track the smallest and largest SortKey index among the sources
                    // and the targets of the group's edges; they are used only when assignSortKeys
                    // is true.
                    SortKey minSourceKey = null;
                    SortKey maxSourceKey = null;
                    SortKey minTargetKey = null;
                    SortKey maxTargetKey = null;
                    Edge currentEdge = null;
                    sourceLabels.clear();
                    // group.edges was filled node by node, so edges from the same source are
                    // adjacent. Only one source-to-group segment is made per run of equal sources,
                    // and currentEdge is that segment.
                    for (ListCell cell = group.edges.firstCell(); cell != null; cell = cell.next()) {
                        Edge edge = (Edge) cell.value();
                        boolean isVertical = bendMap.getEdgeContext(edge).isReversed();
                        routedLabels.clear();
                        Node source = edge.getSource();
                        // When the source changes, the labels gathered for the previous source's
                        // segment are flushed onto it first. sourceLabels is filled only when
                        // labels is non-null, so these flushes happen only then.
                        if (currentEdge == null || source != currentEdge.getSource()) {
                            if (sourceLabels.size() > 0 && currentEdge != null) {
                                labels.set(currentEdge, sourceLabels.toArray(new LabelBox[sourceLabels.size()]));
                                sourceLabels.clear();
                            }
                            // The new segment runs from the original source to the group node and
                            // is created from edge.
                            currentEdge = edgeTransform.connectNodes(source, groupNode, edge, true, false);
                            if (assignSortKeys) {
                                NodeCursor info = bendMap.getInfo(source);
                                if (info != null) {
                                    SortKey key = info.getCoordinates();
                                    if (key != null) {
                                        int index = key.getIndex();
                                        if (minSourceKey == null || minSourceKey.getIndex() > index) {
                                            minSourceKey = key;
                                        }
                                        if (maxSourceKey == null || maxSourceKey.getIndex() < index) {
                                            maxSourceKey = key;
                                        }
                                    }
                                }
                            }
                        }
                        // Labels are scanned from the last to the first. Those that pass the side
                        // test (target side on a non-reversed edge, source side on a reversed one)
                        // go to the shared source segment. All other labels go to routedLabels,
                        // which are used only when the edge has no target group.
                        if (labels != null) {
                            LabelBox[] edgeLabels = (LabelBox[]) segmentProvider.get(edge);
                            if (edgeLabels != null && edgeLabels.length > 0) {
                                for (int l = edgeLabels.length - 1; l >= 0; l--) {
                                    if (!isVertical && edgeLabels[l].getFlags().isTargetSide()
                                            || isVertical && edgeLabels[l].getFlags().isSourceSide()) {
                                        sourceLabels.add(edgeLabels[l]);
                                    } else {
                                        routedLabels.add(edgeLabels[l]);
                                    }
                                }
                            }
                        }
                        // The context's labels value serves as the target group key (phase 2
                        // groups by it). A null key ends the edge here with a group-to-target
                        // tail, recorded in bendByEdge. Otherwise the edge is left pending until
                        // phase 2 links it.
                        if (bendMap.getEdgeContext(edge).getLabels() == null) {
                            // no target group: connect the group node directly to the target
                            Edge tail = edgeTransform.connectNodes(groupNode, edge.getTarget(), edge, false, true);
                            group.bendByEdge.put(edge, tail);
                            if (routedLabels.size() > 0) {
                                labels.set(tail, routedLabels.toArray(new LabelBox[routedLabels.size()]));
                            }
                        } else if (group.processedEdges.add(edge)) {
                            // processedEdges.add returns false for an edge that is already
                            // pending, so pendingEdges stays free of duplicates.
                            group.pendingEdges.add(edge);
                        }
                        if (assignSortKeys) {
                            NodeCursor info = bendMap.getInfo(edge.getTarget());
                            if (info != null) {
                                SortKey key = info.getCoordinates();
                                if (key != null) {
                                    int index = key.getIndex();
                                    if (minTargetKey == null || minTargetKey.getIndex() > index) {
                                        minTargetKey = key;
                                    }
                                    if (maxTargetKey == null || maxTargetKey.getIndex() < index) {
                                        maxTargetKey = key;
                                    }
                                }
                            }
                        }
                        // An edge that is seen again in phase 2 of the same or a later pass is not
                        // listed twice for removal.
                        if (seen.add(edge)) {
                            sortedEdges.add(edge);
                        }
                    }
                    // Flushes the labels of the last run of sources, which the loop itself never
                    // reaches.
                    if (sourceLabels.size() > 0 && currentEdge != null) {
                        labels.set(currentEdge, sourceLabels.toArray(new LabelBox[sourceLabels.size()]));
                        sourceLabels.clear();
                    }
                    // Only a group with edges still waiting for a target group is registered. A
                    // fully finished group is not registered, so a later group with the same key
                    // starts a fresh chain.
                    if (!group.pendingEdges.isEmpty()) {
                        sourceGroupByKey.put(group.groupKey, group);
                    }
                    // The group node's rank is the integer midpoint of the target indices, pulled
                    // into the source range. For example, targets at 4 and 10 give 7, and sources
                    // spanning 2 to 5 clamp it to 5. Integer division floors, so 3 and 4 give 3.
                    if (assignSortKeys) {
                        // middle of the targets, clamped to the range of the sources
                        int rank;
                        if (minTargetKey != null) {
                            rank = (minTargetKey.getIndex() + maxTargetKey.getIndex()) / 2;
                            if (minSourceKey != null) {
                                if (rank < minSourceKey.getIndex()) {
                                    rank = minSourceKey.getIndex();
                                } else if (rank > maxSourceKey.getIndex()) {
                                    rank = maxSourceKey.getIndex();
                                }
                            }
                        } else if (minSourceKey != null) {
                            // Without any target key the lowest source index is used, and with no
                            // keys at all rank stays -1 and no sort key is set.
                            rank = minSourceKey.getIndex();
                        } else {
                            rank = -1;
                        }
                        if (rank > -1) {
                            // The provider may return null for a rank, in which case the group
                            // node keeps its current sort key.
                            SortKey key = spacingProvider.rankAt(rank);
                            if (key != null) {
                                ((Flags.NodeInfo) bendMap.getInfo(groupNode)).setSortKey(key);
                            }
                        }
                    }
                }
            }

            // Phase 2: collect incoming edges that enter the target layer, grouped by target group id
            pending.clear();
            // Phase 2 reuses the same pending map and groups list, now keyed by the target group
            // key.
            groups.clear();
            for (ListCell node = targetChain.getNodes().firstCell(); node != null; node = node.next()) {
                for (Edge edge = ((Node) node.value()).firstInEdge(); edge != null; edge = edge.nextTargetEdge()) {
                    // Only edges coming from a strictly earlier layer are collected, mirroring the
                    // layer test of phase 1.
                    if (bendMap.getInfo(edge.getSource()).getLayer() < targetChain.getIndex()) {
                        Object groupKey = bendMap.getEdgeContext(edge).getLabels();
                        if (groupKey != null) {
                            SegmentGroup group = (SegmentGroup) pending.get(groupKey);
                            if (group == null) {
                                group = new SegmentGroup(groupKey);
                                pending.put(groupKey, group);
                                groups.add(group);
                            }
                            group.edges.add(edge);
                        }
                    }
                }
            }

            if (pending.size() > 0) {
                layerIdxA++;
                // groupChain is the chain right after the chain used by phase 1 in this pass, or
                // right after the source layer when phase 1 built nothing.
                NodeChain groupChain = layerMap.findChain((byte) 3, layerIdxA);
                for (int g = groups.size() - 1; g >= 0; g--) {
                    SegmentGroup group = (SegmentGroup) groups.get(g);
                    targetGroups.add(group);
                    Node groupNode = edgeTransform.lookupItem(groupChain, group.groupKey);
                    group.anchorNode = groupNode;
                    targetNodeGroups.put(groupNode, group);
                    // Target groups with the same key in successive passes are chained through
                    // parent and child. The map always points to the newest group, unlike
                    // sourceGroupByKey.
                    SegmentGroup previous = (SegmentGroup) targetGroupByKey.get(group.groupKey);
                    if (previous != null) {
                        previous.child = group;
                        group.parent = previous;
                    }
                    targetGroupByKey.put(group.groupKey, group);

                    SortKey minSourceKey = null;
                    SortKey maxSourceKey = null;
                    SortKey minTargetKey = null;
                    SortKey maxTargetKey = null;
                    Edge currentEdge = null;
                    targetLabels.clear();
                    // Edges of one target are adjacent in group.edges, so one group-to-target
                    // segment is made per run of equal targets, mirroring the source runs of phase
                    // 1.
                    for (ListCell cell = group.edges.firstCell(); cell != null; cell = cell.next()) {
                        routedLabels.clear();
                        sourceLabels.clear();
                        Edge edge = (Edge) cell.value();
                        boolean isVertical = bendMap.getEdgeContext(edge).isReversed();
                        Node target = edge.getTarget();
                        if (currentEdge == null || target != currentEdge.getTarget()) {
                            if (targetLabels.size() > 0 && currentEdge != null) {
                                labels.set(currentEdge, targetLabels.toArray(new LabelBox[targetLabels.size()]));
                                targetLabels.clear();
                            }
                            currentEdge = edgeTransform.connectNodes(groupNode, target, edge, false, true);
                            if (assignSortKeys) {
                                NodeCursor info = bendMap.getInfo(target);
                                if (info != null) {
                                    SortKey key = info.getCoordinates();
                                    if (key != null) {
                                        int index = key.getIndex();
                                        if (minTargetKey == null || minTargetKey.getIndex() > index) {
                                            minTargetKey = key;
                                        }
                                        if (maxTargetKey == null || maxTargetKey.getIndex() < index) {
                                            maxTargetKey = key;
                                        }
                                    }
                                }
                            }
                        }
                        if (labels != null) {
                            LabelBox[] edgeLabels = (LabelBox[]) segmentProvider.get(edge);
                            if (edgeLabels != null && edgeLabels.length > 0) {
                                for (int l = edgeLabels.length - 1; l >= 0; l--) {
                                    LabelFlags flags = edgeLabels[l].getFlags();
                                    // Labels are split three ways. Source side on a non-reversed
                                    // edge, or target side on a reversed one, goes to the shared
                                    // group-to-target segment. The opposite side goes to
                                    // sourceLabels. Labels with neither flag go to routedLabels.
                                    if (!isVertical && flags.isSourceSide() || isVertical && flags.isTargetSide()) {
                                        targetLabels.add(edgeLabels[l]);
                                    } else if (!isVertical && flags.isTargetSide() || isVertical && flags.isSourceSide()) {
                                        sourceLabels.add(edgeLabels[l]);
                                    } else {
                                        routedLabels.add(edgeLabels[l]);
                                    }
                                }
                            }
                        }
                        // The source group key decides whether the edge reaches this group node
                        // directly from its source or through a source group node built in phase
                        // 1.
                        Object sourceKey = bendMap.getEdgeContext(edge).getUserData();
                        SegmentGroup chainGroup = group;
                        // For a direct head segment, labels are attached in the order sourceLabels
                        // first and then routedLabels, or whichever list alone is non-empty.
                        if (sourceKey == null) {
                            // no source group: connect the source directly to the group node
                            Edge head = edgeTransform.connectNodes(edge.getSource(), chainGroup.anchorNode, edge, true, false);
                            chainGroup.bendByEdge.put(edge, head);
                            if (routedLabels.size() > 0) {
                                if (sourceLabels.size() > 0) {
                                    sourceLabels.addAll(routedLabels);
                                    labels.set(head, sourceLabels.toArray(new LabelBox[sourceLabels.size()]));
                                } else {
                                    labels.set(head, routedLabels.toArray(new LabelBox[routedLabels.size()]));
                                }
                            } else if (sourceLabels.size() > 0) {
                                labels.set(head, sourceLabels.toArray(new LabelBox[sourceLabels.size()]));
                            }
                        } else {
                            // The entry in sourceGroupByKey is the newest source group for this
                            // key, the one holding the edge as pending.
                            SegmentGroup sourceGroup = (SegmentGroup) sourceGroupByKey.get(sourceKey);
                            // Climbs from this group through its parents while the parent's layer
                            // is still below the source group's layer. Between consecutive target
                            // group nodes, one link is made the first time and then shared by all
                            // edges through them.
                            int sourceLayer = bendMap.getInfo(sourceGroup.anchorNode).getLayer();
                            // walk up the chain of target groups that lie below the source group
                            while (chainGroup.parent != null
                                    && bendMap.getInfo(chainGroup.parent.anchorNode).getLayer() > sourceLayer) {
                                if (chainGroup.firstBend == null) {
                                    chainGroup.firstBend = chainGroup.parent.lastBend = edgeTransform.splitNodes(
                                            chainGroup.parent.anchorNode, chainGroup.anchorNode, edge);
                                }
                                chainGroup = chainGroup.parent;
                            }
                            // An existing edge from the source group node to the top target group
                            // node is reused, so all edges between the same two groups share one
                            // link. Its labels are merged: the new routed labels come first, then
                            // the labels already on the link in reverse order.
                            Edge link = sourceGroup.anchorNode.getEdgeTo(chainGroup.anchorNode);
                            if (link == null) {
                                link = edgeTransform.splitNodes(sourceGroup.anchorNode, chainGroup.anchorNode, edge);
                                if (routedLabels.size() > 0) {
                                    labels.set(link, routedLabels.toArray(new LabelBox[routedLabels.size()]));
                                }
                            } else if (routedLabels.size() > 0) {
                                LabelBox[] existing = (LabelBox[]) labels.get(link);
                                if (existing != null) {
                                    for (int l = existing.length - 1; l >= 0; l--) {
                                        routedLabels.add(existing[l]);
                                    }
                                }
                                labels.set(link, routedLabels.toArray(new LabelBox[routedLabels.size()]));
                            }
                            // The link is recorded in both groups, so nextSourceBend can step from
                            // the source group node onto it and nextTargetBend can step back to
                            // it.
                            sourceGroup.bendByEdge.put(edge, link);
                            chainGroup.bendByEdge.put(edge, link);
                            // Once linked, the edge is no longer pending. Removing the key when
                            // the list empties keeps the rule that every key in sourceGroupByKey
                            // has pending edges.
                            sourceGroup.pendingEdges.remove(edge);
                            sourceGroup.processedEdges.remove(edge);
                            if (sourceGroup.pendingEdges.isEmpty()) {
                                sourceGroupByKey.remove(sourceKey);
                            }
                        }
                        if (assignSortKeys) {
                            NodeCursor info = bendMap.getInfo(edge.getSource());
                            if (info != null) {
                                SortKey key = info.getCoordinates();
                                if (key != null) {
                                    int index = key.getIndex();
                                    if (minSourceKey == null || minSourceKey.getIndex() > index) {
                                        minSourceKey = key;
                                    }
                                    if (maxSourceKey == null || maxSourceKey.getIndex() < index) {
                                        maxSourceKey = key;
                                    }
                                }
                            }
                        }
                        if (seen.add(edge)) {
                            sortedEdges.add(edge);
                        }
                    }
                    if (targetLabels.size() > 0 && currentEdge != null) {
                        labels.set(currentEdge, targetLabels.toArray(new LabelBox[targetLabels.size()]));
                        targetLabels.clear();
                    }
                    // Mirror of phase 1: the midpoint of the source indices, clamped to the target
                    // range. For example, sources at 1 and 9 give 5, and targets spanning 6 to 8
                    // raise it to 6.
                    if (assignSortKeys) {
                        // middle of the sources, clamped to the range of the targets
                        int rank;
                        if (minSourceKey != null) {
                            rank = (minSourceKey.getIndex() + maxSourceKey.getIndex()) / 2;
                            if (minTargetKey != null) {
                                if (rank < minTargetKey.getIndex()) {
                                    rank = minTargetKey.getIndex();
                                } else if (rank > maxTargetKey.getIndex()) {
                                    rank = maxTargetKey.getIndex();
                                }
                            }
                        } else if (minTargetKey != null) {
                            rank = minTargetKey.getIndex();
                        } else {
                            rank = -1;
                        }
                        if (rank > -1) {
                            SortKey key = spacingProvider.rankAt(rank);
                            if (key != null) {
                                ((Flags.NodeInfo) bendMap.getInfo(groupNode)).setSortKey(key);
                            }
                        }
                    }
                }
            }
            // This increment always happens, so each pass moves at least one chain forward even
            // when no groups were built.
            layerIdxA++;
        }

        // Deleting last-to-first removes the originals in the reverse of the order they were
        // recorded.
        for (int i = sortedEdges.size() - 1; i >= 0; i--) {
            graph.removeEdge((Edge) sortedEdges.get(i));
        }
    }

    /**
     * Check if edge has vertical flag set.
     */
    private static boolean hasVerticalFlag(Edge edge, ElementResolver bendMap) {
        // Returns true only when the edge's layout state config has a tail value of 1. A missing
        // map, context or layout state yields false.
        if (bendMap != null && bendMap.getEdgeContext(edge) != null && bendMap.getEdgeContext(edge).getLayoutState() != null) {
            return bendMap.getEdgeContext(edge).getLayoutState().getConfig().getTail() == 1;
        }
        return false;
    }

    /**
     * Get segment spacing for edge.
     */
    private static double getSegmentSpacing(ElementResolver bendMap, Edge edge) {
        // Reads the port spacing from the edge's layout state, or 0.0 when the map, context or
        // state is missing, which makes the smoothing inset zero.
        if (bendMap != null && bendMap.getEdgeContext(edge) != null && bendMap.getEdgeContext(edge).getLayoutState() != null) {
            return bendMap.getEdgeContext(edge).getLayoutState().getPortSpacing();
        }
        return 0.0;
    }

    /**
     * Rebuild the paths of the original edges from the segments through the group nodes,
     * then remove the group nodes.
     */
    public void adjustSegmentBends(LayoutGraph graph,
                                   NodeLayer layerMap,
                                   ElementResolver bendMap,
                                   HashSet seenPairs) {
        // Reused point buffer, cleared for each edge.
        List points = new ArrayList(50);

        // source groups: follow the segments from the source towards the target
        for (ListCell groupCell = sourceGroups.firstCell(); groupCell != null; groupCell = groupCell.next()) {
            // Each source-group edge is traced forward from its source: first the segment from the
            // source into the group node, then whatever nextSourceBend returns.
            SegmentGroup group = (SegmentGroup) groupCell.value();
            for (ListCell edgeCell = group.edges.firstCell(); edgeCell != null; edgeCell = edgeCell.next()) {
                Edge edge = (Edge) edgeCell.value();
                LayoutPath path;
                // An edge with no path yet gets a fresh, reset one. An existing path is kept, so
                // points added here are appended to what it already holds.
                if (!graph.hasPath(edge)) {
                    graph.createPath(edge);
                    path = graph.getLayoutPath(edge);
                    path.reset();
                } else {
                    path = graph.getLayoutPath(edge);
                }
                // At an end that is the original source or target, the segment's end point is
                // copied to the path. At every other end, the group node's point is collected as a
                // bend.
                Edge segment = group.anchorNode.getEdgeFrom(edge.getSource());
                points.clear();
                while (segment != null) {
                    LayoutPath segmentPath = graph.getLayoutPath(segment);
                    if (segment.getSource() == edge.getSource()) {
                        path.setSourcePoint(segmentPath.getSourcePoint());
                    } else {
                        Point2 point = graph.getSourcePoint(segment);
                        points.add(point);
                        // Bend points are recorded in seenPairs only for groups of two or more
                        // edges, so a path through a group node used by one edge is never
                        // flattened by the y rule below.
                        if (group.edges.size() > 1) {
                            seenPairs.add(new EdgePointKey(edge, point));
                        }
                    }
                    for (int p = 0; p < segmentPath.pointCount(); p++) {
                        points.add(segmentPath.getPoint(p));
                    }
                    if (segment.getTarget() == edge.getTarget()) {
                        path.setTargetPoint(segmentPath.getTargetPoint());
                    } else {
                        Point2 point = graph.getTargetPoint(segment);
                        points.add(point);
                        if (group.edges.size() > 1) {
                            seenPairs.add(new EdgePointKey(edge, point));
                        }
                    }
                    // Stops when the walk reaches the original target or a node that is not a
                    // source group node. One example is the upper end of a link into a target
                    // group, whose remaining part the target pass below supplies.
                    segment = nextSourceBend(segment.getTarget(), edge);
                }
                // Collected points are appended in order, skipping a point equal to the previous
                // one. A recorded point lying above the previous point, that is with a smaller y,
                // is moved down to the previous y. For example, after (10, 50) a recorded (30, 40)
                // becomes (30, 50). The moved point is recorded as well.
                Point2 last = graph.getSourcePoint(edge);
                for (int p = 0; p < points.size(); p++) {
                    Point2 point = (Point2) points.get(p);
                    if (seenPairs.contains(new EdgePointKey(edge, point)) && point.y < last.y) {
                        point = new Point2(point.x, last.y);
                        seenPairs.add(new EdgePointKey(edge, point));
                    }
                    if (!last.equals(point)) {
                        path.setPosition(point.x, point.y);
                    }
                    last = point;
                }
            }
        }

        // target groups: follow the segments from the target back towards the source
        for (ListCell groupCell = targetGroups.firstCell(); groupCell != null; groupCell = groupCell.next()) {
            SegmentGroup group = (SegmentGroup) groupCell.value();
            for (ListCell edgeCell = group.edges.firstCell(); edgeCell != null; edgeCell = edgeCell.next()) {
                Edge edge = (Edge) edgeCell.value();
                LayoutPath path;
                if (!graph.hasPath(edge)) {
                    graph.createPath(edge);
                    path = graph.getLayoutPath(edge);
                    path.reset();
                } else {
                    path = graph.getLayoutPath(edge);
                }
                // Target groups are traced backwards from the original target, so points are
                // collected in reverse and appended from the end of the list.
                Edge segment = group.anchorNode.getEdgeTo(edge.getTarget());
                points.clear();
                while (segment != null) {
                    LayoutPath segmentPath = graph.getLayoutPath(segment);
                    if (segment.getTarget() == edge.getTarget()) {
                        path.setTargetPoint(segmentPath.getTargetPoint());
                    } else {
                        Point2 point = graph.getTargetPoint(segment);
                        points.add(point);
                        if (group.edges.size() > 1) {
                            seenPairs.add(new EdgePointKey(edge, point));
                        }
                    }
                    // Bends are read in reverse so that the reversed point list is in
                    // source-to-target order.
                    for (int p = segmentPath.pointCount() - 1; p >= 0; p--) {
                        points.add(segmentPath.getPoint(p));
                    }
                    if (segment.getSource() == edge.getSource()) {
                        path.setSourcePoint(segmentPath.getSourcePoint());
                    } else {
                        Point2 point = graph.getSourcePoint(segment);
                        points.add(point);
                        if (group.edges.size() > 1) {
                            seenPairs.add(new EdgePointKey(edge, point));
                        }
                    }
                    // nextTargetBend stops at the original source or where the next segment starts
                    // at a source group node. That way the link already covered by the source pass
                    // is not added again.
                    segment = nextTargetBend(segment.getSource(), edge);
                }
                // Appending continues from the last point the source pass left on the path, or
                // from the edge's source point when the path holds no points yet.
                Point2 last = path.pointCount() > 0 ? path.getPoint(path.pointCount() - 1) : graph.getSourcePoint(edge);
                for (int p = points.size() - 1; p >= 0; p--) {
                    Point2 point = (Point2) points.get(p);
                    if (seenPairs.contains(new EdgePointKey(edge, point)) && point.y < last.y) {
                        point = new Point2(point.x, last.y);
                        seenPairs.add(new EdgePointKey(edge, point));
                    }
                    if (!last.equals(point)) {
                        path.setPosition(point.x, point.y);
                    }
                    last = point;
                }
            }
        }

        // After all paths are copied, the group nodes are deleted. The containsNode check skips a
        // node that is no longer in the graph, such as one listed more than once.
        for (ListCell cell = sourceGroups.firstCell(); cell != null; cell = cell.next()) {
            Node groupNode = ((SegmentGroup) cell.value()).anchorNode;
            if (graph.containsNode(groupNode)) {
                graph.removeNode(groupNode);
            }
        }
        for (ListCell cell = targetGroups.firstCell(); cell != null; cell = cell.next()) {
            Node groupNode = ((SegmentGroup) cell.value()).anchorNode;
            if (graph.containsNode(groupNode)) {
                graph.removeNode(groupNode);
            }
        }
    }

    // true if both points share x and m1 lies above m2
    private static boolean isAbove(Point2 m1, Point2 m2) {
        return Math.abs(m1.x - m2.x) < EPSILON && m1.y < m2.y;
    }

    /**
     * True when the two y values differ by less than EPSILON.
     */
    private static boolean hasSameY(Point2 m1, Point2 m2) {
        return Math.abs(m1.y - m2.y) < EPSILON;
    }


    // Smooth edge paths for all edges
    public void smoothAllEdges(LayoutGraph graph, ElementResolver bendMap, HashSet processed) {
        // Visits every edge in the graph, and the condition below picks which of them get
        // smoothed.
        EdgeCursor edges = graph.getEdgeCursor();
        while (edges.ok()) {
            Edge current = edges.edge();
            LayoutContext bendCtx = bendMap.getEdgeContext(current);
            // Only edges that span layers, belong to a source or target group, and carry the
            // horizontal flag are smoothed. getEdgeContext must be non-null for every edge.
            if (!current.isSelfLoop() &&
                !isSameLayerEdge(current, bendMap) &&
                (bendCtx.getUserData() != null || bendCtx.getLabels() != null) &&
                hasHorizontalFlag(bendMap, current)) {
                smoothEdgeBends(current, graph, bendMap, processed);
            }
            edges.next();
        }
    }

    private static boolean isSameLayerEdge(Edge e, ElementResolver bendMap) {
        // Compares the layer numbers of both end nodes as stored in bendMap.
        return bendMap.getInfo(e.getSource()).getLayer() == bendMap.getInfo(e.getTarget()).getLayer();
    }


    private static void addIfDistinct(Config path, Point2 p) {
        // Adds p unless it equals the current last point of the list.
        if (path.isEmpty() || !path.last().equals(p)) {
            path.add(p);
        }
    }

    private static void addPointIfChanged(Config path, double x, double y) {
        Point2 last = (Point2) path.last();
        // Compares exact coordinates, with no tolerance, against the last point of the list.
        if (last == null || last.x != x || last.y != y) {
            path.add(new Point2(x, y));
        }
    }

    private static boolean hasHorizontalFlag(ElementResolver bendMap, Edge e) {
        // Returns true only when the edge's layout state config has a head value of 1; otherwise,
        // including missing state, it returns false.
        if (bendMap != null && bendMap.getEdgeContext(e) != null && bendMap.getEdgeContext(e).getLayoutState() != null) {
            return bendMap.getEdgeContext(e).getLayoutState().getConfig().getHead() == 1;
        }
        return false;
    }

    /**
     * Replace step-shaped bends (down, across, down) by diagonal cuts.
     */
    private static void smoothEdgeBends(Edge edge,
                                        LayoutGraph graph,
                                        ElementResolver bendMap,
                                        HashSet processed) {
        // At least four points are needed to form one down-across-down step.
        Config pointList = graph.getEdgePoints(edge);
        if (pointList.size() < 4) {
            return;
        }
        Point2[] pts = (Point2[]) pointList.toArray(new Point2[pointList.size()]);
        // A tail flag of 1 makes every step of this edge eligible. Otherwise a step qualifies only
        // when one of its two corners was recorded in processed.
        boolean isVertical = hasVerticalFlag(edge, bendMap);
        // The inset r is the spacing divided by the square root of two. For example, a spacing of
        // about 7.07 gives r = 5.
        double r = getSegmentSpacing(bendMap, edge) / SQRT_TWO;
        Config result = new Config();
        Point2 p1 = pts[0];
        Point2 p2 = pts[1];
        // Points are taken in pairs: p1 and p2 end the vertical piece entering a step, and q1 and
        // q2 start the vertical piece leaving it.
        for (int i = 2; i + 1 < pts.length; i += 2) {
            Point2 q1 = pts[i];
            Point2 q2 = pts[i + 1];
            // A step is p1 straight above p2, p2 level with q1, and q1 straight above q2; other
            // shapes are copied as they are.
            if ((isVertical || processed.contains(new EdgePointKey(edge, p2)) || processed.contains(new EdgePointKey(edge, q1)))
                    && isAbove(p1, p2) && hasSameY(p2, q1) && isAbove(q1, q2)) {
                double distance = Math.abs(p2.x - q1.x);
                // A wide step has each corner cut by r. With r = 5, p2 = (0, 100) and q1 = (40,
                // 100) it gives (0, 95), (5, 100), (35, 100) and then (40, 105). The last of these
                // becomes p1, so it can start the next step.
                if (distance > 2.0 * r) {
                    addIfDistinct(result, p1);
                    addPointIfChanged(result, p2.x, p2.y - r);
                    if (p2.x < q1.x) {
                        addPointIfChanged(result, p2.x + r, p2.y);
                        addPointIfChanged(result, q1.x - r, q1.y);
                    } else {
                        addPointIfChanged(result, p2.x - r, p2.y);
                        addPointIfChanged(result, q1.x + r, q1.y);
                    }
                    p1 = new Point2(q1.x, q1.y + r);
                    addIfDistinct(result, p1);
                } else {
                    // A narrow step becomes a single slant. With p2 = (0, 100) and q1 = (6, 100),
                    // half is 3, giving (0, 97) and then (6, 103).
                    double half = distance / 2.0;
                    addIfDistinct(result, p1);
                    addPointIfChanged(result, p2.x, p2.y - half);
                    p1 = new Point2(q1.x, q1.y + half);
                    addIfDistinct(result, p1);
                }
            } else {
                // For a step that is not cut, p1 and p2 are copied, and q1 becomes the start of
                // the next pair.
                addIfDistinct(result, p1);
                addIfDistinct(result, p2);
                p1 = q1;
            }
            p2 = q2;
            // On the last pair, the pending p1 and p2 are written out, plus the single leftover
            // point when the point count is odd.
            if (i + 3 >= pts.length) {
                addIfDistinct(result, p1);
                addIfDistinct(result, p2);
                if (i + 2 < pts.length) {
                    addIfDistinct(result, pts[i + 2]);
                }
            }
        }
        // The rebuilt list is cleaned of nearly collinear points before it replaces the edge's
        // points.
        graph.setEdgePoints(edge, simplifyPath(result));
    }

    // Simplify path by removing collinear points
    private static Config simplifyPath(Config simplified) {
        // Two or fewer points are returned unchanged as the same list.
        if (simplified.size() < 3) {
            return simplified;
        }
        Config result = new Config();
        NodeIterator itr = simplified.cursor();
        // The first point is always kept. Each middle point is then tested against the line
        // joining the last kept point to the following point.
        Point2 ds = (Point2) itr.current();

        result.add(ds);
        itr.next();

        double prevX = ds.getX();
        double prevY = ds.getY();

        if (itr.hasNext()) {
            Point2 curr = (Point2) itr.current();
            double currX = curr.getX();
            double currY = curr.getY();
            itr.next();

            while (itr.hasNext()) {
                Point2 ps = (Point2) itr.current();
                double nextX = ps.getX();
                double nextY = ps.getY();

                // This is the horizontal distance from curr to the line through prev and next,
                // measured at curr's y. When prevY equals nextY and curr lies at the same height,
                // the expression is NaN and the point is dropped. When curr lies at a different
                // height, it is infinite and the point is kept.
                double distance = Math.abs((prevX - nextX) * (currY - nextY) / (prevY - nextY) + nextX - currX);
                // A point that deviates by more than half a unit is kept and becomes the new
                // reference for the line. Otherwise it is dropped and the reference stays at the
                // earlier kept point.
                if (distance > 0.5) {
                    result.add(curr);
                    prevX = currX;
                    prevY = currY;
                }

                curr = ps;
                currX = nextX;
                currY = nextY;
                itr.next();
            }

            // Add last point
            result.add(curr);
        }

        // The final current point is always kept, so both ends of the path survive.
        return result;
    }

    /**
     * Find next edge in source group chain.
     */
    private Edge nextSourceBend(Node node, Edge edge) {
        // Reaching the original target ends the walk.
        if (node == edge.getTarget()) {
            return null;
        }

        // A node that is not a source group node, such as a target group node, also ends the walk.
        SegmentGroup group = (SegmentGroup) sourceNodeGroups.get(node);
        if (group == null) {
            return null;
        }

        // The edge's own recorded segment, either the tail or the link into a target group, takes
        // precedence. Without one, the walk follows lastBend, the link to the next group with the
        // same key.
        Edge next = (Edge) group.bendByEdge.get(edge);
        if (next == null) {
            next = group.lastBend;
        }

        return next;
    }

    /**
     * Find next edge in target group chain.
     */
    private Edge nextTargetBend(Node node, Edge edge) {
        // Reaching the original source ends the backward walk.
        if (node == edge.getSource()) {
            return null;
        }

        SegmentGroup group = (SegmentGroup) targetNodeGroups.get(node);
        if (group == null) {
            return null;
        }

        // The edge's own recorded segment takes precedence; otherwise the walk follows firstBend,
        // the chain link into this target group from its parent.
        Edge next = (Edge) group.bendByEdge.get(edge);
        if (next == null) {
            next = group.firstBend;
        }

        // A segment that starts at a source group node belongs to the source pass of
        // adjustSegmentBends, so the backward walk stops before it.
        if (next != null && sourceNodeGroups.containsKey(next.getSource())) {
            return null;
        }

        return next;
    }

    /**
     * Release the routing state.
     */
    public void reset(LayoutGraph graph) {
        // Only the group state is cleared. adjustSegmentBends needs a fresh routeEdges call
        // afterwards, since it iterates sourceGroups and targetGroups.
        sourceNodeGroups = null;
        targetNodeGroups = null;
        sourceGroups = null;
        targetGroups = null;
    }

    /**
     * Group of edges sharing a group key, routed through a common group node.
     */
    static final class SegmentGroup {
        /**
         * The key shared by all edges of the group: user data for source groups, the labels value
         * for target groups.
         */
        public Object groupKey;
        public Config edges = new Config();  // list of edges in this group
        /**
         * Edges still waiting for a link to a target group. Phase 1 sets this field to null once a
         * later group with the same key takes the edges over.
         */
        public List pendingEdges = new ArrayList();  // edges still to be joined by a later group
        /**
         * Mirrors pendingEdges so that an edge is added to it only once; it is also nulled on
         * handover.
         */
        public Set processedEdges = new HashSet();
        public Node anchorNode;
        /**
         * The chain link leaving this group node towards the next group with the same key.
         */
        public Edge lastBend;
        /**
         * The chain link entering this group node from the previous group with the same key.
         */
        public Edge firstBend;
        public SegmentGroup parent;
        public SegmentGroup child;
        /**
         * Stores the segment each original edge takes at this group: its tail, head or link.
         */
        public Map bendByEdge = new HashMap();  // original edge -> segment edge

        public SegmentGroup(Object groupKey) {
            this.groupKey = groupKey;
        }
    }

    /**
     * Key for tracking processed edge points.
     */
    private static class EdgePointKey {
        /**
         * Identifies a point on a specific edge, used to find bends shared at group nodes.
         * Equality needs both the edge and the point to match, and null fields match only null.
         */
        private final Point2 point;
        private final Edge edge;

        private EdgePointKey(Edge layoutEdge, Point2 point) {
            this.edge = layoutEdge;
            this.point = point;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                EdgePointKey that = (EdgePointKey) o;
                if (this.edge != null) {
                    if (!this.edge.equals(that.edge)) {
                        return false;
                    }
                } else if (that.edge != null) {
                    return false;
                }
                if (this.point != null) {
                    if (!this.point.equals(that.point)) {
                        return false;
                    }
                } else if (that.point != null) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal keys give equal hash
            // codes whenever Point2 and Edge keep their own hashCode consistent with equals.
            return 31 * (this.point != null ? this.point.hashCode() : 0) + (this.edge != null ? this.edge.hashCode() : 0);
        }
    }
}
