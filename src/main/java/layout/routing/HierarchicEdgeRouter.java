/*
 * Drives the group-aware steps of a layered layout around a NodeRanker, whose chains map marks
 * group nodes and whose LayoutNode tree holds the groups. Most methods act only while isActive()
 * is true. They cut edges at groups over to proxy nodes, move side and same-layer edges onto begin
 * and end border nodes (flags 12 and 13) and back, and shift crossing content into separate
 * layers. They also order layers and swimlanes, derive group bounds and reattach edges to group
 * nodes with clipped paths. State passes between steps through cache, firstMap, secondMap,
 * edgeBuffer and pending. Many loops end early when Flags.BAIL_OUT is set; these comments follow
 * the path with it unset.
 */
package layout.routing;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;


/**
 * Handles group nodes while a hierarchic layout is computed: group border
 * nodes, edges at group borders and the swimlane order of group content.
 */
public class HierarchicEdgeRouter {

    /**
     * Tolerance for isDiagonal and for the segment intersection in placeEdgePoint: two coordinate
     * differences count as equal when they differ by less than 0.001.
     */
    private static final double EPSILON = 0.001;

    /**
     * Edges that collectSameGroupEdges removed from the graph, kept here until rerouteGroupEdges
     * reinserts them. collectSameGroupEdges clears it first, so only the latest collection is
     * rerouted.
     */
    final y.graph.EdgeList edgeBuffer = new y.graph.EdgeList();

    /**
     * Graph that all reads and edits here go through, including edges reinserted from edgeBuffer
     * and the group nodes that prepare() hides.
     */
    app.layout.LayoutGraph graph;

    /**
     * Source of per-node info (flag, layer, group, position, coordinates, same-layer edges) and
     * per-edge context (constraints, kind, metrics, group ids); it is also handed to many ranker
     * calls.
     */
    ElementResolver dataProvider;

    /**
     * Fallback store of SortKey objects for nodes whose info has no coordinates. When it is null,
     * hasMapping() is false, getMinInfo and getMaxInfo return null and bundleEdges does nothing.
     */
    y.graph.DataMap auxMap;

    /**
     * Grouping helper used only on the inactive path. prepare() creates it and calls
     * beginGrouping, and dispose() calls endGrouping on it, so on that path dispose() needs an
     * earlier prepare().
     */
    layout.grouping.GroupingLayouter grouping;

    /**
     * Provider found under GroupingKeys.groupKey at construction. release() registers it again,
     * which undoes the replacement the constructor installed.
     */
    y.graph.DataMap mapping;

    /**
     * Queue of EdgeBinding objects that rerouteGroupEdges fills and bindEdges runs in insertion
     * order. rerouteGroupEdges clears it on entry.
     */
    private y.graph.Config pending = new y.graph.Config();

    /**
     * Editor that hides group nodes between prepare() and dispose(); it is null while nothing is
     * hidden.
     */
    private app.cursor.GraphEditor hider;

    /**
     * Root of the group tree and the object most phase methods forward to; its nodes list, chains
     * map and first and last chains are read here directly. release() sets it to null, and
     * isActive() dereferences it.
     */
    private NodeRanker ranker;

    /**
     * Value kept only for getScale and setScale; no other code here reads it.
     */
    private double scale = 0.0;

    /**
     * Maps an edge to its original source node. moveEdges writes it when it moves a source end
     * onto a border node, and restoreEdges reads it.
     */
    private final y.graph.EdgeSet firstMap;

    /**
     * Maps an edge to its original target node. moveEdges writes it when it moves a target end
     * onto a border node, and restoreEdges reads it.
     */
    private final y.graph.EdgeSet secondMap;

    /**
     * Per-group pair {smallest, largest} of SortKey, keyed by group node. collectChain fills it on
     * first request and reuses it afterwards, so later coordinate changes do not reach an entry
     * that is already present. It is also passed to ranker.sortLayer.
     */
    private final Map cache;

    /**
     * The fixed seed 0 makes the random start positions in placeGroups repeat for the same
     * sequence of calls.
     */
    private Random random = new Random(0L);

    /**
     * Weights handed to the ranker's ordering calls; null until setWeights is called.
     */
    y.graph.DataMap weights;

    /**
     * The ranker is built before the group-key provider is swapped, because the replacement reader
     * answers through isParentNodeIdSet, which reads the ranker's chains map.
     */
    HierarchicEdgeRouter(app.layout.LayoutGraph graph, ElementResolver dataProvider, y.graph.DataMap auxMap) {
        this.graph = graph;
        this.dataProvider = dataProvider;
        this.auxMap = auxMap;
        ranker = new NodeRanker(this, graph, dataProvider);
        cache = new HashMap<>();
        firstMap = y.util.Maps.createEdgeMap();
        secondMap = y.util.Maps.createEdgeMap();
        // The provider registered under layout.grouping.GroupingKeys.groupKey is kept so that release() can put it back. A
        // replacement is only installed when such a provider exists, so with none registered the
        // key is left untouched.
        mapping = graph.getDataProvider(layout.grouping.GroupingKeys.groupKey);
        if (mapping != null) {
            // group flag provider backed by the ranker's group nodes
            app.cursor.AbstractDataReader groupFlags = new app.cursor.AbstractDataReader() {
                public boolean getBoolean(Object o) {
                    return HierarchicEdgeRouter.this.isParentNodeIdSet((y.graph.Node) o);
                }
            };
            graph.addDataProvider(layout.grouping.GroupingKeys.groupKey, groupFlags);
        }
    }

    /**
     * Tells getMinInfo, getMaxInfo and bundleEdges whether auxMap is present. collectChain reads
     * auxMap without a null test, so it is reached only behind this check.
     */
    boolean hasMapping() {
        return auxMap != null;
    }

    /**
     * Without groups only the grouping helper is set up, and dispose() undoes it with endGrouping(graph).
     * With groups, each group whose node has a non-null getGraph() is hidden by a fresh
     * hider. prepare() and dispose() must stay paired; splitGroupEdges and the dump methods call
     * dispose() and then prepare().
     */
    public void prepare() {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            grouping = new layout.grouping.GroupingLayouter();
            grouping.beginGrouping(graph);
            if (!bailOut) {
                return;
            }
        }
        // A new editor replaces any earlier one without unhiding that one's nodes, which is why
        // prepare() must follow a dispose().
        hider = new app.cursor.GraphEditor(graph);
        int i = 0;
        while (i < ranker.nodes.size()) {
            LayoutNode nodeData = (LayoutNode) ranker.nodes.get(i);
            // The ranker's own entry, which has no node, and group nodes already taken out of the
            // graph are skipped; only nodes still in a graph are hidden.
            if (nodeData.node != null && nodeData.node.getGraph() != null) {
                hider.hide(nodeData.node);
            }
            i++;
            if (bailOut) {
                break;
            }
        }
    }

    /**
     * Counterpart of prepare(). Afterwards hider stays null until the next prepare().
     */
    public void dispose() {
        if (!isActive()) {
            grouping.endGrouping(graph);
            if (!Flags.BAIL_OUT) {
                return;
            }
        }
        // The null test makes a second dispose() in a row a no-op on the active path.
        if (hider != null) {
            hider.unhideAll();
            hider = null;
        }
    }

    /**
     * Shorthand for routeWith without a node map.
     */
    void route(NodeLayer layerData) {
        routeWith(layerData, null);
    }

    /**
     * Forwards to ranker.assignPorts with the optional node map; markBorderNodes passes its marks
     * through here.
     */
    void routeWith(NodeLayer layerData, y.graph.NodeMap data) {
        if (!isActive()) {
            return;
        }
        ranker.assignPorts(layerData, data);
    }

    /**
     * layerData is not used; the ranker rebalances from dataProvider alone.
     */
    void refresh(NodeLayer layerData) {
        if (!isActive()) {
            return;
        }
        ranker.balanceLayers(dataProvider);
    }

    /**
     * The ranker is passed both as the receiver and as the third argument.
     */
    void applyLayers(NodeLayer layerData) {
        if (!isActive()) {
            return;
        }
        ranker.insertLayers(layerData, dataProvider, ranker);
    }

    /**
     * Forwards to ranker.collectNodes. assignClusterMembers calls this before assignPositions once
     * it has found cluster layers.
     */
    void adjust(NodeLayer layerData) {
        if (!isActive()) {
            return;
        }
        ranker.collectNodes(layerData, dataProvider);
    }

    /**
     * Computes the bounds of all group nodes from the coordinates of their
     * border nodes.
     */
    void assignCoordinates(NodeLayer layerData) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        int i = 0;
        while (true) {
            int index = i;
            int limit = layerData.size();
            layerLoop: while (true) {
                if (index < limit) {
                    NodeChain chain = layerData.getChain(i);
                    // Chains whose getIndexB() is 2 or 3 are skipped and add no bound points.
                    if (chain.getIndexB() != 2 && chain.getIndexB() != 3) {
                        y.graph.ListCell cell = chain.getNodes().firstCell();
                        do {
                            if (cell == null) {
                                break;
                            }
                            y.graph.Node node = (y.graph.Node) cell.getInfo();
                            NodeCursor info = dataProvider.getInfo(node);
                            // index and limit are reused here to compare the node's flag with 12.
                            // The layer loop sets both afresh from i and layerData.size() before
                            // its next test.
                            index = info.getFlag();
                            limit = 12;
                            if (bailOut) {
                                continue layerLoop;
                            }
                            // Bounds start as an empty rectangle at the first border node met and
                            // grow by Rectangle2D.add with each further one. End border nodes add
                            // graph.getWidth(node) to x first. A begin node at x 100 and an end node at x
                            // 180 with d 10 give a span of 100..190.
                            if (index == limit || info.getFlag() == 13) {
                                double x = graph.getX(node);
                                if (info.getFlag() == 13) {
                                    x += graph.getWidth(node);
                                }
                                // The node's group entry collects the point. A rectangle left
                                // non-null from earlier is extended rather than restarted, so each
                                // group's bounds must be null when this pass starts.
                                LayoutNode data = getNodeData(info.getGroup());
                                if (data.bounds == null) {
                                    data.bounds = new Rectangle2D.Double(x, graph.getY(node), 0.0, 0.0);
                                    if (bailOut) {
                                        data.bounds.add(x, graph.getY(node));
                                    }
                                } else {
                                    data.bounds.add(x, graph.getY(node));
                                }
                                // At the group's first layer the begin node also pulls the top
                                // edge up by leftOffset, and at the group's last layer it pushes
                                // the bottom edge down by rightOffset; updateGroupBorders sets
                                // both values. A begin node at y 100 with leftOffset 30 adds the
                                // point y 70.
                                if (info.getFlag() == 12 && data.firstChain == chain) {
                                    data.bounds.add(x, graph.getY(node) - data.leftOffset);
                                }
                                if (info.getFlag() == 12 && data.lastChain == chain) {
                                    data.bounds.add(x, graph.getY(node) + data.rightOffset);
                                }
                            }
                            cell = cell.succ();
                        } while (!bailOut);
                    }
                    i++;
                    if (!bailOut) {
                        break;
                    }
                }
                // Writes each group's rectangle back as the group node's size and location, and
                // skips the ranker's own entry. Each listed group must have received at least one
                // point above, since its bounds are read without a null test.
                for (LayoutNode stub : (ArrayList<LayoutNode>) ranker.nodes) {
                    if (stub == ranker) {
                        continue;
                    }
                    graph.setSize(stub.node, stub.bounds.getWidth(), stub.bounds.getHeight());
                    graph.setLocation(stub.node, stub.bounds.getX(), stub.bounds.getY());
                    if (bailOut) {
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Requires both an active ranker and auxMap. It finds the distinct top-level ancestors of all
     * leaf nodes and runs routeEdge for those that are groups, which separates crossing content
     * layer by layer down the group tree. Afterwards it drops the layers left empty.
     */
    void bundleEdges(NodeLayer layerData) {
        boolean bailOut = Flags.BAIL_OUT;
        if (isActive() && hasMapping()) {
            List topLevel = new y.graph.NodeList();
            // The visitor climbs from each leaf through getParent until the parent is null and
            // adds the node reached there. topLevel therefore holds one top-level ancestor per
            // leaf, with repeats, and a top-level leaf adds itself.
            collectTopLevel(ranker, new EdgeVisitor() {
                public void visit(y.graph.Node child, y.graph.Node parent) {
                    if (parent == null) {
                        topLevel.add(child);
                        if (!Flags.BAIL_OUT) {
                            return;
                        }
                    }
                    // climb up to the top-level ancestor
                    visit(parent, HierarchicEdgeRouter.this.getParent(parent));
                }
            });
            // marked drops the repeats, so routeEdge runs once per top-level group; top-level
            // leaves fail the group test and are skipped.
            Set marked = new HashSet<>();
            for (y.graph.Node node : (List<y.graph.Node>) topLevel) {
                if (marked.contains(node)) {
                    continue;
                }
                marked.add(node);
                if (!isParentNodeIdSet(node)) {
                    continue;
                }
                routeEdge(node, layerData);
                if (bailOut) {
                    break;
                }
            }
            // Removes empty layers walking from the last index down, so removeAt never shifts a
            // layer that is not yet checked.
            int count = layerData.size();
            while (true) {
                int current = count;
                count = current - 1;
                if (current <= 0) {
                    return;
                }
                if (!layerData.getChain(count).getNodes().isEmpty()) {
                    continue;
                }
                layerData.removeAt(count);
                if (bailOut) {
                    break;
                }
            }
            return;
        }
    }

    /**
     * Moves nodes that cross the given group into separate layers above and
     * below the group's own nodes, then continues with the child groups.
     */
    private void routeEdge(y.graph.Node group, NodeLayer layerData) {
        boolean bailOut = Flags.BAIL_OUT;
        LayoutNode groupData = getNodeData(group);
        if (groupData == null) {
            return;
        }
        y.graph.Node parentGroup = getParent(group);
        // minIndex and maxIndex span the sort-key indices found anywhere under the group, 0 when
        // there are none. A node outside the group whose key lies strictly between them sits among
        // the group's content and so crosses it.
        SortKey minKey = getMinInfo(group);
        int minIndex = minKey != null ? minKey.getIndex() : 0;
        SortKey maxKey = getMaxInfo(group);
        int maxIndex = maxKey != null ? maxKey.getIndex() : 0;
        int lastLayer = groupData.lastChain.getIndex();
        int firstLayer = groupData.firstChain.getIndex();
        // One list per layer of the group's span, holding the nodes that lie inside the group;
        // layer l goes to slot l - firstLayer.
        y.graph.Config[] ownNodes = new y.graph.Config[lastLayer - firstLayer + 1];
        // low and high grow to cover the layer spans of the groups that own crossing nodes; they
        // size innerLayers and outerLayers below.
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        List crossingNodes = new y.graph.NodeList();
        Set crossingNodeSet = new HashSet<>();
        List crossingGroups = new y.graph.NodeList();
        Set crossingGroupSet = new HashSet<>();
        int layerIndex = firstLayer;
        int layerEnd = lastLayer + 1;
        layerLoop: while (true) {
            int test = layerIndex;
            y.graph.NodeCursor cursor;
            nodeScan: while (true) {
                if (test < layerEnd) {
                    ownNodes[layerIndex - firstLayer] = new y.graph.Config();
                    cursor = layerData.getChain(layerIndex).getNodes().nodes();
                    if (bailOut) {
                        break;
                    }
                    y.graph.NodeCursor nodes = cursor;
                    while (nodes.ok()) {
                        y.graph.Node node = nodes.node();
                        SortKey key = dataProvider.getInfo(node).getCoordinates();
                        // isAncestor counts only proper ancestors, so the group node itself is not
                        // treated as its own content.
                        test = isAncestor(node, group) ? 1 : 0;
                        if (bailOut) {
                            continue nodeScan;
                        }
                        nodeBlock: {
                            if (test != 0) {
                                ownNodes[layerIndex - firstLayer].add(node);
                                if (!bailOut) {
                                    break nodeBlock;
                                }
                            }
                            if (key != null) {
                                int index = key.getIndex();
                                int crossing = 0;
                                crossingCheck: {
                                    // With keys 3..7 on the group, an outside node with key 5
                                    // crosses. A node exactly at 3 crosses only when its own
                                    // parent group reaches above 3, and one at 7 only when its
                                    // parent reaches below 7. When min equals max only the strict
                                    // test remains, and it never holds.
                                    if (minIndex < index && maxIndex > index) {
                                        crossing = 1;
                                        if (!bailOut) {
                                            break crossingCheck;
                                        }
                                    }
                                    if (minIndex != maxIndex) {
                                        y.graph.Node nodeParent = getParent(node);
                                        if (nodeParent != null) {
                                            if (minIndex == index) {
                                                SortKey parentKey = getMaxInfo(nodeParent);
                                                crossing |= parentKey != null && parentKey.getIndex() > minIndex ? 1 : 0;
                                            }
                                            if (maxIndex == index) {
                                                SortKey parentKey = getMinInfo(nodeParent);
                                                crossing |= parentKey != null && parentKey.getIndex() < maxIndex ? 1 : 0;
                                            }
                                        }
                                    }
                                }
                                // Each crossing node is recorded once. Its parent, unless null,
                                // the group's own parent or already seen, becomes a crossing group
                                // and widens low..high to that group's first and last layer.
                                if (crossing != 0 && !crossingNodeSet.contains(node)) {
                                    crossingNodes.add(node);
                                    crossingNodeSet.add(node);
                                    y.graph.Node nodeParent = getParent(node);
                                    if (nodeParent != null && nodeParent != parentGroup
                                            && !crossingGroupSet.contains(nodeParent)) {
                                        crossingGroups.add(nodeParent);
                                        crossingGroupSet.add(nodeParent);
                                        LayoutNode parentData = getNodeData(nodeParent);
                                        if (parentData != null) {
                                            if (low > parentData.firstChain.getIndex()) {
                                                low = parentData.firstChain.getIndex();
                                            }
                                            if (high < parentData.lastChain.getIndex()) {
                                                high = parentData.lastChain.getIndex();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        nodes.next();
                        if (bailOut) {
                            break;
                        }
                    }
                    layerIndex++;
                    if (!bailOut) {
                        continue layerLoop;
                    }
                }
                // Nothing moves when no node crosses; the method then only recurses into the child
                // groups.
                if (!crossingNodes.isEmpty()) {
                    boolean foundAbove = false;
                    int foundBelow = 0;
                    int aboveIndex = Integer.MIN_VALUE;
                    int belowIndex = Integer.MAX_VALUE;
                    // ownNodeSet merges the per-layer lists so that isPreferred can test
                    // membership.
                    Set ownNodeSet = new HashSet<>();
                    int amount = 0;
                    placement: while (true) {
                        collect: {
                            if (amount < ownNodes.length) {
                                ownNodeSet.addAll(ownNodes[amount]);
                                amount++;
                                if (bailOut) {
                                    break collect;
                                }
                                if (!bailOut) {
                                    continue;
                                }
                            }
                            // Only crossing siblings of the group, those with the same parent, fix
                            // where the group's own layers go. Nodes that isPreferred accepts
                            // raise aboveIndex to their highest layer; the others lower belowIndex
                            // to their lowest.
                            for (y.graph.Node crossingNode : (List<y.graph.Node>) crossingNodes) {
                                y.graph.Node nodeParent = getParent(crossingNode);
                                if (nodeParent != parentGroup) {
                                    continue;
                                }
                                int layer = dataProvider.getInfo(crossingNode).getLayer();
                                if (isPreferred(ownNodeSet, crossingNode)) {
                                    foundAbove = true;
                                    if (aboveIndex >= layer) {
                                        continue;
                                    }
                                    aboveIndex = layer;
                                    if (!bailOut) {
                                        continue;
                                    }
                                }
                                foundBelow = 1;
                                if (belowIndex <= layer) {
                                    continue;
                                }
                                belowIndex = layer;
                                if (bailOut) {
                                    break placement;
                                }
                                if (bailOut) {
                                    break;
                                }
                            }
                            // amount is the number of layers in low..high, one slot per layer for
                            // the moved content.
                            amount = high - low + 1;
                        }
                        y.graph.Config[] innerLayers = new y.graph.Config[amount];
                        y.graph.Config[] outerLayers = new y.graph.Config[amount];
                        int insertIndex = 0;
                        while (true) {
                            if (insertIndex < amount) {
                                innerLayers[insertIndex] = new y.graph.Config();
                                outerLayers[insertIndex] = new y.graph.Config();
                                insertIndex++;
                                if (bailOut) {
                                    break;
                                }
                                if (!bailOut) {
                                    continue;
                                }
                            }
                            // Crossing groups nested inside another crossing group are skipped,
                            // since collectEdges on the outer one already takes their leaves. A
                            // group whose leaves pass canFit over this group's span goes to
                            // innerLayers, otherwise to outerLayers; both are indexed by layer
                            // minus low.
                            Iterator iterator = crossingGroups.iterator();
                            while (true) {
                                boolean flag;
                                if (iterator.hasNext()) {
                                    y.graph.Node crossingGroup = (y.graph.Node) iterator.next();
                                    flag = isEndpointOf(crossingGroup, crossingGroupSet);
                                    if (!bailOut) {
                                        if (flag) {
                                            continue;
                                        }
                                        if (canFit(collectLeaves(crossingGroup), firstLayer, lastLayer)) {
                                            collectEdges(crossingGroup, layerData, innerLayers, low);
                                            if (!bailOut) {
                                                continue;
                                            }
                                        }
                                        collectEdges(crossingGroup, layerData, outerLayers, low);
                                        if (!bailOut) {
                                            continue;
                                        }
                                        flag = foundAbove;
                                    }
                                } else {
                                    flag = foundAbove;
                                }
                                // When both kinds of sibling exist, the own layers start midway
                                // between the two bounds, rounded up: aboveIndex 4 and belowIndex
                                // 9 give 7. With only accepted siblings they start at aboveIndex +
                                // 1, with only the others at belowIndex, and with neither at
                                // firstLayer.
                                if (flag && foundBelow != 0) {
                                    int sum = aboveIndex + belowIndex;
                                    insertIndex = sum % 2 == 0 ? sum / 2 : sum / 2 + 1;
                                    break;
                                }
                                if (foundAbove) {
                                    insertIndex = aboveIndex + 1;
                                    break;
                                }
                                if (foundBelow != 0) {
                                    insertIndex = belowIndex;
                                    break;
                                }
                                insertIndex = firstLayer;
                                break;
                            }
                            break;
                        }
                        int outerOffset;
                        ownPlacement: {
                            // Once a sibling fixed the insertion point, the group's own nodes
                            // leave their layers. They are re-added, one non-empty list after
                            // another, to the chains that findChain returns for type 0 at
                            // insertIndex, insertIndex + 1 and so on; empty lists take no layer.
                            // outerOffset then points just past them.
                            if (foundAbove || foundBelow != 0) {
                                int k = 0;
                                while (true) {
                                    int empty;
                                    if (k < ownNodes.length) {
                                        empty = ownNodes[k].isEmpty() ? 1 : 0;
                                        if (!bailOut) {
                                            removeOwn: {
                                                if (empty == 0) {
                                                    NodeChain chain = layerData.getChain(firstLayer + k);
                                                    y.graph.NodeIterator it = ownNodes[k].cursor();
                                                    do {
                                                        if (!it.ok()) {
                                                            break;
                                                        }
                                                        chain.removeNode((y.graph.Node) it.current());
                                                        it.next();
                                                        if (bailOut) {
                                                            break removeOwn;
                                                        }
                                                    } while (!bailOut);
                                                }
                                                k++;
                                            }
                                            if (!bailOut) {
                                                continue;
                                            }
                                            empty = 0;
                                        }
                                    } else {
                                        empty = 0;
                                    }
                                    int added = empty;
                                    int m = 0;
                                    int next;
                                    while (true) {
                                        if (m < ownNodes.length) {
                                            next = ownNodes[m].isEmpty() ? 1 : 0;
                                            if (bailOut) {
                                                break;
                                            }
                                            addOwn: {
                                                if (next == 0) {
                                                    NodeChain newChain = layerData.findChain((byte) 0, insertIndex + added);
                                                    y.graph.NodeIterator it = ownNodes[m].cursor();
                                                    while (it.ok()) {
                                                        newChain.addNode((y.graph.Node) it.current());
                                                        it.next();
                                                        if (bailOut) {
                                                            break addOwn;
                                                        }
                                                        if (bailOut) {
                                                            break;
                                                        }
                                                    }
                                                    added++;
                                                }
                                                m++;
                                            }
                                            if (!bailOut) {
                                                continue;
                                            }
                                        }
                                        next = added + insertIndex;
                                        break;
                                    }
                                    outerOffset = next;
                                    if (bailOut) {
                                        break;
                                    }
                                    break ownPlacement;
                                }
                            }
                            // Without such siblings the own nodes stay where they are, and outer
                            // content starts right after the group's last layer.
                            outerOffset = lastLayer + 1;
                        }
                        // Outer content fills the chains from outerOffset on, one chain per slot
                        // of low..high, in slot order.
                        int k = 0;
                        NodeChain newChain = null;
                        y.graph.NodeIterator it = null;
                        int pendingNodes;
                        while (true) {
                            if (k < amount) {
                                newChain = layerData.findChain((byte) 0, outerOffset + k);
                                it = outerLayers[k].cursor();
                                if (bailOut) {
                                    pendingNodes = 1;
                                    break;
                                }
                                y.graph.NodeIterator outer = it;
                                while (true) {
                                    if (outer.ok()) {
                                        newChain.addNode((y.graph.Node) outer.current());
                                        outer.next();
                                        if (bailOut) {
                                            break;
                                        }
                                        if (!bailOut) {
                                            continue;
                                        }
                                    }
                                    k++;
                                    break;
                                }
                                if (!bailOut) {
                                    continue;
                                }
                            }
                            k = 0;
                            pendingNodes = 0;
                            break;
                        }
                        // Inner content then fills the chains from insertIndex on, one per slot,
                        // after the outer content has been placed.
                        innerLoop: while (true) {
                            if (pendingNodes != 0) {
                                y.graph.NodeIterator inner = it;
                                while (true) {
                                    if (inner.ok()) {
                                        newChain.addNode((y.graph.Node) inner.current());
                                        inner.next();
                                        if (!bailOut) {
                                            if (!bailOut) {
                                                continue;
                                            }
                                            k++;
                                        }
                                    } else {
                                        k++;
                                    }
                                    if (bailOut) {
                                        break;
                                    }
                                    pendingNodes = 0;
                                    continue innerLoop;
                                }
                            } else if (k < amount) {
                                newChain = layerData.findChain((byte) 0, insertIndex + k);
                                if (!bailOut) {
                                    it = innerLayers[k].cursor();
                                    pendingNodes = 1;
                                    continue;
                                }
                                break placement;
                            }
                            break;
                        }
                        // Afterwards the ranker assigns ports again for the changed layers through
                        // route.
                        route(layerData);
                        break;
                    }
                }
                // Recursion continues into the child groups whether or not anything moved at this
                // level.
                cursor = getChildren(group).nodes();
                break;
            }
            y.graph.NodeCursor children = cursor;
            while (children.ok()) {
                if (isParentNodeIdSet(children.node())) {
                    routeEdge(children.node(), layerData);
                }
                children.next();
                if (bailOut) {
                    break;
                }
            }
            return;
        }
    }

    /**
     * Returns whether no more neighbours of the node in the set lie on lower
     * layers than on higher layers.
     */
    private boolean isPreferred(Set nodeSet, y.graph.Node node) {
        boolean bailOut = Flags.BAIL_OUT;
        int lowerCount = 0;
        int upperCount = 0;
        int nodeLayer = dataProvider.getInfo(node).getLayer();
        // In-edges are counted first and out-edges second; contains carries the out-edge cursor's
        // state between the two phases of the loop below.
        y.graph.EdgeCursor edges = node.inEdges();
        boolean contains = false;
        int phase;
        while (true) {
            if (edges.ok()) {
                y.graph.Node source = edges.edge().source();
                contains = nodeSet.contains(source);
                if (bailOut) {
                    phase = 1;
                    break;
                }
                // Only neighbours in nodeSet count: an in-edge source on the same or a lower layer
                // index adds to lowerCount.
                if (contains && dataProvider.getInfo(source).getLayer() <= nodeLayer) {
                    lowerCount++;
                }
                edges.next();
                if (!bailOut) {
                    continue;
                }
            }
            edges = node.outEdges();
            phase = 0;
            break;
        }
        while (true) {
            if (phase != 0) {
                int result;
                if (contains) {
                    y.graph.Node target = edges.edge().target();
                    result = nodeSet.contains(target) ? 1 : 0;
                    if (!bailOut) {
                        // An out-edge target in nodeSet on the same or a higher layer index adds
                        // to upperCount.
                        if (result != 0 && dataProvider.getInfo(target).getLayer() >= nodeLayer) {
                            upperCount++;
                        }
                        edges.next();
                        if (!bailOut) {
                            phase = 0;
                            continue;
                        }
                        result = lowerCount;
                    }
                } else {
                    result = lowerCount;
                }
                // Ties count as preferred, so a node with no such neighbours gives 0 <= 0 and
                // true. Two counted in-edge neighbours against one out-edge neighbour give 2 <= 1
                // and false.
                return result <= upperCount;
            }
            contains = edges.ok();
            phase = 1;
        }
    }

    /**
     * Counts edges between the node list and outside nodes that stay within minLayer..maxLayer.
     * In-edges from outside sources between minLayer and the node's layer add to lowerCount;
     * out-edges to outside targets between the node's layer and maxLayer add to upperCount. The
     * result is lowerCount <= upperCount, so an empty list, or one without such edges, fits.
     */
    private boolean canFit(y.graph.NodeList nodes, int minLayer, int maxLayer) {
        boolean bailOut = Flags.BAIL_OUT;
        int lowerCount = 0;
        int upperCount = 0;
        Set nodeSet = new HashSet<>(nodes);
        y.graph.NodeCursor cursor = nodes.nodes();
        nodeLoop: while (true) {
            boolean hasNext = cursor.ok();
            edgeLoop: while (hasNext) {
                int nodeLayer = dataProvider.getInfo(cursor.node()).getLayer();
                if (bailOut) {
                    return false;
                }
                y.graph.EdgeCursor edges = cursor.node().inEdges();
                boolean contains = false;
                int phase;
                while (true) {
                    if (edges.ok()) {
                        y.graph.Node source = edges.edge().source();
                        contains = nodeSet.contains(source);
                        if (bailOut) {
                            phase = 1;
                            break;
                        }
                        if (!contains) {
                            int sourceLayer = dataProvider.getInfo(source).getLayer();
                            // For a node on layer 5 and bounds 2..6, an outside source on layer 3
                            // counts and one on layer 1 is ignored.
                            if (sourceLayer >= minLayer && sourceLayer <= nodeLayer) {
                                lowerCount++;
                            }
                        }
                        edges.next();
                        if (!bailOut) {
                            continue;
                        }
                    }
                    edges = cursor.node().outEdges();
                    phase = 0;
                    break;
                }
                while (true) {
                    if (phase != 0) {
                        if (contains) {
                            y.graph.Node target = edges.edge().target();
                            // hasNext is reused here as the inside flag for the target; the node
                            // loop reads cursor.ok() again before relying on it.
                            hasNext = nodeSet.contains(target);
                            if (bailOut) {
                                break;
                            }
                            if (!hasNext) {
                                int targetLayer = dataProvider.getInfo(target).getLayer();
                                if (targetLayer <= maxLayer && targetLayer >= nodeLayer) {
                                    upperCount++;
                                }
                            }
                            edges.next();
                            if (!bailOut) {
                                phase = 0;
                                continue;
                            }
                        }
                        cursor.next();
                        if (bailOut) {
                            break edgeLoop;
                        }
                        continue nodeLoop;
                    }
                    contains = edges.ok();
                    phase = 1;
                }
            }
            if (lowerCount <= upperCount) {
                return true;
            }
            return false;
        }
    }

    /**
     * Moves the leaves under the group out of their layer chains into layered[layer - offset],
     * descending into child groups; group nodes themselves stay where they are. layered must have
     * a slot for each leaf layer counted from offset.
     */
    private void collectEdges(y.graph.Node group, NodeLayer layerData, y.graph.Config[] layered, int offset) {
        boolean bailOut = Flags.BAIL_OUT;
        y.graph.NodeCursor children = getChildren(group).nodes();
        while (children.ok()) {
            y.graph.Node child = children.node();
            int nodeLayer;
            if (isParentNodeIdSet(child)) {
                collectEdges(child, layerData, layered, offset);
                if (bailOut) {
                    nodeLayer = dataProvider.getInfo(child).getLayer();
                    layerData.getChain(nodeLayer).removeNode(child);
                    layered[nodeLayer - offset].add(child);
                }
            } else {
                nodeLayer = dataProvider.getInfo(child).getLayer();
                layerData.getChain(nodeLayer).removeNode(child);
                layered[nodeLayer - offset].add(child);
            }
            children.next();
            if (bailOut) {
                break;
            }
        }
    }

    /** Returns whether an ancestor of the node is contained in the set. */
    private boolean isEndpointOf(y.graph.Node node, Set nodeSet) {
        boolean bailOut = Flags.BAIL_OUT;
        // The walk starts at the parent, so the node itself being in the set does not count.
        y.graph.Node parent = getParent(node);
        boolean contains;
        while (parent != null) {
            contains = nodeSet.contains(parent);
            if (bailOut) {
                return contains;
            }
            if (contains) {
                return true;
            }
            parent = getParent(parent);
            if (bailOut) {
                break;
            }
        }
        contains = false;
        return contains;
    }

    /**
     * Smallest-index sort key under the node, taken from the cache and built on first use. It is
     * null without auxMap or when no descendant has a key.
     */
    SortKey getMinInfo(y.graph.Node node) {
        if (hasMapping()) {
            collectChain(node);
            return ((SortKey[]) cache.get(node))[0];
        }
        return null;
    }

    /**
     * Largest-index sort key under the node, with the same cache and the same null cases as
     * getMinInfo.
     */
    SortKey getMaxInfo(y.graph.Node node) {
        if (hasMapping()) {
            collectChain(node);
            return ((SortKey[]) cache.get(node))[1];
        }
        return null;
    }

    /**
     * Lists the group nodes reachable through groups from the top level, using a work queue seeded
     * with the top-level children. Non-group nodes are neither listed nor expanded. It returns
     * null when getChildren(null) does, as it does while inactive.
     */
    private y.graph.NodeList collectSources() {
        boolean bailOut = Flags.BAIL_OUT;
        y.graph.NodeList rootNodes = getChildren(null);
        if (rootNodes == null) {
            return null;
        }
        y.graph.NodeList result = new y.graph.NodeList();
        y.graph.NodeList queue = new y.graph.NodeList(rootNodes);
        y.graph.NodeList current;
        while (!queue.isEmpty()) {
            y.graph.Node child = queue.popNode();
            if (!isParentNodeIdSet(child)) {
                continue;
            }
            result.addLast(child);
            current = queue;
            if (bailOut) {
                return current;
            }
            current.addAll(getChildren(child));
            if (bailOut) {
                break;
            }
        }
        current = result;
        return current;
    }

    /**
     * Prefers the key from the node's own info and falls back to auxMap only when that key is null
     * and the stored value is a SortKey; otherwise it returns null. auxMap must be non-null
     * whenever the first lookup fails.
     */
    private SortKey lookupSortKey(y.graph.Node node) {
        SortKey key = dataProvider.getInfo(node).getCoordinates();
        if (key == null) {
            Object obj = auxMap.get(node);
            if (obj instanceof SortKey) {
                key = (SortKey) obj;
            }
        }
        return key;
    }

    /** Caches the smallest and largest sort key found below the node. */
    private void collectChain(y.graph.Node node) {
        boolean bailOut = Flags.BAIL_OUT;
        // A cached node returns at once, so each subtree is computed only once; the recursion
        // below fills the child entries first.
        if (cache.containsKey(node)) {
            return;
        }
        SortKey[] stub = {null, null};
        y.graph.NodeCursor children = getChildren(node).nodes();
        while (children.ok()) {
            if (bailOut) {
                return;
            }
            childBlock: {
                // A child group adds only its cached range; its own coordinates are not read.
                // Child ranges {1, 9} beside leaf keys 4 and 2 give {1, 9}.
                if (isParentNodeIdSet(children.node())) {
                    collectChain(children.node());
                    SortKey[] childKeys = (SortKey[]) cache.get(children.node());
                    // On equal indices the key found first is kept, for both the minimum and the
                    // maximum.
                    if (childKeys[0] != null && (stub[0] == null || stub[0].getIndex() > childKeys[0].getIndex())) {
                        stub[0] = childKeys[0];
                    }
                    if (childKeys[1] == null || stub[1] != null && stub[1].getIndex() >= childKeys[1].getIndex()) {
                        break childBlock;
                    }
                    stub[1] = childKeys[1];
                    if (!bailOut) {
                        break childBlock;
                    }
                }
                SortKey key = dataProvider.getInfo(children.node()).getCoordinates();
                if (key == null) {
                    Object obj = auxMap.get(children.node());
                    if (obj instanceof SortKey) {
                        key = (SortKey) obj;
                    }
                }
                if (key != null) {
                    if (stub[0] == null || stub[0].getIndex() > key.getIndex()) {
                        stub[0] = key;
                    }
                    if (stub[1] == null || stub[1].getIndex() < key.getIndex()) {
                        stub[1] = key;
                    }
                }
            }
            children.next();
            if (bailOut) {
                break;
            }
        }
        // A group without keyed descendants is cached as {null, null}.
        cache.put(node, stub);
    }

    void layout(NodeLayer layerData) {
        // Positions are indexed by node.index() and sized by graph.nodeCount(). Before each layer is
        // reordered, its current order is written as 0, 1, 2, and so on, so the ranker starts from
        // the present sequence. resetLanes gets the full layer range, so every lane index is
        // reset. Nothing is ordered unless the ranker has both a first and a last layer.
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        float[] positions = new float[graph.nodeCount()];
        resetLanes(0, layerData.size());
        if (ranker.firstChain != null && ranker.lastChain != null) {
            int low = ranker.firstChain.getIndex();
            int high = ranker.lastChain.getIndex();
            int i = low;
            while (i <= high) {
                y.graph.Config currentNodes = layerData.getChain(i).getNodes();
                int position = 0;
                if (bailOut) {
                    return;
                }
                y.graph.ListCell cell = currentNodes.firstCell();
                while (true) {
                    if (cell != null) {
                        positions[((y.graph.Node) cell.getInfo()).index()] = position;
                        cell = cell.succ();
                        position++;
                        if (bailOut) {
                            break;
                        }
                        if (!bailOut) {
                            continue;
                        }
                    }
                    // The three ranker calls run in this order per layer, as in placeGroups and
                    // placeLayer: ordering with the positions and weights, sorting with the shared
                    // cache, then writing the order back from the layer's first cell.
                    ranker.orderLayer(i, positions, getWeights(), dataProvider, true);
                    ranker.sortLayer(i, true, this.cache);
                    ranker.setLayerOrder(i, currentNodes.firstCell());
                    i++;
                    break;
                }
                if (bailOut) {
                    break;
                }
            }
            // Ranker and group state are reset once the layers are ordered; when a chain is
            // missing the method returns without this reset.
            resetNodes();
            return;
        }
    }

    /**
     * Orders all layers at once so that the content of each group stands together and the groups
     * keep one order among themselves in every layer; a node's place is its place in its layer
     * scaled to 0..1.
     */
    void orderGroups(NodeLayer layerData) {
        if (!isActive()) {
            return;
        }
        float[] positions = new float[graph.nodeCount()];
        for (int i = 0; i < layerData.size(); i++) {
            y.graph.NodeList nodes = layerData.getChain(i).getNodes();
            int k = 0;
            for (y.graph.ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
                // Positions are the midpoints of equal slices: a layer of 4 nodes gives 0.125,
                // 0.375, 0.625 and 0.875. Empty layers write nothing, so no division by zero
                // occurs.
                positions[((y.graph.Node) cell.getInfo()).index()] = (k++ + 0.5f) / nodes.size();
            }
        }
        // Unlike layout and placeGroups, this hands all layers to the ranker in a single call.
        ranker.orderLayers(layerData, positions, getWeights(), dataProvider);
    }

    /**
     * Stores the weights that layout, orderGroups, placeGroups and placeLayer pass on; a null
     * value is passed through as is.
     */
    void setWeights(y.graph.DataMap weights) {
        this.weights = weights;
    }

    y.graph.DataMap getWeights() {
        return weights;
    }

    /**
     * Passes value to the ranker while active; no field here keeps it.
     */
    void configure(int value) {
        if (!isActive()) {
            return;
        }
        ranker.configure(value);
    }

    void placeGroups(y.graph.Config[] units, int[] swimLaneArray, boolean orderFree) {
        // Start positions come from swimLaneArray when orderFree is set, and from the seeded
        // random generator otherwise; swimLaneArray must hold at least graph.nodeCount() entries. units is
        // indexed by absolute layer, so it must reach ranker.lastChain. Each processed layer then
        // overwrites swimLaneArray with its nodes' new places, counted from 0.
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        y.graph.DataMap layerWeights = getWeights();
        float[] positions = new float[graph.nodeCount()];
        int i;
        init: {
            fill: {
                // Copying turns the int lanes into floats, so earlier swimlane places become the
                // start positions.
                if (orderFree) {
                    i = 0;
                    do {
                        if (i >= positions.length) {
                            break fill;
                        }
                        positions[i] = swimLaneArray[i];
                        i++;
                        if (bailOut) {
                            break init;
                        }
                    } while (!bailOut);
                }
                // Otherwise each position is a random float in [0, 1) from the seeded generator.
                i = 0;
                while (i < positions.length) {
                    positions[i] = random.nextFloat();
                    i++;
                    if (bailOut) {
                        break init;
                    }
                    if (bailOut) {
                        break;
                    }
                }
            }
            resetLanes(0, units.length);
            // Unlike layout(), no null test guards ranker.firstChain or ranker.lastChain here, so
            // both must be set.
            i = ranker.firstChain.getIndex();
        }
        int last = ranker.lastChain.getIndex();
        int layerIndex = i;
        while (layerIndex <= last) {
            y.graph.Config unit = units[layerIndex];
            ranker.orderLayer(layerIndex, positions, layerWeights, dataProvider, true);
            ranker.sortLayer(layerIndex, true, this.cache);
            // The unit's first cell is passed to setLayerOrder, and the unit is then read in list
            // order to fill swimLaneArray.
            ranker.setLayerOrder(layerIndex, unit.firstCell());
            computeSwimlaneOrder(unit, swimLaneArray);
            layerIndex++;
            if (bailOut) {
                return;
            }
            if (bailOut) {
                break;
            }
        }
        // Ranker and group state are reset once all layers have been placed.
        resetNodes();
    }

    /**
     * Marks lanes as unassigned (-1) for groups whose first and last layers both lie within
     * startIndex..endIndex, both ends inclusive; groups without both chains keep their lane.
     * Passing the layer count as endIndex covers all layers.
     */
    void resetLanes(int startIndex, int endIndex) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        ArrayList nodes = ranker.nodes;
        int i = nodes.size() - 1;
        while (i >= 0) {
            LayoutNode data = (LayoutNode) nodes.get(i);
            if (data.firstChain != null && data.lastChain != null && data.firstChain.getIndex() >= startIndex
                    && data.lastChain.getIndex() <= endIndex) {
                data.laneIndex = -1;
            }
            i--;
            if (bailOut) {
                break;
            }
        }
    }

    /**
     * Writes each node's place in the list, counted from 0, to swimLaneArray at the node's graph
     * index, so the array needs graph.nodeCount() entries.
     */
    private void computeSwimlaneOrder(y.graph.Config nodes, int[] swimLaneArray) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        int i = 0;
        y.graph.ListCell cell = nodes.firstCell();
        while (cell != null) {
            swimLaneArray[((y.graph.Node) cell.getInfo()).index()] = i;
            cell = cell.succ();
            i++;
            if (bailOut) {
                break;
            }
        }
    }

    /**
     * One-layer form of the placeGroups loop: sort goes to both orderLayer and sortLayer, and the
     * resulting order is written to swimLaneArray.
     */
    void placeLayer(y.graph.Config nodes, int layerIndex, float[] positions, int[] swimLaneArray, boolean sort) {
        if (!isActive()) {
            return;
        }
        y.graph.DataMap layerWeights = getWeights();
        ranker.orderLayer(layerIndex, positions, layerWeights, dataProvider, sort);
        ranker.sortLayer(layerIndex, sort, cache);
        ranker.setLayerOrder(layerIndex, nodes.firstCell());
        computeSwimlaneOrder(nodes, swimLaneArray);
    }

    /**
     * Forwards to the ranker while active.
     */
    void commit() {
        if (!isActive()) {
            return;
        }
        ranker.commit();
    }

    /**
     * Afterwards ranker is null, so isActive() and everything guarded by it can no longer be
     * called. When no provider was found at construction, nothing was swapped and nothing is
     * restored.
     */
    void release() {
        ranker = null;
        if (mapping != null) {
            graph.addDataProvider(layout.grouping.GroupingKeys.groupKey, mapping);
        }
    }

    void removeGroupEdges() {
        // Deletes every edge at begin and end border nodes. Each loop runs until the count it
        // tests reaches zero, so it relies on removeEdge lowering that count.
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        y.graph.NodeCursor cursor = graph.nodes();
        while (cursor.ok()) {
            y.graph.Node node = cursor.node();
            byte type = dataProvider.getInfo(node).getFlag();
            nodeBlock: {
                if (type == 12 || type == 13) {
                    // In-edges go first, then out-edges; the border node itself stays in the
                    // graph.
                    while (node.inDegree() > 0) {
                        graph.removeEdge(node.firstInEdge());
                        if (bailOut) {
                            break nodeBlock;
                        }
                        if (bailOut) {
                            break;
                        }
                    }
                    do {
                        if (node.outDegree() <= 0) {
                            break;
                        }
                        graph.removeEdge(node.firstOutEdge());
                        if (bailOut) {
                            break nodeBlock;
                        }
                    } while (!bailOut);
                }
                cursor.next();
            }
            if (bailOut) {
                break;
            }
        }
    }

    /** Connects consecutive border nodes of the same group. */
    void connectGroupBorders(NodeLayer layerData, GraphOperations builder) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        // lastBegin and lastEnd map a group node to the border node seen last, carried across
        // layers in index order, so the border nodes of one group are chained top to bottom. Begin
        // nodes in layers 2, 3 and 5 get edges from 2 to 3 and from 3 to 5. getEdgeTo skips pairs
        // that are already joined in that direction.
        HashMap lastBegin = new HashMap<>();
        HashMap lastEnd = new HashMap<>();
        int i = 0;
        layerLoop: while (true) {
            int index = i;
            int limit = layerData.size();
            while (index < limit) {
                y.graph.ListCell cell = layerData.getChain(i).getNodes().firstCell();
                while (true) {
                    if (cell != null) {
                        y.graph.Node node = (y.graph.Node) cell.getInfo();
                        NodeCursor info = dataProvider.getInfo(node);
                        info.getFlag();
                        index = info.getFlag();
                        limit = 12;
                        if (bailOut) {
                            break;
                        }
                        if (index == limit) {
                            // The info of a border node must be a Flags.NodeInfo for this cast to
                            // reach the group node.
                            y.graph.Node group = ((Flags.NodeInfo) info).getGroupNode();
                            y.graph.Node previous = (y.graph.Node) lastBegin.get(group);
                            if (previous != null && previous.getEdgeTo(node) == null) {
                                builder.createEdge(previous, node);
                            }
                            lastBegin.put(group, node);
                        }
                        if (info.getFlag() == 13) {
                            y.graph.Node group = ((Flags.NodeInfo) info).getGroupNode();
                            y.graph.Node previous = (y.graph.Node) lastEnd.get(group);
                            if (previous != null && previous.getEdgeTo(node) == null) {
                                builder.createEdge(previous, node);
                            }
                            lastEnd.put(group, node);
                        }
                        cell = cell.succ();
                        if (!bailOut) {
                            continue;
                        }
                    }
                    i++;
                    if (bailOut) {
                        return;
                    }
                    continue layerLoop;
                }
            }
            return;
        }
    }

    /**
     * Clears ranker and group state before the ranker writes its layers back through builder.
     */
    void restoreGroups(NodeLayer layerData, GraphOperations builder) {
        if (!isActive()) {
            return;
        }
        resetNodes();
        ranker.applyLayers(layerData, builder);
    }

    /**
     * Resets the ranker and then each group entry. There is no isActive() test here, so ranker
     * must still be set.
     */
    void resetNodes() {
        boolean bailOut = Flags.BAIL_OUT;
        ranker.reset();
        for (LayoutNode data : (ArrayList<LayoutNode>) ranker.nodes) {
            data.reset();
            if (bailOut) {
                break;
            }
        }
    }

    /**
     * Takes begin and end border nodes out of each layer list and sets the list again as the
     * chain's sequence. It then lets the ranker clear its border records and only then removes
     * those nodes from the graph.
     */
    void removeBorderNodes(NodeLayer layerData) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        int i = 0;
        layerLoop: while (true) {
            int index = i;
            int limit = layerData.size();
            cellLoop: while (true) {
                if (index < limit) {
                    NodeChain chain = layerData.getChain(i);
                    y.graph.NodeList nodes = chain.getNodes();
                    if (bailOut) {
                        break;
                    }
                    y.graph.ListCell cell = nodes.firstCell();
                    while (cell != null) {
                        y.graph.Node node = (y.graph.Node) cell.getInfo();
                        byte type = dataProvider.getInfo(node).getFlag();
                        index = type;
                        limit = 12;
                        if (bailOut) {
                            continue cellLoop;
                        }
                        if (index == limit || type == 13) {
                            nodes.removeCell(cell);
                        }
                        cell = cell.succ();
                        if (bailOut) {
                            break;
                        }
                    }
                    chain.setSequence(nodes);
                    i++;
                    if (!bailOut) {
                        continue layerLoop;
                    }
                }
                ranker.clearBorders(dataProvider);
                break;
            }
            y.graph.NodeCursor cursor = graph.nodes();
            while (cursor.ok()) {
                y.graph.Node node = cursor.node();
                byte type = dataProvider.getInfo(node).getFlag();
                if (type == 12 || type == 13) {
                    graph.removeNode(node);
                }
                cursor.next();
                if (bailOut) {
                    break;
                }
            }
            return;
        }
    }

    /**
     * Prints the labels of the list on one line to standard output, each followed by a space, and
     * ends the line.
     */
    void printNodes(y.graph.NodeList nodes) {
        boolean bailOut = Flags.BAIL_OUT;
        y.graph.NodeCursor cursor = nodes.nodes();
        while (cursor.ok()) {
            System.out.print(new StringBuffer().append(nodeLabel(cursor.node())).append(' ').toString());
            cursor.next();
            if (bailOut) {
                return;
            }
            if (bailOut) {
                break;
            }
        }
        System.out.println();
    }

    String nodeLabel(y.graph.Node node) {
        // A label provider under layout.grouping.GroupingKeys.nodeIdKey is needed for any non-null node. Nodes without a
        // label fall back to toString().
        y.graph.DataMap labels = graph.getDataProvider(layout.grouping.GroupingKeys.nodeIdKey);
        if (node == null) {
            return "<null>";
        }
        if (labels.get(node) != null) {
            return labels.get(node).toString();
        }
        return node.toString();
    }

    String dumpLayers(NodeLayer layerData, String title) {
        boolean bailOut = Flags.BAIL_OUT;
        // This changes state: dispose() runs before the dump and prepare() after it, so the
        // hider is rebuilt.
        dispose();
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer().append(title).append("\n").toString());
        int i = 0;
        while (true) {
            if (i < layerData.size()) {
                buffer.append(dumpLayer(layerData.getChain(i)));
                buffer.append('\n');
                i++;
                if (bailOut) {
                    break;
                }
                if (!bailOut) {
                    continue;
                }
            }
            prepare();
            break;
        }
        return buffer.toString();
    }

    /**
     * Uses the same dispose() and prepare() bracket as dumpLayers; each list in layers becomes one
     * line from dumpList under the title.
     */
    String dumpLayerArray(y.graph.Config[] layers, String title) {
        boolean bailOut = Flags.BAIL_OUT;
        dispose();
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer().append(title).append("\n").toString());
        int i = 0;
        while (true) {
            if (i < layers.length) {
                buffer.append(dumpList(layers[i]));
                buffer.append('\n');
                i++;
                if (bailOut) {
                    break;
                }
                if (!bailOut) {
                    continue;
                }
            }
            prepare();
            break;
        }
        return buffer.toString();
    }

    /**
     * Joins the describeNode text of the list's nodes, each followed by two spaces.
     */
    String dumpList(y.graph.Config nodes) {
        boolean bailOut = Flags.BAIL_OUT;
        StringBuffer buffer = new StringBuffer();
        y.graph.NodeIterator it = nodes.cursor();
        StringBuffer result;
        while (true) {
            if (it.ok()) {
                y.graph.Node node = (y.graph.Node) it.current();
                NodeCursor info = dataProvider.getInfo(node);
                result = buffer.append(new StringBuffer().append(describeNode(node, info)).append("  ").toString());
                if (bailOut) {
                    break;
                }
                it.next();
                if (!bailOut) {
                    continue;
                }
            }
            result = buffer;
            break;
        }
        return result.toString();
    }

    /**
     * Works like dumpList, with TYPE= and the chain's getIndexB() value in front.
     */
    String dumpLayer(NodeChain chain) {
        boolean bailOut = Flags.BAIL_OUT;
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer().append("TYPE=").append(chain.getIndexB()).append(": ").toString());
        y.graph.NodeCursor cursor = chain.getNodes().nodes();
        StringBuffer result;
        while (true) {
            if (cursor.ok()) {
                y.graph.Node node = cursor.node();
                NodeCursor info = dataProvider.getInfo(node);
                result = buffer.append(new StringBuffer().append(describeNode(node, info)).append("  ").toString());
                if (bailOut) {
                    break;
                }
                cursor.next();
                if (!bailOut) {
                    continue;
                }
            }
            result = buffer;
            break;
        }
        return result.toString();
    }

    String describeNode(y.graph.Node node, NodeCursor info) {
        // Returns an empty string when no label provider is registered. Flag 0 prints
        // N(label)[parent label], 12 prints BEGIN and 13 prints END with the group's label, and
        // anything else prints ?(node)[parent label]. For flags 12 and 13 the info must be a
        // Flags.NodeInfo.
        boolean bailOut = Flags.BAIL_OUT;
        y.graph.DataMap labels = graph.getDataProvider(layout.grouping.GroupingKeys.nodeIdKey);
        if (labels == null) {
            return "";
        }
        String prefix = new StringBuffer().append("?(").append(node.toString()).append(")").toString();
        LayoutNode parentData = ranker.getParentNode(node);
        // The parent label stays ? when the ranker has no parent entry or that entry has no node;
        // a parent without a label prints null.
        Object parentLabel = "?";
        if (parentData != null && parentData.node != null) {
            parentLabel = labels.get(parentData.node);
        }
        String result = new StringBuffer().append(prefix).append("[").append(parentLabel).append("]").toString();
        endBorder: {
            switch (info.getFlag()) {
                case 0:
                    result = new StringBuffer().append("N(").append(labels.get(node)).append(")[").append(parentLabel)
                            .append("]").toString();
                    if (bailOut) {
                        break;
                    }
                    return result;
                case 12:
                    break;
                case 13:
                    break endBorder;
                default:
                    return result;
            }
            Flags.NodeInfo border = (Flags.NodeInfo) info;
            result = new StringBuffer().append("BEGIN(").append(labels.get(border.getGroupNode())).append(")")
                    .toString();
            if (!bailOut) {
                return result;
            }
        }
        Flags.NodeInfo border = (Flags.NodeInfo) info;
        result = new StringBuffer().append("END(").append(labels.get(border.getGroupNode())).append(")").toString();
        return result;
    }

    /**
     * Concatenation with an empty string turns a missing label into the text null; the label
     * provider must exist.
     */
    String nodeName(y.graph.Node node) {
        y.graph.DataMap labels = graph.getDataProvider(layout.grouping.GroupingKeys.nodeIdKey);
        return new StringBuffer().append("").append(labels.get(node)).toString();
    }

    /**
     * Returns null while inactive. Otherwise it returns the insets from the group-insets provider,
     * or zero insets when there is no provider or Insets.of gives null.
     */
    app.geometry.Insets getInsets(y.graph.Node node) {
        if (!isActive()) {
            return null;
        }
        app.geometry.Insets insets = null;
        y.graph.DataMap provider = graph.getDataProvider(layout.grouping.GroupingKeys.groupNodeInsetsKey);
        if (provider != null) {
            insets = app.geometry.Insets.of(provider.get(node));
        }
        if (insets == null) {
            insets = new app.geometry.Insets(0.0, 0.0, 0.0, 0.0);
        }
        return insets;
    }

    /**
     * Forwards to ranker.adjustLayer while active.
     */
    void alignLayer(ChannelLayout channel, NodeChain chain, boolean top, double offset) {
        if (!isActive()) {
            return;
        }
        ranker.adjustLayer(channel, chain, top, offset);
    }

    void updateGroupBorders(ChannelLayout channel, NodeChain chain, boolean top, double offset) {
        // Only begin border nodes of groups held by the channel are used. y here is
        // graph.getY(node), the same value assignCoordinates uses as y. On the top side at the
        // group's start layer, leftOffset = y + offset - coordinate, so y 100, offset 20 and
        // coordinate 90 give 30. On the bottom side at the end layer, rightOffset = coordinate -
        // offset - y, so coordinate 150, offset 20 and y 100 give 30.
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        // When present, the channel's first border is raised over the group's span: on the top
        // side to the coordinate plus the top inset, on the bottom side to the coordinate plus the
        // halo's bottom.
        app.geometry.Point3 border = channel.getFirstBorder();
        y.graph.ListCell cell = chain.getNodes().firstCell();
        while (cell != null) {
            y.graph.Node node = (y.graph.Node) cell.getInfo();
            NodeCursor info = dataProvider.getInfo(node);
            nodeBlock: {
                if (info.getFlag() == 12) {
                    LayoutNode data = getNodeData(info.getGroup());
                    if (channel.contains(data)) {
                        double coordinate = channel.getCoordinate(data);
                        app.geometry.Insets insets = getInsets(data.node);
                        app.layout.NodeHalo groupBounds = app.layout.NodeHalo.getHalo(graph, data.node);
                        if (top && data.firstChain == chain) {
                            double value = coordinate;
                            data.leftOffset = graph.getY(node) + offset - value;
                            // startCoordinate keeps the channel coordinate itself, while on the
                            // bottom side endCoordinate is that coordinate plus offset.
                            data.startCoordinate = value;
                            if (border == null) {
                                break nodeBlock;
                            }
                            ChannelLayout.Span span = channel.getSpan(data);
                            border.insertMax(span.start, span.end, value + insets.top);
                            if (!bailOut) {
                                break nodeBlock;
                            }
                        }
                        if (!top && data.lastChain == chain) {
                            double value = coordinate;
                            data.endCoordinate = value + offset;
                            data.rightOffset = value - offset - graph.getY(node);
                            if (border != null) {
                                ChannelLayout.Span span = channel.getSpan(data);
                                border.insertMax(span.start, span.end, value + groupBounds.bottom);
                            }
                        }
                    }
                }
            }
            cell = cell.succ();
            if (bailOut) {
                break;
            }
        }
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Forwards to the ranker while active.
     */
    void assignLayerData(NodeLayer layerData) {
        if (isActive()) {
            ranker.assignLayerData(layerData, dataProvider);
        }
    }

    /**
     * Forwards to the ranker while active.
     */
    void distributeNodes(NodeLayer layerData) {
        if (isActive()) {
            ranker.distributeNodes(layerData, dataProvider);
        }
    }

    /**
     * Marks begin and end border nodes in marks, lets routeWith and applyLayers run with those
     * marks, and then unmarks border nodes whose layer lies within their group's first and last
     * layers. Only border nodes outside that span, or of groups missing a chain, stay marked
     * afterwards. The marks must be set before routeWith reads them.
     */
    void markBorderNodes(NodeLayer layerData, y.graph.NodeMap marks) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        y.graph.NodeCursor cursor = graph.nodes();
        y.graph.Node node = null;
        NodeCursor info = null;
        byte type = 0;
        int beginType = 0;
        int phase;
        while (true) {
            if (cursor.ok()) {
                node = cursor.node();
                info = dataProvider.getInfo(node);
                type = info.getFlag();
                beginType = 12;
                if (bailOut) {
                    phase = 1;
                    break;
                }
                if (type == beginType || info.getFlag() == 13) {
                    marks.setBool(node, true);
                }
                cursor.next();
                if (!bailOut) {
                    continue;
                }
            }
            routeWith(layerData, marks);
            applyLayers(layerData);
            cursor = graph.nodes();
            phase = 0;
            break;
        }
        while (true) {
            if (phase != 0) {
                if (type == beginType || info.getFlag() == 13) {
                    LayoutNode data = getNodeData(info.getGroup());
                    if (data.firstChain != null && data.lastChain != null
                            && data.firstChain.getIndex() <= info.getLayer()
                            && data.lastChain.getIndex() >= info.getLayer()) {
                        marks.setBool(node, false);
                    }
                }
                cursor.next();
                if (!bailOut) {
                    phase = 0;
                    continue;
                }
            } else if (cursor.ok()) {
                node = cursor.node();
                info = dataProvider.getInfo(node);
                type = info.getFlag();
                beginType = 12;
                phase = 1;
                continue;
            }
            return;
        }
    }

    /**
     * Forwards to the ranker while active.
     */
    public void normalize(NodeLayer layerData) {
        if (!isActive()) {
            return;
        }
        ranker.normalize(layerData);
    }

    /**
     * Nodes with flag 6 or 7 lose their group node and are attached to the ranker root; route and
     * applyLayers then run once for the changed tree.
     */
    public void reassignNodes(NodeLayer layerData) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        y.graph.NodeCursor cursor = graph.nodes();
        while (cursor.ok()) {
            y.graph.Node node = cursor.node();
            NodeCursor info = dataProvider.getInfo(node);
            if (bailOut) {
                return;
            }
            if (info.getFlag() == 6 || info.getFlag() == 7) {
                ((Flags.NodeInfo) info).setNode(null);
                ranker.assignToNode(node, ranker);
            }
            cursor.next();
            if (bailOut) {
                break;
            }
        }
        route(layerData);
        applyLayers(layerData);
    }

    /**
     * The group test used throughout: true when the ranker's chains map has an entry for the node,
     * and false for every node while inactive.
     */
    public boolean isParentNodeIdSet(y.graph.Node node) {
        if (!isActive()) {
            return false;
        }
        return ranker.chains.get(node) != null;
    }

    /**
     * Replaces the group end of each edge by a proxy node placed in a layer
     * chosen from port constraints and the position of the opposite node.
     */
    void splitGroupEdges(NodeLayer layerData, GraphOperations builder) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        // Group nodes are unhidden while edges are rewired; prepare() hides them again after the
        // loop.
        dispose();
        // proxies maps (group, group id) to a proxy, so edges at one group that share a group id
        // share one proxy. A reused proxy skips the constraint and layer steps below.
        Map proxies = new HashMap<>();
        y.graph.NodeList created = new y.graph.NodeList();
        y.graph.EdgeCursor edges = graph.edges();
        HierarchicEdgeRouter router;
        while (true) {
            if (edges.ok()) {
                y.graph.Edge edge = edges.edge();
                LayoutContext edgeData = dataProvider.getEdgeContext(edge);
                y.graph.Node source = edge.source();
                y.graph.Node target = edge.target();
                router = this;
                if (bailOut) {
                    break;
                }
                // The source end is handled first. The target end below sees the edge after its
                // source was replaced, but it compares against the original nodes held in source
                // and target.
                if (router.isParentNodeIdSet(source)) {
                    y.graph.Node proxy = null;
                    PairKey key = null;
                    // Without a group id there is no key, so the new proxy is not cached and
                    // serves this edge only.
                    if (edgeData.getSourceGroupId() != null) {
                        key = new PairKey(source, edgeData.getSourceGroupId());
                        if (key != null) {
                            proxy = (y.graph.Node) proxies.get(key);
                        }
                    }
                    sourceBlock: {
                        if (proxy == null) {
                            y.graph.Node group = source;
                            y.graph.Node opposite = target;
                            LayoutNode groupData = getNodeData(group);
                            NodeChain first = groupData.firstChain;
                            NodeChain last = groupData.lastChain;
                            NodeCursor oppositeInfo = dataProvider.getInfo(opposite);
                            if (oppositeInfo != null) {
                                // A port constraint only counts when it is present and isAtAnySide() is
                                // false. A kept constraint is copied to the builder before the
                                // layer is chosen.
                                app.layout.ArrowEnd constraint = edgeData.getSourceConstraint() != null
                                        && !edgeData.getSourceConstraint().isAtAnySide() ? edgeData.getSourceConstraint()
                                        : null;
                                if (constraint != null) {
                                    builder.setPortConstraint(edge, true, app.layout.ArrowEnd.create(constraint.getSide()));
                                }
                                NodeChain chain;
                                choose: {
                                    // These are the layer rules for the source end. isNorth selects the
                                    // group's first layer and isSouth its last layer.
                                    if (constraint != null && constraint.isNorth()) {
                                        chain = first;
                                        if (!bailOut) {
                                            break choose;
                                        }
                                    }
                                    if (constraint != null && constraint.isSouth()) {
                                        chain = last;
                                        if (!bailOut) {
                                            break choose;
                                        }
                                    }
                                    // For a non-group opposite, the group's first layer is used
                                    // when the opposite lies above the group and its last layer
                                    // when below. Inside the group and unconstrained, the proxy
                                    // goes to the last layer with a south port, and the target end
                                    // gets a north port unless it is constrained. Otherwise the
                                    // proxy shares the opposite's layer.
                                    if (!isParentNodeIdSet(opposite)) {
                                        if (first.getIndex() > oppositeInfo.getLayer()) {
                                            chain = first;
                                            if (!bailOut) {
                                                break choose;
                                            }
                                        }
                                        if (last.getIndex() < oppositeInfo.getLayer()) {
                                            chain = last;
                                            if (!bailOut) {
                                                break choose;
                                            }
                                        }
                                        if (constraint == null && isAncestor(opposite, group)) {
                                            chain = last;
                                            builder.setPortConstraint(edge, true, app.layout.ArrowEnd.create(app.layout.ArrowEnd.SOUTH));
                                            if ((edgeData.getTargetConstraint() != null
                                                    && !edgeData.getTargetConstraint().isAtAnySide()
                                                    ? edgeData.getTargetConstraint() : null) != null) {
                                                break choose;
                                            }
                                            builder.setPortConstraint(edge, false, app.layout.ArrowEnd.create(app.layout.ArrowEnd.NORTH));
                                            if (!bailOut) {
                                                break choose;
                                            }
                                        }
                                        chain = layerData.getChain(oppositeInfo.getLayer());
                                        if (!bailOut) {
                                            break choose;
                                        }
                                    }
                                    // For a group opposite, nesting either way sends the proxy to
                                    // the last layer, with a south port unless this end is
                                    // constrained.
                                    LayoutNode oppositeData = getNodeData(opposite);
                                    if (isAncestor(opposite, group) || isAncestor(group, oppositeData.node)) {
                                        chain = last;
                                        if (constraint != null) {
                                            break choose;
                                        }
                                        builder.setPortConstraint(edge, true, app.layout.ArrowEnd.create(app.layout.ArrowEnd.SOUTH));
                                        if (!bailOut) {
                                            break choose;
                                        }
                                    }
                                    // A self-loop on the group uses the first layer. It uses the
                                    // last layer instead when the target end is constrained with
                                    // isSouth and the source constraint has isEast or isWest.
                                    if (group == oppositeData.node) {
                                        app.layout.ArrowEnd targetConstraint = edgeData.getTargetConstraint() != null
                                                && !edgeData.getTargetConstraint().isAtAnySide()
                                                ? edgeData.getTargetConstraint() : null;
                                        if (constraint != null && targetConstraint != null && targetConstraint.isSouth()
                                                && (constraint.isEast() || constraint.isWest())) {
                                            chain = last;
                                            if (bailOut) {
                                                chain = first;
                                            }
                                        } else {
                                            chain = first;
                                        }
                                        if (constraint != null) {
                                            break choose;
                                        }
                                        builder.setPortConstraint(edge, true, app.layout.ArrowEnd.create(app.layout.ArrowEnd.SOUTH));
                                        if (!bailOut) {
                                            break choose;
                                        }
                                    }
                                    // Disjoint spans pick the near end of the group. Overlapping
                                    // spans take the middle of the overlap: group 2..6 and
                                    // opposite 4..9 give max 4, min 6 and layer 5.
                                    if (first.getIndex() > oppositeData.lastChain.getIndex()) {
                                        chain = first;
                                        if (!bailOut) {
                                            break choose;
                                        }
                                    }
                                    if (last.getIndex() < oppositeData.firstChain.getIndex()) {
                                        chain = last;
                                        if (!bailOut) {
                                            break choose;
                                        }
                                    }
                                    int max = Math.max(first.getIndex(), oppositeData.firstChain.getIndex());
                                    int min = Math.min(last.getIndex(), oppositeData.lastChain.getIndex());
                                    if (min < max) {
                                        throw new IllegalStateException("huh?");
                                    }
                                    chain = layerData.getChain((max + min) / 2);
                                }
                                // The new proxy is cached under the key, listed for the spacing
                                // step and attached to the group's entry in the ranker.
                                proxy = builder.createProxyNode(group, groupData, chain, edge);
                                if (key != null) {
                                    proxies.put(key, proxy);
                                }
                                created.add(proxy);
                                ranker.attachTo((Object) proxy, groupData);
                                if (!bailOut) {
                                    break sourceBlock;
                                }
                            }
                            // Reached when the opposite node has no info; the message names that
                            // node.
                            throw new IllegalStateException(new StringBuffer().append("nodeData == null for node ")
                                    .append(opposite).toString());
                        }
                    }
                    // The proxy takes the getSourcePoint(edge) point that belonged to the edge before its
                    // source was replaced. The edge's source point is then set to app.geometry.Point2.ZERO.
                    app.geometry.Point2 point = graph.getSourcePoint(edge);
                    graph.changeEdge(edge, proxy, edge.target());
                    graph.setCenter(proxy, point);
                    graph.setSourceOffset(edge, app.geometry.Point2.ZERO);
                }
                if (isParentNodeIdSet(target)) {
                    y.graph.Node proxy = null;
                    PairKey key = null;
                    if (edgeData.getTargetGroupId() != null) {
                        key = new PairKey(target, edgeData.getTargetGroupId());
                        if (key != null) {
                            proxy = (y.graph.Node) proxies.get(key);
                        }
                    }
                    targetBlock: {
                        if (proxy == null) {
                            y.graph.Node group = target;
                            y.graph.Node opposite = source;
                            LayoutNode groupData = getNodeData(group);
                            NodeChain first = groupData.firstChain;
                            NodeChain last = groupData.lastChain;
                            NodeCursor oppositeInfo = dataProvider.getInfo(opposite);
                            if (oppositeInfo != null) {
                                app.layout.ArrowEnd constraint = edgeData.getTargetConstraint() != null
                                        && !edgeData.getTargetConstraint().isAtAnySide() ? edgeData.getTargetConstraint()
                                        : null;
                                if (constraint != null) {
                                    builder.setPortConstraint(edge, false, app.layout.ArrowEnd.create(constraint.getSide()));
                                }
                                NodeChain chain;
                                // The target end mirrors these rules: north picks first and south
                                // last. An unconstrained opposite inside the group picks first,
                                // sets north here and sets south at the source unless the source
                                // end is constrained. Nested groups pick first with a north port
                                // unless constrained.
                                if (constraint != null && constraint.isNorth()) {
                                    chain = first;
                                } else if (constraint != null && constraint.isSouth()) {
                                    chain = last;
                                } else if (!isParentNodeIdSet(opposite)) {
                                    if (first.getIndex() > oppositeInfo.getLayer()) {
                                        chain = first;
                                    } else if (last.getIndex() < oppositeInfo.getLayer()) {
                                        chain = last;
                                    } else if (constraint == null && isAncestor(opposite, group)) {
                                        chain = first;
                                        if ((edgeData.getSourceConstraint() != null
                                                && !edgeData.getSourceConstraint().isAtAnySide()
                                                ? edgeData.getSourceConstraint() : null) == null) {
                                            builder.setPortConstraint(edge, true, app.layout.ArrowEnd.create(app.layout.ArrowEnd.SOUTH));
                                        }
                                        builder.setPortConstraint(edge, false, app.layout.ArrowEnd.create(app.layout.ArrowEnd.NORTH));
                                    } else {
                                        chain = layerData.getChain(oppositeInfo.getLayer());
                                    }
                                } else {
                                    LayoutNode oppositeData = getNodeData(opposite);
                                    if (!isAncestor(opposite, group) && !isAncestor(group, oppositeData.node)) {
                                        // A self-loop uses the last layer only when the source end
                                        // is constrained south and this end east or west.
                                        if (group == oppositeData.node) {
                                            app.layout.ArrowEnd sourceConstraint = edgeData.getSourceConstraint() != null
                                                    && !edgeData.getSourceConstraint().isAtAnySide()
                                                    ? edgeData.getSourceConstraint() : null;
                                            if (sourceConstraint != null && constraint != null && sourceConstraint.isSouth()
                                                    && (constraint.isEast() || constraint.isWest())) {
                                                chain = last;
                                            } else {
                                                chain = first;
                                            }
                                            if (constraint == null) {
                                                builder.setPortConstraint(edge, false, app.layout.ArrowEnd.create(app.layout.ArrowEnd.NORTH));
                                            }
                                        } else if (first.getIndex() > oppositeData.lastChain.getIndex()) {
                                            chain = first;
                                        } else if (last.getIndex() < oppositeData.firstChain.getIndex()) {
                                            chain = last;
                                        } else {
                                            int max = Math.max(first.getIndex(), oppositeData.firstChain.getIndex());
                                            int min = Math.min(last.getIndex(), oppositeData.lastChain.getIndex());
                                            if (min < max) {
                                                throw new IllegalStateException("huh?");
                                            }
                                            chain = layerData.getChain((max + min) / 2);
                                        }
                                    } else {
                                        chain = first;
                                        if (constraint == null) {
                                            builder.setPortConstraint(edge, false, app.layout.ArrowEnd.create(app.layout.ArrowEnd.NORTH));
                                        }
                                    }
                                }
                                proxy = builder.createProxyNode(group, groupData, chain, edge);
                                if (key != null) {
                                    proxies.put(key, proxy);
                                }
                                created.add(proxy);
                                ranker.attachTo((Object) proxy, groupData);
                                if (!bailOut) {
                                    break targetBlock;
                                }
                            }
                            throw new IllegalStateException(new StringBuffer().append("nodeData == null for node ")
                                    .append(opposite).toString());
                        }
                    }
                    // The proxy takes the getTargetPoint(edge) point that belonged to the edge before its
                    // target was replaced, and the edge's target point is reset.
                    app.geometry.Point2 point = graph.getTargetPoint(edge);
                    graph.changeEdge(edge, edge.source(), proxy);
                    graph.setCenter(proxy, point);
                    graph.setTargetOffset(edge, app.geometry.Point2.ZERO);
                }
                edges.next();
                if (!bailOut) {
                    continue;
                }
            }
            prepare();
            router = this;
            break;
        }
        // With a spacing provider, each created proxy gets half the spacing width as both source
        // and target distance, so width 20 gives 10. Both distance providers must then be
        // NodeMaps.
        app.geometry.NodeSize spacing = router.getSpacing();
        if (spacing != null) {
            double half = spacing.width * 0.5;
            y.graph.NodeMap sourceDistances = (y.graph.NodeMap) graph.getDataProvider(RoutingKeys.SOURCE_DISTANCE_KEY);
            y.graph.NodeMap targetDistances = (y.graph.NodeMap) graph.getDataProvider(RoutingKeys.TARGET_DISTANCE_KEY);
            y.graph.NodeCursor cursor = created.nodes();
            do {
                if (!cursor.ok()) {
                    return;
                }
                y.graph.Node node = cursor.node();
                sourceDistances.setDouble(node, half);
                targetDistances.setDouble(node, half);
                cursor.next();
            } while (!bailOut);
        }
    }

    /**
     * Looks the spacing up with the graph itself as key; returns null when no provider is
     * registered.
     */
    private app.geometry.NodeSize getSpacing() {
        y.graph.DataMap provider = graph.getDataProvider(Flags.SPACING_KEY);
        if (provider == null) {
            return null;
        }
        return (app.geometry.NodeSize) provider.get(graph);
    }

    /**
     * Side value 8 selects the begin border in rerouteGroupEdges.
     */
    private boolean hasFirstSideConstraint(y.graph.Node node, y.graph.Edge edge, ElementResolver resolver) {
        return hasPortSide(node, edge, resolver, (byte) 8);
    }

    /**
     * Side value 4 selects the end border in rerouteGroupEdges.
     */
    private boolean hasSecondSideConstraint(y.graph.Node node, y.graph.Edge edge, ElementResolver resolver) {
        return hasPortSide(node, edge, resolver, (byte) 4);
    }

    /**
     * Reads the constraint at the node's end of the edge, which is the source end for a self-loop,
     * and compares its side byte with the given value.
     */
    private boolean hasPortSide(y.graph.Node node, y.graph.Edge edge, ElementResolver resolver, byte side) {
        int atSource = node == edge.source() ? 1 : 0;
        LayoutContext edgeData = resolver.getEdgeContext(edge);
        app.layout.ArrowEnd constraint = atSource != 0 ? edgeData.getSourceConstraint() : edgeData.getTargetConstraint();
        return constraint != null && constraint.getSide() == side;
    }

    /**
     * A flag-12 node at the front of the slice is taken without checking its group. Otherwise the
     * method returns the first flag-12 node of this group in list order, or null.
     */
    private y.graph.Node findBegin(y.graph.Node group, y.graph.Config nodes, ElementResolver resolver) {
        y.graph.Node first = (y.graph.Node) nodes.first();
        if (resolver.getInfo(first).getFlag() == 12) {
            return first;
        }
        return findBorderNode(group, nodes, resolver, (byte) 12);
    }

    /**
     * Mirror of findBegin, using the last entry and flag 13.
     */
    private y.graph.Node findEnd(y.graph.Node group, y.graph.Config nodes, ElementResolver resolver) {
        y.graph.Node last = (y.graph.Node) nodes.last();
        if (resolver.getInfo(last).getFlag() == 13) {
            return last;
        }
        return findBorderNode(group, nodes, resolver, (byte) 13);
    }

    /**
     * Skips entries of the slice that are not nodes, such as nested group entries, and returns the
     * first node with the given group and flag, or null when none matches.
     */
    private y.graph.Node findBorderNode(y.graph.Node group, y.graph.Config nodes, ElementResolver resolver, byte type) {
        boolean bailOut = Flags.BAIL_OUT;
        y.graph.ListCell cell = nodes.firstCell();
        while (cell != null) {
            if (cell.getInfo() instanceof y.graph.Node) {
                y.graph.Node node = (y.graph.Node) cell.getInfo();
                NodeCursor info = resolver.getInfo(node);
                if (info.getGroup() == group && info.getFlag() == type) {
                    return node;
                }
            }
            cell = cell.succ();
            if (bailOut) {
                break;
            }
        }
        return null;
    }

    /**
     * Runs the queued bindings in insertion order; pending is left as it is afterwards.
     */
    void bindEdges() {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        y.graph.NodeIterator it = pending.cursor();
        while (it.ok()) {
            ((EdgeBinding) it.current()).bind();
            it.next();
            if (bailOut) {
                break;
            }
        }
    }

    /** Hides same-layer edges whose ends belong to the same group. */
    void collectSameGroupEdges(app.layout.LayoutGraph layoutGraph, ElementResolver resolver) {
        boolean bailOut = Flags.BAIL_OUT;
        // A qualifying edge joins two flag-15 nodes with the same getEdge() value. Both ends must
        // carry one and the same constraint object, compared by identity, with isEast or isWest set. Such
        // edges are hidden with removeEdge and handled later by rerouteGroupEdges.
        edgeBuffer.clear();
        y.graph.EdgeCursor edges = layoutGraph.edges();
        while (edges.ok()) {
            y.graph.Edge edge = edges.edge();
            LayoutContext edgeData = resolver.getEdgeContext(edge);
            NodeCursor sourceInfo = resolver.getInfo(edge.source());
            NodeCursor targetInfo = resolver.getInfo(edge.target());
            app.layout.ArrowEnd constraint = edgeData.getSourceConstraint();
            if (sourceInfo.getFlag() == 15 && targetInfo.getFlag() == sourceInfo.getFlag()
                    && sourceInfo.getGroup() == targetInfo.getGroup() && constraint != null
                    && constraint == edgeData.getTargetConstraint() && (constraint.isEast() || constraint.isWest())) {
                // Reinsertion later goes through the field graph, so layoutGraph must be that same
                // graph.
                edgeBuffer.add(edge);
                layoutGraph.removeEdge(edge);
            }
            edges.next();
            if (bailOut) {
                break;
            }
        }
    }

    /**
     * The sum of half the spacing width (0 without spacing), the metrics distance (5 without
     * metrics) and the larger of the widest label and the longer end length (15 without metrics).
     * Spacing width 20, no metrics and one label 30 wide give 10 + 5 + 30 = 45.
     */
    private double edgeDistance(y.graph.Edge edge) {
        boolean bailOut = Flags.BAIL_OUT;
        EdgeMetrics metrics = dataProvider.getEdgeContext(edge).getMetrics();
        double length = metrics != null ? Math.max(metrics.getSourceLength(), metrics.getTargetLength()) : 15.0;
        double labelSize = 0.0;
        app.layout.PortLayoutSpec[] labels = graph.getEdgeLabels(edge);
        if (labels != null) {
            int i = 0;
            do {
                if (i >= labels.length) {
                    break;
                }
                labelSize = Math.max(labelSize, labels[i].getBounds().width());
                i++;
                if (bailOut) {
                    double distance = 5.0;
                    app.geometry.NodeSize spacing = getSpacing();
                    return (spacing != null ? spacing.width * 0.5 : 0.0) + distance + Math.max(labelSize, length);
                }
            } while (!bailOut);
        }
        double distance;
        if (metrics != null) {
            distance = metrics.getDistance();
            app.geometry.NodeSize spacing = getSpacing();
            return (spacing != null ? spacing.width * 0.5 : 0.0) + distance + Math.max(labelSize, length);
        }
        distance = 5.0;
        app.geometry.NodeSize spacing = getSpacing();
        return (spacing != null ? spacing.width * 0.5 : 0.0) + distance + Math.max(labelSize, length);
    }

    /**
     * Works like edgeDistance without labels and for one end. It uses the source length when node
     * is the source of an unreversed edge or the target of a reversed one, else the target length,
     * and 0 without metrics. Spacing width 20, distance 8 and length 12 give 30.
     */
    private double endDistance(y.graph.Edge edge, y.graph.Node node) {
        double length = 0.0;
        EdgeMetrics metrics = dataProvider.getEdgeContext(edge).getMetrics();
        if (metrics != null) {
            boolean reversed = dataProvider.getEdgeContext(edge).isReversed();
            if (edge.source() == node && !reversed || edge.target() == node && reversed) {
                length = metrics.getSourceLength();
                if (Flags.BAIL_OUT) {
                    length = metrics.getTargetLength();
                }
            } else {
                length = metrics.getTargetLength();
            }
        }
        double distance = metrics != null ? metrics.getDistance() : 5.0;
        app.geometry.NodeSize spacing = getSpacing();
        return (spacing != null ? spacing.width * 0.5 : 0.0) + distance + length;
    }

    /**
     * Attaches side-constrained edges of group content to the group's border
     * nodes and removes nodes that are no longer needed.
     */
    void rerouteGroupEdges(NodeLayer layerData, EdgeRestorer restorer) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        pending.clear();
        y.graph.NodeMap sourceDistances = (y.graph.NodeMap) graph.getDataProvider(RoutingKeys.SOURCE_DISTANCE_KEY);
        y.graph.NodeMap targetDistances = (y.graph.NodeMap) graph.getDataProvider(RoutingKeys.TARGET_DISTANCE_KEY);
        y.graph.EdgeCursor hiddenEdges = edgeBuffer.edges();
        int flag;
        while (true) {
            if (hiddenEdges.ok()) {
                y.graph.Edge edge = hiddenEdges.edge();
                // Each hidden edge is reinserted and turned into a loop on one border node of the
                // source's group at the source layer: the begin node for side 8 at the source, and
                // the end node otherwise.
                graph.reInsertEdge(edge);
                y.graph.Node source = edge.source();
                NodeCursor sourceInfo = dataProvider.getInfo(source);
                y.graph.Node target = edge.target();
                NodeCursor targetInfo = dataProvider.getInfo(target);
                int firstSide = hasFirstSideConstraint(source, edge, dataProvider) ? 1 : 0;
                y.graph.Node group = ((Flags.NodeInfo) sourceInfo).getGroupNode();
                y.graph.Config slice = getNodeData(group).itemsAt(sourceInfo.getLayer());
                flag = firstSide;
                if (bailOut) {
                    break;
                }
                y.graph.Node border = flag != 0 ? findBegin(group, slice, dataProvider) : findEnd(group, slice, dataProvider);
                // Two bindings are queued in this order. bind restores the source end first, while
                // both ends still sit on the border, and then the target end, which by then is the
                // only end left on it.
                pending.add(new EdgeBinding(edge, source, border));
                pending.add(new EdgeBinding(edge, target, border));
                graph.changeEdge(edge, border, border);
                NodeChain sourceChain = layerData.getChain(sourceInfo.getLayer());
                // An original end with degree() equal to 0 and no same-layer edges is passed to
                // removeNode and taken out of its chain and side list. The chain is set again either
                // way.
                if (source.degree() == 0 && sourceInfo.getCount() == 0) {
                    graph.removeNode(source);
                    sourceChain.getNodes().remove(source);
                    getNodeData(sourceInfo.getGroup()).itemsAt(sourceInfo.getLayer()).remove(source);
                }
                sourceChain.setSequence(sourceChain.getNodes());
                NodeChain targetChain = layerData.getChain(targetInfo.getLayer());
                if (target.degree() == 0 && targetInfo.getCount() == 0) {
                    graph.removeNode(target);
                    targetChain.getNodes().remove(target);
                    getNodeData(targetInfo.getGroup()).itemsAt(targetInfo.getLayer()).remove(target);
                }
                targetChain.setSequence(targetChain.getNodes());
                // The border keeps the largest distance asked of it on the side it serves: the
                // source distance for a begin border, the target distance for an end border.
                if (firstSide != 0) {
                    sourceDistances.setDouble(border, Math.max(sourceDistances.getDouble(border), edgeDistance(edge)));
                    if (bailOut) {
                        targetDistances.setDouble(border, Math.max(targetDistances.getDouble(border), edgeDistance(edge)));
                    }
                } else {
                    targetDistances.setDouble(border, Math.max(targetDistances.getDouble(border), edgeDistance(edge)));
                }
                // The edge is handed to the restorer after its ends have moved.
                restorer.register(graph, edge);
                hiddenEdges.next();
                if (!bailOut) {
                    continue;
                }
            }
            flag = 0;
            break;
        }
        int i = flag;
        // Second pass over the layers. Edges at flag-15 nodes with a side 8 or 4 constraint at
        // that node move that end to the group's begin or end border in the node's layer, regular
        // edges first and same-layer edges second.
        layerLoop: while (true) {
            int index = i;
            int limit = layerData.size();
            while (index < limit) {
                NodeChain chain = layerData.getChain(i);
                boolean changed = false;
                y.graph.ListCell cell = chain.getNodes().firstCell();
                while (true) {
                    boolean result;
                    cellBlock: {
                        if (cell != null) {
                            y.graph.Node node = (y.graph.Node) cell.getInfo();
                            NodeCursor info = dataProvider.getInfo(node);
                            index = info.getFlag();
                            limit = 15;
                            if (bailOut) {
                                break;
                            }
                            if (index == limit) {
                                Flags.NodeInfo terminal = (Flags.NodeInfo) info;
                                // A copy of the edge list is walked because changeEdge takes edges
                                // off this node.
                                y.graph.EdgeCursor nodeEdges = new y.graph.EdgeList(node.edges()).edges();
                                while (nodeEdges.ok()) {
                                    y.graph.Edge edge = nodeEdges.edge();
                                    boolean firstSide = hasFirstSideConstraint(node, edge, dataProvider);
                                    boolean secondSide = hasSecondSideConstraint(node, edge, dataProvider);
                                    result = firstSide;
                                    if (bailOut) {
                                        break cellBlock;
                                    }
                                    if (result || secondSide) {
                                        y.graph.Node group = terminal.getGroupNode();
                                        y.graph.Config slice = getNodeData(group).itemsAt(terminal.getLayer());
                                        y.graph.Node border = firstSide ? findBegin(group, slice, dataProvider)
                                                : findEnd(group, slice, dataProvider);
                                        pending.add(new EdgeBinding(edge, node, border));
                                        if (edge.source() == node) {
                                            graph.changeEdge(edge, border, edge.target());
                                            if (bailOut) {
                                                graph.changeEdge(edge, edge.source(), border);
                                            }
                                        } else {
                                            graph.changeEdge(edge, edge.source(), border);
                                        }
                                        dataProvider.getEdgeContext(edge).getMetrics();
                                        if (firstSide) {
                                            sourceDistances.setDouble(border,
                                                    Math.max(sourceDistances.getDouble(border), endDistance(edge, node)));
                                            if (bailOut) {
                                                targetDistances.setDouble(border,
                                                        Math.max(targetDistances.getDouble(border), endDistance(edge, node)));
                                            }
                                        } else {
                                            targetDistances.setDouble(border,
                                                    Math.max(targetDistances.getDouble(border), endDistance(edge, node)));
                                        }
                                        if (node.degree() == 0 && info.getCount() == 0) {
                                            graph.removeNode(node);
                                            chain.getNodes().removeCell(cell);
                                            changed = true;
                                            getNodeData(terminal.getGroup()).itemsAt(terminal.getLayer()).remove(node);
                                        }
                                    }
                                    nodeEdges.next();
                                    if (bailOut) {
                                        break;
                                    }
                                }
                                y.graph.ListCell edgeCell = info.getCursor();
                                do {
                                    if (edgeCell == null) {
                                        break;
                                    }
                                    y.graph.Edge edge = (y.graph.Edge) edgeCell.getInfo();
                                    boolean firstSide = hasFirstSideConstraint(node, edge, dataProvider);
                                    boolean secondSide = hasSecondSideConstraint(node, edge, dataProvider);
                                    result = firstSide;
                                    if (bailOut) {
                                        break cellBlock;
                                    }
                                    if (result || secondSide) {
                                        y.graph.Node group = terminal.getGroupNode();
                                        y.graph.Config slice = getNodeData(group).itemsAt(terminal.getLayer());
                                        y.graph.Node border = firstSide ? findBegin(group, slice, dataProvider)
                                                : findEnd(group, slice, dataProvider);
                                        ((Flags.NodeInfo) dataProvider.getInfo(border)).addSameLayerEdge(edge);
                                        // Same-layer edges also move from the node's same-layer
                                        // list to the border's.
                                        terminal.removeSameLayerEdge(edgeCell);
                                        pending.add(new EdgeBinding(edge, node, border));
                                        if (edge.source() == node) {
                                            graph.changeEdge(edge, border, edge.target());
                                            if (bailOut) {
                                                graph.changeEdge(edge, edge.source(), border);
                                            }
                                        } else {
                                            graph.changeEdge(edge, edge.source(), border);
                                        }
                                        if (firstSide) {
                                            sourceDistances.setDouble(border,
                                                    Math.max(sourceDistances.getDouble(border), endDistance(edge, node)));
                                            if (bailOut) {
                                                targetDistances.setDouble(border,
                                                        Math.max(targetDistances.getDouble(border), endDistance(edge, node)));
                                            }
                                        } else {
                                            targetDistances.setDouble(border,
                                                    Math.max(targetDistances.getDouble(border), endDistance(edge, node)));
                                        }
                                        if (node.degree() == 0 && info.getCount() == 0) {
                                            graph.removeNode(node);
                                            chain.getNodes().removeCell(cell);
                                            changed = true;
                                            getNodeData(terminal.getGroup()).itemsAt(terminal.getLayer()).remove(node);
                                        }
                                    }
                                    edgeCell = edgeCell.succ();
                                } while (!bailOut);
                            }
                            cell = cell.succ();
                            if (!bailOut) {
                                continue;
                            }
                        }
                        result = changed;
                    }
                    // The chain is set again only when a node left it.
                    if (result) {
                        chain.setSequence(chain.getNodes());
                    }
                    i++;
                    if (bailOut) {
                        return;
                    }
                    continue layerLoop;
                }
            }
            return;
        }
    }

    void restoreEdges(app.layout.LayoutGraph layoutGraph) {
        // Reverses moveEdges: each recorded edge gets its original end back, and the original node
        // is placed at the center of the border node it stood in for. The end point is read before the
        // end changes and written back afterwards.
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        y.graph.EdgeCursor edges = layoutGraph.edges();
        while (edges.ok()) {
            y.graph.Edge edge = edges.edge();
            y.graph.Node source = (y.graph.Node) firstMap.get(edge);
            if (source != null) {
                // An original node that moveEdges removed from the graph is reinserted first;
                // edges with no record in either map keep their ends.
                if (!layoutGraph.contains(source)) {
                    layoutGraph.reInsertNode(source);
                }
                app.geometry.Point2 point = layoutGraph.getSourcePoint(edge);
                layoutGraph.setCenter(source, layoutGraph.getCenter(edge.source()));
                layoutGraph.changeEdge(edge, source, edge.target());
                layoutGraph.setSourcePoint(edge, point);
            }
            y.graph.Node target = (y.graph.Node) secondMap.get(edge);
            if (target != null) {
                if (!layoutGraph.contains(target)) {
                    layoutGraph.reInsertNode(target);
                }
                app.geometry.Point2 point = layoutGraph.getTargetPoint(edge);
                layoutGraph.setCenter(target, layoutGraph.getCenter(edge.target()));
                layoutGraph.changeEdge(edge, edge.source(), target);
                layoutGraph.setTargetPoint(edge, point);
            }
            edges.next();
            if (bailOut) {
                break;
            }
        }
    }

    /**
     * Moves same-layer edges of group content to the group's border nodes
     * and remembers the original end nodes.
     */
    void moveEdges(NodeLayer layerData) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        int i = 0;
        layerLoop: while (true) {
            int index = i;
            restart: while (true) {
                int limit = layerData.size();
                scan: while (index < limit) {
                    NodeChain chain = layerData.getChain(i);
                    y.graph.Config slice = null;
                    int removed = 0;
                    if (bailOut) {
                        return;
                    }
                    y.graph.ListCell cell = chain.getNodes().firstCell();
                    while (cell != null) {
                        y.graph.Node node = (y.graph.Node) cell.getInfo();
                        NodeCursor info = dataProvider.getInfo(node);
                        index = info.getFlag();
                        limit = 15;
                        if (bailOut) {
                            continue scan;
                        }
                        if (index == limit) {
                            y.graph.ListCell edgeCell = info.getCursor();
                            if (edgeCell != null) {
                                Flags.NodeInfo sameLayerNode = (Flags.NodeInfo) info;
                                LayoutNode groupData = getNodeData(sameLayerNode.getGroup());
                                y.graph.Edge edge = (y.graph.Edge) edgeCell.getInfo();
                                LayoutContext edgeData = dataProvider.getEdgeContext(edge);
                                app.layout.ArrowEnd constraint = edge.source() == node ? edgeData.getSourceConstraint()
                                        : edgeData.getTargetConstraint();
                                Flags.NodeInfo oppositeInfo = (Flags.NodeInfo) dataProvider
                                        .getInfo(edge.opposite(node));
                                // Only the node's first same-layer edge is tested. Its other end
                                // must have a getEdge() other than this group's node and a flag
                                // other than 8 or 9, and the node's own end must carry no isNorth or isSouth
                                // constraint. Edges of type 4 always pass. Other edges fail when
                                // they point upward in the group's first layer or not upward in
                                // its last layer. When the test passes, every same-layer edge of
                                // the node is moved.
                                if (oppositeInfo.getGroup() != groupData.node && oppositeInfo.getFlag() != 8
                                        && oppositeInfo.getFlag() != 9
                                        && (constraint == null || !constraint.isNorth() && !constraint.isSouth())
                                        && (edgeData.getKind() == 4
                                        || (groupData.firstChain.getIndex() != sameLayerNode.getLayer()
                                        || !edgeData.isUpward())
                                        && (groupData.lastChain.getIndex() != sameLayerNode.getLayer()
                                        || edgeData.isUpward()))) {
                                    // begin and end are simply the first and last entries of the
                                    // group's slice at this layer.
                                    slice = groupData.itemsAt(sameLayerNode.getLayer());
                                    y.graph.Node begin = (y.graph.Node) slice.first();
                                    y.graph.Node end = (y.graph.Node) slice.last();
                                    Flags.NodeInfo beginInfo = (Flags.NodeInfo) dataProvider.getInfo(begin);
                                    Flags.NodeInfo endInfo = (Flags.NodeInfo) dataProvider.getInfo(end);
                                    while (edgeCell != null) {
                                        y.graph.Edge sameLayerEdge = (y.graph.Edge) edgeCell.getInfo();
                                        y.graph.Node other = sameLayerEdge.opposite(node);
                                        Flags.NodeInfo otherInfo = (Flags.NodeInfo) dataProvider.getInfo(other);
                                        index = otherInfo.getPosition();
                                        limit = beginInfo.getPosition();
                                        if (bailOut) {
                                            continue scan;
                                        }
                                        y.graph.Node anchor;
                                        Flags.NodeInfo anchorInfo;
                                        // The anchor is chosen by layer position from
                                        // assignPositions: begin when the other end lies before
                                        // begin, end when it lies after end, else end when the
                                        // node lies right of the other end and begin otherwise.
                                        // With begin at 2, end at 9 and the node at 5, other ends
                                        // at 1, 11, 3 and 7 pick begin, end, end and begin.
                                        if (index < limit) {
                                            anchor = begin;
                                            anchorInfo = beginInfo;
                                        } else if (otherInfo.getPosition() > endInfo.getPosition()) {
                                            anchor = end;
                                            anchorInfo = endInfo;
                                        } else if (sameLayerNode.getPosition() > otherInfo.getPosition()) {
                                            anchor = end;
                                            anchorInfo = endInfo;
                                        } else {
                                            anchor = begin;
                                            anchorInfo = beginInfo;
                                        }
                                        anchorInfo.addSameLayerEdge(sameLayerEdge);
                                        sameLayerNode.removeSameLayerEdge(edgeCell);
                                        if (sameLayerEdge.source() == node) {
                                            graph.changeEdge(sameLayerEdge, anchor, sameLayerEdge.target());
                                            // Only one original node per end is kept for an edge;
                                            // a later move of the same end overwrites it.
                                            firstMap.set(sameLayerEdge, node);
                                            if (bailOut) {
                                                graph.changeEdge(sameLayerEdge, sameLayerEdge.source(), anchor);
                                                secondMap.set(sameLayerEdge, node);
                                            }
                                        } else {
                                            graph.changeEdge(sameLayerEdge, sameLayerEdge.source(), anchor);
                                            secondMap.set(sameLayerEdge, node);
                                        }
                                        edgeCell = edgeCell.succ();
                                        if (bailOut) {
                                            break;
                                        }
                                    }
                                    // The node leaves the graph, the chain and the slice once it
                                    // has no edges and no same-layer edges; restoreEdges puts it
                                    // back.
                                    if (node.degree() == 0 && sameLayerNode.getCount() == 0) {
                                        graph.removeNode(node);
                                        chain.getNodes().removeCell(cell);
                                        slice.remove(node);
                                        removed = 1;
                                    }
                                }
                            }
                        }
                        cell = cell.succ();
                        if (bailOut) {
                            break;
                        }
                    }
                    // After removals the chain is set again, and side-list entries whose getGraph()
                    // is null are dropped.
                    if (removed != 0) {
                        chain.setSequence(chain.getNodes());
                        y.graph.ListCell sliceCell = slice.firstCell();
                        do {
                            if (sliceCell == null) {
                                break;
                            }
                            index = sliceCell.getInfo() instanceof y.graph.Node ? 1 : 0;
                            if (bailOut) {
                                continue restart;
                            }
                            if (index != 0 && ((y.graph.Node) sliceCell.getInfo()).getGraph() == null) {
                                slice.removeCell(sliceCell);
                            }
                            sliceCell = sliceCell.succ();
                        } while (!bailOut);
                    }
                    i++;
                    if (bailOut) {
                        break;
                    }
                    continue layerLoop;
                }
                // After all layers, reorderLayers rebuilds the ranker's groups and the order of
                // each layer.
                reorderLayers(layerData);
                return;
            }
        }
    }

    /**
     * Rebuilds the ranker's groups, then for each layer hands the first cell to setLayerOrder and
     * sets the reordered list as the chain's sequence.
     */
    void reorderLayers(NodeLayer layerData) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        ranker.buildGroups(layerData, dataProvider);
        int i = 0;
        while (i < layerData.size()) {
            y.graph.Config nodes = layerData.getChain(i).getNodes();
            ranker.setLayerOrder(i, nodes.firstCell());
            layerData.getChain(i).setSequence(nodes);
            i++;
            if (bailOut) {
                break;
            }
        }
    }

    /**
     * Reconnects edges from border nodes to their group node and clips the
     * edge paths at the group bounds.
     */
    void restoreBorderEdges() {
        // Needs group bounds from assignCoordinates. Incoming edges of flag-15 nodes are moved to
        // end at the group node and are clipped at their last points. Outgoing edges are moved to
        // start there and are clipped at their first points. The node is passed to removeNode
        // afterwards. At begin and end border nodes the same happens to every edge except those of
        // type 6.
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        boolean skipClip = false;
        y.graph.NodeCursor cursor = graph.nodes();
        nodeLoop: while (true) {
            boolean hasNext = cursor.ok();
            nodeScan: while (hasNext) {
                y.graph.Node node = cursor.node();
                NodeCursor info = dataProvider.getInfo(node);
                byte value = info.getFlag();
                int expected = 15;
                typeCheck: while (true) {
                    if (value == expected) {
                        // The edge lists are copied because changeEdge moves edges off this node
                        // during the walk.
                        y.graph.EdgeCursor nodeEdges = new y.graph.EdgeList(node.inEdges()).edges();
                        while (true) {
                            boolean flag = false;
                            int phase;
                            inBlock: {
                                if (nodeEdges.ok()) {
                                    y.graph.Edge edge = nodeEdges.edge();
                                    dataProvider.getEdgeContext(edge);
                                    LayoutNode groupData = getNodeData(info.getGroup());
                                    y.graph.Node groupNode = groupData.node;
                                    Rectangle2D bounds = groupData.bounds;
                                    // The path is read before the end moves and written back
                                    // after, so the edge keeps its clipped points.
                                    y.graph.Config path = graph.getEdgePoints(edge);
                                    flag = skipClip;
                                    if (bailOut) {
                                        phase = 1;
                                        break inBlock;
                                    }
                                    if (!flag) {
                                        clipPath(path, false, true, new app.geometry.Rectangle2(bounds.getX(), bounds.getY(),
                                                bounds.getWidth(), bounds.getHeight()));
                                    }
                                    graph.changeEdge(edge, edge.source(), groupNode);
                                    graph.setEdgePoints(edge, path);
                                    nodeEdges.next();
                                    if (!bailOut) {
                                        continue;
                                    }
                                }
                                nodeEdges = new y.graph.EdgeList(node.outEdges()).edges();
                                phase = 0;
                            }
                            while (true) {
                                if (phase != 0) {
                                    if (flag) {
                                        y.graph.Edge edge = nodeEdges.edge();
                                        dataProvider.getEdgeContext(edge);
                                        LayoutNode groupData = getNodeData(info.getGroup());
                                        y.graph.Node groupNode = groupData.node;
                                        y.graph.Config path = graph.getEdgePoints(edge);
                                        Rectangle2D bounds = groupData.bounds;
                                        graph.changeEdge(edge, groupNode, edge.target());
                                        hasNext = skipClip;
                                        if (bailOut) {
                                            continue nodeScan;
                                        }
                                        if (!hasNext) {
                                            clipPath(path, true, false, new app.geometry.Rectangle2(bounds.getX(), bounds.getY(),
                                                    bounds.getWidth(), bounds.getHeight()));
                                        }
                                        graph.setEdgePoints(edge, path);
                                        nodeEdges.next();
                                        if (!bailOut) {
                                            phase = 0;
                                            continue;
                                        }
                                    }
                                    graph.removeNode(node);
                                    if (bailOut) {
                                        break;
                                    }
                                    break typeCheck;
                                }
                                flag = nodeEdges.ok();
                                phase = 1;
                            }
                            break;
                        }
                    }
                    // Begin and end border nodes have their edges moved but stay in the graph
                    // here.
                    if (info.getFlag() != 12 && info.getFlag() != 13) {
                        break;
                    }
                    y.graph.EdgeCursor nodeEdges = new y.graph.EdgeList(node.edges()).edges();
                    do {
                        if (!nodeEdges.ok()) {
                            break;
                        }
                        y.graph.Edge edge = nodeEdges.edge();
                        y.graph.Node opposite = edge.opposite(node);
                        dataProvider.getInfo(opposite);
                        value = dataProvider.getEdgeContext(edge).getKind();
                        expected = 6;
                        if (bailOut) {
                            continue typeCheck;
                        }
                        edgeBlock: {
                            if (value != expected) {
                                LayoutNode groupData = getNodeData(info.getGroup());
                                y.graph.Node groupNode = groupData.node;
                                if (edge.target() == node) {
                                    y.graph.Config path = graph.getEdgePoints(edge);
                                    Rectangle2D bounds = groupData.bounds;
                                    if (!skipClip) {
                                        clipPath(path, false, true, new app.geometry.Rectangle2(bounds.getX(), bounds.getY(),
                                                bounds.getWidth(), bounds.getHeight()));
                                    }
                                    graph.changeEdge(edge, edge.source(), groupNode);
                                    graph.setEdgePoints(edge, path);
                                    if (!bailOut) {
                                        break edgeBlock;
                                    }
                                }
                                if (edge.source() == node) {
                                    y.graph.Config path = graph.getEdgePoints(edge);
                                    Rectangle2D bounds = groupData.bounds;
                                    graph.changeEdge(edge, groupNode, edge.target());
                                    if (!skipClip) {
                                        clipPath(path, true, false, new app.geometry.Rectangle2(bounds.getX(), bounds.getY(),
                                                bounds.getWidth(), bounds.getHeight()));
                                    }
                                    graph.setEdgePoints(edge, path);
                                }
                            }
                        }
                        nodeEdges.next();
                    } while (!bailOut);
                    break;
                }
                cursor.next();
                if (bailOut) {
                    return;
                }
                continue nodeLoop;
            }
            return;
        }
    }

    void resizeBorderNodes(NodeLayer layerData) {
        // Layers are arranged first. Afterwards each border node is made at least count *
        // spacing.b high, where count is the number of its edges not of type 6, and its width
        // is kept. Three such edges with spacing.b 10 and a current height of 20 give 30. Nothing
        // is resized without a spacing provider.
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        int i = 0;
        HierarchicEdgeRouter router;
        while (true) {
            if (i < layerData.size()) {
                router = this;
                if (bailOut) {
                    break;
                }
                router.ranker.arrangeLayer(layerData.getChain(i), graph);
                i++;
                if (!bailOut) {
                    continue;
                }
            }
            router = this;
            break;
        }
        app.geometry.NodeSize spacing = router.getSpacing();
        if (spacing != null) {
            y.graph.NodeCursor cursor = graph.nodes();
            while (cursor.ok()) {
                y.graph.Node node = cursor.node();
                byte type = dataProvider.getInfo(node).getFlag();
                byte value = type;
                int expected = 12;
                typeCheck: while (value == expected || type == 13) {
                    int count = 0;
                    y.graph.EdgeCursor edges = node.edges();
                    while (edges.ok()) {
                        y.graph.Edge edge = edges.edge();
                        value = dataProvider.getEdgeContext(edge).getKind();
                        expected = 6;
                        if (bailOut) {
                            continue typeCheck;
                        }
                        if (value != expected) {
                            count++;
                        }
                        edges.next();
                        if (bailOut) {
                            break;
                        }
                    }
                    double height = Math.max(count * spacing.height, graph.getHeight(node));
                    graph.setSizeFrom(node, new app.geometry.NodeSize(graph.getWidth(node), height));
                    break;
                }
                cursor.next();
                if (bailOut) {
                    return;
                }
            }
        }
    }

    /**
     * Writes each node's index within its layer, counted from 0 over all nodes, into infos that
     * are Flags.NodeInfo. Other infos are skipped but still take a position. moveEdges compares
     * these positions.
     */
    void assignPositions(NodeLayer layerData) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        int i = 0;
        layerLoop: while (true) {
            int index = i;
            while (index < layerData.size()) {
                NodeChain chain = layerData.getChain(i);
                int position = 0;
                y.graph.ListCell cell = chain.getNodes().firstCell();
                while (true) {
                    if (cell != null) {
                        y.graph.Node node = (y.graph.Node) cell.getInfo();
                        NodeCursor info = dataProvider.getInfo(node);
                        index = info instanceof Flags.NodeInfo ? 1 : 0;
                        if (bailOut) {
                            break;
                        }
                        if (index != 0) {
                            ((Flags.NodeInfo) info).setPosition(position);
                        }
                        cell = cell.succ();
                        position++;
                        if (!bailOut) {
                            continue;
                        }
                    }
                    i++;
                    if (bailOut) {
                        return;
                    }
                    continue layerLoop;
                }
            }
            return;
        }
    }

    /** Clips the ends of the path at the given node bounds. */
    void clipPath(y.graph.Config path, boolean outgoing, boolean incoming, app.geometry.Rectangle2 nodeBounds) {
        boolean bailOut = Flags.BAIL_OUT;
        if (path.size() < 2) {
            return;
        }
        // copy lets the original path come back when clipping leaves fewer than two points.
        y.graph.Config copy = new y.graph.Config(path.cursor());
        boolean inside;
        outgoingBlock: {
            if (outgoing) {
                app.geometry.Point2 point = null;
                app.geometry.Point2 nextPoint = null;
                // Leading points inside the bounds are dropped; the last dropped point and the
                // first outside point give the new start point. Path (5,5), (15,5), (40,5) with
                // bounds 0..20 on both axes loses two points and gains (20,5), leaving (20,5),
                // (40,5).
                while (!path.isEmpty()) {
                    inside = nodeBounds.contains((app.geometry.Point2) path.first());
                    if (bailOut) {
                        break outgoingBlock;
                    }
                    if (inside) {
                        point = (app.geometry.Point2) path.pop();
                        if (!bailOut) {
                            continue;
                        }
                    }
                    nextPoint = (app.geometry.Point2) path.first();
                    break;
                }
                if (point != null) {
                    path.addFirst(placeEdgePoint(point, nextPoint, nodeBounds));
                }
            }
            inside = incoming;
        }
        int remaining;
        incomingBlock: {
            if (inside) {
                app.geometry.Point2 point = null;
                app.geometry.Point2 nextPoint = null;
                // Trailing points inside the bounds are dropped the same way and replaced by one
                // point on the border.
                while (!path.isEmpty()) {
                    remaining = nodeBounds.contains((app.geometry.Point2) path.last()) ? 1 : 0;
                    if (bailOut) {
                        break incomingBlock;
                    }
                    if (remaining != 0) {
                        point = (app.geometry.Point2) path.popLast();
                        if (!bailOut) {
                            continue;
                        }
                    }
                    nextPoint = (app.geometry.Point2) path.last();
                    break;
                }
                if (point != null) {
                    path.addLast(placeEdgePoint(point, nextPoint, nodeBounds));
                }
            }
            remaining = path.size();
        }
        // When a single direction drops every point, there is no next point, placeEdgePoint gives
        // null, and this step puts the original path back.
        if (remaining < 2) {
            path.clear();
            path.addAll(copy);
        }
    }

    /**
     * True for 45-degree segments, whose x and y differences have the same size within EPSILON:
     * (0,0) to (3,3) qualifies and (0,0) to (3,0) does not. Two identical points also qualify.
     */
    private static boolean isDiagonal(app.geometry.Point2 point, app.geometry.Point2 nextPoint) {
        return Math.abs(Math.abs(point.x - nextPoint.x) - Math.abs(point.y - nextPoint.y)) < EPSILON;
    }

    /**
     * Diagonal segments meet the bounds through Label.intersection. Otherwise the point keeps each
     * coordinate unless the next point lies beyond that side of the bounds, in which case the
     * coordinate snaps to that side. The result is null when either point is null.
     */
    private app.geometry.Point2 placeEdgePoint(app.geometry.Point2 point, app.geometry.Point2 nextPoint, app.geometry.Rectangle2 nodeBounds) {
        boolean bailOut = Flags.BAIL_OUT;
        if (point != null && nextPoint != null) {
            if (isDiagonal(point, nextPoint)) {
                return app.geometry.Label.intersection(new app.geometry.Label(nodeBounds), new app.geometry.Segment(point, nextPoint), EPSILON);
            }
            double x = point.getX();
            double y = point.getY();
            clampX: {
                if (nextPoint.x < nodeBounds.getX()) {
                    x = nodeBounds.getX();
                    if (!bailOut) {
                        break clampX;
                    }
                }
                if (nextPoint.x > nodeBounds.getX() + nodeBounds.getWidth()) {
                    x = nodeBounds.getX() + nodeBounds.getWidth();
                }
            }
            clampY: {
                if (nextPoint.y < nodeBounds.getY()) {
                    y = nodeBounds.getY();
                    if (!bailOut) {
                        break clampY;
                    }
                }
                if (nextPoint.y > nodeBounds.getY() + nodeBounds.getHeight()) {
                    y = nodeBounds.getY() + nodeBounds.getHeight();
                }
            }
            return new app.geometry.Point2(x, y);
        }
        return null;
    }

    /**
     * Only chains with getIndexB() 1 are walked, left to right, with a stack of group entries that
     * starts at the ranker root. A begin node pushes its group, and an end node pops and makes the
     * stack's first entry current. Nodes of flag 1 or 4 are assigned to the current group, added
     * to its items and clamped by the ranker. If any such chain exists, adjust and assignPositions
     * run afterwards.
     */
    public void assignClusterMembers(NodeLayer layers, GraphOperations builder) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        int found = 0;
        int i = 0;
        while (true) {
            int index = i;
            int limit = layers.size();
            nodeScan: while (true) {
                byte type;
                if (index < limit) {
                    NodeChain chain = layers.getChain(i);
                    type = chain.getIndexB();
                    if (!bailOut) {
                        if (type == 1) {
                            found = 1;
                            LayoutNode parent = this.ranker;
                            y.graph.Config stack = new y.graph.Config();
                            stack.add(parent);
                            y.graph.ListCell cell = chain.getNodes().firstCell();
                            do {
                                if (cell == null) {
                                    break;
                                }
                                y.graph.Node node = (y.graph.Node) cell.getInfo();
                                Flags.NodeInfo context = (Flags.NodeInfo) dataProvider.getInfo(node);
                                index = context.getFlag();
                                limit = 1;
                                if (bailOut) {
                                    continue nodeScan;
                                }
                                memberBlock: {
                                    if (index == limit || context.getFlag() == 4) {
                                        context.setNode(parent.node);
                                        parent.addItem(node);
                                        this.ranker.clampPosition(parent.node, context);
                                        if (!bailOut) {
                                            break memberBlock;
                                        }
                                    }
                                    if (context.getFlag() == 12) {
                                        parent = getNodeData(context.getGroup());
                                        stack.push(parent);
                                        if (!bailOut) {
                                            break memberBlock;
                                        }
                                    }
                                    if (context.getFlag() == 13) {
                                        stack.pop();
                                        parent = (LayoutNode) stack.first();
                                    }
                                }
                                cell = cell.succ();
                            } while (!bailOut);
                        }
                        i++;
                        if (!bailOut) {
                            break;
                        }
                        type = (byte) found;
                    }
                } else {
                    type = (byte) found;
                }
                if (type != 0) {
                    adjust(layers);
                    assignPositions(layers);
                }
                return;
            }
        }
    }

    /**
     * True for begin and end border nodes, flags 12 and 13.
     */
    boolean isNodeData(y.graph.Node node) {
        byte type = dataProvider.getInfo(node).getFlag();
        return type == 12 || type == 13;
    }

    /**
     * For edges with a group at either end, both ends lose their port constraint. EdgeData edges
     * also lose both group ids, while ChannelData edges lose only their constraints. Both blocks
     * test the same pair of nodes, so a group at one end clears the other end too.
     */
    void resetPortConstraints() {
        boolean bailOut = Flags.BAIL_OUT;
        y.graph.EdgeCursor edges = graph.edges();
        while (edges.ok()) {
            y.graph.Edge edge = edges.edge();
            sourceBlock: {
                if (isParentNodeIdSet(edge.source()) || isParentNodeIdSet(edge.target())) {
                    LayoutContext data = dataProvider.getEdgeContext(edge);
                    if (data instanceof Flags.EdgeData) {
                        Flags.EdgeData edgeData = (Flags.EdgeData) data;
                        edgeData.setPortConstraint(true, null);
                        edgeData.setSourceGroup(null);
                        if (!bailOut) {
                            break sourceBlock;
                        }
                    }
                    if (data instanceof Flags.ChannelData) {
                        ((Flags.ChannelData) data).setPortConstraint(true, null);
                    }
                }
            }
            targetBlock: {
                if (isParentNodeIdSet(edge.target()) || isParentNodeIdSet(edge.source())) {
                    LayoutContext data = dataProvider.getEdgeContext(edge);
                    if (data instanceof Flags.EdgeData) {
                        Flags.EdgeData edgeData = (Flags.EdgeData) data;
                        edgeData.setPortConstraint(false, null);
                        edgeData.setTargetGroup(null);
                        if (!bailOut) {
                            break targetBlock;
                        }
                    }
                    if (data instanceof Flags.ChannelData) {
                        ((Flags.ChannelData) data).setPortConstraint(false, null);
                    }
                }
            }
            edges.next();
            if (bailOut) {
                break;
            }
        }
    }

    /**
     * Widens the channel just enough that the minimum gap between its two borders reaches thresh,
     * and adds the widening to growth: gap 12, thresh 20 and growth 5 widen the channel by 8 and
     * return 13. While inactive, or at or above thresh, growth comes back unchanged.
     */
    double growTo(ChannelLayout channel, double thresh, double growth) {
        if (isActive()) {
            double width = channel.getFirstBorder().minDistance(channel.getSecondBorder());
            if (width < thresh) {
                double diff = thresh - width;
                channel.grow(diff);
                growth += diff;
            }
        }
        return growth;
    }

    /**
     * For each index into nodes, computeLanes takes the lane range of every group at that slice,
     * then computeOrder shifts node lanes in swimLaneArray and its total shift is added to
     * gMinSLIndex at that index. gBeginSLIndex and gEndSLIndex are indexed by the LayoutNode index
     * field, which the loop below sets.
     */
    void computeSwimlanes(y.graph.Config[] nodes, int[] swimLaneArray, int[] gMinSLIndex) {
        boolean bailOut = Flags.BAIL_OUT;
        int[] gBeginSLIndex = new int[this.ranker.nodes.size()];
        int[] gEndSLIndex = new int[this.ranker.nodes.size()];
        // orders nodes and groups by the swimlanes they occupy
        SwimlaneComparator comparator = new SwimlaneComparator() {
            public int compare(Object objA, Object objB) {
                boolean bailOutInner = Flags.BAIL_OUT;
                int endA;
                int beginA;
                int spansA;
                laneA: {
                    if (objA instanceof y.graph.Node) {
                        beginA = endA = swimLaneArray[((y.graph.Node) objA).index()];
                        spansA = 0;
                        if (!bailOutInner) {
                            break laneA;
                        }
                    }
                    LayoutNode stubA = (LayoutNode) objA;
                    beginA = gBeginSLIndex[stubA.index];
                    endA = gEndSLIndex[stubA.index];
                    spansA = beginA != endA ? 1 : 0;
                }
                int endB;
                int beginB;
                int spansB;
                laneB: {
                    if (objB instanceof y.graph.Node) {
                        beginB = endB = swimLaneArray[((y.graph.Node) objB).index()];
                        spansB = 0;
                        if (!bailOutInner) {
                            break laneB;
                        }
                    }
                    LayoutNode stubB = (LayoutNode) objB;
                    beginB = gBeginSLIndex[stubB.index];
                    endB = gEndSLIndex[stubB.index];
                    spansB = beginB != endB ? 1 : 0;
                }
                if (spansA == 0 && spansB == 0) {
                    return app.cursor.ArraySorter2.compare(endA, endB);
                }
                if (endA < beginB) {
                    return -1;
                }
                if (endB < beginA) {
                    return 1;
                }
                // Two spanning groups that only touch still order; real overlaps compare equal.
                if (spansA != 0 && spansB != 0) {
                    if (endA <= beginB) {
                        return -1;
                    }
                    if (endB <= beginA) {
                        return 1;
                    }
                    return 0;
                }
                if (spansA != 0) {
                    if (beginB >= endA) {
                        return -1;
                    }
                    if (endB <= beginA) {
                        return 1;
                    }
                    return 0;
                }
                if (beginA >= endB) {
                    return 1;
                }
                if (endA <= beginB) {
                    return -1;
                }
                return 0;
            }
        };
        // Each entry's index field is set to its place in ranker.nodes before any lane array is
        // read, tying it to its slot in gBeginSLIndex and gEndSLIndex.
        int k = 0;
        ArrayList list;
        while (true) {
            if (k < this.ranker.nodes.size()) {
                list = this.ranker.nodes;
                if (bailOut) {
                    break;
                }
                ((LayoutNode) list.get(k)).index = k;
                k++;
                if (!bailOut) {
                    continue;
                }
            }
            list = new ArrayList<>();
            break;
        }
        int i = 0;
        while (i < nodes.length) {
            NodeRanker root = this.ranker;
            // computeLanes must run for the slice before computeOrder, which reads the ranges it
            // fills.
            computeLanes(root, swimLaneArray, i, gBeginSLIndex, gEndSLIndex);
            gMinSLIndex[i] += computeOrder(root, i, swimLaneArray, gBeginSLIndex, gEndSLIndex, comparator, 0);
            i++;
            if (bailOut) {
                break;
            }
        }
    }

    /**
     * Sorts the parent's items for one slice with comp and walks them, keeping a running shift
     * minSLDestIndex that is added to each non-negative node lane and then returned. Around a
     * child group spanning several lanes the shift grows by one for a neighbour that would share
     * its lanes, and the child's items are handled recursively with the current shift. A group
     * over lanes 2..4 followed by a node in lane 3 adds 1, so that node moves to lane 4.
     */
    private int computeOrder(LayoutNode parent, int slConstraintIndex, int[] swimLaneArray, int[] gMinSLIndex,
            int[] gMaxSLIndex, Comparator comp, int minSLDestIndex) {
        boolean bailOut = Flags.BAIL_OUT;
        y.graph.Config slice = parent.itemsAt(slConstraintIndex);
        ArrayList list = new ArrayList<>(slice);
        app.cursor.ArraySorter2.sort(list, comp);
        int i = 0;
        int result;
        while (i < list.size()) {
            Object element = list.get(i);
            result = element instanceof LayoutNode ? 1 : 0;
            if (bailOut) {
                return result;
            }
            entry: {
                if (result != 0) {
                    LayoutNode child = (LayoutNode) element;
                    int mixed = gMinSLIndex[child.index] != gMaxSLIndex[child.index] ? 1 : 0;
                    before: {
                        if (mixed != 0 && i > 0) {
                            Object previous = list.get(i - 1);
                            if (previous instanceof y.graph.Node) {
                                // Before the group, a preceding node whose lane minus the shift is
                                // -1 or equals the group's first lane adds one; a preceding group
                                // whose first lane equals this group's last lane adds one too.
                                int diff = swimLaneArray[((y.graph.Node) previous).index()] - minSLDestIndex;
                                if (diff != -1 && diff != gMinSLIndex[child.index]) {
                                    break before;
                                }
                                minSLDestIndex++;
                                if (!bailOut) {
                                    break before;
                                }
                            }
                            if (gMinSLIndex[((LayoutNode) previous).index] == gMaxSLIndex[child.index]) {
                                minSLDestIndex++;
                            }
                        }
                    }
                    minSLDestIndex = computeOrder(child, slConstraintIndex, swimLaneArray, gMinSLIndex, gMaxSLIndex,
                            comp, minSLDestIndex);
                    if (mixed == 0 || i >= list.size() - 1) {
                        break entry;
                    }
                    Object next = list.get(i + 1);
                    if (next instanceof y.graph.Node) {
                        if (swimLaneArray[((y.graph.Node) next).index()] > gMaxSLIndex[child.index]) {
                            break entry;
                        }
                        minSLDestIndex++;
                        if (!bailOut) {
                            break entry;
                        }
                    }
                    if (gMinSLIndex[((LayoutNode) next).index] > gMaxSLIndex[child.index]) {
                        break entry;
                    }
                    minSLDestIndex++;
                    if (!bailOut) {
                        break entry;
                    }
                }
                y.graph.Node node = (y.graph.Node) element;
                int index = swimLaneArray[node.index()];
                if (index >= 0) {
                    swimLaneArray[node.index()] = index + minSLDestIndex;
                }
            }
            i++;
            if (bailOut) {
                break;
            }
        }
        result = minSLDestIndex;
        return result;
    }

    /**
     * Stores, for each group entry, the smallest and largest non-negative lane among its nodes at
     * this slice, nested groups included. A group without any keeps Integer.MAX_VALUE and -1,
     * which do not change its parent's range.
     */
    private void computeLanes(LayoutNode parent, int[] swimLaneArray, int slConstraintIndex, int[] gMinSLIndex,
            int[] gMaxSLIndex) {
        boolean bailOut = Flags.BAIL_OUT;
        gMinSLIndex[parent.index] = Integer.MAX_VALUE;
        gMaxSLIndex[parent.index] = -1;
        y.graph.ListCell cell = parent.itemsAt(slConstraintIndex).firstCell();
        while (cell != null) {
            laneBlock: {
                if (cell.getInfo() instanceof LayoutNode) {
                    LayoutNode data = (LayoutNode) cell.getInfo();
                    computeLanes(data, swimLaneArray, slConstraintIndex, gMinSLIndex, gMaxSLIndex);
                    int min = gMinSLIndex[data.index];
                    if (min >= 0) {
                        gMinSLIndex[parent.index] = Math.min(gMinSLIndex[parent.index], min);
                    }
                    int max = gMaxSLIndex[data.index];
                    if (max < 0) {
                        break laneBlock;
                    }
                    gMaxSLIndex[parent.index] = Math.max(gMaxSLIndex[parent.index], max);
                    if (!bailOut) {
                        break laneBlock;
                    }
                }
                int index = swimLaneArray[((y.graph.Node) cell.getInfo()).index()];
                if (index >= 0) {
                    gMinSLIndex[parent.index] = Math.min(gMinSLIndex[parent.index], index);
                    gMaxSLIndex[parent.index] = Math.max(gMaxSLIndex[parent.index], index);
                }
            }
            cell = cell.succ();
            if (bailOut) {
                break;
            }
        }
    }

    /**
     * Group entry for a group node from the chains map; null while inactive or for a node that is
     * not a group.
     */
    LayoutNode getNodeData(y.graph.Node node) {
        if (!isActive()) {
            return null;
        }
        return (LayoutNode) ranker.chains.get(node);
    }

    /**
     * Delegates to ranker.isFeasible(); ranker must be set, so this cannot follow release().
     */
    public boolean isActive() {
        return ranker.isFeasible();
    }

    /**
     * Walks the subtree of parent's group entry with the callback; getNodeData(parent) must be
     * non-null.
     */
    public void visitLeaves(y.graph.Node parent, EdgeVisitor callback) {
        if (!isActive()) {
            return;
        }
        collectTopLevel(getNodeData(parent), callback);
    }

    /**
     * Walks the group tree depth-first in item order. Node items go to the callback with the
     * owning group's node as parent, while group entries are descended into without a callback of
     * their own.
     */
    private void collectTopLevel(LayoutNode parent, EdgeVisitor callback) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return;
        }
        for (Object child : parent.children()) {
            if (child instanceof y.graph.Node) {
                callback.visit((y.graph.Node) child, parent.node);
                if (!bailOut) {
                    continue;
                }
            }
            if (!(child instanceof LayoutNode)) {
                continue;
            }
            collectTopLevel((LayoutNode) child, callback);
            if (bailOut) {
                break;
            }
        }
    }

    /** Collects all nodes of the subtree below the given group. */
    public y.graph.NodeList collectLeaves(y.graph.Node parent) {
        if (!isActive()) {
            return null;
        }
        y.graph.NodeList result = new y.graph.NodeList();
        // Only the node items of the subtree are added; group entries are descended into instead.
        collectTopLevel(getNodeData(parent), new EdgeVisitor() {
            public void visit(y.graph.Node child, y.graph.Node parentNode) {
                result.add(child);
            }
        });
        return result;
    }

    /**
     * Returns the group's direct items in order, with nested group entries replaced by their group
     * node; getNodeData(parentNode) must find an entry.
     */
    public y.graph.NodeList getChildren(y.graph.Node parentNode) {
        boolean bailOut = Flags.BAIL_OUT;
        if (!isActive()) {
            return null;
        }
        LayoutNode parent = getNodeData(parentNode);
        y.graph.NodeList result = new y.graph.NodeList();
        for (Object child : parent.children()) {
            if (child instanceof y.graph.Node) {
                result.add(child);
                if (!bailOut) {
                    continue;
                }
            }
            result.add(((LayoutNode) child).node);
            if (bailOut) {
                break;
            }
        }
        return result;
    }

    /**
     * Node of the ranker's parent entry for child; bundleEdges treats a null result as the top of
     * the tree.
     */
    public y.graph.Node getParent(y.graph.Node child) {
        if (!isActive()) {
            return null;
        }
        return ranker.getParentNode(child).node;
    }

    /**
     * Climbs from the node's parent until it meets ancestor or runs out, so a node is not its own
     * ancestor. With a null ancestor the climb ends at null and the answer is true.
     */
    public boolean isAncestor(y.graph.Node node, y.graph.Node ancestor) {
        boolean bailOut = Flags.BAIL_OUT;
        y.graph.Node parent = getParent(node);
        y.graph.Node result;
        while (true) {
            if (ancestor != parent) {
                result = parent;
                if (bailOut) {
                    break;
                }
                if (result != null) {
                    parent = getParent(parent);
                    if (!bailOut) {
                        continue;
                    }
                }
            }
            result = parent;
            break;
        }
        return result == ancestor;
    }

    /**
     * True when no super node is given, or when both ends of the edge lie strictly inside it.
     */
    boolean isFlagged(y.graph.Node superNode, y.graph.Edge edge) {
        if (superNode == null) {
            return true;
        }
        y.graph.Node source = edge.source();
        y.graph.Node target = edge.target();
        return isAncestor(source, superNode) && isAncestor(target, superNode);
    }

    /**
     * Joins Comparator with ArraySorter2.OrderedComparator so that the comparator built in
     * computeSwimlanes can be handed to ArraySorter2.sort.
     */
    private interface SwimlaneComparator extends Comparator, app.cursor.ArraySorter2.OrderedComparator {}

    /**
     * Pairs an edge with an original node (the source field) and the border node its end was moved
     * to (the target field); bind moves that end from the border back to the original node.
     */
    class EdgeBinding {
        final y.graph.Edge edge;
        final y.graph.Node source;
        final y.graph.Node target;

        EdgeBinding(y.graph.Edge edge, y.graph.Node source, y.graph.Node target) {
            this.edge = edge;
            this.source = source;
            this.target = target;
        }

        /**
         * The edge must still touch the border node, or a RuntimeException is thrown. The original
         * node takes the source end when the border is the source, else the target end. For a loop
         * on the border the source end moves first, which is why rerouteGroupEdges queues the
         * source binding first.
         */
        private void bind() {
            if (edge.source() != target && edge.target() != target) {
                throw new RuntimeException(new StringBuffer().append("Edge should contain endpoint ").append(target)
                        .toString());
            }
            // The original node takes over the border node's size and center before the edge
            // end is moved back to it.
            if (!graph.contains(source)) {
                graph.reInsertNode(source);
            }
            graph.setSizeFrom(source, graph.getSize(target));
            graph.setCenter(source, graph.getCenter(target));
            if ((edge.source() == target ? 1 : 0) != 0) {
                graph.changeEdge(edge, source, edge.target());
                if (!Flags.BAIL_OUT) {
                    return;
                }
            }
            graph.changeEdge(edge, edge.source(), source);
        }
    }

    /**
     * Map key made of two parts that are compared with equals and may be null. The hash is 31
     * times the first hash plus the second, with null hashing to 0. splitGroupEdges keys proxies
     * by group node and group id.
     */
    class PairKey {
        final Object first;
        final Object second;

        PairKey(Object first, Object second) {
            this.first = first;
            this.second = second;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                PairKey other = (PairKey) o;
                if (first != null ? !first.equals(other.first) : other.first != null) {
                    return false;
                }
                return second != null ? second.equals(other.second) : other.second == null;
            }
            return false;
        }

        public int hashCode() {
            return 31 * (first != null ? first.hashCode() : 0) + (second != null ? second.hashCode() : 0);
        }
    }

    /**
     * Callback for collectTopLevel that receives a node item and the node of the group entry
     * holding it.
     */
    public interface EdgeVisitor {
        void visit(y.graph.Node child, y.graph.Node parent);
    }
}
