package app.cursor;

import java.util.HashMap;
import java.util.Map;
import y.graph.DataMap;
import y.graph.DefaultCopyFactory;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.EdgeSink;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import y.util.Maps;

/**
 * Graph copier utility. Copies source Graph to target Graph.
 */
public class GraphCopier{
    /**
     * Never null: the default constructor installs a DefaultCopyFactory, and the other constructor
     * and setCopyFactory reject null. This plain factory is wrapped afresh by decorateFactory on
     * every copy.
     */
    private CopyFactory copyFactory;
    /**
     * All three flags are false by default, so only the plain factory is used until a setter
     * enables one. They are read at each copy call, so a change affects the next copy.
     */
    private boolean copyKeyedData;
    private boolean copyIntData;
    private boolean copyByteData;

    public GraphCopier() {
        this.copyFactory = new DefaultCopyFactory();
    }

    public boolean isCopyIntData() {
        return copyIntData;
    }

    public void setCopyIntData(boolean copyIntData) {
        this.copyIntData = copyIntData;
    }

    public boolean isCopyByteData() {
        return copyByteData;
    }

    public void setCopyByteData(boolean copyByteData) {
        this.copyByteData = copyByteData;
    }

    public boolean isCopyKeyedData() {
        return copyKeyedData;
    }

    public void setCopyKeyedData(boolean copyKeyedData) {
        this.copyKeyedData = copyKeyedData;
    }

    public GraphCopier(CopyFactory copyFactory) {
        // Rejected here so that a missing factory fails at construction instead of midway through
        // a copy.
        if (copyFactory == null) {
            throw new NullPointerException("copyFactory");
        }
        this.copyFactory = copyFactory;
    }

    /**
     * A single copy calls these methods in a fixed order: copyStructure once, copyNode for each
     * selected node, copyEdge for each kept edge, then copyWithMaps once.
     */
    public interface CopyFactory {
        /**
         * Called at the beginning of the copy procedure, before any nodes
         * or edges are copied.
         *
         * @param g the graph to be copied
         * @param target the graph that will contain the copy
         */
        void copyStructure(Graph g, Graph target);

        /**
         * Copies the content of the graph specified by <code>g</code> into the graph specified by
         * <code>target</code> based on an additional mapping from source nodes and
         * edges of <code>g</code> to newly created nodes and edges of <code>target</code>
         * specified by <code>nodeMap</code> and <code>edgeMap</code>.
         * This method can be used to duplicate additional information associated to nodes and
         * edges. It is called by {@link GraphCopier#copyGraph(Graph, Graph)} after
         * the maps between nodes and edges have been initialized completely.
         *
         * @param g the graph to be copied
         * @param target the graph that will contain the copy
         * @param nodeMap the node mapping from source nodes to the target nodes created in the copy procedure
         * @param edgeMap the edge mapping from source edges to the target edges created in the copy procedure
         */
        void copyWithMaps(Graph g, Graph target, Map nodeMap, Map edgeMap);

        /**
         * Creates a copy of the given source node <code>v</code>
         * in the target graph <code>target</code>. This method
         * is called from {@link GraphCopier#copyGraph(Graph, Graph)} as part of the copying
         * procedure for each node <code>v</code> to be copied.
         *
         * @param target the graph that will contain the new node
         * @param v the node to be copied
         * @return the newly created node
         */
        Node copyNode(Graph target, Node v);

        /**
         * Creates a copy of the given source edge <code>edge</code>
         * in the target graph <code>target</code>. This method
         * is called from {@link GraphCopier#copyGraph(Graph, Graph)} as part of the iterative copying
         * procedure for each edge <code>e</code> to be copied.
         *
         * @param target the graph to contain the new edge
         * @param source source node of the new edge
         * @param target1 target node of the new edge
         * @param edge the edge in <code>g</code> to be copied
         * @return the newly created edge
         */
        Edge copyEdge(Graph target, Node source, Node target1, Edge edge);

        /**
         * Only reached through createTargetGraph, that is for duplicate and duplicateWith. Copying
         * into an existing target never calls it.
         */
        Graph createGraph();
    }

    /**
     * Wraps another factory and runs hooks around it. When decorators are nested, prepareCopy runs
     * outermost first, while postCopy and the after-copy hooks run innermost first.
     */
    public static abstract class DelegatingCopyFactory implements CopyFactory {
        private final CopyFactory delegate;

        protected DelegatingCopyFactory(CopyFactory delegatingFactory) {
            if (delegatingFactory == null) {
                throw new NullPointerException("delegatingFactory");
            }
            delegate = delegatingFactory;
        }

        public void copyStructure(Graph g, Graph target) {
            // The hook runs before the delegate, so this decorator prepares ahead of every factory
            // it wraps.
            prepareCopy(g, target);
            delegate.copyStructure(g, target);
        }

        public void copyWithMaps(Graph g, Graph target, Map nodeMap, Map edgeMap) {
            // The hook runs after the delegate, so inner decorators have finished their own
            // postCopy by now.
            delegate.copyWithMaps(g, target, nodeMap, edgeMap);
            postCopy(g, target, nodeMap, edgeMap);
        }

        public Node copyNode(Graph target, Node v) {
            Node node = delegate.copyNode(target, v);
            // The delegate is always called, but the hook is skipped for a null source node.
            if (v != null) {
                afterNodeCopy(v, node);
            }
            return node;
        }

        /**
         * Not decorated; the request passes straight to the innermost factory.
         */
        public Graph createGraph() {
            return delegate.createGraph();
        }

        /**
         * Prepares the copy procedure before any nodes or edges
         * are created.
         *
         * @param g the source graph
         * @param target the target graph
         */
        protected void prepareCopy(Graph g, Graph target) {
        }

        /**
         * Does additional actions when node and edge copies have been created.
         *
         * @param g the source graph
         * @param target the target graph
         * @param nodeMap the node mapping from source nodes to the
         * target nodes created in the copy procedure
         * @param edgeMap the mapping from source edge to the
         * target edges created in the copy procedure
         */
        protected void postCopy(Graph g, Graph target, Map nodeMap, Map edgeMap) {
        }


        /**
         * Does additional actions after a node copy has been created.
         *
         * @param v source node
         * @param node target node
         */
        protected void afterNodeCopy(Node v, Node node) {
        }

        /**
         * Does additional actions after an edge copy has been created.
         *
         * @param edge source edge
         * @param newEdge target edge
         */
        protected void afterEdgeCopy(Edge edge, Edge newEdge) {
        }

        public Edge copyEdge(Graph target, Node source, Node target1, Edge edge) {
            Edge e = delegate.copyEdge(target, source, target1, edge);
            // The delegate is always called, but the hook is skipped for a null source edge.
            if (edge != null) {
                afterEdgeCopy(edge, e);
            }
            return e;
        }
    }

    /**
     * Copies the values of one data key for both nodes and edges. A null value after the transform
     * is not written, so the target keeps whatever the map already held.
     */
    public static class NodeDataCopier extends KeyedDataCopier {
        public NodeDataCopier(GraphCopier.CopyFactory copyFactory, Object key) {
            super(copyFactory, key);
        }

        protected EdgeSink createDataMap(Graph target) {
            return Maps.createMap();
        }

        protected void afterNodeCopy(Node v, Node node) {
            super.afterNodeCopy(v, node);
            // The source map is looked up on the source item's own graph; if it has no map under
            // key, nothing is written.
            DataMap dm = v.getGraph().getDataMap(key);
            if (dm != null) {
                Object value = transformNodeValue(key, v, node, dm.get(v));
                if (value != null) {
                    getDataMap(node.getGraph()).set(node, value);
                }
            }
        }

        protected void afterEdgeCopy(Edge edge, Edge newEdge) {
            super.afterEdgeCopy(edge, newEdge);
            DataMap dm = edge.getGraph().getDataMap(key);
            if (dm != null) {
                Object value = transformEdgeValue(key, edge, newEdge, dm.get(edge));
                if (value != null) {
                    getDataMap(newEdge.getGraph()).set(newEdge, value);
                }
            }
        }

        protected Object transformNodeValue(Object key, Node sourceNode, Node targetNode, Object value) {
            return value;
        }

        protected Object transformEdgeValue(Object key, Edge sourceEdge, Edge targetEdge, Object value) {
            return value;
        }
    }

    /**
     * Copies node values of one key only; edge copies are left alone. Unlike NodeDataCopier, a
     * null value is written too.
     */
    public static class NodeMapCopier extends KeyedDataCopier {
        public NodeMapCopier(GraphCopier.CopyFactory copyFactory, Object key) {
            super(copyFactory, key);
        }

        protected EdgeSink createDataMap(Graph target) {
            return target.createNodeMap();
        }

        protected void afterNodeCopy(Node v, Node node) {
            super.afterNodeCopy(v, node);
            DataMap dm = v.getGraph().getDataMap(key);
            if (dm != null) {
                Object value = transformNodeValue(key, v, node, dm.get(v));
                getDataMap(node.getGraph()).set(node, value);
            }
        }

        protected Object transformNodeValue(Object key, Node sourceNode, Node targetNode, Object value) {
            return value;
        }
    }

    /**
     * Copies edge values of one key only; a null value is written too.
     */
    public static class EdgeDataCopier extends KeyedDataCopier {
        public EdgeDataCopier(GraphCopier.CopyFactory copyFactory, Object key) {
            super(copyFactory, key);
        }

        protected EdgeSink createDataMap(Graph target) {
            return target.createEdgeMap();
        }

        protected void afterEdgeCopy(Edge edge, Edge newEdge) {
            super.afterEdgeCopy(edge, newEdge);
            DataMap dm = edge.getGraph().getDataMap(key);
            if (dm != null) {
                Object value = transformEdgeValue(key, edge, newEdge, dm.get(edge));
                getDataMap(newEdge.getGraph()).set(newEdge, value);
            }
        }

        protected Object transformEdgeValue(Object key, Edge sourceEdge, Edge targetEdge, Object value) {
            return value;
        }
    }

    /**
     * Copies every node map of the source into a new node map on the target, pairing them by array
     * index.
     */
    public static class IntDataCopier extends DelegatingCopyFactory {
        private NodeMap[] intSources;
        private NodeMap[] intTargets;

        public IntDataCopier(GraphCopier.CopyFactory copyFactory) {
            super(copyFactory);
        }

        protected void prepareCopy(Graph g, Graph target) {
            super.prepareCopy(g, target);
            // The list of source maps is captured once, when the copy starts. One new target map
            // is created per source map on every copy, even if the target already has maps.
            intSources = g.getNodeMaps();
            intTargets = new NodeMap[intSources.length];
            for (int i = 0; i < intSources.length; i++) {
                intTargets[i] = target.createNodeMap();
            }
        }

        protected void afterNodeCopy(Node v, Node node) {
            super.afterNodeCopy(v, node);
            // Requires prepareCopy to have run first; before that, intSources is null.
            for (int i = 0; i < intSources.length; i++) {
                NodeMap source = intSources[i];
                intTargets[i].set(node, transformIntValue(v, node, source.get(v)));
            }
        }

        protected Object transformIntValue(Node sourceNode, Node targetNode, Object sourceValue) {
            return sourceValue;
        }
    }

    /**
     * The edge-map counterpart of IntDataCopier: the source edge maps and new target edge maps are
     * paired by index.
     */
    public static class ByteDataCopier extends DelegatingCopyFactory {
        private EdgeSet[] byteTargets;
        private EdgeSet[] byteSources;

        public ByteDataCopier(GraphCopier.CopyFactory copyFactory) {
            super(copyFactory);
        }

        protected void prepareCopy(Graph g, Graph target) {
            super.prepareCopy(g, target);
            byteSources = g.getEdgeMaps();
            byteTargets = new EdgeSet[byteSources.length];
            for (int i = 0; i < byteSources.length; i++) {
                byteTargets[i] = target.createEdgeMap();
            }
        }

        protected void afterEdgeCopy(Edge edge, Edge newEdge) {
            super.afterEdgeCopy(edge, newEdge);
            for (int i = 0; i < byteSources.length; i++) {
                EdgeSet dp = byteSources[i];
                byteTargets[i].set(newEdge, transformByteValue(edge, newEdge, dp.get(edge)));
            }
        }

        protected Object transformByteValue(Edge sourceEdge, Edge targetEdge, Object sourceValue) {
            return sourceValue;
        }
    }

    /**
     * Base class for copiers of a single data key. It reuses the map already registered under key
     * on the target, or creates one and registers it.
     */
    public static abstract class KeyedDataCopier extends DelegatingCopyFactory {
        protected final Object key;
        private EdgeSink dataMap;

        protected KeyedDataCopier(GraphCopier.CopyFactory delegatingFactory, Object key) {
            super(delegatingFactory);
            this.key = key;
        }

        protected void prepareCopy(Graph g, Graph target) {
            super.prepareCopy(g, target);
            // Reusing the map keeps the target's existing values under key. The cast fails with
            // ClassCastException if that map is not an EdgeSink.
            if (target.getDataMap(key) != null) {
                dataMap = (EdgeSink) target.getDataMap(key);
            } else {
                dataMap = createDataMap(target);
                target.addDataMap(key, dataMap);
            }
        }

        abstract protected EdgeSink createDataMap(Graph target);

        protected EdgeSink getDataMap(Graph target) {
            // Fallback for when prepareCopy has not run. Unlike prepareCopy, this path does not
            // register the new map under key.
            if (dataMap == null) {
                dataMap = createDataMap(target);
            }
            return dataMap;
        }
    }


    /**
     * Copies all nodes of <code>g</code> and the edges between them into
     * the target graph.
     *
     * @return the list of newly created nodes
     */
    public NodeList copyGraph(Graph g, Graph target) {
        NodeCursor nc = createNodeCursor(g);
        return copyGraphWith(g, nc, target);
    }

    /**
     * Copies all nodes of <code>g</code> and the edges between them into
     * a newly created graph.
     *
     * @return the newly created graph
     */
    public Graph duplicate(Graph g) {
        NodeCursor nc = createNodeCursor(g);
        return duplicateWith(g, nc);
    }

    /**
     * Duplicate the graph, using the supplied node cursor to select nodes from
     * the source graph.
     */
    public Graph duplicateWith(Graph g, NodeCursor nc) {
        // The target graph is made through the decorated factory, whose createGraph passes through
        // to the innermost one.
        CopyFactory duplicatingFactory = decorateFactory(copyFactory, g);
        Graph target = createTargetGraph(duplicatingFactory, g);
        copyGraphImpl(duplicatingFactory, g, nc, null, target);
        return target;
    }

    /**
     * Copies the nodes of the given cursor, together with
     * all edges between them, into the
     * specified target graph.
     *
     * @return the list of created node instances in the target graph.
     */
    public NodeList copyGraphWith(Graph g, NodeCursor nc, Graph target) {
        // A new decorator chain is built per call, so the stateful copiers are never shared
        // between copies, and data keys are read from g at this moment.
        CopyFactory decoratedFactory = decorateFactory(copyFactory, g);
        return copyGraphImpl(decoratedFactory, g, nc, null, target);
    }

    /**
     * Copies the nodes of the given node cursor into the specified target graph,
     * together with those edges of the given edge cursor whose both end nodes
     * have been copied.
     *
     * @return the list of created node instances in the target graph.
     */
    public NodeList copyGraphWithEdges(Graph g, NodeCursor nc, EdgeCursor ec, Graph target) {
        CopyFactory decoratedFactory = decorateFactory(copyFactory, g);
        return copyGraphImpl(decoratedFactory, g, nc, ec, target);
    }

    /**
     * Returns the <code>CopyFactory</code> instance that gets
     * informed when a graph copy has been created.
     *
     * @see #setCopyFactory(GraphCopier.CopyFactory)
     */
    public CopyFactory getCopyFactory() {
        return copyFactory;
    }

    /**
     * Sets a <code>CopyFactory</code> instance that
     * will be informed when a graph copy has been created.
     * The default factory is an instance of
     * {@link DefaultCopyFactory}.
     * The specified factory is wrapped by factories that
     * copy additional information, e.g. associated data.
     *
     * @see #getCopyFactory()
     * @see #createTargetGraph(GraphCopier.CopyFactory, Graph)
     */
    public void setCopyFactory(CopyFactory newCopyFactory) {
        if (newCopyFactory != null) {
            copyFactory = newCopyFactory;
        } else {
            throw new NullPointerException();
        }
    }


    /**
     * Creates a target graph into which the source graph will be
     * copied.
     * This method is called by {@link #duplicate(Graph)}.
     * Delegates to {@link CopyFactory#createGraph()} if
     * no more specific behaviour is implemented.
     *
     * @param g          the graph to be copied.
     * @param newFactory the copy factory that creates new items in the target graph.
     * @return a target graph for copying the contents of <code>g</code> into.
     */
    protected Graph createTargetGraph(CopyFactory newFactory, Graph g) {
        return newFactory.createGraph();
    }

    /**
     * Wrapping order: IntDataCopier innermost, then ByteDataCopier, then one NodeDataCopier per
     * data key, with the last key outermost. With all flags set and keys {a, b}, the chain is
     * b(a(Byte(Int(base)))). After each node copy, Int's hook runs first and b's runs last.
     */
    private CopyFactory decorateFactory(CopyFactory existingCopyFactory, Graph g) {
        CopyFactory copyFactory = existingCopyFactory;
        if (copyIntData) {
            copyFactory = new IntDataCopier(copyFactory);
        }
        if (copyByteData) {
            copyFactory = new ByteDataCopier(copyFactory);
        }
        if (copyKeyedData) {
            Object[] query = g.getDataKeys();
            for (int i = 0; i < query.length; i++) {
                Object o = query[i];
                // Every key uses NodeDataCopier, which carries both node and edge values under
                // that key.
                copyFactory = new NodeDataCopier(copyFactory, o);
            }
        }
        return copyFactory;
    }

    /**
     * Creates new nodes in the target graph that are copies of the
     * nodes of <code>copyNodes</code>, and copies those edges of
     * <code>copyEdges</code> whose both end nodes have been copied.
     *
     * @return a list consisting of the created nodes in the
     * same order as their corresponding source nodes in
     * <code>copyNodes</code>.
     */
    private NodeList copyGraphImpl(CopyFactory factory, Graph g, NodeCursor copyNodes,
                                   EdgeCursor copyEdges, Graph target) {
        // Runs before any node exists, so the prepareCopy hooks can set up target maps that the
        // after-copy hooks will fill.
        beginCopy(factory, g, target);
        NodeList newNodes = new NodeList();
        Map nodeMap = createNodeMap();
        Map edgeMap = createEdgeMap();

        if (g == target) {
            // iterate over a snapshot, since the graph grows while copying
            copyNodes = new NodeList(copyNodes).nodes();
        }
        // The cursor is consumed. newNodes follows cursor order. If the cursor repeats a node, two
        // copies are made, and edges attach only to the later one because nodeMap keeps the last
        // put.
        for (; copyNodes.ok(); copyNodes.next()) {
            Node v = copyNodes.node();
            Node newV = createNodeCopy(factory, target, v);
            nodeMap.put(v, newV);
            newNodes.add(newV);
        }
        // A null edge cursor means all edges of g, as returned by createEdgeCursor.
        if (copyEdges == null) {
            copyEdges = createEdgeCursor(g);
        }
        if (g == target) {
            // iterate over a snapshot, since the graph grows while copying
            copyEdges = new EdgeList(copyEdges).edges();
        }
        for (; copyEdges.ok(); copyEdges.next()) {
            Edge e = copyEdges.edge();
            Node v1 = e.source();
            Node v2 = e.target();
            Node newV1 = (Node) nodeMap.get(v1);
            Node newV2 = (Node) nodeMap.get(v2);

            // Edges with an end outside the selected nodes are skipped and get no edgeMap entry.
            if (newV1 != null && newV2 != null) {
                Edge newEdge = createEdgeCopy(factory, target, newV1, newV2, e);
                // edgeMap is null only if createEdgeMap is overridden to return null; edges are
                // still copied, but no mapping is recorded.
                if (edgeMap != null) {
                    edgeMap.put(e, newEdge);
                }
            }
        }
        // Runs last, so copyWithMaps and postCopy see fully populated node and edge maps.
        finishCopy(factory, g, target, nodeMap, edgeMap);
        return newNodes;
    }

    /**
     * Hook method that creates the edge cursor used for enumerating the original
     * edges of the source graph to be copied. Returns
     * <code>g.edges()</code> by default.
     *
     * @param g the graph to be copied.
     * @return the edge cursor to enumerate the edges to be copied.
     */
    protected EdgeCursor createEdgeCursor(Graph g) {
        return g.edges();
    }

    /**
     * Hook method that creates a node map which is initialized by this instance with
     * all entries that map source nodes to the corresponding target nodes.
     * Returns a new instance of {@link java.util.HashMap} by default.
     *
     * @return the created node map.
     */
    protected Map createNodeMap() {
        return new HashMap();
    }

    /**
     * Hook method that creates an edge map which is initialized by this instance with
     * all entries that map source edges to the corresponding target edges.
     * Returns a new instance of {@link java.util.HashMap} by default.
     *
     * @return the created edge map.
     */
    protected Map createEdgeMap() {
        return new HashMap();
    }

    /**
     * Hook method that creates a copy of the given source node
     * in the target graph.
     * Delegates to
     * {@link GraphCopier.CopyFactory#copyNode(Graph, Node)} by default.
     *
     * @param cf the current copy factory.
     * @param target the graph to contain the new node
     * @param v      the node to be copied.
     * @return the newly created node instance in the target graph
     */
    protected Node createNodeCopy(CopyFactory cf, Graph target, Node v) {
        return cf.copyNode(target, v);
    }

    /**
     * Hook method that creates a copy of the given source edge
     * in the target graph.
     * Delegates to {@link GraphCopier.CopyFactory#copyEdge(Graph, Node, Node, Edge)} by default.
     *
     * @param cf    the copy factory.
     * @param target the graph to contain the new edge
     * @param v1      the corresponding source node in the target graph
     *                for the source node of the given source edge
     * @param v2      the corresponding target node in the target graph
     *                for the target node of the given source edge
     * @param e       the edge to be copied
     * @return the newly created edge instance in the target graph.
     */
    protected Edge createEdgeCopy(CopyFactory cf, Graph target, Node v1, Node v2, Edge e) {
        return cf.copyEdge(target, v1, v2, e);
    }

    /**
     * Hook method that creates a <code>NodeCursor</code> that can be
     * used to access the nodes of the source graph.
     * Returns <code>g.nodes()</code> by default.
     *
     * @param g the graph to be copied.
     * @return the graph copier's access to nodes to be copied
     */
    protected NodeCursor createNodeCursor(Graph g) {
        return g.nodes();
    }

    /**
     * Does additional initializations when graph copying
     * starts.
     * The implementation of this class delegates to
     * {@link GraphCopier.CopyFactory#copyStructure(Graph, Graph)} by default.
     *
     * @param cf     a factory that creates new items in the target graph.
     * @param g      the graph to be copied.
     * @param target the target graph into which the graph will be copied.
     */
    protected void beginCopy(CopyFactory cf, Graph g, Graph target) {
        cf.copyStructure(g, target);
    }

    /**
     * Does additional actions when all nodes and edges have been
     * instantiated in the target graph.
     * The implementation of this class delegates to
     * {@link GraphCopier.CopyFactory#copyWithMaps(Graph, Graph, java.util.Map, java.util.Map)} by default.
     *
     * @param cf      the current factory for creating items corresponding to the
     *                source graph items.
     * @param g       the source graph.
     * @param target  the target graph.
     * @param nodeMap map of copied nodes
     * @param ec      map of copied edges
     */
    protected void finishCopy(CopyFactory cf, Graph g, Graph target, Map nodeMap, Map ec) {
        cf.copyWithMaps(g, target, nodeMap, ec);
    }
}
