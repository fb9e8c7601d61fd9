/*
 * Places top-level group nodes (group nodes whose parent id names no node in the graph) around the
 * result of a child layout stage. doLayout hides these roots, maps every remaining node to the
 * descriptor of its enclosing root or to a shared dummy descriptor, and temporarily swaps in a
 * parent lookup that skips the roots and that node map before running the child. It then restores
 * both providers, unhides the roots, and sizes them either from their descriptors or in a simple
 * row with the configured spacing.
 */
package layout.routing;

import app.cursor.AbstractDataReader;
import app.cursor.ArraySorter2;
import app.cursor.GraphEditor;
import app.geometry.Insets;
import app.geometry.NodeSize;
import y.graph.DataMap;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.layout.AbstractLayoutStage;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import java.awt.Rectangle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import layout.grouping.GroupingKeys;
import layout.hierarchic.HierarchicKeys;

public class SubtreeAligner extends AbstractLayoutStage {

    /**
     * Whether the root groups are placed in a mirrored way.
     * @see #isMirrored
     * @see #setMirrored
     */
    private boolean mirrored;

    /**
     * The spacing between the root groups.
     * @see #getSpacing
     * @see #setSpacing
     */
    private double spacing;

    /**
     * Returns the spacing to be preserved between root groups.
     * @return the spacing.
     * @see #setSpacing
     */
    public double getSpacing() {
        return spacing;
    }

    /**
     * Sets the spacing to be preserved between root groups.
     * @param value the spacing.
     * @see #getSpacing
     */
    public void setSpacing(final double value) {
        // Spacing is used both as the gap between placed roots and as extra left weight on every
        // root descriptor and on the dummy descriptor.
        spacing = value;
    }

    /**
     * Specifies whether the root groups are placed in a mirrored way.
     * @return <code>true</code> if the placement is mirrored;
     *         <code>false</code>, otherwise.
     * @see #setMirrored
     */
    public boolean isMirrored() {
        return mirrored;
    }

    /**
     * Specifies whether the root groups are placed in a mirrored way.
     * @param value <code>true</code> if the placement is mirrored;
     *         <code>false</code>, otherwise.
     * @see #isMirrored
     */
    public void setMirrored(final boolean value) {
        // In mirrored mode the root descriptors are enabled, the roots are sorted by descriptor,
        // and roots without content are folded into the margins of their neighbours.
        mirrored = value;
    }

    /**
     * Delegates testing to the core layouter.
     */
    public boolean canLayout(final LayoutGraph layoutGraph) {
        // Returns false when no child stage is attached, because doLayout hands the actual layout
        // to the child.
        return ((getChild() != null) && getChild().canLayout(layoutGraph));
    }

    /**
     * Lets the core layouter arrange the graph and places the root groups
     * side by side from left to right.
     */
    public void doLayout(final LayoutGraph graph) {
        // The abort flag is read once here, and every later check uses this snapshot.
        boolean abort = Flags.abort;
        if (graph.isEmpty()) {
            return;
        }
        // collect groups and group nodes
        DataMap groupMap = graph.getDataProvider(GroupingKeys.groupKey);
        DataMap groupNodeMap = graph.getDataProvider(GroupingKeys.nodeIdKey);
        final DataMap parentNodeMap = graph.getDataProvider(GroupingKeys.parentNodeIdKey);
        // If any of the three grouping providers is missing, there is nothing to align, so the
        // child lays out the graph unchanged.
        if ((groupMap == null) || (groupNodeMap == null) || (parentNodeMap == null)) {
            getChild().doLayout(graph);
            return;
        }
        Set groups = new HashSet();
        // This collects the id of every node, not just of group nodes, so a parent id found in the
        // set names an existing node.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            groups.add(groupNodeMap.get(nc.node()));
            if (abort) {
                return;
            }
        }

        final NodeList roots = new NodeList();
        final Map descriptorMap = new HashMap();
        final Map id2Node = new HashMap();
        int count = 0;
        DataMap insetsMap = graph.getDataProvider(GroupingKeys.groupNodeInsetsKey);
        DataMap minimumSizeMap = graph.getDataProvider(GroupingKeys.minimumBoundsKey);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node node = nc.node();
            id2Node.put(groupNodeMap.get(node), node);
            if (abort) {
                return;
            }
            // A root is a group node whose parent id matches no node id in the graph; count gives
            // each root a distinct tie-break index in discovery order.
            if (groupMap.getBool(node) && !groups.contains(parentNodeMap.get(node))) {
                if (!roots.contains(node)) {
                    roots.add(node);
                    final NodeOrder order = new NodeOrder(graph, node, count++);
                    final SortKey desc = new MarginedDescriptor(order);
                    desc.setLeftWeight(0.0D);
                    desc.setUpperBound(0.0D);
                    if (insetsMap != null) {
                        Insets insets = Insets.of(insetsMap.get(node));
                        if (insets != null) {
                            // The left inset goes into the upper bound and the right inset into
                            // the left weight; both start at zero, so a root without insets gets
                            // no margin.
                            desc.setUpperBound(insets.left);
                            desc.setLeftWeight(insets.right);
                        }
                    }
                    if (minimumSizeMap != null) {
                        Object obj = minimumSizeMap.get(node);
                        if (obj instanceof NodeSize) {
                            desc.setLowerBound(((NodeSize) obj).getWidth());
                        }
                    }
                    ((MarginedDescriptor) desc).offsetX = desc.getUpperBound();
                    ((MarginedDescriptor) desc).offsetY = desc.getLeftWeight();
                    // Spacing is added only after offsetY was saved; for example, right inset 5
                    // and spacing 10 give offsetY 5 and left weight 15.
                    desc.setLeftWeight(desc.getLeftWeight() + spacing);
                    desc.setEnabled(mirrored);
                    descriptorMap.put(node, desc);
                }
            }
        }

        final GraphEditor editor = new GraphEditor(graph);
        // Compares roots through their descriptors, so only nodes present in descriptorMap may be
        // passed in.
        final Comparator comparator = new Comparator() {
            public int compare(final Object o1, final Object o2) {
                final Comparable comp1 = (Comparable) descriptorMap.get(o1);
                final Comparable comp2 = (Comparable) descriptorMap.get(o2);
                return comp1.compareTo(comp2);
            }
        };
        // hide the roots and reset their edges
        editor.hide(roots);
        // These are the edges hidden together with the roots, and their routes are reset before
        // the child runs.
        for (EdgeCursor ec = editor.hiddenEdges(); ec.ok(); ec.next()) {
            EdgeRouteUtils.resetEdge(graph, ec.edge());
        }
        // If the graph held only roots, it is now empty and the branch further below just lines
        // the roots up.
        if (!graph.isEmpty()) {
            // Its NodeOrder has a null node, so it sorts before every root's order, and ++count
            // puts its index above all root indices.
            SortKey dummyDesc = new SortKey(new NodeOrder(graph, null, ++count));
            dummyDesc.setEnabled(false);
            dummyDesc.setUpperBound(0.0D);
            dummyDesc.setLeftWeight(spacing);
            // reports the parent of a root group instead of the root group itself
            AbstractDataReader rootLookupMap = new AbstractDataReader() {
                // For a node whose parent is a root, this returns the root's own parent id, so the
                // child sees the root's children as children of the root's parent.
                public Object get(final Object key) {
                    Object parentID = parentNodeMap.get(key);
                    Object parentNode = id2Node.get(parentID);
                    if (roots.contains(parentNode)) {
                        // the parent is a root group...
                        parentID = parentNodeMap.get(parentNode);
                    }
                    return parentID;
                }
            };
            graph.removeDataProvider(GroupingKeys.parentNodeIdKey);
            // The original map stays in parentNodeMap and is put back after the child layout.
            graph.addDataProvider(GroupingKeys.parentNodeIdKey, rootLookupMap);
            NodeMap rootMap = graph.createNodeMap();
            DataMap hNodeMap;
            Set assignedRoots = new HashSet();
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node node = nc.node();
                Object parentID = parentNodeMap.get(node);
                // Walks up the parent ids until one names no node, which selects the dummy
                // descriptor, or until a root is met, which selects that root's descriptor.
                while (true) {
                    if (!groups.contains(parentID)) {
                        // 'node' lies outside of all groups, associate
                        // it with the dummy descriptor
                        rootMap.set(node, dummyDesc);
                        break;
                    }
                    Node parentNode = (Node) id2Node.get(parentID);
                    if (roots.contains(parentNode)) {
                        // 'node' is contained in this root group
                        rootMap.set(node, (SortKey) descriptorMap.get(parentNode));
                        // Roots never added here contain no remaining node.
                        assignedRoots.add(parentNode);
                        break;
                    }
                    // one level up...
                    parentID = parentNodeMap.get(parentNode);
                }
            }
            // In sorted order, the width plus spacing of each root without content is added to the
            // upper bound of the next assigned root, or, once an assigned root has been seen, to
            // the left weight of the last one. Example with spacing 10: empty A of width 50, then
            // B, then empty C of width 30 gives B an upper bound of +60 and a left weight of +40.
            if ((assignedRoots.size() != roots.size()) && mirrored) {
                double x = 0.0D;
                SortKey desc = null;
                roots.sort(comparator);
                for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
                    Node node = nc.node();
                    final SortKey nodeDesc = (SortKey) descriptorMap.get(node);
                    if (abort) {
                        return;
                    }

                    if (!assignedRoots.contains(node)) {
                        double width = graph.getLayout(node).getWidth();
                        if (desc == null) {
                            // shift the next assigned root instead
                            x += width + spacing;
                        } else {
                            desc.setLeftWeight(desc.getLeftWeight() + width + spacing);
                        }
                    } else {
                        nodeDesc.setUpperBound(nodeDesc.getUpperBound() + x);
                        x = 0.0D;
                        desc = nodeDesc;
                    }
                }
            }
            // Any existing hierarchic node map is taken off so that rootMap can use the key, and
            // it is restored after the child runs.
            hNodeMap = graph.getDataProvider(HierarchicKeys.nodeMapKey);
            if (hNodeMap != null) {
                graph.removeDataProvider(HierarchicKeys.nodeMapKey);
            }
            graph.addDataProvider(HierarchicKeys.nodeMapKey, rootMap);
            // layout the group subgraphs
            getChild().doLayout(graph);

            // reset parentNodeMap
            graph.removeDataProvider(GroupingKeys.parentNodeIdKey);
            graph.addDataProvider(GroupingKeys.parentNodeIdKey, parentNodeMap);
            // reset hierarchic node map
            graph.removeDataProvider(HierarchicKeys.nodeMapKey);
            if (hNodeMap != null) {
                graph.addDataProvider(HierarchicKeys.nodeMapKey, hNodeMap);
            }
            graph.disposeNodeMap(rootMap);

            // The bounding box is read while the roots are still hidden, so it covers only the
            // child's result.
            final Rectangle bbox = graph.getBoundingBox();
            editor.unhideAll();

            // find lowest and top-most bound
            double y, h;
            y = bbox.y;
            h = bbox.y + bbox.height;
            // Each root's insets can only widen the box; for example, box y 0 and height 100 with
            // top 20 and bottom 5 give y -20 and bottom 105. Without an insets provider, a fixed
            // 10 is added on each side.
            if (insetsMap != null) {
                // respect the insets of the roots
                for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
                    Node root = nc.node();
                    Insets insets = Insets.of(insetsMap.get(root));
                    if (abort) {
                        return;
                    }

                    if (insets != null) {
                        y = Math.min(bbox.y - insets.top, y);
                        h = Math.max(bbox.y + bbox.height + insets.bottom, h);
                    }
                }
            } else {
                y -= 10.0D;
                h += 10.0D;
            }
            // From here on, h holds a height rather than a bottom coordinate: 125 in the example
            // above.
            h = h - y;

            // apply size overrides if specified
            if (minimumSizeMap != null) {
                for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
                    Object obj = minimumSizeMap.get(nc.node());
                    final boolean ok = obj instanceof NodeSize;
                    if (ok) {
                        double minh = ((NodeSize) obj).getHeight();
                        if (h < minh) {
                            h = minh;
                        }
                    }
                }
            }

            // determine initial x-position
            double aggregateWidth = Double.NaN;
            double mirrorLeft = -Double.MAX_VALUE;
            boolean needPlacement = false;
            // If no root received a node, placement of unindexed roots starts after the dummy
            // descriptor's center weight plus right weight.
            if (assignedRoots.isEmpty()) {
                needPlacement = true;
                aggregateWidth = mirrorLeft = dummyDesc.getCenterWeight()
                                + dummyDesc.getRightWeight();
            }

            MutableBounds areaBounds;
            SortKey rootDesc;
            Node root = null;
            Object preDesc = null;
            for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
                root = nc.node();
                rootDesc = (SortKey) descriptorMap.get(root);
                areaBounds = graph.getNodeLayout(root);
                // A non-negative descriptor index marks a root that is placed from its descriptor.
                if (rootDesc.getIndex() >= 0) {
                    double ox = 0.0D;
                    double oy = 0.0D;
                    if (rootDesc instanceof MarginedDescriptor) {
                        MarginedDescriptor mDesc = (MarginedDescriptor) rootDesc;
                        // Every root descriptor is a MarginedDescriptor, so ox is the shift from
                        // folded roots and oy is the spacing plus any folded widths on the right.
                        ox = rootDesc.getUpperBound() - mDesc.offsetX;
                        oy = rootDesc.getLeftWeight() - mDesc.offsetY;
                    }
                    // Example: right weight 200, ox 60 and oy 10 give a width of 130, placed at
                    // the center weight plus 60.
                    areaBounds.setSize(rootDesc.getRightWeight() - (ox + oy), h);
                    areaBounds.setLocation(rootDesc.getCenterWeight() + ox, y);

                    aggregateWidth = areaBounds.getX() + areaBounds.getWidth();
                    // mirrorLeft tracks the rightmost edge of the roots placed from descriptors.
                    mirrorLeft = Math.max(aggregateWidth, mirrorLeft);

                    // align the roots before the one just positioned to its left
                    if (!needPlacement && mirrored) {
                        NodeCursor pIter = roots.nodes();
                        while (pIter.ok()) {
                            // Moves the cursor to the current root, then steps back to its
                            // predecessor.
                            preDesc = pIter.current();
                            if (preDesc == root) {
                                break;
                            }
                            pIter.next();
                        }
                        pIter.prev();
                        double left = areaBounds.getX();
                        while (pIter.ok()) {
                            final MutableBounds preBounds = graph.getNodeLayout(pIter.node());
                            preBounds.setSize(preBounds.getWidth(), h);
                            preBounds.setLocation(left - preBounds.getWidth() - spacing, y);
                            left -= preBounds.getWidth() + spacing;
                            pIter.prev();
                        }
                    }
                    // After the first indexed root, unindexed roots in mirrored mode are appended
                    // to the right instead.
                    needPlacement = true;
                } else if (needPlacement && mirrored) {
                    areaBounds.setSize(areaBounds.getWidth(), h);
                    // Each such root starts one spacing after the previous one's right edge.
                    areaBounds.setLocation(aggregateWidth + spacing, y);
                    aggregateWidth = areaBounds.getX() + areaBounds.getWidth();
                }
            }
            // Mirrored mode ends here; the loop below serves only the plain mode.
            if (mirrored) {
                return;
            }

            // place the roots without a valid index to the right
            // of all placed roots
            for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
                root = nc.node();
                preDesc = descriptorMap.get(root);
                // Each unindexed root keeps its width and is placed one spacing to the right of
                // the rightmost root placed so far.
                if (((SortKey) preDesc).getIndex() < 0) {
                    areaBounds = graph.getNodeLayout(root);
                    areaBounds.setSize(areaBounds.getWidth(), h);
                    areaBounds.setLocation(mirrorLeft + spacing, y);
                    mirrorLeft = areaBounds.getX() + areaBounds.getWidth();
                }
            }
            return;
        }
        // Reached when only roots existed, so no child layout has run.
        editor.unhideAll();

        //
        // place the roots in a row from left to right
        //
        if (mirrored) {
            roots.sort(comparator);
        }
        // Every root gets the tallest root's height; widths 40 and 60 with spacing 10 start at x 0
        // and 50, all at y 0.
        double maxy = 0.0D;
        for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
            maxy = Math.max(maxy, graph.getLayout(nc.node()).getHeight());
            if (abort) {
                return;
            }
        }

        double x = 0.0D;
        NodeCursor nc = roots.nodes();
        while (nc.ok()) {
            MutableBounds areaBounds = graph.getLayout(nc.node());
            areaBounds.setSize(areaBounds.getWidth(), maxy);
            areaBounds.setLocation(x, 0.0D);
            x += areaBounds.getWidth() + spacing;
            nc.next();
        }
    }

    /**
     * An object that wraps a <code>Node</code> and an integer which is
     * used as weight. Nodes with equal position are ordered by their
     * initial order.
     * @see java.lang.Comparable
     */
    private static class NodeOrder implements Comparable {

        private final LayoutGraph context;
        private final Node node;
        private int index;

        public NodeOrder(final LayoutGraph context, final Node node, 
                final int index) {
            this.context = context;
            this.node = node;
            this.index = index;
        }

        /**
         * A null-node order (the dummy descriptor's) sorts before any node-backed order and equals
         * itself or another null-node order. Node-backed orders compare horizontal centers with
         * ArraySorter2.compare and fall back to the index: x 0 width 20 gives center 10, against
         * center 7 for x 5 width 4.
         */
        public int compareTo(final Object obj) {
            NodeOrder other = (NodeOrder) obj;
            if (node == null) {
                return (obj != this) && (other.node != null)? -1: 0;
            }
            if (other.node == null) {
                return 1;
            }
            MutableBounds locHint = context.getLayout(node);
            MutableBounds locHint2 = context.getLayout(other.node);
            // compare the horizontal centers
            int o = ArraySorter2.compare(locHint.getX() + locHint.getWidth() * 0.5D, 
                    locHint2.getX() + locHint2.getWidth() * 0.5D);
            if (o != 0) { 
                return o;
            } else {
                return ArraySorter2.compare(index, other.index);
            }
        }
    }

    /**
     * A <code>SortKey</code> implementation that holds the initial offsets
     * of a root.
     * @see layout.routing.SortKey
     */
    private static class MarginedDescriptor extends SortKey {
        
        /**
         * These hold the upper bound and left weight as set from the insets, before spacing and
         * shifts; doLayout subtracts them to size the root.
         */
        double offsetX;
        double offsetY;

        private MarginedDescriptor(final Comparable key) {
            super(key);
        }
    }
}
