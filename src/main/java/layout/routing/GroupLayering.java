package layout.routing;

import java.util.ArrayList;
import java.util.HashMap;

import app.geometry.Point3;
import app.layout.LayoutGraph;
import layout.grouping.GroupingKeys;
import y.graph.Config;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeList;

/**
 * Runs the group handler ({@link HierarchicEdgeRouter}) on a layering made by a layered layouter
 * that keeps its layers as node lists: it holds the node information the handler reads, gives the
 * layers to it as chains, adds a begin and an end border node for each group in every layer the
 * group spans, orders the layers so the content of each group stands together between its border
 * nodes, and at the end gives the group nodes the bounds of their content.
 */
public class GroupLayering implements ElementResolver, NodeLayer {

    private final LayoutGraph graph;
    private final HashMap infos = new HashMap();
    private final ArrayList chains = new ArrayList();
    private final NodeList created = new NodeList();
    private final HierarchicEdgeRouter router;
    /** The group nodes with members. */
    private final NodeList groups = new NodeList();

    private GroupLayering(LayoutGraph graph) {
        this.graph = graph;
        y.graph.DataMap groupMap = graph.getDataMap(GroupingKeys.groupKey);
        this.router = new HierarchicEdgeRouter(graph, this, null);
        for (y.graph.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (groupMap.getBool(nc.node()) && router.getNodeData(nc.node()) != null) {
                groups.add(nc.node());
            }
        }
    }

    /** Whether the graph carries the maps the group handling reads: group flags, node ids and parent ids. */
    public static boolean canHandle(LayoutGraph graph) {
        return graph.getDataProvider(GroupingKeys.groupKey) != null && graph.getDataProvider(GroupingKeys.nodeIdKey) != null
                && graph.getDataProvider(GroupingKeys.parentNodeIdKey) != null;
    }

    /**
     * The group handling for the graph, with its group nodes taken out, or null when the graph
     * has no group with members.
     */
    public static GroupLayering create(LayoutGraph graph) {
        if (!canHandle(graph)) {
            return null;
        }
        GroupLayering groups = new GroupLayering(graph);
        if (!groups.router.isActive()) {
            groups.router.release();
            return null;
        }
        groups.router.prepare();
        return groups;
    }

    /** A node of the layering that is not in the graph's drawing (the slot of a long edge) and belongs to the innermost group holding both ends of the edge. */
    public Node createSlot(Edge edge) {
        Node owner = router.getParent(edge.source());
        while (owner != null && edge.target() != owner && !router.isAncestor(edge.target(), owner)) {
            owner = router.getParent(owner);
        }
        return create((byte) 0, owner);
    }

    private Node create(byte flag, Node owner) {
        Node v = graph.createNode();
        created.add(v);
        Info info = (Info) getInfo(v);
        info.flag = flag;
        info.owner = owner;
        return v;
    }

    /**
     * Adds the border nodes of every group to the layers it spans and reorders each layer so the
     * content of every group stands together between them; the lists are changed in place.
     */
    public void order(NodeList[] layers) {
        chains.clear();
        for (int i = 0; i < layers.length; i++) {
            chains.add(new Chain(i, layers[i]));
            for (ListCell c = layers[i].firstCell(); c != null; c = c.succ()) {
                ((Info) getInfo((Node) c.getInfo())).layer = i;
            }
        }
        router.route(this);
        for (ListCell g = groups.firstCell(); g != null; g = g.succ()) {
            LayoutNode group = router.getNodeData((Node) g.getInfo());
            if (group.firstChain == null) {
                continue;
            }
            for (int i = group.firstChain.getIndex(); i <= group.lastChain.getIndex(); i++) {
                layers[i].addFirst(create((byte) 12, group.node));
                layers[i].addLast(create((byte) 13, group.node));
                ((Info) getInfo(layers[i].firstNode())).layer = i;
                ((Info) getInfo(layers[i].lastNode())).layer = i;
            }
        }
        router.route(this);
        router.distributeNodes(this);
        router.orderGroups(this);
        router.route(this);
    }

    /** Whether the node is the begin (left) border node of a group. */
    public boolean isBegin(Node v) {
        return getInfo(v).getFlag() == 12;
    }

    /** For a border node, what it shares with the other border nodes on the same side of its group. */
    public Object borderKey(Node v) {
        NodeCursor info = getInfo(v);
        return java.util.Arrays.asList(new Object[] {info.getGroup(), Byte.valueOf(info.getFlag())});
    }

    /**
     * Gives the group nodes the bounds of their content, once the border nodes stand where their
     * layers are; each nesting level keeps margin from the next above and below its content. Then
     * the group nodes come back and the nodes made here are removed.
     */
    public void finish(double margin) {
        for (int i = 0; i < chains.size(); i++) {
            NodeChain chain = (NodeChain) chains.get(i);
            ChannelLayout above = new ChannelLayout(new Point3(-Double.MAX_VALUE), new Point3(Double.MAX_VALUE));
            router.alignLayer(above, chain, true, margin);
            router.updateGroupBorders(above, chain, true, margin);
            ChannelLayout below = new ChannelLayout(new Point3(-Double.MAX_VALUE), new Point3(Double.MAX_VALUE));
            router.alignLayer(below, chain, false, margin);
            router.updateGroupBorders(below, chain, false, margin);
        }
        router.dispose();
        router.assignCoordinates(this);
        // the edges at group nodes stayed out of the layering: each runs straight between the centres of its ends
        for (ListCell g = groups.firstCell(); g != null; g = g.succ()) {
            for (y.graph.EdgeCursor ec = ((Node) g.getInfo()).edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                graph.setBendsFromList(e, new Config());
                graph.setSourcePoint(e, new app.geometry.Point2(graph.getCenterX(e.source()), graph.getCenterY(e.source())));
                graph.setTargetPoint(e, new app.geometry.Point2(graph.getCenterX(e.target()), graph.getCenterY(e.target())));
            }
        }
        for (ListCell c = created.firstCell(); c != null; c = c.succ()) {
            graph.removeNode((Node) c.getInfo());
        }
        created.clear();
        router.release();
    }

    public NodeCursor getInfo(Node node) {
        Info info = (Info) infos.get(node);
        if (info == null) {
            info = new Info();
            infos.put(node, info);
        }
        return info;
    }

    public LayoutContext getEdgeContext(Edge edge) {
        return null;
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

    /** A layer: its index and its nodes in order. */
    private static final class Chain extends LayerChain {
        Chain(int index, NodeList nodes) {
            super(index, nodes);
        }

        /** The layer index, which the group handler also reads as the layer's place. */
        public int size() {
            return getIndex();
        }
    }

    /** The layering information of one node: its kind (12 and 13 for border nodes), its group and layer. */
    private static final class Info extends PlainNodeCursor implements Flags.NodeInfo {
        byte flag;
        Node owner;
        int layer;
        int position;
        SortKey sortKey;

        public void setNode(Node group) {
            owner = group;
        }

        public Node getGroupNode() {
            return owner;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setSortKey(SortKey key) {
            this.sortKey = key;
        }

        public void addSameLayerEdge(Edge edge) {
        }

        public void removeSameLayerEdge(ListCell cell) {
        }

        public Node getGroup() {
            return owner;
        }

        public byte getFlag() {
            return flag;
        }

        public int getLayer() {
            return layer;
        }

        public SortKey getCoordinates() {
            return sortKey;
        }
    }
}
