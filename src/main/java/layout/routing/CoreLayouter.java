package layout.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import app.geometry.Point2;
import app.layout.ArrowEnd;
import app.layout.LayoutGraph;
import app.layout.PortConstraint2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeList;

/**
 * The layers of a placed layered drawing as the routing steps of this package read them: each
 * node with its layer, its place in the layer and its same-layer edges ({@link NodeData}), each
 * edge with its port constraints and spacings ({@link EdgeData}), and each layer with its nodes.
 * It runs the last steps of the layered layout on the drawing: the edges between nodes of one
 * layer ({@link SameLayerEdgeRouter}) and the self-loops ({@link EdgeRouter}).
 */
public class CoreLayouter implements ElementResolver, NodeLayer {

    private final ArrayList layers = new ArrayList();
    private final HashMap nodeData = new HashMap();
    private final HashMap edgeData = new HashMap();
    private LayoutSettings settings;

    /**
     * The model of the drawing whose layers hold the given nodes from left to right; the settings
     * give the spacings of every edge.
     */
    public CoreLayouter(LayoutGraph graph, NodeList[] layerNodes, LayoutSettings settings) {
        this.settings = settings;
        for (int l = 0; l < layerNodes.length; l++) {
            Layer layer = new Layer(l);
            int index = 0;
            for (ListCell c = layerNodes[l].firstCell(); c != null; c = c.succ()) {
                Node v = (Node) c.getInfo();
                NodeData data = new NodeData();
                data.layer = l;
                data.index = index++;
                data.x = graph.getX(v);
                data.y = graph.getY(v);
                nodeData.put(v, data);
                layer.getNodes().add(v);
            }
            layers.add(layer);
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            edgeData.put(e, new EdgeData(graph, e, settings));
            NodeData source = (NodeData) nodeData.get(e.source());
            NodeData target = (NodeData) nodeData.get(e.target());
            if (source != null && target != null && !e.isSelfLoop() && source.layer == target.layer) {
                source.sameLayer.add(e);
                target.sameLayer.add(e);
                ((Layer) layers.get(source.layer)).edges.add(e);
            }
        }
    }

    private CoreLayouter() {
    }

    /**
     * Routes the edges between nodes of one layer through channels above their layer, or below it
     * for the edges that the slot assignment locks: each edge leaves its source's side toward the
     * channel at the x its port already has, runs along it and enters its target the same way;
     * edges that span others run outside them.
     */
    public void routeSameLayerEdges(LayoutGraph graph) {
        SameLayerEdgeRouter router = new SameLayerEdgeRouter(this, null);
        router.assignSlots(graph, this, this, null);
        for (int l = 0; l < layers.size(); l++) {
            Layer layer = (Layer) layers.get(l);
            if (layer.edges.isEmpty()) {
                continue;
            }
            double top = Double.MAX_VALUE;
            double bottom = -Double.MAX_VALUE;
            for (ListCell c = layer.getNodes().firstCell(); c != null; c = c.succ()) {
                Node v = (Node) c.getInfo();
                top = Math.min(top, graph.getY(v));
                bottom = Math.max(bottom, graph.getY(v) + graph.getHeight(v));
            }
            for (EdgeCursor ec = layer.edges.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                double side = router.isFlagged(this, e) ? 0.5 : -0.5;
                graph.setPortOffset(e, new Point2(graph.getSourcePoint(e).getX() - graph.getCenterX(e.source()), side * graph.getHeight(e.source())));
                graph.setTargetPortOffset(e, new Point2(graph.getTargetPoint(e).getX() - graph.getCenterX(e.target()), side * graph.getHeight(e.target())));
            }
            for (int pass = 0; pass < 2; pass++) {
                boolean below = pass == 1;
                ChannelLayout channels = new ChannelLayout();
                channels.setBaseOffset((int) Math.round(below ? bottom : top));
                router.setSegmentLimits(graph, channels, layer, this, below, 0);
                channels.layout();
                router.placeEdgePoints(graph, channels, layer, this, below, 0);
            }
        }
    }

    /**
     * Routes the self-loops of the layers' nodes: the ends of each loop take ports on two sides of
     * its node (by their port constraints, else the west and the north side) and the loop runs
     * around the node between them.
     */
    public void routeSelfLoops(LayoutGraph graph) {
        EdgeRouter router = new EdgeRouter((byte) 0);
        router.processNodes(graph);
        router.assignPorts(graph, this);
        // the ports of each side start one step in from its corners, a step apart
        double spacing = settings != null ? settings.getEdgeSpacing() : 15;
        for (int l = 0; l < layers.size(); l++) {
            for (ListCell c = ((Layer) layers.get(l)).getNodes().firstCell(); c != null; c = c.succ()) {
                if (!router.hasPorts((Node) c.getInfo())) {
                    continue;
                }
                Node v = (Node) c.getInfo();
                DelegatingTable table = router.getOrCreatePorts(graph, v);
                for (int side = 0; side < 4; side++) {
                    double step = Math.min(spacing, table.getOffset(side) / (table.getLevel(side) + 1));
                    RouteMetrics[] lists = {table.getItemAt(side), table.getLane(side), table.getSegment(side)};
                    // the loops' ports stay nearer their corners than the ends of the node's same-layer
                    // edges, which leave the side straight toward their channels
                    for (ListCell s = ((NodeData) nodeData.get(v)).getCursor(); s != null; s = s.succ()) {
                        Edge e = (Edge) s.getInfo();
                        Point2 end = e.source() == v ? graph.getSourcePoint(e) : graph.getTargetPoint(e);
                        step = Math.min(step, clearStep(lists[0], end, lists[0].getSide() + lists[1].getSide(), step));
                        step = Math.min(step, clearStep(lists[2], end, lists[2].getSide(), step));
                    }
                    for (int k = 0; k < lists.length; k++) {
                        lists[k].setHeight(step);
                        lists[k].setCenterX(k == 1 ? step * (1 + lists[0].getSide()) : step);
                    }
                }
            }
        }
        router.routeEdges(graph, this, this);
        // only the loops of the layers' nodes were routed at their node's place; they move with it
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (ec.edge().isSelfLoop() && nodeData.containsKey(ec.edge().source())) {
                router.ensureNode(graph, ec.edge());
            }
        }
        router.offsetPoints(graph, this, this);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            graph.unmark(ec.edge());
        }
    }

    /**
     * The given step, or where an edge's end lies on the list's side nearer its corner than the
     * last of count ports a step apart, the step that puts all of them between the corner and
     * that end.
     */
    private static double clearStep(RouteMetrics list, Point2 end, int count, double step) {
        Point2 corner = list.lineBetween(0, 0), last = list.lineBetween(count * step, 0);
        double d = Point2.distance(corner, end);
        boolean between = Math.abs(d + Point2.distance(end, last) - count * step) < 1e-6;
        return between && d < count * step - 1e-6 ? d / (count + 1) : step;
    }

    public NodeCursor getInfo(Node node) {
        return (NodeCursor) nodeData.get(node);
    }

    public LayoutContext getEdgeContext(Edge edge) {
        return (LayoutContext) edgeData.get(edge);
    }

    public int size() {
        return layers.size();
    }

    public NodeChain getChain(int i) {
        return (NodeChain) layers.get(i);
    }

    /** The layer with the given index; the key is not used, as every layer here is plain. */
    public NodeChain findChain(byte key, int param) {
        return param >= 0 && param < layers.size() ? getChain(param) : null;
    }

    public void removeAt(int param) {
        layers.remove(param);
    }

    /** A model with the same layers, node data and edge data. */
    public NodeLayer copy() {
        CoreLayouter copy = new CoreLayouter();
        copy.layers.addAll(layers);
        copy.nodeData.putAll(nodeData);
        copy.edgeData.putAll(edgeData);
        return copy;
    }

    /** A node of the drawing: its layer, its place in the layer, its position when the model was made and its same-layer edges. */
    public static class NodeData extends PlainNodeCursor {
        /** The position of the node's upper left corner when the model was made. */
        public double x;
        public double y;
        int layer;
        int index;
        final EdgeList sameLayer = new EdgeList();

        /** The first cell of the node's same-layer edges. */
        public ListCell getCursor() {
            return sameLayer.firstCell();
        }

        public int getCount() {
            return sameLayer.size();
        }

        public int getLayer() {
            return layer;
        }

        /** The place of the node in its layer, from 0 at the left. */
        public int getIndexB() {
            return index;
        }
    }

    /** An edge of the drawing: its port constraints and candidates from the graph, its spacings and whether it is locked. */
    static final class EdgeData extends PlainLayoutContext {
        private final ArrowEnd source;
        private final ArrowEnd target;
        private final Collection sourceCandidates;
        private final Collection targetCandidates;
        private final LayoutSettings settings;
        private boolean locked;

        EdgeData(LayoutGraph graph, Edge e, LayoutSettings settings) {
            this.source = ArrowEnd.getSource(graph, e);
            this.target = ArrowEnd.getTarget(graph, e);
            this.sourceCandidates = candidates(graph.getDataMap(PortConstraint2.SOURCE_CANDIDATES_KEY), e);
            this.targetCandidates = candidates(graph.getDataMap(PortConstraint2.TARGET_CANDIDATES_KEY), e);
            this.settings = settings;
        }

        private static Collection candidates(DataMap map, Edge e) {
            Object value = map == null ? null : map.get(e);
            return value instanceof Collection ? (Collection) value : null;
        }

        public ArrowEnd getSourceConstraint() {
            return source;
        }

        public Collection getSourceCandidates() {
            return sourceCandidates;
        }

        public ArrowEnd getTargetConstraint() {
            return target;
        }

        public Collection getTargetCandidates() {
            return targetCandidates;
        }

        public boolean isLocked() {
            return locked;
        }

        public LayoutSettings getLayoutState() {
            return settings;
        }

        public boolean isUpward() {
            return !locked;
        }

        public void setLocked(boolean doLock) {
            locked = doLock;
        }
    }

    /** A layer: its nodes from left to right and the edges between them. */
    private static final class Layer extends LayerChain {
        private final EdgeList edges = new EdgeList();

        Layer(int index) {
            super(index);
        }

        public void addEdge2(Edge edge) {
            edges.add(edge);
        }

        /** The edges between the nodes of the layer. */
        public Config graph() {
            return edges;
        }

        public void reset() {
            super.reset();
            edges.clear();
        }
    }
}
