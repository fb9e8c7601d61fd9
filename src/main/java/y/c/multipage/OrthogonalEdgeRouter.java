package y.c.multipage;

import java.util.HashMap;

import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import app.layout.PortLayoutSpec;
import app.layout.PortSource;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * The data store of one multi-page run: it knows the nodes and edges of the input graph by their
 * ids, the ids of the nodes and edges of the parts, the multi-page information of every element
 * and the part in which the {@link EdgeBuilder} creates new elements.
 */
public class OrthogonalEdgeRouter implements ElementLookup {

    private final HashMap originalNodes = new HashMap();
    private final HashMap originalEdges = new HashMap();
    private final HashMap currentNodes = new HashMap();
    private final HashMap currentEdges = new HashMap();
    private final HashMap nodeIds = new HashMap();
    private final HashMap edgeIds = new HashMap();
    private final HashMap nodeInfos = new HashMap();
    private final HashMap labelSpecs = new HashMap();
    private final HashMap markers = new HashMap();
    private final HashMap valueSuppliers = new HashMap();
    private LayoutGraph graph;

    /**
     * Registers the nodes, edges and labels of the input graph under the ids of its id data maps,
     * each node with its cluster id, if any.
     */
    public OrthogonalEdgeRouter(LayoutGraph input) {
        DataMap ids = input.getDataProvider(MultiPageLayouter.nodeIdKey);
        DataMap clusters = input.getDataProvider(MultiPageLayouter.nodeClusterIdKey);
        DataMap labelIds = input.getDataProvider(MultiPageLayouter.nodeLabelIdKey);
        for (NodeCursor nc = input.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            Object id = ids.get(node);
            originalNodes.put(id, node);
            setNodeId(node, id);
            setNodeInfo(node, new MultiPageLayouter.NodeInfo(node, id, false, clusters == null ? null : clusters.get(node), this));
            PortSource[] labels = input.getNodeLabels(node);
            for (int i = 0; labels != null && i < labels.length; i++) {
                attach(labels[i], new MultiPageLayouter.LabelInfo(labels[i], labelIds.get(labels[i])));
            }
        }
        ids = input.getDataProvider(MultiPageLayouter.edgeIdKey);
        labelIds = input.getDataProvider(MultiPageLayouter.edgeLabelIdKey);
        for (EdgeCursor ec = input.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            Object id = ids.get(edge);
            originalEdges.put(id, edge);
            setEdgeId(edge, id);
            setLabelSpec(edge, new MultiPageLayouter.EdgeInfo(edge, id, MultiPageLayouter.TYPE_NORMAL, this));
            PortLayoutSpec[] labels = input.getEdgeLabels(edge);
            for (int i = 0; labels != null && i < labels.length; i++) {
                setValueSupplier(labels[i], new MultiPageLayouter.BendInfo(labels[i], labelIds.get(labels[i])));
            }
        }
    }

    /** Sets the part in which new nodes and edges are created. */
    public void setGraph(LayoutGraph graph) {
        this.graph = graph;
    }

    public LayoutGraph getGraph() {
        return graph;
    }

    /** The part in which new nodes are created; node sizes are set on it. */
    public LayoutGraph getSizes() {
        return graph;
    }

    public Node createNode(Object owner) {
        return graph.createNode();
    }

    public Edge createEdge(Node source, Node target, Object owner) {
        return graph.createEdge(source, target);
    }

    /** Returns the node of the input graph with the given id. */
    public Node nodeFor(Object id) {
        return (Node) originalNodes.get(id);
    }

    /** Returns the edge of the input graph with the given id. */
    public Edge edgeFor(Object id) {
        return (Edge) originalEdges.get(id);
    }

    /** Returns the node of a part that was last given the id, or null. */
    public Node findNode(Object id) {
        return id == null ? null : (Node) currentNodes.get(id);
    }

    /** Returns the edge of a part that was last given the id, or null. */
    public Edge existingEdge(Object id) {
        return (Edge) currentEdges.get(id);
    }

    public void setNodeId(Node node, Object id) {
        nodeIds.put(node, id);
        currentNodes.put(id, node);
    }

    public void setEdgeId(Edge edge, Object id) {
        edgeIds.put(edge, id);
        currentEdges.put(id, edge);
    }

    public Object getNodeId(Node node) {
        return nodeIds.get(node);
    }

    /**
     * Returns the id of the input element that the element with the given id stands for: the
     * target of a node, the original edge id of an edge; null if there is none.
     */
    public Object getOriginalId(Object id) {
        if (id instanceof Node && nodeInfos.get(id) != null) {
            Object target = ((MultiPageLayouter.NodeInfo) nodeInfos.get(id)).target;
            return target != id ? target : null;
        }
        if (id instanceof Edge && labelSpecs.get(id) != null) {
            Object key = ((MultiPageLayouter.EdgeInfo) labelSpecs.get(id)).labelKey;
            return key != id ? key : null;
        }
        return null;
    }

    public NodeInfo nodeInfo(Node node) {
        return (NodeInfo) nodeInfos.get(node);
    }

    public void setNodeInfo(Node node, NodeInfo info) {
        nodeInfos.put(node, info);
    }

    public LabelSpec labelSpec(Edge edge) {
        return (LabelSpec) labelSpecs.get(edge);
    }

    public void setLabelSpec(Edge edge, LabelSpec spec) {
        labelSpecs.put(edge, spec);
    }

    public Marker marker(PortSource holder) {
        return (Marker) markers.get(holder);
    }

    public Marker markerFor(PortSource holder) {
        return marker(holder);
    }

    public void attach(PortSource holder, Marker marker) {
        markers.put(holder, marker);
    }

    public ValueSupplier valueSupplier(PortLayoutSpec spec) {
        return (ValueSupplier) valueSuppliers.get(spec);
    }

    public void setValueSupplier(PortLayoutSpec spec, ValueSupplier supplier) {
        valueSuppliers.put(spec, supplier);
    }

    /** Adds a node label to a node of a part. */
    public void addNode(PortSource label, Node node) {
        GraphMappings g = (GraphMappings) node.getGraph();
        PortSource[] old = g.getNodeLabels(node);
        PortSource[] labels = new PortSource[old == null ? 1 : old.length + 1];
        for (int i = 0; old != null && i < old.length; i++) labels[i] = old[i];
        labels[labels.length - 1] = label;
        g.setNodePorts(node, labels);
    }

    /** Adds an edge label to an edge of a part. */
    public void addEdgeLabel(PortLayoutSpec label, Edge edge) {
        GraphMappings g = (GraphMappings) edge.getGraph();
        PortLayoutSpec[] old = g.getEdgeLabels(edge);
        PortLayoutSpec[] labels = new PortLayoutSpec[old == null ? 1 : old.length + 1];
        for (int i = 0; old != null && i < old.length; i++) labels[i] = old[i];
        labels[labels.length - 1] = label;
        g.setEdgeBends(edge, labels);
    }
}
