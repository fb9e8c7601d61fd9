package layout.routing;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.PortConstraintKeys;
import layout.hierarchic.EdgeCounter;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeMap;

/**
 * The layering of a drawing whose edge groups the {@link EdgeSegmentRouter} routes: the edges that
 * share a source group id (or a target group id) meet at a group node in a layer of its own next
 * to their common end, and run on from there as one segment. As a layerer it gives the layered
 * layouter these layers, group nodes included; {@link #finish()} then gives each grouped edge the
 * path along its segments and takes the group nodes out again.
 */
public class SegmentLayering implements EdgeCounter, NodeLayer, ElementResolver, GraphOperations {

    private final LayoutGraph graph;
    private final LayoutSettings settings;
    private final ArrayList chains = new ArrayList();
    private final HashMap chainOf = new HashMap();
    private final HashMap groupNodes = new HashMap();
    private final HashMap edgeInfos = new HashMap();
    private final ArrayList grouped = new ArrayList();
    private final DataMap sourceGroups;
    private final DataMap targetGroups;
    private final EdgeSegmentRouter router = new EdgeSegmentRouter();

    /**
     * Whether some edge of the graph carries a source or target group id (see
     * {@link PortConstraintKeys#SOURCE_GROUP_ID_KEY}).
     */
    public static boolean hasEdgeGroups(LayoutGraph graph) {
        DataMap s = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
        DataMap t = graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_ID_KEY);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (s != null && s.get(ec.edge()) != null || t != null && t.get(ec.edge()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Layers the graph with the given layerer (the edges it turns are turned back) and routes the
     * edge groups through group nodes in new layers; the grouped edges leave the graph until
     * {@link #finish()}.
     *
     * @param settings the spacings the segment bends keep
     */
    public SegmentLayering(LayoutGraph graph, EdgeCounter layerer, LayoutSettings settings) {
        this.graph = graph;
        this.settings = settings;
        sourceGroups = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
        targetGroups = graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_ID_KEY);
        NodeMap layers = graph.createNodeMap();
        EdgeList turned = new EdgeList();
        int count = layerer.assignLayers(graph, layers, turned);
        for (EdgeCursor ec = turned.edges(); ec.ok(); ec.next()) {
            graph.reverseEdge(ec.edge());
        }
        for (int i = 0; i < count; i++) {
            chains.add(new Chain());
        }
        Node[] nodes = graph.getNodeArray();
        for (int i = 0; i < nodes.length; i++) {
            getChain(layers.getInt(nodes[i])).addNode(nodes[i]);
        }
        graph.disposeNodeMap(layers);
        Edge[] edges = graph.getEdgeArray();
        router.routeEdges(graph, this, this, this, null, null);
        for (int i = 0; i < edges.length; i++) {
            if (edges[i].getGraph() == null) {
                grouped.add(edges[i]);
            }
        }
    }

    /** Writes the layers, group nodes included; no edge needs turning. */
    public int assignLayers(LayoutGraph graph, NodeMap layerAssignment, EdgeList reversedEdges) {
        for (int i = 0; i < chains.size(); i++) {
            for (ListCell c = getChain(i).getNodes().firstCell(); c != null; c = c.next()) {
                layerAssignment.setInt(c.value(), i);
            }
        }
        return chains.size();
    }

    /**
     * Gives the grouped edges their paths along their segments, removes the group nodes with the
     * segments and puts the grouped edges back into the graph.
     */
    public void finish() {
        router.adjustSegmentBends(graph, this, this, new HashSet());
        for (int i = 0; i < grouped.size(); i++) {
            Edge e = (Edge) grouped.get(i);
            if (e.getGraph() == null) {
                graph.reInsertEdge(e);
            }
        }
        router.smoothAllEdges(graph, this, new HashSet());
        router.reset(graph);
    }

    public int size() {
        return chains.size();
    }

    public NodeChain getChain(int i) {
        return (NodeChain) chains.get(i);
    }

    /** Inserts a new empty layer at the given index. */
    public NodeChain findChain(byte key, int index) {
        Chain chain = new Chain();
        chains.add(index, chain);
        return chain;
    }

    public void removeAt(int index) {
        chains.remove(index);
    }

    public NodeLayer copy() {
        throw new UnsupportedOperationException();
    }

    public NodeCursor getInfo(Node node) {
        return new Info((Chain) chainOf.get(node));
    }

    /** The source group id is the user data and the target group id the labels of an edge. */
    public LayoutContext getEdgeContext(Edge edge) {
        EdgeInfo info = (EdgeInfo) edgeInfos.get(edge);
        if (info == null) {
            info = new EdgeInfo(edge);
            edgeInfos.put(edge, info);
        }
        return info;
    }

    /** The group node of the given group id in the layer, made the first time it is asked for. */
    public Node lookupItem(NodeChain chain, Object item) {
        Map nodes = (Map) groupNodes.get(chain);
        if (nodes == null) {
            nodes = new HashMap();
            groupNodes.put(chain, nodes);
        }
        Node node = (Node) nodes.get(item);
        if (node == null) {
            node = graph.createNode();
            graph.setSize(node, 1, 1);
            chain.addNode(node);
            nodes.put(item, node);
        }
        return node;
    }

    /** A segment between two group nodes for the grouped edge. */
    public Edge splitNodes(Node fromNode, Node toNode, Edge edge) {
        return connectNodes(fromNode, toNode, edge, false, false);
    }

    /** A segment from fromNode to toNode for the grouped edge. */
    public Edge connectNodes(Node fromNode, Node toNode, Edge edge, boolean isRow, boolean rightToLeft) {
        return graph.createEdge(fromNode, toNode);
    }

    public NodeChain createSlot(boolean isRow, int index) { throw new UnsupportedOperationException(); }
    public NodeChain findSlot(boolean isRow, int index) { throw new UnsupportedOperationException(); }
    public void assignSlot(NodeChain chain, boolean isRow) { throw new UnsupportedOperationException(); }
    public EdgeList getEdgeData(Edge edge) { throw new UnsupportedOperationException(); }
    public void clearEdgeData(Edge edge) { throw new UnsupportedOperationException(); }
    public void addNode(Node newNode) { throw new UnsupportedOperationException(); }
    public void removeNode(Node node) { throw new UnsupportedOperationException(); }
    public Node getNodeGroup(Edge edge, boolean isRow) { throw new UnsupportedOperationException(); }
    public Node getNodeGroupWith(Edge edge, boolean isRow, SortKey sortKey) { throw new UnsupportedOperationException(); }
    public Edge getOwnerOf(Node node) { throw new UnsupportedOperationException(); }
    public Node insertNode(NodeChain chain, Node anchor, Edge edge) { throw new UnsupportedOperationException(); }
    public Node insertNodeWith(NodeChain chain, Node anchor, Edge edge, SortKey sortKey) { throw new UnsupportedOperationException(); }
    public void deleteNode(Node node) { throw new UnsupportedOperationException(); }
    public Node findNodeAt(NodeChain chain, Edge edge) { throw new UnsupportedOperationException(); }
    public Node findNodeAtWith(NodeChain chain, Edge edge, SortKey sortKey) { throw new UnsupportedOperationException(); }
    public Node collectNodesIn(NodeChain chain, Rectangle2D.Double bounds, Edge[] edges) { throw new UnsupportedOperationException(); }
    public void normalizeNode(Node node) { throw new UnsupportedOperationException(); }
    public Edge linkNodes(Node fromNode, Node toNode, Edge edge, boolean isRow, boolean rightToLeft) { throw new UnsupportedOperationException(); }
    public Edge mergeNodes(Node fromNode, Node toNode, Edge edge) { throw new UnsupportedOperationException(); }
    public Edge replaceNode(NodeChain chain, Edge edge, Node newNode) { throw new UnsupportedOperationException(); }
    public Edge getParentNode(Edge edge) { throw new UnsupportedOperationException(); }
    public Node resolveNode(NodeChain chain, Edge edge) { throw new UnsupportedOperationException(); }
    public Edge getRootNode(Node node) { throw new UnsupportedOperationException(); }
    public NodeCursor getNodeInfo(Node node) { throw new UnsupportedOperationException(); }
    public NodeCursor getEdgeInfo(Node node1, Node node2, Edge edge) { throw new UnsupportedOperationException(); }
    public NodeCursor getInfoFor(Node node, Edge edge) { throw new UnsupportedOperationException(); }
    public NodeCursor getInfoForWith(Node node, Edge edge, SortKey sortKey) { throw new UnsupportedOperationException(); }
    public NodeCursor getInfoByKey(Node node, Object key, boolean inferRoot) { throw new UnsupportedOperationException(); }
    public Node moveNode(Node node, NodeChain chain, byte mode) { throw new UnsupportedOperationException(); }
    public Node createNode() { throw new UnsupportedOperationException(); }
    public Edge createEdge(Node source, Node target) { throw new UnsupportedOperationException(); }
    public LayoutContext getEdgeLabel(Edge edge) { throw new UnsupportedOperationException(); }
    public LayoutContext getEdgeBend(Edge edge) { throw new UnsupportedOperationException(); }
    public LayoutContext getEdgeBendInfo(Edge edge) { throw new UnsupportedOperationException(); }
    public void resetEdge(Edge edge) { throw new UnsupportedOperationException(); }
    public LayoutContext setPortConstraint(Edge edge, boolean atSource, ArrowEnd arrowEnd) { throw new UnsupportedOperationException(); }
    public LayoutContext getEdgeValue(Edge edge, Object key, Object value) { throw new UnsupportedOperationException(); }
    public Edge findCommonNode(Node fromNode, Node toNode) { throw new UnsupportedOperationException(); }
    public Node getNodeAux(Node node, Object key, NodeChain chain, Edge edge) { throw new UnsupportedOperationException(); }
    public Node createProxyNode(Node group, LayoutNode groupData, NodeChain chain, Edge edge) { throw new UnsupportedOperationException(); }

    /** A layer: its nodes in order; its index is its place among the layers. */
    private final class Chain extends LayerChain {
        Chain() {
            super(-1);
        }

        public void addNode(Node node) {
            super.addNode(node);
            chainOf.put(node, this);
        }

        public void removeNode(Node node) {
            super.removeNode(node);
            chainOf.remove(node);
        }

        public int getIndex() {
            return chains.indexOf(this);
        }
    }

    /** The information of a node: the layer it is in. */
    private static final class Info extends PlainNodeCursor {
        private final Chain chain;

        Info(Chain chain) {
            this.chain = chain;
        }

        public int getLayer() {
            return chain.getIndex();
        }
    }

    /** The information of an edge: its group ids and the layout settings. */
    private final class EdgeInfo extends PlainLayoutContext {
        private final Edge edge;

        EdgeInfo(Edge edge) {
            this.edge = edge;
        }

        public Edge getOriginalEdge() {
            return edge;
        }

        public Object getUserData() {
            return sourceGroups != null ? sourceGroups.get(edge) : null;
        }

        public Object getLabels() {
            return targetGroups != null ? targetGroups.get(edge) : null;
        }

        public LayoutSettings getLayoutState() {
            return settings;
        }

        public Object getSourceGroupId() {
            return getUserData();
        }

        public Object getTargetGroupId() {
            return getLabels();
        }
    }
}
