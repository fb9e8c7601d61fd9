package layout.routing;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

import app.layout.ArrowEnd;
import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeList;
import y.graph.ListCell;
import y.graph.Node;
import y.util.DataProviders;

/**
 * A proper layering of a layered layout as a graph of its own, on which the phases of this
 * package run: every node of the drawing and every slot of a long edge is a node of one layer,
 * every edge joins two adjacent layers and points down, and the edges within one layer are kept
 * at their nodes out of the graph. It gives the layers as chains and the node and edge
 * information that the phases read. Of the graph operations it does the ones that the crossing
 * minimizer and the port spreading use; the others are not supported.
 * <p>
 * A node has flag 0 for a node of the drawing and flag 1 for a slot, whose {@link
 * NodeCursor#getNode()} is the route of the edge it stands for (see {@link #addRoute}).
 */
public class ProperLayering implements NodeLayer, ElementResolver, GraphOperations {

    private final GraphMappings graph = new GraphMappings();
    private final ArrayList chains = new ArrayList();
    private final HashMap infos = new HashMap();
    private final HashMap edgeInfos = new HashMap();
    private final HierarchicEdgeRouter router;

    /** Creates the given number of empty layers. */
    public ProperLayering(int layerCount) {
        for (int i = 0; i < layerCount; i++) {
            chains.add(new LayerChain(i));
        }
        router = new HierarchicEdgeRouter(graph, this, null);
        graph.addDataProvider(Flags.ROUTER_KEY, DataProviders.constant(router));
        // no sequence constraint support unless keepSequence hands it the drawing's constraints
        graph.addDataProvider(Flags.GROUPING_KEY, DataProviders.constant(null));
    }

    /** The layered graph. */
    public LayoutGraph getGraph() {
        return graph;
    }

    /**
     * Adds a node with the given box at the end of a layer; a slot (flag 1) is a node of the
     * layering only.
     */
    public Node addNode(int layer, boolean slot, double x, double y, double width, double height) {
        Node v = graph.createNode();
        graph.setSize(v, width, height);
        graph.setLocation(v, x, y);
        Info info = (Info) getInfo(v);
        info.flag = (byte) (slot ? 1 : 0);
        info.layer = layer;
        getChain(layer).addNode(v);
        return v;
    }

    /** Adds an edge from a node to a node of the next layer. */
    public Edge addEdge(Node top, Node bottom) {
        return graph.createEdge(top, bottom);
    }

    /** Keeps an edge between two nodes of one layer at both of its nodes. */
    public Edge addSameLayerEdge(Node source, Node target) {
        Edge e = graph.createEdge(source, target);
        graph.removeEdge(e);
        ((Info) getInfo(source)).sameLayer.add(e);
        ((Info) getInfo(target)).sameLayer.add(e);
        return e;
    }

    /**
     * Adds the route of a long edge from its upper to its lower end, with the given points, and
     * makes it the edge the given slots stand for. The route joins layers that are not adjacent:
     * add routes only for the coordinate assignment, after the crossing minimization.
     */
    public void addRoute(Node top, Node bottom, Config points, Node[] slots) {
        Edge route = graph.createEdge(top, bottom);
        graph.setEdgePoints(route, points);
        for (int i = 0; i < slots.length; i++) {
            ((Info) getInfo(slots[i])).edge = route;
        }
    }

    /**
     * Has the crossing minimizer keep the sequence constraints of the memento registered on the
     * drawing's graph under {@link SequenceMemento#MEMENTO_KEY}, through a {@link FlowStrategy};
     * nodeOf gives, for each node of this layering that stands for a node of the drawing, that node.
     */
    public void keepSequence(y.graph.Graph drawing, java.util.Map nodeOf) {
        y.graph.DataMap memento = drawing.getDataProvider(SequenceMemento.MEMENTO_KEY);
        if (memento != null) {
            graph.addDataProvider(SequenceMemento.MEMENTO_KEY, memento);
            graph.addDataProvider(app.layout.LayouterKeys.NODE_ID_KEY, DataProviders.fromMap(nodeOf));
            graph.addDataProvider(Flags.GROUPING_KEY, DataProviders.constant(new FlowStrategy(false)));
        }
    }

    /**
     * Orders the nodes of each layer for few crossings with {@link CrossingMinimizer}, with at
     * most the given number of restarts.
     */
    public void minimizeCrossings(int rounds) {
        CrossingMinimizer minimizer = new CrossingMinimizer();
        minimizer.setIterationCount(rounds);
        minimizer.apply(graph, this, this, this);
    }

    /**
     * Spreads the ends of the edges along the sides of the nodes of the drawing (flag 0) with
     * {@link Layering}, in the order of the nodes at their other ends.
     */
    public void spreadPorts() {
        Layering ports = new Layering();
        ports.setContext(new SameLayerEdgeRouter(this, this));
        ports.setSpacingPolicy(new EdgeRouter((byte) 0));
        ports.run(graph, this, this, this);
    }

    /**
     * Places the slots at their layer's centre and at the x of their routes, and orders every
     * layer by x, with {@link LayerCoordinateAssigner}; the nodes of the drawing keep their boxes.
     */
    public void assignCoordinates() {
        new LayerCoordinateAssigner().apply(graph, this, this, this);
    }

    public int size() {
        return chains.size();
    }

    public NodeChain getChain(int i) {
        return (NodeChain) chains.get(i);
    }

    public NodeChain findChain(byte key, int param) {
        return param >= 0 && param < chains.size() ? getChain(param) : null;
    }

    public void removeAt(int param) {
        chains.remove(param);
    }

    public NodeLayer copy() {
        throw new UnsupportedOperationException();
    }

    public NodeCursor getInfo(Node node) {
        Info info = (Info) infos.get(node);
        if (info == null) {
            info = new Info();
            infos.put(node, info);
        }
        return info;
    }

    /** Every edge has information, also the ones the phases add. */
    public LayoutContext getEdgeContext(Edge edge) {
        EdgeInfo info = (EdgeInfo) edgeInfos.get(edge);
        if (info == null) {
            info = new EdgeInfo();
            edgeInfos.put(edge, info);
        }
        return info;
    }

    /** Adds an edge from fromNode to toNode that stands for the given edge. */
    public Edge connectNodes(Node fromNode, Node toNode, Edge edge, boolean isRow, boolean rightToLeft) {
        Edge e = graph.createEdge(fromNode, toNode);
        ((EdgeInfo) getEdgeContext(e)).original = edge;
        return e;
    }

    /** As {@link #connectNodes}: both edges at a same-layer dummy are made alike. */
    public Edge linkNodes(Node fromNode, Node toNode, Edge edge, boolean isRow, boolean rightToLeft) {
        return connectNodes(fromNode, toNode, edge, isRow, rightToLeft);
    }

    /** Gives the source end (isRow) or the target end of the edge the port constraint. */
    public LayoutContext setPortConstraint(Edge edge, boolean atSource, ArrowEnd arrowEnd) {
        EdgeInfo info = (EdgeInfo) getEdgeContext(edge);
        if (atSource) {
            info.source = arrowEnd;
        } else {
            info.target = arrowEnd;
        }
        return info;
    }

    public Node createNode() {
        return graph.createNode();
    }

    public Edge createEdge(Node source, Node target) {
        return graph.createEdge(source, target);
    }

    public NodeCursor getNodeInfo(Node node) {
        return getInfo(node);
    }

    public LayoutContext getEdgeBendInfo(Edge edge) {
        return getEdgeContext(edge);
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
    public Node lookupItem(NodeChain chain, Object item) { throw new UnsupportedOperationException(); }
    public Node findNodeAt(NodeChain chain, Edge edge) { throw new UnsupportedOperationException(); }
    public Node findNodeAtWith(NodeChain chain, Edge edge, SortKey sortKey) { throw new UnsupportedOperationException(); }
    public Node collectNodesIn(NodeChain chain, Rectangle2D.Double bounds, Edge[] edges) { throw new UnsupportedOperationException(); }
    public void normalizeNode(Node node) { throw new UnsupportedOperationException(); }
    public Edge mergeNodes(Node fromNode, Node toNode, Edge edge) { throw new UnsupportedOperationException(); }
    public Edge splitNodes(Node fromNode, Node toNode, Edge edge) { throw new UnsupportedOperationException(); }
    public Edge replaceNode(NodeChain chain, Edge edge, Node newNode) { throw new UnsupportedOperationException(); }
    public Edge getParentNode(Edge edge) { throw new UnsupportedOperationException(); }
    public Node resolveNode(NodeChain chain, Edge edge) { throw new UnsupportedOperationException(); }
    public Edge getRootNode(Node node) { throw new UnsupportedOperationException(); }
    public NodeCursor getEdgeInfo(Node node1, Node node2, Edge edge) { throw new UnsupportedOperationException(); }
    public NodeCursor getInfoFor(Node node, Edge edge) { throw new UnsupportedOperationException(); }
    public NodeCursor getInfoForWith(Node node, Edge edge, SortKey sortKey) { throw new UnsupportedOperationException(); }
    public NodeCursor getInfoByKey(Node node, Object key, boolean inferRoot) { throw new UnsupportedOperationException(); }
    public Node moveNode(Node node, NodeChain chain, byte mode) { throw new UnsupportedOperationException(); }
    public LayoutContext getEdgeLabel(Edge edge) { throw new UnsupportedOperationException(); }
    public LayoutContext getEdgeBend(Edge edge) { throw new UnsupportedOperationException(); }
    public void resetEdge(Edge edge) { throw new UnsupportedOperationException(); }
    public LayoutContext getEdgeValue(Edge edge, Object key, Object value) { throw new UnsupportedOperationException(); }
    public Edge findCommonNode(Node fromNode, Node toNode) { throw new UnsupportedOperationException(); }
    public Node getNodeAux(Node node, Object key, NodeChain chain, Edge edge) { throw new UnsupportedOperationException(); }
    public Node createProxyNode(Node group, LayoutNode groupData, NodeChain chain, Edge edge) { throw new UnsupportedOperationException(); }

    /** The information of a node: its flag, layer, the route a slot stands for and its same-layer edges. */
    private static final class Info extends PlainNodeCursor {
        byte flag;
        int layer;
        Edge edge;
        final EdgeList sameLayer = new EdgeList();

        public ListCell getCursor() {
            return sameLayer.firstCell();
        }

        public int getCount() {
            return sameLayer.size();
        }

        public byte getFlag() {
            return flag;
        }

        public Edge getRepresentedEdge() {
            return edge;
        }

        public int getLayer() {
            return layer;
        }
    }

    /** The information of an edge: the port constraints of its ends and the edge that an edge at a same-layer dummy stands for. */
    private static final class EdgeInfo extends PlainLayoutContext {
        Edge original;
        ArrowEnd source;
        ArrowEnd target;

        public Edge getOriginalEdge() {
            return original;
        }

        public ArrowEnd getSourceConstraint() {
            return source;
        }

        public ArrowEnd getTargetConstraint() {
            return target;
        }
    }
}
