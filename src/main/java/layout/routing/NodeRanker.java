/*
 * Builds a tree of layout nodes for the groups of a layered graph, with itself as the root, and
 * uses it to give each node of the layers an owning group and to order the layers group by group.
 * The constructor turns the grouping data maps into the tree. assignPorts and layoutChain then
 * record, for each group, the first and last layer chains that hold its members. The dummy nodes
 * of edges, border ends and self-loops are placed in the innermost group whose span reaches their
 * layer. buildGroups fills per-layer item lists, which orderLayer, orderLayers, sortLayer and
 * setLayerOrder read to compute group places and rewrite the layers, and which commit and
 * clearBorders empty again.
 */
package layout.routing;

import y.util.Maps;
import app.layout.LayoutGraph;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;
import y.graph.Config;
import y.graph.NodeIterator;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Root of the group hierarchy: maps the nodes of a layered graph to the
 * layout nodes of the groups that contain them.
 */
class NodeRanker extends LayoutNode {
    /**
     * Maps each group node that has children to its layout node, with the key null standing for
     * the root; in the code shown only the constructor fills it.
     */
    NodeMap chains;
    /**
     * Every layout node of the tree: the root first, then one for each group with children in
     * node-cursor order, which is why normalize gives the root index 0.
     */
    ArrayList nodes;
    LayoutGraph graph;
    /**
     * Per-node info, read throughout for a node's flag, layer, group and reference node;
     * assignToNode writes owners through it.
     */
    ElementResolver nodeInfo;
    /**
     * Cleared when a grouping data map is missing or no group has children; the tree then holds
     * only the root.
     */
    boolean feasible = true;
    /** The node places that the last orderLayer call read, by node index. */
    private float[] positions;

    /**
     * Needs all three grouping data maps; if any is missing, chains stays null and the object
     * reports itself not feasible. The work is split into two passes over the nodes because the
     * second pass looks up the representative of each parent id, which must already be in rep even
     * for groups that come later in the cursor.
     */
    NodeRanker(HierarchicEdgeRouter opts, LayoutGraph g, ElementResolver info) {
        super(opts, null);
        boolean z = Flags.ESC;
        this.graph = g;
        this.nodeInfo = info;
        this.nodes = new ArrayList();
        DataMap groupMap = g.getDataMap(GroupingKeys.groupKey);
        DataMap idMap = g.getDataMap(GroupingKeys.nodeIdKey);
        DataMap parentIdMap = g.getDataMap(GroupingKeys.parentNodeIdKey);
        if (groupMap != null && idMap != null && parentIdMap != null) {
            this.chains = Maps.createNodeMap();
            ContainmentMap cmap = new ContainmentMap(g);
            // rep maps each node id to its representative: the new layout node for a group with
            // children, and the node itself otherwise. A later node with the same id replaces the
            // earlier entry.
            HashMap rep = new HashMap();
            // The root goes first in nodes and is keyed by null, since its own node is null.
            this.nodes.add(this);
            this.chains.set(null, this);
            NodeCursor nc = g.nodeCursor();
            boolean b = false;
            int phase;
            // first pass: create a layout node for every non-empty group
            while (true) {
                if (nc.ok()) {
                    Node n = nc.node();
                    Object id = idMap.get(n);
                    b = cmap.isGroup(n);
                    if (z) {
                        phase = 1;
                        break;
                    }
                    // A group without children gets no layout node and is handled as a plain item
                    // of its parent.
                    if (b && !cmap.getChildren(n).isEmpty()) {
                        LayoutNode parentLN = new LayoutNode(opts, n);
                        rep.put(id, parentLN);
                        this.nodes.add(parentLN);
                        this.chains.set(n, parentLN);
                        if (z) {
                            rep.put(id, n);
                        }
                    } else {
                        rep.put(id, n);
                    }
                    nc.next();
                    if (!z) {
                        continue;
                    }
                }
                // A fresh cursor for the second pass; phase 0 means the next step reads into b
                // whether the cursor still has a node.
                nc = g.nodeCursor();
                phase = 0;
                break;
            }
            // second pass: attach every node to the layout node of its parent
            while (true) {
                if (phase != 0) {
                    if (b) {
                        Node n2 = nc.node();
                        Object id2 = idMap.get(n2);
                        Object parentId = parentIdMap.get(n2);
                        Object itemRep = rep.get(id2);
                        Object parentRep = rep.get(parentId);
                        if (z) {
                            return;
                        }
                        // A missing parent id, or one not in rep, puts the node in the root. The
                        // cast needs the parent id to name a group with children, because rep
                        // holds the plain node for any other id. The node's info then records the
                        // parent's group node, which is null for the root.
                        LayoutNode parentLN2 = (LayoutNode) (parentRep == null ? this : parentRep);
                        ((Flags.NodeInfo) info.getInfo(n2)).setNode(parentLN2.node);
                        // A group with children is attached as its layout node, so the tree of
                        // layout nodes follows the parent ids.
                        attachTo(itemRep, parentLN2);
                        nc.next();
                        if (!z) {
                            phase = 0;
                            continue;
                        }
                    }
                    // Only the root in the list means no group had children, so the tree is just
                    // the root.
                    if (this.nodes.size() <= 1) {
                        this.feasible = false;
                    }
                    // The containment map is needed only while the tree is built and is released
                    // before returning.
                    cmap.release();
                    return;
                }
                b = nc.ok();
                phase = 1;
            }
        }
        // Reached only when a grouping map is missing; the successful path returns inside the loop
        // above.
        this.feasible = false;
    }

    /**
     * Feeds every chain of the layer to layoutChain, starting from its first cell and with this
     * object as the root, so items and spans build up over the chains in list order.
     */
    void applyLayers(NodeLayer l, GraphOperations ops) {
        boolean z = Flags.ESC;
        int i = 0;
        while (i < l.size()) {
            NodeChain chain = l.getChain(i);
            layoutChain(chain, chain.getNodes().firstCell(), ops, this);
            i++;
            if (z) {
                break;
            }
        }
    }

    /**
     * Records for each group the first and last chain holding one of its members, plus the first
     * and last whose getIndexB() is neither 2 nor 3. Other code reads these chains' getIndex() as
     * the group's span of layers. Nodes set in m are skipped; a null m skips none.
     */
    void assignPorts(NodeLayer layer, NodeMap m) {
        boolean z = Flags.ESC;
        // All four bounds are cleared first so the first-seen checks below work and no span from
        // an earlier call survives.
        for (LayoutNode grp : (ArrayList<LayoutNode>) this.nodes) {
            grp.firstChain = null;
            grp.lastChain = null;
            grp.firstNormalChain = null;
            grp.lastNormalChain = null;
            if (z) {
                break;
            }
        }
        int i = 0;
        // Chains are visited in list order: the first chain that holds a member sets firstChain,
        // and each later one overwrites lastChain. The bounds therefore follow the order of the
        // layer list.
        while (i < layer.size()) {
            NodeChain chain = layer.getChain(i);
            NodeList chainNodes = chain.getNodes();
            if (z) {
                return;
            }
            ListCell cur = chainNodes.firstCell();
            while (true) {
                if (cur != null) {
                    Node n = (Node) cur.value();
                    if (z) {
                        break;
                    }
                    if (m == null || !m.getBool(n)) {
                        // getParentNode throws IllegalStateException when a node's group has no
                        // layout node, so every node not masked in m needs an owner.
                        LayoutNode parent = getParentNode(n);
                        if (parent == null) {
                            layout.routing.NodeCursor info = this.nodeInfo.getInfo(n);
                            parent = this.pathFinder.getNodeData(info.getGroup());
                        }
                        if (parent.firstChain == null) {
                            parent.firstChain = chain;
                        }
                        if (parent.firstNormalChain == null && chain.getIndexB() != 2 && chain.getIndexB() != 3) {
                            parent.firstNormalChain = chain;
                        }
                        if (chain.getIndexB() != 2 && chain.getIndexB() != 3) {
                            parent.lastNormalChain = chain;
                        }
                        parent.lastChain = chain;
                    }
                    cur = cur.next();
                    if (!z) {
                        continue;
                    }
                }
                i++;
                break;
            }
            if (z) {
                break;
            }
        }
        // The spans of nested groups are pushed up to the enclosing groups only after all chains
        // have been seen, so each ancestor also covers the layers of its subgroups.
        chainsAssigned();
    }

    /**
     * Walks each chain of flag-1 nodes from its first node and gives every node the innermost
     * group that fits its layer, then adds all flag-1 nodes to their owners' items. The groups'
     * firstChain and lastChain must be set first, because the walk compares their getIndex() with
     * the layer.
     */
    void balanceLayers(ElementResolver nodeInfo2) {
        boolean z = Flags.ESC;
        NodeMap visited = Maps.createMap(new boolean[this.graph.nodeCount()]);
        NodeCursor nc = this.graph.nodeCursor();
        int result;
        while (true) {
            NodeRanker self;
            scan:
            {
                if (nc.ok()) {
                    Node n = nc.node();
                    Flags.NodeInfo info = (Flags.NodeInfo) nodeInfo2.getInfo(n);
                    result = info.getFlag();
                    if (z) {
                        break;
                    }
                    if (result == 1) {
                        // The represented edge gives the two ends of the original edge that the
                        // chain of flag-1 nodes stands for.
                        Edge edge = info.getRepresentedEdge();
                        // Only a node whose first incoming edge comes straight from the
                        // represented edge's source starts a walk, so each chain is walked once,
                        // from its first node.
                        if (!visited.getBool(n) && n.firstInEdge().source() == edge.source()) {
                            visited.setBool(n, true);
                            // walk along the chain of dummy nodes starting at n
                            chainLoop:
                            while (true) {
                                // The walk goes on while the current node still has flag 1, moving
                                // along first out-edges from the start node.
                                int flag = info.getFlag();
                                int expected = 1;
                                chainStep:
                                while (flag == expected) {
                                    Node tail = edge.source();
                                    Node head = edge.target();
                                    // The represented edge is not changed during the walk, so both
                                    // ancestor lists are rebuilt the same at every step; only the
                                    // node's layer differs.
                                    Config aboveChain = collectChain(tail);
                                    Config belowChain = collectChain(head);
                                    self = this;
                                    if (z) {
                                        break scan;
                                    }
                                    // best starts at the root and ends as the innermost group that
                                    // holds both ends.
                                    LayoutNode best = self;
                                    int value;
                                    // strip the common ancestors of both ends
                                    while (true) {
                                        // The ancestor lists run from the innermost group to the
                                        // root, so equal last entries are shared ancestors.
                                        // Example: a tail in G1 inside G0 and a head in G2 inside
                                        // G0 give [G1, G0, root] and [G2, G0, root]; popping root
                                        // and G0 leaves best = G0 with the lists [G1] and [G2].
                                        if (!aboveChain.isEmpty()) {
                                            value = belowChain.isEmpty() ? 1 : 0;
                                            if (z) {
                                                break;
                                            }
                                            if (value == 0 && aboveChain.last() == belowChain.last()) {
                                                best = (LayoutNode) aboveChain.popLast();
                                                belowChain.popLast();
                                                if (!z) {
                                                    continue;
                                                }
                                            }
                                        }
                                        info.setNode(best.node);
                                        // The node's own layer decides which of the remaining
                                        // groups still reach it.
                                        value = info.getLayer();
                                        break;
                                    }
                                    int col_up = value;
                                    // Among the tail's own groups, the innermost one whose last
                                    // chain index is at least the layer takes the node instead of
                                    // the shared ancestor.
                                    ListCell above = aboveChain.firstCell();
                                    while (above != null) {
                                        LayoutNode lNode = (LayoutNode) above.value();
                                        flag = lNode.lastChain.getIndex();
                                        expected = col_up;
                                        if (z) {
                                            continue chainStep;
                                        }
                                        if (flag >= expected) {
                                            info.setNode(lNode.node);
                                            if (!z) {
                                                break;
                                            }
                                        }
                                        above = above.next();
                                        if (z) {
                                            break;
                                        }
                                    }
                                    // The head's groups are checked afterwards, so the innermost
                                    // head group whose first chain index is at most the layer
                                    // overrides any tail group. Example: at layer 4, with G1
                                    // ending at 5 and G2 starting at 3, the node ends up in G2.
                                    ListCell below = belowChain.firstCell();
                                    while (below != null) {
                                        LayoutNode lNode2 = (LayoutNode) below.value();
                                        flag = lNode2.firstChain.getIndex();
                                        expected = col_up;
                                        if (z) {
                                            continue chainStep;
                                        }
                                        if (flag <= expected) {
                                            info.setNode(lNode2.node);
                                            if (!z) {
                                                break;
                                            }
                                        }
                                        below = below.next();
                                        if (z) {
                                            break;
                                        }
                                    }
                                    // Moves to the next node of the chain along its first
                                    // out-edge; the walk stops at the first node whose flag is not
                                    // 1.
                                    n = n.firstOutEdge().target();
                                    info = (Flags.NodeInfo) nodeInfo2.getInfo(n);
                                    if (z) {
                                        break;
                                    }
                                    continue chainLoop;
                                }
                                break;
                            }
                        }
                    }
                    nc.next();
                    if (!z) {
                        continue;
                    }
                }
                self = this;
            }
            // The clamping in the loop below happens only when pathFinder.hasMapping() is true.
            result = self.pathFinder.hasMapping() ? 1 : 0;
            break;
        }
        int computeBounds = result;
        NodeCursor nc2 = this.graph.nodeCursor();
        while (nc2.ok()) {
            Node node = nc2.node();
            layout.routing.NodeCursor info2 = nodeInfo2.getInfo(node);
            // Every flag-1 node, whether walked or not, is added to the items of the layout node
            // that getParentNode returns for it.
            if (info2.getFlag() == 1) {
                getParentNode(node).addItem(node);
                if (computeBounds != 0) {
                    clampPosition(info2.getGroup(), (Flags.NodeInfo) info2);
                }
            }
            nc2.next();
            if (z) {
                break;
            }
        }
    }

    /**
     * Keeps the node's sort key within the bounds that pathFinder gives for group n, comparing
     * getIndex() values. A key below min becomes min, a key above max becomes max, and the key is
     * cleared when neither bound exists. Example: with bounds 3 and 7, a key at 1 becomes min, a
     * key at 9 becomes max, and a key at 5 stays. A null key is left alone.
     */
    void clampPosition(Node n, Flags.NodeInfo info) {
        SortKey sortKey = info.getCoordinates();
        SortKey min = this.pathFinder.getMinInfo(n);
        SortKey max = this.pathFinder.getMaxInfo(n);
        if (sortKey != null) {
            int col = sortKey.getIndex();
            if (min != null && min.getIndex() > col) {
                info.setSortKey(min);
            }
            if (max != null && max.getIndex() < col) {
                info.setSortKey(max);
            }
            if (min == null && max == null) {
                info.setSortKey(null);
            }
        }
    }

    /** Returns the layout nodes from the parent of n up to the root. */
    Config collectChain(Node n) {
        // The walk ends when getParentNode returns null, which it does for a layout node whose
        // node is null, such as the root, so the root is the last entry.
        boolean z = Flags.ESC;
        Config lst = new Config();
        LayoutNode it = getParentNode(n);
        while (it != null) {
            if (z) {
                return lst;
            }
            lst.add(it);
            it = getParentNode(it);
            if (z) {
                break;
            }
        }
        return lst;
    }

    /**
     * Records owner's group node in n's info; the root gives null. It does not add n to owner's
     * items, so each caller here also calls addItem.
     */
    void assignToNode(Node n, LayoutNode owner) {
        ((Flags.NodeInfo) this.nodeInfo.getInfo(n)).setNode(owner.node);
    }

    /**
     * Finds the owner of a node or of a layout node. A layout node stands for its group node, and
     * a node's owner is the layout node that pathFinder maps the node's group to. A layout node
     * without a node, such as the root, gives null. Any other object, or a group that pathFinder
     * does not map, raises IllegalStateException.
     */
    LayoutNode getParentNode(Object obj) {
        Object target = obj;
        if (target instanceof LayoutNode) {
            target = ((LayoutNode) target).node;
            if (target == null) {
                return null;
            }
        }
        if (target instanceof Node) {
            Node groupNode = this.nodeInfo.getInfo((Node) target).getGroup();
            LayoutNode parent = this.pathFinder.getNodeData(groupNode);
            if (parent != null) {
                return parent;
            }
        }
        throw new IllegalStateException("Item has no parent");
    }

    /**
     * Adds item, which is a node or a nested layout node, to target's items.
     */
    void attachTo(Object item, LayoutNode target) {
        target.addItem(item);
    }

    public boolean isFeasible() {
        return this.feasible;
    }

    /**
     * Tries to place the border-end dummies of an edge (a flag-8 source and/or a flag-9 target) in
     * the group that encloses the group holding their flag-15 reference node, when
     * pathFinder.isAncestor holds for the other end and that group. Returns true when it placed
     * them, and routeEdges then does nothing more for the edge.
     */
    boolean tryMergeEdge(Edge e, ElementResolver nodeInfo2) {
        Node a = e.source();
        Node b = e.target();
        layout.routing.NodeCursor aInfo = nodeInfo2.getInfo(a);
        layout.routing.NodeCursor bInfo = nodeInfo2.getInfo(b);
        LayoutNode mergeInto = null;
        // The target side is tried first; the source side is tried only when the target side found
        // nothing.
        if (bInfo.getFlag() == 9) {
            Node refEdge = bInfo.getSourceEdge();
            if (nodeInfo2.getInfo(refEdge).getFlag() == 15) {
                LayoutNode parent = getParentNode(refEdge);
                // A flag-8 source is replaced by the node it refers to, so the ancestry test uses
                // that node instead of the dummy.
                Node sourceAnchor = a;
                if (aInfo.getFlag() == 8) {
                    sourceAnchor = aInfo.getSourceEdge();
                }
                // parent is the layout node of refEdge's group, and getParentNode(parent) is the
                // group one level further out.
                if (this.pathFinder.isAncestor(sourceAnchor, parent.node)) {
                    mergeInto = getParentNode(parent);
                }
            }
        }
        if (mergeInto == null && aInfo.getFlag() == 8) {
            Node refEdge2 = aInfo.getSourceEdge();
            if (nodeInfo2.getInfo(refEdge2).getFlag() == 15) {
                LayoutNode parent2 = getParentNode(refEdge2);
                Node sourceAnchor2 = b;
                if (bInfo.getFlag() == 9) {
                    sourceAnchor2 = bInfo.getSourceEdge();
                }
                if (this.pathFinder.isAncestor(sourceAnchor2, parent2.node)) {
                    mergeInto = getParentNode(parent2);
                }
            }
        }
        // Only ends with flag 9 or flag 8 are moved; the other end keeps its owner. Each moved end
        // is added to mergeInto's items and has its sort key clamped to mergeInto's bounds.
        if (mergeInto != null) {
            if (bInfo.getFlag() == 9) {
                assignToNode(b, mergeInto);
                mergeInto.addItem(b);
                clampPosition(mergeInto.node, (Flags.NodeInfo) bInfo);
            }
            if (aInfo.getFlag() == 8) {
                assignToNode(a, mergeInto);
                mergeInto.addItem(a);
                clampPosition(mergeInto.node, (Flags.NodeInfo) aInfo);
            }
            return true;
        }
        return false;
    }

    /**
     * For each edge that tryMergeEdge does not handle, places a flag-9 target or flag-8 source in
     * the innermost group whose span still reaches that end's layer, climbing outward from the
     * other end's owner. The route loop runs once, and each case leaves it with break.
     */
    public void routeEdges(NodeLayer layers, ElementResolver nodeInfo2) {
        boolean z = Flags.ESC;
        EdgeCursor ec = this.graph.edgeCursor();
        while (ec.ok()) {
            Edge e = ec.edge();
            if (!tryMergeEdge(e, nodeInfo2)) {
                Node a = e.source();
                Node b = e.target();
                layout.routing.NodeCursor aInfo = nodeInfo2.getInfo(a);
                layout.routing.NodeCursor bInfo = nodeInfo2.getInfo(b);
                int flag = bInfo.getFlag();
                int expected = 9;
                route:
                while (true) {
                    if (flag == expected) {
                        Node refEdge = bInfo.getSourceEdge();
                        layout.routing.NodeCursor refInfo = nodeInfo2.getInfo(refEdge);
                        // targetLN is the group that encloses the group holding the node b refers
                        // to.
                        LayoutNode targetLN = getParentNode(getParentNode(refEdge));
                        // Inclusive span test. With the group's first chain at layer 2 and its last
                        // at layer 5, an index of 2 to 5 qualifies, and both ends then go to this
                        // group with nothing more done for the edge.
                        if (refInfo.getFlag() == 15 && aInfo.getFlag() == 8 && aInfo.getLayer() >= targetLN.firstChain.getIndex() && aInfo.getLayer() <= targetLN.lastChain.getIndex()) {
                            assignToNode(b, targetLN);
                            assignToNode(a, targetLN);
                            targetLN.addItem(b);
                            clampPosition(targetLN.node, (Flags.NodeInfo) aInfo);
                            targetLN.addItem(a);
                            clampPosition(targetLN.node, (Flags.NodeInfo) bInfo);
                            if (!z) {
                                break;
                            }
                        }
                        // When the span case does not apply, a flag-8 source goes to its reference
                        // node's owner, or one level further out when that node has flag 15. Any
                        // other source is not moved and only serves as the start of the climb.
                        LayoutNode sourceLN;
                        if (aInfo.getFlag() == 8) {
                            Node refEdge2 = aInfo.getSourceEdge();
                            if (nodeInfo2.getInfo(refEdge2).getFlag() == 15) {
                                sourceLN = getParentNode(getParentNode(refEdge2));
                            } else {
                                sourceLN = getParentNode(aInfo.getSourceEdge());
                            }
                            assignToNode(a, sourceLN);
                            sourceLN.addItem(a);
                            clampPosition(sourceLN.node, (Flags.NodeInfo) aInfo);
                        } else {
                            sourceLN = getParentNode(a);
                        }
                        // Climbs outward from sourceLN and stops at the first group whose last
                        // chain index reaches b's layer, ending at the root when none does.
                        // Example: with b at layer 6 and a source group ending at 4 inside a group
                        // ending at 7, b goes to the outer group.
                        int col_up = bInfo.getLayer();
                        LayoutNode lNode = sourceLN;
                        while (lNode != this) {
                            flag = lNode.lastChain.getIndex();
                            expected = col_up;
                            if (z) {
                                continue route;
                            }
                            if (flag >= expected) {
                                break;
                            }
                            lNode = getParentNode(lNode);
                            if (z) {
                                break;
                            }
                        }
                        assignToNode(b, lNode);
                        lNode.addItem(b);
                        clampPosition(lNode.node, (Flags.NodeInfo) bInfo);
                        if (!z) {
                            break;
                        }
                    }
                    // An edge with neither a flag-9 target nor a flag-8 source is left as it is.
                    if (aInfo.getFlag() != 8) {
                        break;
                    }
                    // Mirror case for a flag-8 source: climbs from b's owner to the first group
                    // whose first chain index is at most a's layer, or to the root.
                    LayoutNode targetParent = getParentNode(b);
                    int col_down = aInfo.getLayer();
                    LayoutNode lNode2 = targetParent;
                    while (lNode2 != this) {
                        flag = lNode2.firstChain.getIndex();
                        expected = col_down;
                        if (z) {
                            continue route;
                        }
                        if (flag <= expected) {
                            break;
                        }
                        lNode2 = getParentNode(lNode2);
                        if (z) {
                            break;
                        }
                    }
                    assignToNode(a, lNode2);
                    lNode2.addItem(a);
                    clampPosition(lNode2.node, (Flags.NodeInfo) aInfo);
                    break;
                }
            }
            ec.next();
            if (z) {
                break;
            }
        }
    }

    /**
     * Gives each flag-10 node an owner based on ref, the node on its first in-edge, and next, the
     * node on its first out-edge. By default the node joins ref's owner; when ref, next or both
     * have flag 15, the choice below picks the layout node that holds one of their group nodes.
     */
    public void resolveSelfLoops(NodeLayer layers, ElementResolver nodeInfo2) {
        boolean z = Flags.ESC;
        NodeCursor nc = this.graph.nodeCursor();
        while (nc.ok()) {
            Node n = nc.node();
            layout.routing.NodeCursor ninfo = nodeInfo2.getInfo(n);
            if (ninfo.getFlag() == 10) {
                Node refNode = n.firstInEdge().source();
                layout.routing.NodeCursor refInfo = nodeInfo2.getInfo(refNode);
                layout.routing.NodeCursor extraMin = nodeInfo2.getInfo(n.firstOutEdge().target());
                LayoutNode refLN = getParentNode(refNode);
                pick:
                {
                    // Both have flag 15: if pathFinder.isAncestor(ref's group, next's group)
                    // holds, next's group decides; if the reverse holds, ref's group decides.
                    // Equal groups give that group, and unrelated groups keep ref's owner.
                    if (refInfo.getFlag() == 15 && extraMin.getFlag() == 15) {
                        if (this.pathFinder.isAncestor(refInfo.getGroup(), extraMin.getGroup())) {
                            // getParentNode of a group node returns the layout node that contains
                            // that group node, so the flag-10 node lands one level outside the
                            // group itself.
                            refLN = getParentNode(extraMin.getGroup());
                            if (!z) {
                                break pick;
                            }
                        }
                        if (this.pathFinder.isAncestor(extraMin.getGroup(), refInfo.getGroup())) {
                            refLN = getParentNode(refInfo.getGroup());
                            if (!z) {
                                break pick;
                            }
                        }
                        if (extraMin.getGroup() != refInfo.getGroup()) {
                            break pick;
                        }
                        refLN = getParentNode(refInfo.getGroup());
                        if (!z) {
                            break pick;
                        }
                    }
                    // Only one side has flag 15: that side's group decides, and ref is checked
                    // first.
                    if (refInfo.getFlag() == 15) {
                        refLN = getParentNode(refInfo.getGroup());
                        if (!z) {
                            break pick;
                        }
                    }
                    if (extraMin.getFlag() == 15) {
                        refLN = getParentNode(extraMin.getGroup());
                    }
                }
                assignToNode(n, refLN);
                refLN.addItem(n);
                clampPosition(refLN.node, (Flags.NodeInfo) ninfo);
            }
            nc.next();
            if (z) {
                break;
            }
        }
    }

    /**
     * In each layer, calls propagate with the layer index on every layout node among the root's
     * items; only the root's own lists are read here. buildGroups must have filled those lists
     * first.
     */
    public void propagateRanks(NodeLayer layers, ElementResolver nodeInfo2) {
        boolean z = Flags.ESC;
        int idx = 0;
        layerLoop:
        while (true) {
            int test = idx;
            while (test < layers.size()) {
                ListCell current = itemsAt(idx).firstCell();
                while (true) {
                    if (current != null) {
                        test = current.value() instanceof LayoutNode ? 1 : 0;
                        if (z) {
                            break;
                        }
                        if (test != 0) {
                            ((LayoutNode) current.value()).propagate(layers, idx, nodeInfo2);
                        }
                        current = current.next();
                        if (!z) {
                            continue;
                        }
                    }
                    idx++;
                    if (z) {
                        return;
                    }
                    continue layerLoop;
                }
            }
            return;
        }
    }

    /**
     * Picks the layout node that should own the dummy node at the given layer,
     * preferring groups shared by the nodes reachable on both sides.
     */
    private LayoutNode findBestNode(int col, Node node, boolean forward) {
        boolean z = Flags.ESC;
        boolean b_chain_down = !forward;
        boolean b_chain_up = forward;
        HashMap layoutMap = new HashMap();
        HashSet allOuterNodes = new HashSet();
        // First pass over the nodes before this one, seen through any flag 6 or 7 nodes.
        // layoutMapNeighbors counts how many of them each layout node owns directly, and each
        // group on their ancestor lists that reaches col enters sharedNeighbors, with its depth
        // stored in layoutMap.
        NodeList inner = collectSuccessors(node, true);
        HashMap layoutMapNeighbors = new HashMap();
        Config sharedNeighbors = new Config();
        NodeIterator nc = inner.nodes();
        firstPass:
        while (true) {
            int step = ((NodeCursor) nc).ok() ? 1 : 0;
            firstStep:
            while (true) {
                LayoutNode candidate = null;
                int pending;
                collect:
                {
                    if (step != 0) {
                        Node adj = ((NodeCursor) nc).node();
                        LayoutNode adjLN = getParentNode(adj);
                        candidate = adjLN;
                        if (z) {
                            pending = 1;
                            break collect;
                        }
                        count:
                        {
                            if (candidate != null) {
                                if (layoutMapNeighbors.containsKey(adjLN)) {
                                    int intValue = (Integer) layoutMapNeighbors.get(adjLN);
                                    layoutMapNeighbors.put(adjLN, new Integer(intValue + 1));
                                    if (!z) {
                                        break count;
                                    }
                                }
                                layoutMapNeighbors.put(adjLN, new Integer(1));
                            }
                        }
                        Config neighborChains = collectChain(adj);
                        // counter is each ancestor's depth: in a list of three, the innermost gets
                        // 3 and the root 1, so a larger value means deeper in the hierarchy.
                        int counter = neighborChains.size();
                        ListCell lc = neighborChains.firstCell();
                        while (lc != null) {
                            LayoutNode lNode = (LayoutNode) lc.value();
                            step = lNode.lastChain.getIndex() + (b_chain_up ? 1 : 0);
                            if (z) {
                                continue firstStep;
                            }
                            // A group is a candidate only if its layer span contains col after
                            // widening it by one layer toward the side being searched. A forward
                            // search adds one to the last layer; a backward search subtracts one
                            // from the first. allOuterNodes keeps each group from entering
                            // sharedNeighbors twice.
                            if (step >= col && lNode.firstChain.getIndex() - (b_chain_down ? 1 : 0) <= col && !allOuterNodes.contains(lNode)) {
                                sharedNeighbors.add(lNode);
                                allOuterNodes.add(lNode);
                                layoutMap.put(lNode, new Integer(counter));
                            }
                            counter--;
                            lc = lc.next();
                            if (z) {
                                break;
                            }
                        }
                        ((NodeCursor) nc).next();
                        if (!z) {
                            continue firstPass;
                        }
                    }
                    // Only a forward search can return at this point: the first collected group
                    // that directly owns every predecessor wins. A backward search goes on to the
                    // second pass.
                    if (!forward) {
                        break;
                    }
                    nc = sharedNeighbors.cursor();
                    pending = 0;
                }
                while (true) {
                    if (pending == 0) {
                        if (nc.ok()) {
                            candidate = (LayoutNode) nc.current();
                            pending = 1;
                            continue;
                        }
                        break;
                    }
                    LayoutNode ln = candidate;
                    // Equality with inner.size() means that every collected predecessor, counted
                    // with repeats, has ln as its owner.
                    if (layoutMapNeighbors.containsKey(ln) && ((Integer) layoutMapNeighbors.get(ln)).intValue() == inner.size()) {
                        return ln;
                    }
                    nc.next();
                    if (z) {
                        break;
                    }
                    pending = 0;
                }
                break;
            }
            // Second pass over the nodes after this one, with fresh counts and a fresh seen-set;
            // layoutMap and sharedNeighbors keep the groups from the first pass.
            NodeList outer = collectSuccessors(node, false);
            Config sharedPredecessors = new Config();
            Config lowerNeighbors = new NodeList();
            allOuterNodes.clear();
            layoutMapNeighbors.clear();
            NodeIterator nc2 = outer.nodes();
            secondPass:
            while (true) {
                int step2 = ((NodeCursor) nc2).ok() ? 1 : 0;
                boolean pickAll;
                secondStep:
                while (true) {
                    check:
                    {
                        LayoutNode candidate2 = null;
                        int pending2;
                        collect2:
                        {
                            if (step2 != 0) {
                                Node adj2 = ((NodeCursor) nc2).node();
                                LayoutNode adjLN2 = getParentNode(adj2);
                                candidate2 = adjLN2;
                                if (z) {
                                    pending2 = 1;
                                    break collect2;
                                }
                                count2:
                                {
                                    if (candidate2 != null) {
                                        if (layoutMapNeighbors.containsKey(adjLN2)) {
                                            int intValue = (Integer) layoutMapNeighbors.get(adjLN2);
                                            layoutMapNeighbors.put(adjLN2, new Integer(intValue + 1));
                                            if (!z) {
                                                break count2;
                                            }
                                        }
                                        layoutMapNeighbors.put(adjLN2, new Integer(1));
                                    }
                                }
                                Config predecessorChains = collectChain(adj2);
                                int counter2 = predecessorChains.size();
                                ListCell lc2 = predecessorChains.firstCell();
                                while (lc2 != null) {
                                    LayoutNode lNode2 = (LayoutNode) lc2.value();
                                    step2 = lNode2.lastChain.getIndex() + (b_chain_up ? 1 : 0);
                                    if (z) {
                                        continue secondStep;
                                    }
                                    if (step2 >= col && lNode2.firstChain.getIndex() - (b_chain_down ? 1 : 0) <= col) {
                                        add:
                                        {
                                            if (!allOuterNodes.contains(lNode2)) {
                                                sharedPredecessors.add(lNode2);
                                                allOuterNodes.add(lNode2);
                                                // For a group not yet seen in this pass, layoutMap
                                                // holds a key only if the first pass added it. A
                                                // group found on both sides therefore goes to
                                                // lowerNeighbors, and a group found only here joins
                                                // sharedNeighbors with its depth.
                                                if (layoutMap.containsKey(lNode2)) {
                                                    lowerNeighbors.add(lNode2);
                                                    if (!z) {
                                                        break add;
                                                    }
                                                }
                                                sharedNeighbors.add(lNode2);
                                                layoutMap.put(lNode2, new Integer(counter2));
                                            }
                                        }
                                    }
                                    counter2--;
                                    lc2 = lc2.next();
                                    if (z) {
                                        break;
                                    }
                                }
                                ((NodeCursor) nc2).next();
                                if (!z) {
                                    continue secondPass;
                                }
                            }
                            // A backward search returns the first group found in this pass that
                            // directly owns every successor; a forward search skips this check.
                            if (forward) {
                                break check;
                            }
                            nc2 = sharedPredecessors.cursor();
                            pending2 = 0;
                        }
                        while (true) {
                            if (pending2 == 0) {
                                if (nc2.ok()) {
                                    candidate2 = (LayoutNode) nc2.current();
                                    pending2 = 1;
                                    continue;
                                }
                                break;
                            }
                            LayoutNode ln2 = candidate2;
                            pickAll = layoutMapNeighbors.containsKey(ln2);
                            if (z) {
                                break secondStep;
                            }
                            if (pickAll && ((Integer) layoutMapNeighbors.get(ln2)).intValue() == outer.size()) {
                                return ln2;
                            }
                            nc2.next();
                            if (z) {
                                break;
                            }
                            pending2 = 0;
                        }
                    }
                    pickAll = lowerNeighbors.isEmpty();
                    break;
                }
                // fall back to the candidate that lies deepest in the hierarchy
                Config targetCfg = pickAll ? sharedNeighbors : lowerNeighbors;
                if (targetCfg.isEmpty()) {
                    return null;
                }
                LayoutNode bestN = (LayoutNode) targetCfg.first();
                int bestCount = (Integer) layoutMap.get(bestN);
                NodeIterator neighborIt = targetCfg.cursor();
                LayoutNode bests;
                while (neighborIt.ok()) {
                    bests = (LayoutNode) neighborIt.current();
                    if (z) {
                        return bests;
                    }
                    LayoutNode currentNeighbor = bests;
                    int count = (Integer) layoutMap.get(currentNeighbor);
                    if (bestCount < count) {
                        bestN = currentNeighbor;
                        bestCount = count;
                    }
                    neighborIt.next();
                    if (z) {
                        break;
                    }
                }
                bests = bestN;
                return bests;
            }
        }
    }

    /**
     * Collects nodes next to node: predecessors when forward, successors otherwise. Nodes with
     * flag 6 or 7 are not collected; their neighbours on the same side are queued instead.
     * Nothing is deduplicated.
     */
    private NodeList collectSuccessors(Node node, boolean forward) {
        boolean z = Flags.ESC;
        NodeList result = new NodeList();
        NodeList toVisit = new NodeList();
        if (forward) {
            toVisit.appendAll(node.predecessors());
            if (z) {
                toVisit.appendAll(node.successors());
            }
        } else {
            toVisit.appendAll(node.successors());
        }
        // A flag 6 or 7 node reached through another one is expanded as well, so whole runs of
        // them are looked through until other nodes appear.
        while (!toVisit.isEmpty()) {
            if (z) {
                return toVisit;
            }
            Node curNode = toVisit.pop();
            layout.routing.NodeCursor n_inf = this.nodeInfo.getInfo(curNode);
            if (n_inf.getFlag() == 6 || n_inf.getFlag() == 7) {
                if (forward) {
                    toVisit.appendAll(curNode.predecessors());
                    if (!z) {
                        continue;
                    }
                }
                toVisit.appendAll(curNode.successors());
                if (!z) {
                    continue;
                }
            }
            result.add(curNode);
            if (z) {
                break;
            }
        }
        return result;
    }

    /**
     * For each layer in order, gives each flag-6 node the group that findBestNode picks from its
     * predecessors and each flag-7 node the group picked from its successors. The choice is
     * recorded in the node's info, the node is added to that group's items, and its sort key is
     * clamped. Group spans must already be set, because findBestNode reads them.
     */
    void rankAll(NodeLayer layers) {
        boolean z = Flags.ESC;
        int col = 0;
        layerLoop:
        while (true) {
            int test = col;
            int limit = layers.size();
            while (test < limit) {
                ListCell cur = layers.getChain(col).getNodes().firstCell();
                while (true) {
                    if (cur != null) {
                        Node n = (Node) cur.value();
                        layout.routing.NodeCursor info = this.nodeInfo.getInfo(n);
                        test = info.getFlag();
                        limit = 6;
                        if (z) {
                            break;
                        }
                        attach:
                        {
                            if (test == limit) {
                                LayoutNode forRep = findBestNode(col, n, true);
                                ((Flags.NodeInfo) info).setNode(forRep.node);
                                attachTo(n, forRep);
                                clampPosition(forRep.node, (Flags.NodeInfo) info);
                                if (!z) {
                                    break attach;
                                }
                            }
                            if (info.getFlag() == 7) {
                                LayoutNode forRep2 = findBestNode(col, n, false);
                                ((Flags.NodeInfo) info).setNode(forRep2.node);
                                attachTo(n, forRep2);
                                clampPosition(forRep2.node, (Flags.NodeInfo) info);
                            }
                        }
                        cur = cur.next();
                        if (!z) {
                            continue;
                        }
                    }
                    col++;
                    if (z) {
                        return;
                    }
                    continue layerLoop;
                }
            }
            return;
        }
    }

    /**
     * Rebuilds the per-layer item lists from scratch: every layout node's items are cleared, then
     * each node of layer col goes into its owner's list at col.
     */
    public void buildGroups(NodeLayer layers, ElementResolver nodeInfo2) {
        boolean z = Flags.ESC;
        int col = 0;
        while (true) {
            if (col < this.nodes.size()) {
                ((LayoutNode) this.nodes.get(col)).clearItems();
                col++;
                if (z) {
                    break;
                }
                if (!z) {
                    continue;
                }
            }
            col = 0;
            break;
        }
        layerLoop:
        while (true) {
            int test = col;
            int limit = layers.size();
            while (test < limit) {
                ListCell lc = layers.getChain(col).getNodes().firstCell();
                while (true) {
                    if (lc != null) {
                        Node n = (Node) lc.value();
                        LayoutNode ln = getParentNode(n);
                        ln.itemsAt(col).add(n);
                        test = nodeInfo2.getInfo(n).getFlag();
                        limit = 12;
                        if (z) {
                            break;
                        }
                        // A begin border node (flag 12) also places its group in the enclosing
                        // group's list for that layer, so the nesting shows in each layer that
                        // holds the group's flag-12 node.
                        if (test == limit) {
                            getParentNode(ln).itemsAt(col).add(ln);
                        }
                        lc = lc.next();
                        if (!z) {
                            continue;
                        }
                    }
                    col++;
                    if (z) {
                        return;
                    }
                    continue layerLoop;
                }
            }
            return;
        }
    }

    /**
     * Widens the span of every group by the spans of the groups nested in it, so that a group
     * spans at least the layers of all its content.
     */
    void chainsAssigned() {
        for (LayoutNode grp : (ArrayList<LayoutNode>) this.nodes) {
            // The root has no parent to widen, and a group with no member seen has nothing to pass
            // on.
            if (grp.firstChain == null || grp == this) {
                continue;
            }
            // Each group widens all of its ancestors directly, not only its parent, so the order
            // of the list does not matter. Example: a subgroup spanning layers 1 to 6 inside a
            // group spanning 3 to 4 widens that group, and every group above it, to at least 1 to
            // 6. The normal bounds are not widened.
            for (LayoutNode p = getParentNode(grp); p != null; p = getParentNode(p)) {
                if (p.firstChain == null || p.firstChain.getIndex() > grp.firstChain.getIndex()) {
                    p.firstChain = grp.firstChain;
                }
                if (p.lastChain == null || p.lastChain.getIndex() < grp.lastChain.getIndex()) {
                    p.lastChain = grp.lastChain;
                }
            }
        }
    }

    /**
     * Gives every group its place in the given layer: the weighted mean of the places of its
     * items there, a node counting with positions[node.index()] and its weight (1 without a
     * weight map), a nested group with its own place and the summed weight of its items. Border
     * nodes (flags 12 and 13) follow their group and are not counted. The buildGroups lists
     * must be filled first.
     */
    void orderLayer(int layer, float[] positions, DataMap weights, ElementResolver info, boolean sort) {
        // Kept for sortLayer, which later reads node places from this array.
        this.positions = positions;
        weighItems(this, layer, positions, weights, info);
    }

    /**
     * Sets grp.value to the weighted mean for the layer and returns the summed weight, which the
     * caller uses as the group's own weight. Example: items at places 2 and 6 with weights 1 and 3
     * give (2 + 18) / 4 = 5 and return 4. A nested group with no counted items returns 0 and is
     * left out of its parent's mean.
     */
    private double weighItems(LayoutNode grp, int layer, float[] positions, DataMap weights, ElementResolver info) {
        double sum = 0.0;
        double total = 0.0;
        for (ListCell c = grp.itemsAt(layer).firstCell(); c != null; c = c.succ()) {
            Object item = c.getInfo();
            if (item instanceof LayoutNode) {
                double w = weighItems((LayoutNode) item, layer, positions, weights, info);
                if (w > 0.0) {
                    sum += w * ((LayoutNode) item).value;
                    total += w;
                }
            } else {
                Node n = (Node) item;
                byte flag = info.getInfo(n).getFlag();
                if (flag != 12 && flag != 13) {
                    // A node with no entry in the weight map, or with no weight map at all, counts
                    // with weight 1.
                    double w = weights != null && weights.get(n) != null ? weights.getDouble(n) : 1.0;
                    sum += w * positions[n.index()];
                    total += w;
                }
            }
        }
        grp.value = total > 0.0 ? sum / total : 0.0;
        return total;
    }

    /**
     * With sort set, orders the items of every group in the given layer by their places from
     * orderLayer; items with equal places keep their order. Otherwise the order stays.
     */
    void sortLayer(int layer, boolean sort, java.util.Map cache) {
        if (!sort) {
            return;
        }
        // Node places come from the array stored by the last orderLayer or orderLayers call, so
        // one of them must run before a layer that holds nodes is sorted.
        final float[] pos = this.positions;
        java.util.Comparator byPlace = new java.util.Comparator() {
            public int compare(Object a, Object b) {
                double pa = a instanceof LayoutNode ? ((LayoutNode) a).value : pos[((Node) a).index()];
                double pb = b instanceof LayoutNode ? ((LayoutNode) b).value : pos[((Node) b).index()];
                return Double.compare(pa, pb);
            }
        };
        for (LayoutNode grp : (ArrayList<LayoutNode>) this.nodes) {
            Config items = grp.itemsAt(layer);
            if (items.size() > 1) {
                // Collections.sort is stable, so items with equal places keep their current order;
                // the sorted copy is written back into the same list.
                ArrayList sorted = new ArrayList(items);
                java.util.Collections.sort(sorted, byPlace);
                items.clear();
                items.addAll(sorted);
            }
        }
    }

    /**
     * Writes the layer's nodes in group order into the cells from first on: the root's items in
     * their order, each nested group replaced by its own items, so that the content of a group
     * stands together. The cells are left as they are when the groups do not hold exactly the
     * nodes of those cells.
     */
    void setLayerOrder(int layer, ListCell first) {
        // flatten walks the tree depth first in item order. Example: root items [x, G, y], with G
        // holding [u, v], give x, u, v, y.
        ArrayList order = new ArrayList();
        flatten(this, layer, order);
        int count = 0;
        for (ListCell c = first; c != null; c = c.succ()) {
            count++;
        }
        // Only the counts are compared: the cells are rewritten whenever the groups list as many
        // nodes as there are cells from first on.
        if (count != order.size()) {
            return;
        }
        int i = 0;
        for (ListCell c = first; c != null; c = c.succ()) {
            c.setInfo(order.get(i++));
        }
    }

    /**
     * Nested layout nodes are expanded in place, so only nodes reach order.
     */
    private void flatten(LayoutNode grp, int layer, ArrayList order) {
        for (ListCell c = grp.itemsAt(layer).firstCell(); c != null; c = c.succ()) {
            if (c.getInfo() instanceof LayoutNode) {
                flatten((LayoutNode) c.getInfo(), layer, order);
            } else {
                order.add(c.getInfo());
            }
        }
    }

    /** The layer the crossing sweeps start from, set by configure. */
    int startLayer = -1;

    /**
     * Gives every dummy node its owning group once the group spans are known: the ends of edges
     * at group borders (flags 8 and 9), the nodes of self-loops (flag 10) and the nodes of edges
     * between layers (flags 6 and 7). root is the group where a climb stops.
     */
    void insertLayers(NodeLayer layers, ElementResolver info, NodeRanker root) {
        // The three steps run on root, not on this, in this order: border ends from edges, then
        // self-loop nodes, then the inter-layer nodes that rankAll places by their neighbours'
        // owners. routeEdges and rankAll read group spans, so those must be set first.
        root.routeEdges(layers, info);
        root.resolveSelfLoops(layers, info);
        root.rankAll(layers);
    }

    /**
     * Rebuilds the per-layer item lists of all groups from the layers and widens each group's
     * span by the layers in which its nested groups appear.
     */
    void collectNodes(NodeLayer layers, ElementResolver info) {
        // propagateRanks reads the item lists, so buildGroups must fill them first.
        buildGroups(layers, info);
        propagateRanks(layers, info);
    }

    /** Sets each group's span of layers from the nodes the layers hold. */
    void assignLayerData(NodeLayer layers, ElementResolver info) {
        // A null mask counts every node of the layers.
        assignPorts(layers, null);
    }

    /** Lists the nodes of every layer with the group that owns them, layer by layer. */
    void distributeNodes(NodeLayer layers, ElementResolver info) {
        buildGroups(layers, info);
    }

    /**
     * Numbers the groups by their place in the list and lets the root span every layer, so that
     * the ordering of the layers covers all of them.
     */
    void normalize(NodeLayer layers) {
        // The root was added first by the constructor, so it gets index 0.
        for (int i = 0; i < this.nodes.size(); i++) {
            ((LayoutNode) this.nodes.get(i)).index = i;
        }
        // With no layers, the root's bounds are left as they were.
        if (layers.size() > 0) {
            this.firstChain = layers.getChain(0);
            this.lastChain = layers.getChain(layers.size() - 1);
        }
    }

    /** Starts an ordering pass from the given layer: the groups' places are forgotten. */
    void configure(int layer) {
        // Every value is reset to 0, so sortLayer sees 0 for any group that has not been weighed
        // in this pass.
        this.startLayer = layer;
        for (LayoutNode grp : (ArrayList<LayoutNode>) this.nodes) {
            grp.value = 0.0;
        }
    }

    /** Ends an ordering pass: the per-layer item lists are dropped. */
    void commit() {
        // Empties every group's per-layer lists; buildGroups has to run again before the next
        // ordering.
        for (LayoutNode grp : (ArrayList<LayoutNode>) this.nodes) {
            grp.clearItems();
        }
        this.startLayer = -1;
    }

    /** Removes the border nodes (flags 12 and 13) from the items of every group. */
    void clearBorders(ElementResolver info) {
        // Border nodes are gathered first and removed after the walk, so the children list is not
        // changed while it is being read.
        for (LayoutNode grp : (ArrayList<LayoutNode>) this.nodes) {
            ArrayList borders = new ArrayList();
            for (ListCell c = grp.children().firstCell(); c != null; c = c.succ()) {
                if (c.getInfo() instanceof Node) {
                    byte flag = info.getInfo((Node) c.getInfo()).getFlag();
                    if (flag == 12 || flag == 13) {
                        borders.add(c.getInfo());
                    }
                }
            }
            for (int i = 0; i < borders.size(); i++) {
                grp.children().remove(borders.get(i));
            }
            // Item lists are emptied as well.
            grp.clearItems();
        }
    }

    /**
     * Makes the begin and end border nodes of each group in the layer as high as the tallest
     * member of that group in the layer, and centres them on the members.
     */
    void arrangeLayer(NodeChain chain, LayoutGraph g) {
        // top and bottom hold, for each group, the smallest y and the largest y plus height among
        // the non-border nodes of this layer that it contains at any depth of nesting; the root is
        // left out.
        HashMap top = new HashMap();
        HashMap bottom = new HashMap();
        for (ListCell c = chain.getNodes().firstCell(); c != null; c = c.succ()) {
            Node n = (Node) c.getInfo();
            byte flag = this.nodeInfo.getInfo(n).getFlag();
            if (flag == 12 || flag == 13) {
                continue;
            }
            for (LayoutNode grp = getParentNode(n); grp != null && grp != this; grp = getParentNode(grp)) {
                Double t = (Double) top.get(grp);
                Double b = (Double) bottom.get(grp);
                top.put(grp, Double.valueOf(t == null ? g.getY(n) : Math.min(t.doubleValue(), g.getY(n))));
                bottom.put(grp, Double.valueOf(b == null ? g.getY(n) + g.getHeight(n)
                        : Math.max(b.doubleValue(), g.getY(n) + g.getHeight(n))));
            }
        }
        // Each border node then takes its group's vertical extent and keeps its x and width.
        // Example: members at y 10 with height 20 and at y 5 with height 10 give top 5 and bottom
        // 30, so the border node moves to y 5 with height 25. Groups with no non-border member in
        // this layer keep their border nodes as they are.
        for (ListCell c = chain.getNodes().firstCell(); c != null; c = c.succ()) {
            Node n = (Node) c.getInfo();
            layout.routing.NodeCursor info = this.nodeInfo.getInfo(n);
            if (info.getFlag() == 12 || info.getFlag() == 13) {
                LayoutNode grp = this.pathFinder.getNodeData(info.getGroup());
                Double t = (Double) top.get(grp);
                if (t != null) {
                    double h = ((Double) bottom.get(grp)).doubleValue() - t.doubleValue();
                    g.setSize(n, g.getWidth(n), h);
                    g.setLocation(n, g.getX(n), t.doubleValue());
                }
            }
        }
    }

    /**
     * Adds the nodes of the chain from the given cell on to the items of the groups that own them,
     * and widens the span of each owner and its enclosing groups up to root by this chain.
     */
    void layoutChain(NodeChain chain, ListCell from, GraphOperations ops, NodeRanker root) {
        // Chains whose getIndexB() is 2 or 3 widen only firstChain and lastChain, not the normal
        // bounds.
        boolean normal = chain.getIndexB() != 2 && chain.getIndexB() != 3;
        for (ListCell c = from; c != null; c = c.succ()) {
            Node n = (Node) c.getInfo();
            layout.routing.NodeCursor info = this.nodeInfo.getInfo(n);
            byte flag = info.getFlag();
            // A border node belongs to the group it borders, found through pathFinder; any other
            // node belongs to its parent. A missing owner falls back to root.
            LayoutNode owner = flag == 12 || flag == 13 ? this.pathFinder.getNodeData(info.getGroup()) : getParentNode(n);
            if (owner == null) {
                owner = root;
            }
            // Border nodes widen the span but are not added as items.
            if (flag != 12 && flag != 13) {
                owner.addItem(n);
            }
            // The climb stops after root, or earlier where getParentNode returns null, so no group
            // above root is widened. Unlike assignPorts, bounds are compared by getIndex(), so
            // chains may arrive in any order.
            for (LayoutNode grp = owner; grp != null; grp = grp == root ? null : getParentNode(grp)) {
                if (grp.firstChain == null || grp.firstChain.getIndex() > chain.getIndex()) {
                    grp.firstChain = chain;
                }
                if (grp.lastChain == null || grp.lastChain.getIndex() < chain.getIndex()) {
                    grp.lastChain = chain;
                }
                if (normal && (grp.firstNormalChain == null || grp.firstNormalChain.getIndex() > chain.getIndex())) {
                    grp.firstNormalChain = chain;
                }
                if (normal && (grp.lastNormalChain == null || grp.lastNormalChain.getIndex() < chain.getIndex())) {
                    grp.lastNormalChain = chain;
                }
            }
        }
    }

    /**
     * Registers in the channel the borders of the groups that begin (top) or end in the given
     * layer: each spans from its begin to its end border node, and a group with k levels of groups
     * nested in it that begin or end there too keeps (k + 1) * offset from the layer's nodes.
     */
    void adjustLayer(ChannelLayout channel, NodeChain chain, boolean top, double offset) {
        // begin collects the flag-12 border nodes and end the flag-13 border nodes of groups whose
        // first chain (top) or last chain (bottom) is this very chain.
        HashMap begin = new HashMap();
        HashMap end = new HashMap();
        for (ListCell c = chain.getNodes().firstCell(); c != null; c = c.succ()) {
            Node n = (Node) c.getInfo();
            layout.routing.NodeCursor info = this.nodeInfo.getInfo(n);
            LayoutNode grp = info.getFlag() == 12 || info.getFlag() == 13 ? this.pathFinder.getNodeData(info.getGroup()) : null;
            if (grp != null && (top ? grp.firstChain == chain : grp.lastChain == chain)) {
                (info.getFlag() == 12 ? begin : end).put(grp, n);
            }
        }
        // Only groups with a begin node here are registered; a group without an end node spans
        // just its begin node's width.
        for (Object o : begin.keySet()) {
            LayoutNode grp = (LayoutNode) o;
            Node b = (Node) begin.get(grp);
            Node e = (Node) end.get(grp);
            double start = this.graph.getX(b);
            double stop = e != null ? this.graph.getX(e) + this.graph.getWidth(e) : start + this.graph.getWidth(b);
            // Depth counts nesting only among the groups that have a begin node in this layer.
            int depth = nestingDepth(grp, begin.keySet());
            double y = this.graph.getY(b);
            // updateGroupBorders keeps depth * offset between the border and the layer's nodes
            double coordinate = top ? y + offset - depth * offset : y + this.graph.getHeight(b) + (depth + 1) * offset;
            channel.addGroup(grp, start, stop, coordinate, top);
        }
    }

    /** 1 plus the largest depth among the given groups nested in grp. */
    private int nestingDepth(LayoutNode grp, java.util.Set among) {
        // Recurses through the groups in among that lie anywhere below grp, found by climbing each
        // one's ancestors. Example: G0 holding G1 holding G2, all in among, give 1 for G2, 2 for
        // G1 and 3 for G0.
        int depth = 0;
        for (Object o : among) {
            LayoutNode other = (LayoutNode) o;
            if (other != grp) {
                for (LayoutNode p = getParentNode(other); p != null; p = getParentNode(p)) {
                    if (p == grp) {
                        depth = Math.max(depth, nestingDepth(other, among));
                        break;
                    }
                }
            }
        }
        return depth + 1;
    }

    /**
     * Orders the items of every layer as orderLayer and sortLayer do, but gives each group one
     * place for all its layers, the mean of its places in them weighted by its items there, so
     * that groups stand in one order among themselves from layer to layer. Then writes the layers.
     */
    void orderLayers(NodeLayer layers, float[] positions, DataMap weights, ElementResolver info) {
        // sum and total are indexed like nodes, so position k stands for the group at
        // nodes.get(k).
        double[] sum = new double[this.nodes.size()];
        double[] total = new double[this.nodes.size()];
        for (int i = 0; i < layers.size(); i++) {
            for (int k = 0; k < this.nodes.size(); k++) {
                LayoutNode grp = (LayoutNode) this.nodes.get(k);
                // weighItems recomputes grp.value for layer i, and for the nested groups it
                // reaches; the value is folded into the group's sum before the next layer
                // overwrites it. Example: weight 2 at place 3 in one layer and weight 1 at place 6
                // in another give (6 + 6) / 3 = 4.
                double w = weighItems(grp, i, positions, weights, info);
                sum[k] += w * grp.value;
                total[k] += w;
            }
        }
        // A group with no counted items in any layer gets 0.
        for (int k = 0; k < this.nodes.size(); k++) {
            ((LayoutNode) this.nodes.get(k)).value = total[k] > 0.0 ? sum[k] / total[k] : 0.0;
        }
        // Kept for sortLayer, which reads node places from this array.
        this.positions = positions;
        for (int i = 0; i < layers.size(); i++) {
            // Each layer is sorted with the group-wide values, then written back into its cells in
            // group order.
            sortLayer(i, true, null);
            setLayerOrder(i, layers.getChain(i).getNodes().firstCell());
        }
    }
}
