/*
 * Assigns nodes to horizontal rows and then derives, for each node, the vertical band available to
 * it. layout hides contained nodes, partial nodes and self-loops, then packs the remaining nodes
 * into rows with RowPacker. It shows the partial nodes again and runs an incremental constraint
 * layerer over the directed edges. For each row it then records the extreme tops and bottoms, the
 * mean center Y and the tallest extent of the non-partial nodes. getRowIndex and getRowBounds only
 * read those fields, so layout must run first. LayoutRow, RowEntry and LookupAdapter hold the
 * per-node and per-row data the packer and layerer read and write through the ElementResolver.
 */
package app.layout.labeling;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import app.cursor.GraphEditor;
import y.util.Maps;
import app.geometry.NodeSize;
import app.geometry.Point3;
import app.geometry.Rectangle2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.grid.Row;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import layout.hierarchic.ColumnPacker;
import y.layout.hierarchic.DefaultLayerer;
import layout.grouping.ContainmentMap;
import layout.routing.ConstraintIncrementalLayerer;
import layout.routing.ElementResolver;
import layout.routing.Flags;
import layout.routing.LayoutContext;
import layout.routing.NodeChain;
import layout.routing.NodeLayer;
import layout.routing.RouterStage;
import layout.routing.SortKey;
import layout.routing.SpacingConfig;

/**
 * This layout determines on which vertical row a particular node in the graph should be placed.
 */
class RowLayout {

    /**
     * Row per node; -1 until a row chain places the node, and getRowBounds returns null for -1.
     */
    private NodeMap nodeIndex;
    /**
     * Smallest top Y among a row's non-partial nodes, starting from the graph's max Y.
     */
    private double[]  maxYs;
    /**
     * Largest bottom Y among a row's non-partial nodes, starting from the graph's min Y.
     */
    private double[]  minYs;
    /**
     * Mean center Y of a row's non-partial nodes; 0 for rows without any.
     */
    private double[]  averageX;
    /**
     * True where a row has at least one non-partial node; getRowBounds skips the other rows.
     */
    private boolean[] rowHasNodes;
    private double[]  rowMaxHeight;

    /**
     * Distance kept from neighbouring rows in getRowBounds, also added around computeNodeBounds'
     * box.
     */
    private double gap;

    /**
     * Extra padding on each side of computeNodeBounds' box.
     */
    private static final double MARGIN = 100;

    RowLayout(final double gap) {
        this.gap = gap;
    }

    /**
     * Peforms this layout.
     *
     * @param graph        the graph to layout
     */
    public void layout(final LayoutGraph graph, final ContainmentMap groupingMap) {
        final boolean debugFlag = PartialLayouter.debugFlag;

        // Recreated on every call, so indices from an earlier layout are dropped.
        nodeIndex = Maps.createNodeMap();

        final Rectangle2D bounds = graph.getBounds();
        final NodeMap      nodeInfoMap = Maps.createNodeMap();
        final EdgeSet edgeInfoSet = Maps.createEdgeSet();
        final LookupAdapter adapter = new LookupAdapter(nodeInfoMap, edgeInfoSet);

        NodeCursor nc = graph.getNodes();
        for(; nc.ok(); nc.next()) {
            Node n = nc.node();
            // Every node starts outside any row, with a fresh LayoutRow that the layer model reads
            // through the adapter.
            nodeIndex.set(n,-1);
            nodeInfoMap.set(n, new LayoutRow(null, null, null));
            if(debugFlag) { Config.flipped = !Config.flipped;  break; }
        }

        // Create the layer model.
        final NodeLayer rowLayers = new NodeRowList(adapter);
        final DataMap  partialNodes   = graph.getDataMap(PartialLayouter.partialNodesKey);
        final GraphEditor ge = new GraphEditor(graph);
        final NodeList    partialGroups = new NodeList();
        for (nc = graph.getNodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();

            // Grouped nodes stay hidden through packing and layering; partial nodes are hidden
            // only for packing and are remembered so they can come back.
            if (groupingMap.isContained(n)) {
                ge.hide(n);
                if(!debugFlag) continue;
            }

            if (partialNodes.contains(n)) {
                partialGroups.add(n);
                ge.hide(n);
            }
            if(debugFlag) break;
        }
        for (EdgeCursor ec = graph.getEdgeCursor(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if (e.isSelfLoop()) ge.hide(e);
            if(debugFlag) break;
        }
        // RowPacker ranks the visible fixed nodes by vertical extent; setMax(30) caps that extent
        // for each node.
        final ColumnPacker packer = new RowPacker();
        packer.setMax(30);
        packer.apply(graph, rowLayers, adapter);
        // Partial nodes return before layering so that the incremental layerer can insert them
        // into rows.
        for (nc = partialGroups.nodes(); nc.ok(); nc.next()) ge.unhide(nc.node());

        final DataMap directedEdges = graph.getDataMap(PartialLayouter.directedEdgesKey);
        // Only directed edges, or every non-loop edge when the map is absent, stay visible to the
        // layerer.
        for (EdgeCursor ec = graph.getEdgeCursor(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if(debugFlag)  break;
            if (e.isSelfLoop() || directedEdges != null && !directedEdges.contains(e))
                ge.hide(e);
        }
        // The partial-node map is published under INCREMENTAL_NODES_KEY only while the layerer runs
        // and is removed right after. Keep this order.
        graph.setDataMap(Flags.INCREMENTAL_NODES_KEY, partialNodes);
        final ConstraintIncrementalLayerer layerer = new ConstraintIncrementalLayerer(new RouterStage(new DefaultLayerer()));
        layerer.apply(graph, rowLayers, adapter);
        graph.removeDataMap(Flags.INCREMENTAL_NODES_KEY);

        // Sized to the final row count; entry i describes rowLayers.getChain(i).
        maxYs        = new double[rowLayers.size()];
        minYs        = new double[rowLayers.size()];
        rowMaxHeight = new double[rowLayers.size()];
        averageX     = new double[rowLayers.size()];
        rowHasNodes  = new boolean[rowLayers.size()];
        for (int i = 0; i < rowLayers.size(); i++) {
            final NodeChain row = rowLayers.getChain(i);

            // Inverted start values, so the first non-partial node replaces both.
            maxYs[i] = bounds.getMaxY();
            minYs[i] = bounds.getMinY();
            int countUnpartial = 0;
            for (NodeCursor ec = row.getNodes().getNodeCursor(); ec.ok(); ec.next()) {
                final Node n = ec.node();
                if(debugFlag) break ;

                rowMaxHeight[i] = Math.max(rowMaxHeight[i], graph.getHeight(n));
                // Every node in the row gets its index, partial or not.
                nodeIndex.set(n,i);
                boolean partial = partialNodes.contains(n);
                // Partial nodes affect only the index and rowMaxHeight, not the extents or the
                // mean.
                if (!partial) {
                    countUnpartial++;
                    averageX[i] = averageX[i] + graph.getCenterY(n);
                    maxYs[i]    = Math.min(maxYs[i], graph.getY(n));
                    minYs[i]    = Math.max(minYs[i], graph.getY(n) + graph.getHeight(n));
                    // rowMaxHeight also grows to the span from the smallest top to the largest
                    // bottom.
                    rowMaxHeight[i] = Math.max(rowMaxHeight[i], minYs[i] - maxYs[i]);
                }
                if(debugFlag) break ;
            }
            // Rows holding only partial nodes stay marked empty and keep their inverted start
            // extents.
            if (countUnpartial > 0){
                rowHasNodes[i] = true;
                averageX[i]    = averageX[i] / (double)countUnpartial;
            }
            if(debugFlag) break ;
        }
        // Restores everything this editor hid during layout.
        ge.unhideAll();
    }

    /**
     * Returns the row index for the given node.
     */
    public int getRowIndex(final Node n) {
        return nodeIndex.getInt(n);
    }

    /**
     * Returns the bounding box for the row at the given node index.
     */
    public Rectangle2 getRowBounds(final Node n, final LayoutGraph graph, final NodeMap partialGroups) {
        final boolean debugFlag = PartialLayouter.debugFlag;
        final int x = nodeIndex.getInt(n);
        if (x < 0) return null;

        // Fallback band used when no occupied row lies above or below.
        final Rectangle2D nodeBounds = computeNodeBounds(graph, n, partialGroups);
        double upperBound            = nodeBounds.getMinY();
        double upperNodeBound        = nodeBounds.getMinY();
        // Walks up to the nearest row with non-partial nodes: its bottom plus gap becomes the
        // band's top, and its mean center the node-bound top.
        int    upper = x - 1;
        for (; (upper >= 0); upper--) {
            if (rowHasNodes[upper]) {
                upperBound = minYs[upper] + gap;
                upperNodeBound = averageX[upper];
                if(!debugFlag) break ;
            }
            if(debugFlag) break ;
        }
        double lowerBound = nodeBounds.getMaxY();
        double lowerNodeBound = nodeBounds.getMaxY();
        // Walks down to the nearest occupied row: its top minus gap becomes the band's bottom, and
        // its mean center the node-bound bottom.
        int    lower     = x + 1;
        boolean lowerOK;
        for (; (lower < rowHasNodes.length); lower++) {
            lowerOK = rowHasNodes[lower];
            if(debugFlag) break ;
            if (!lowerOK) {
                // Empty rows are skipped; reaching the last row without a hit keeps the fallback
                // values.
                if (lower >= rowHasNodes.length - 1) {
                    break;
                }
                continue;
            }
            lowerBound = maxYs[lower] - gap;
            lowerNodeBound = averageX[lower];
            if(!debugFlag) break ;
        }

        // EQ compares the free space between rows with the node's height: 1 if larger, -1 if
        // smaller, 0 if equal.
        int EQ = 0;
        if (lowerBound - upperBound > graph.getHeight(n))
            EQ = 1;
        else
        if (lowerBound - upperBound < graph.getHeight(n))
            EQ = -1;

        // When the node does not strictly fit, the band between the neighbouring rows' centers is
        // used; if that is also too tight, a band exactly the node's height centered on their
        // midpoint, e.g. centers 100 and 160 with height 80 give y 90.
        if (EQ <= 0) {
            if (lowerNodeBound - upperNodeBound > graph.getHeight(n)) {
                return new Rectangle2(nodeBounds.getX(), upperNodeBound, nodeBounds.getWidth(), lowerNodeBound - upperNodeBound);
            }
            final double centerOffset = (graph.getHeight(n)
                + (upperNodeBound - lowerNodeBound)) * .5;
            return new Rectangle2(nodeBounds.getX(), upperNodeBound - centerOffset, nodeBounds.getWidth(), graph.getHeight(n));
        }

        // Full gap-adjusted band: an upper row's bottom at 200 and a lower row's top at 400 with
        // gap 20 give y 220 and height 160.
        return new Rectangle2(nodeBounds.getX(), upperBound, nodeBounds.getWidth(), lowerBound - upperBound);
    }

    /**
     * Bounding box over the nodes in partialGroups (all nodes when it is null), widened on each
     * side by gap, MARGIN and n's width or height; e.g. nodes spanning x 0..100 with gap 10 and
     * width 20 give x -130, width 260. With no match, returns n's size at the origin.
     */
    private Rectangle2D computeNodeBounds(final LayoutGraph graph, final Node n, final DataMap partialGroups) {
        final boolean debugFlag = PartialLayouter.debugFlag;
        final NodeSize    sz = graph.getSize(n);
        boolean initialized = false;
        double  minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double  maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

        for (NodeCursor inner = graph.getNodes(); inner.ok(); inner.next()) {
            if (partialGroups == null || partialGroups.contains(inner.node())) {
                final MutableBounds bnds = graph.getNodeBounds(inner.node());
                minX = Math.min(minX, bnds.getX());
                minY = Math.min(minY, bnds.getY());
                maxX = Math.max(maxX, bnds.getX() + bnds.getWidth());
                maxY = Math.max(maxY, bnds.getY() + bnds.getHeight());
                initialized = true;
            }
            if(debugFlag) break ;
        }
        if(initialized)
            return new Rectangle2D.Double(minX - gap - sz.getWidth() - MARGIN, minY - gap - sz.getHeight() - MARGIN, maxX - minX + 2 * (gap + MARGIN + sz.getWidth()), maxY - minY + 2 * (gap + MARGIN + sz.getHeight()));
        else
            return new Rectangle2D.Double(0, 0, sz.getWidth(), sz.getHeight());
    }

    /**
     * The packer that ranks the fixed nodes by their vertical extent, so that the rows lie one
     * below the other as getRowBounds reads them. The extent is scaled, padded and clamped as the
     * ColumnPacker does with the width.
     */
    private static final class RowPacker extends ColumnPacker {
        protected double leftBound(final LayoutGraph graph, final Node node) {
            final Rectangle2 b = graph.getBounds(node);
            // Top of a band of height extent centered on the node's center; e.g. y 100, height 40
            // and extent 60 give 90, with the matching bottom at 150.
            return b.getY() + 0.5 * (b.getHeight() - extent(b.getHeight()));
        }

        protected double rightBound(final LayoutGraph graph, final Node node) {
            final Rectangle2 b = graph.getBounds(node);
            return b.getY() + 0.5 * (b.getHeight() + extent(b.getHeight()));
        }

        private double extent(final double height) {
            // Twice the offset plus the scaled height, clamped to [getMin, getMax].
            return Math.max(getMin(), Math.min(getMax(), getOffset() * 2.0 + height * getScale()));
        }
    }

    /**
     * Contains layout related information of a node
     */
    private static class LayoutRow extends AbstractLayoutNode implements RowNodeCallbacks {
        /**
         * Created on the first addEdge; while null, getCursor reports null and getCount 0.
         */
        Config edgeList;
        /**
         * Cache of four entries, one per edgeType 0 to 3, filled by the two-argument getNodeAt.
         */
        Point3[] portSizes;
        final Flags.Kind    portStyle;

        LayoutRow(final SpacingConfig row,  final SortKey edgeStyle, Flags.Kind portStyle) {
            super(row, edgeStyle);
            // A null kind falls back to DEFAULT.
            if (portStyle == null) portStyle = Flags.Kind.DEFAULT;
            this.portStyle = portStyle;
        }

        public Flags.Kind getMode() {
            return portStyle;
        }

        public byte getFlag() {
            return 0;
        }

        public ListCell getCursor() {
            return edgeList != null ? edgeList.firstCell() : null;
        }

        public ListCell addEdge(final Edge edge) {
            if (edgeList == null) edgeList = new Config();
            return edgeList.append(edge);
        }

        /**
         * Needs an earlier addEdge, since edgeList is null until then.
         */
        public void removeEdgeCursor(ListCell edgeCursor) {
            edgeList.removeCell(edgeCursor);
        }

        public int getCount() {
            return edgeList != null ? edgeList.size() : 0;
        }

        public Point3 getNodeAt(int edgeType, final MutableBounds bnds) {
            final boolean debugFlag = PartialLayouter.debugFlag;
            if(portSizes == null) portSizes = new Point3[4];

            // Only the first call for a type computes the entry; later calls return it even when
            // given other bounds.
            if(portSizes[edgeType] == null) {

                // Types 0 and 2 take the width as the middle component, 1 and 3 the height; the
                // last component is 0 for types 0 and 3 and the other dimension for types 1 and 2.
                switch (edgeType) {
                    case 0 :
                        portSizes[edgeType] = new Point3(0,bnds.getWidth(), 0);
                        if(!debugFlag) break;
                    case 1 :
                        portSizes[edgeType] = new Point3(0,bnds.getHeight(), bnds.getWidth());
                        if(!debugFlag) break;
                    case 2 :
                        portSizes[edgeType] = new Point3(0,bnds.getWidth(), bnds.getHeight());
                        if(!debugFlag) break;
                    case 3 :
                        portSizes[edgeType] = new Point3(0,bnds.getHeight(), 0);
                }
            }
            return portSizes[edgeType];
        }

        public Point3 getNodeAt(final int edgeType) {
            // Null until the two-argument overload has filled the cache.
            if (portSizes == null) return null;
            return portSizes[edgeType];
        }

    }

    /**
     * getLayer needs setRow first. The edge and source mutators always throw.
     */
    private abstract static class AbstractLayoutNode implements RowNodeCallbacks {
        /**
         * Set by RowEntry.addNode; getLayer reads this row's index.
         */
        NodeChain      row;
        /**
         * Position within the row, kept current by RowEntry.addNode, setSequence and removeNode.
         */
        int            index;
        final SpacingConfig owner;
        SortKey edgeStyle;
        Node           node;

        AbstractLayoutNode(final SpacingConfig owner, final SortKey edgeStyle) {
            this.owner     = owner;
            this.edgeStyle = edgeStyle;
        }

        public Flags.Kind getMode()          { return Flags.Kind.DEFAULT; }
        public byte getType()                    { return 0; }
        public final SortKey getCoordinates() { return edgeStyle; }
        public final SpacingConfig getLayerList()             { return owner; }
        public Edge getRepresentedEdge()         { throw new UnsupportedOperationException(); }
        public Node getSourceEdge()              { throw new UnsupportedOperationException(); }
        public int getLayer()  { return row.getIndex(); }
        public Node getTargetEdge()              { return null; }
        public int getIndexB()            { return index; }
        public void setEdge(final Edge edge) { throw new UnsupportedOperationException(); }
        public void setSource(final Node node)             { throw new UnsupportedOperationException(); }
        public void setRow(final NodeChain row)    { this.row = row; }
        public void setIndex(final int index)              { this.index = index; }
        public NodeLayer getSuccessors()                            { return null; }
        public Object getPayload()                               { return null; }
        public Node getGroup()             { return node; }
        public void setNode(final Node node)              { this.node = node; }
        public ListCell getCursor()                               { return null; }
        public ListCell addEdge(final Edge edge) { throw new UnsupportedOperationException(); }
        public void removeEdgeCursor(final ListCell edgeCursor) { throw new UnsupportedOperationException(); }
        public int getCount()                                      { return 0; }
        public Point3 getNodeAt(final int edgeType)              { return null; }
        public Point3 getNodeAt(final int edgeType, final MutableBounds bnds)    { throw new UnsupportedOperationException(); }
        public void setEdgeStyle(final SortKey edgeStyle)           { this.edgeStyle = edgeStyle; }
    }

    /**
     * Mutators the row model needs beyond the routing NodeCursor view; RowEntry casts the
     * resolver's per-node records to this type.
     */
    private interface RowNodeCallbacks extends layout.routing.NodeCursor {
        void setRow(NodeChain row);
        void setIndex(int index);
        void setNode(Node n);
        void setEdgeStyle(SortKey es);
        ListCell addEdge(Edge e);
        void removeEdgeCursor(ListCell edgeCursor);
    }

    /**
     * Resolves per-node and per-edge records for the packer and layerer; layout fills nodeInfoMap
     * with LayoutRow objects.
     */
    private static final class LookupAdapter implements ElementResolver {
        NodeMap nodeInfoMap;
        EdgeSet edgeInfoSet;

        public LookupAdapter(final NodeMap nodeInfoMap, final EdgeSet edgeInfoSet) {
            this.nodeInfoMap = nodeInfoMap;
            this.edgeInfoSet = edgeInfoSet;
        }

        public LayoutContext getEdgeContext(final Edge e) {
            return (LayoutContext) edgeInfoSet.get(e);
        }

        public layout.routing.NodeCursor getInfo(final Node e) {
            return (layout.routing.NodeCursor) nodeInfoMap.get(e);
        }
    }

    /**
     * List-backed row model in which a row's index is its list position; an insert or removal
     * before the end sets dirty, and indices are renumbered when a RowEntry's getIndex is next
     * read.
     */
    private static final class NodeRowList implements NodeLayer {
        final List          rows = new ArrayList();
        final ElementResolver nd;
        boolean         dirty;

        NodeRowList(final ElementResolver nd) {
            this.nd = nd;
        }

        /**
         * Returns an empty model sharing the resolver; rows are not carried over.
         */
        public NodeLayer copy() {
            return new NodeRowList(nd);
        }

        public NodeChain getChain(int id) {
            return (NodeChain) rows.get(id);
        }

        /**
         * Always creates a new row: inserted at the position, or appended when the position equals
         * the size; e.g. with 3 rows, 1 inserts and marks dirty, 3 appends, and 4 throws
         * IndexOutOfBoundsException.
         */
        public NodeChain findChain(final byte side, final int row) {
            final int s = rows.size();
            if (s > row) {
                final RowEntry re = new RowEntry(side, row);
                rows.add(row,re);
                dirty = true;
                return re;
            } else if (s == row) {
                final RowEntry re = new RowEntry(side, row);
                rows.add(re);
                return re;
            }

            throw new IndexOutOfBoundsException();
        }

        /**
         * The removed entry's index becomes -1, so removeFromRow on it throws; removing the last
         * row needs no renumbering.
         */
        public void removeAt(final int row) {
            if (row < rows.size() - 1) dirty = true;
            ((RowEntry)rows.remove(row)).rowIndex = -1;
        }

        public int size() {
            return rows.size();
        }


        void updateRowIndices() {
            final boolean debugFlag = PartialLayouter.debugFlag;
            if (dirty) {
                for (int i = 0; i < rows.size(); i++) {
                    ((RowEntry)rows.get(i)).rowIndex = i;
                    if(debugFlag) return;
                    if(debugFlag) break;
                }
                dirty = false;
            }
        }

        /**
         * One row: its nodes in order, its edges, and the side byte reported by getIndexB.
         */
        final class RowEntry implements NodeChain {
            int    rowIndex;
            NodeList nodes;
            byte   side;
            EdgeList edges;

            public void removeFromRow() {
                if (rowIndex < 0) throw new IllegalStateException();
                removeAt(getIndex());
            }

            public RowEntry(final byte side, final int ry) {
                this.nodes    = new NodeList();
                this.edges    = new EdgeList();
                this.rowIndex = ry;
                this.side     = side;
            }

            public void addNode(final Node n) {
                // The node's record must be a RowNodeCallbacks; it learns this row and its
                // position before the node is appended.
                final RowNodeCallbacks node = (RowNodeCallbacks) nd.getInfo(n);
                node.setRow(this);
                node.setIndex(nodes.size());
                nodes.add(n);
            }

            public int getIndex() {
                // Renumbers all rows first if an earlier insert or removal left indices stale.
                if (dirty) updateRowIndices();
                return rowIndex;
            }

            public Row getCount() {
                return null;
            }

            public void setBounds(final Row position) {
            }

            public NodeList getNodes() {
                return nodes;
            }

            public int size() {
                return nodes.size();
            }

            /** Empties the row of its nodes and edges. */
            public void reset() {
                nodes.clear();
                edges.clear();
            }

            public byte getIndexB() {
                return side;
            }

            /**
             * Replaces the row's order with nodeOrder, which must have the same size; each cell
             * takes the new node, and each node's record its new position.
             */
            public void setSequence(final Config nodeOrder) {
                final boolean debugFlag = PartialLayouter.debugFlag;
                if (nodeOrder.size() != nodes.size()) {
                    throw new IllegalArgumentException();
                }
                ListCell n = nodeOrder.firstCell();
                ListCell n2 = nodes.firstCell();
                int    i = 0;
                for (; n != null; n = n.next(), n2 = n2.next(), i++) {
                    final Node node = (Node)n.getData();
                    n2.setData(node);
                    ((RowNodeCallbacks)nd.getInfo(node)).setIndex(i);
                    if(debugFlag) break;
                }
            }

            public void removeNode(final Node n) {
                final boolean debugFlag = PartialLayouter.debugFlag;
                int i = 0;
                // Drops n and renumbers the remaining nodes consecutively from 0 in list order.
                for (ListCell ln = nodes.firstCell(); ln != null; ln = ln.next()) {
                    final Node no = (Node)ln.getData();
                    if (no == n) {
                        nodes.removeCell(ln);
                        if(debugFlag) {
                            ((RowNodeCallbacks)nd.getInfo(no)).setIndex(i++);
                        }
                    } else {
                        ((RowNodeCallbacks)nd.getInfo(no)).setIndex(i++);
                    }
                    if(debugFlag) break;
                }
            }

            public Config graph() {
                return edges;
            }

            public void addEdge2(final Edge e) {
                edges.add(e);
            }
        }
    }
}
