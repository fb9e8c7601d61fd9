/*
 * Runs a core layout with some edges temporarily reversed, then turns them back. The edges come
 * from REVERSE_EDGES_DPKEY, or are all edges when that data is absent. Before the core runs, the
 * source and target port constraint and group id maps are swapped so each reversed edge still has
 * its data at the right end. The original maps are restored afterwards. collectReversedEdges
 * separately marks edges that run from a higher layer to a lower one, starting from a root node.
 */
package app.layout;

import java.util.HashMap;
import java.util.Map;

import graph.algorithms.DepthFirstSearch;
import graph.algorithms.PathCollector;
import app.geometry.Label;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeList;
import y.graph.NodeMap;
import y.util.DataProviders;

/**
 * Layout stage that temporarily reverses certain edges during the layout process.
 */
public class EdgeReverser extends AbstractLayoutStage {
    /**
     * {@code DataProvider} key for determining whether an edge should be reversed during the
     * layout process.
     * <p>
     * The associated data must evaluate to {@code true} for edges that shall be reversed.
     * </p>
     */
    public static final Object REVERSE_EDGES_DPKEY = "y.layout.EdgeReversalStage.REVERSE_EDGES_DPKEY";

    /**
     * Create a new instance of EdgeReverser with no core layout algorithm.
     */
    public EdgeReverser() {
        this(null);
    }

    /**
     * Creates a new instance of EdgeReverser and sets the given core layout algorithm.
     *
     * @param coreLayout the core layout algorithm
     */
    public EdgeReverser(LayouterKeys coreLayout) {
        super(coreLayout);
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // The caller's maps are kept so they can be registered again once the core layout is done.
        DataMap spcMap = graph.getDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        DataMap tpcMap = graph.getDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        DataMap sgMap = graph.getDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
        DataMap tgMap = graph.getDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY);

        // All four keys are cleared first, so a key with no replacement data stays unregistered
        // while the core runs.
        graph.removeDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        graph.removeDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        graph.removeDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
        graph.removeDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY);

        // With a selection, the data has to be split edge by edge, because only the selected edges
        // swap their ends.
        DataMap reversedEdgesMap = graph.getDataMap(REVERSE_EDGES_DPKEY);
        if (reversedEdgesMap != null) {
            Map spc = new HashMap();
            Map tpc = new HashMap();
            Map sg = new HashMap();
            Map tg = new HashMap();

            EdgeCursor ec = graph.getEdgeCursor();
            while (ec.ok()) {
                Edge oe = ec.edge();
                if (reversedEdgesMap.getBoolean(oe)) {
                    // reversed edges exchange their source and target data
                    putEdgeData(oe, spcMap, tpc);
                    putEdgeData(oe, tpcMap, spc);
                    putEdgeData(oe, sgMap, tg);
                    putEdgeData(oe, tgMap, sg);
                } else {
                    putEdgeData(oe, spcMap, spc);
                    putEdgeData(oe, tpcMap, tpc);
                    putEdgeData(oe, sgMap, sg);
                    putEdgeData(oe, tgMap, tg);
                }

                ec.next();
            }

            // Empty maps are not registered, so the core sees no map at all instead of a map that
            // holds nothing.
            if (!spc.isEmpty()) {
                graph.setDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, DataProviders.fromMap(spc));
            }

            if (!tpc.isEmpty()) {
                graph.setDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, DataProviders.fromMap(tpc));
            }

            if (!sg.isEmpty()) {
                graph.setDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY, DataProviders.fromMap(sg));
            }

            if (!tg.isEmpty()) {
                graph.setDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY, DataProviders.fromMap(tg));
            }
        } else {
            // Without a selection, every edge is reversed, so each whole map can simply be
            // registered under the opposite key.
            if (spcMap != null) {
                graph.setDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, spcMap);
            }

            if (tpcMap != null) {
                graph.setDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, tpcMap);
            }

            if (sgMap != null) {
                graph.setDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY, sgMap);
            }

            if (tgMap != null) {
                graph.setDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY, tgMap);
            }

        }

        // Both calls read the selection from the graph, and each reverses the chosen edges once,
        // so the second call turns back what the first one reversed.
        reverseSelectedEdges(graph);
        doLayoutCore(graph);
        reverseSelectedEdges(graph);

        // The swapped maps built above are discarded, and the caller's original maps are put back
        // under their own keys.
        graph.removeDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        graph.removeDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        graph.removeDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY);
        graph.removeDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY);

        if (spcMap != null) {
            graph.setDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spcMap);
        }

        if (tpcMap != null) {
            graph.setDataMap(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpcMap);
        }

        if (sgMap != null) {
            graph.setDataMap(PortConstraintKeys.SOURCE_GROUP_ID_KEY, sgMap);
        }

        if (tgMap != null) {
            graph.setDataMap(PortConstraintKeys.TARGET_GROUP_ID_KEY, tgMap);
        }

    }

    /**
     * Reverses each edge whose REVERSE_EDGES_DPKEY value is true, or every edge when that key has
     * no data, using swapPortConstraints for each one.
     */
    public void reverseSelectedEdges(LayoutGraph graph) {
        boolean z = LayoutGraph.debugFlag;

        DataMap reversedEdgesMap = graph.getDataMap(REVERSE_EDGES_DPKEY);
        if (reversedEdgesMap == null) {
            // without a selection all edges are reversed
            EdgeCursor ec = graph.getEdgeCursor();
            do {
                if (!ec.ok()) {
                    return;
                }
                swapPortConstraints(graph, ec.edge());
                ec.next();
            } while (!z);
        }

        EdgeCursor ec = graph.getEdgeCursor();
        while (ec.ok()) {
            Edge edge = ec.edge();
            if (reversedEdgesMap.getBoolean(edge)) {
                swapPortConstraints(graph, ec.edge());
            }

            ec.next();
            if (z) {
                break;
            }
        }
    }

    /**
     * Reverses the given edge and its path and recomputes the layouts of its port specs.
     */
    public void swapPortConstraints(LayoutGraph graph, Edge edge) {
        // The labels are taken from the specs before the edge is reversed; each new placement is
        // then computed from the same label against the reversed path.
        PortLayoutSpec[] pspecs = graph.getEdgeLabels(edge);
        Label[] labels = new Label[pspecs.length];

        for (int i = 0; i < pspecs.length; i++) {
            labels[i] = pspecs[i].getLabel();
        }

        graph.reverseEdge(edge);
        EdgeRouteUtils.reversePath(graph.getLabelLayout(edge));

        // The edge now runs the other way, so placements are computed against its new source
        // and target.
        for (int i = 0; i < pspecs.length; i = i + 1) {
            pspecs[i].setModelParameter(pspecs[i].createPortCalculator().createLabelPlacement(labels[i],
                    graph.getLabelLayout(edge), graph.getNodeLayout(edge.source()), graph.getNodeLayout(edge.target())));
        }
    }

    /**
     * Throws IllegalArgumentException if rootNode is null or belongs to another graph. Only edges
     * reachable from rootNode by an undirected search are examined. Edges are set to true and
     * nothing is cleared, so values already in edgesMap remain.
     */
    public static void collectReversedEdges(final LayoutGraph topMostSubgraph, Node rootNode, final EdgeSet edgesMap) {
        if (rootNode == null || rootNode.graph() != topMostSubgraph) {
            throw new IllegalArgumentException("Root node does not belong to graph");
        }

        // Gives each node a layer index; every entry starts at 0 before collectPaths writes into
        // it.
        final NodeMap layerId = DataProviders.fromIntArray(new int[topMostSubgraph.nodeCount()]);
        PathCollector.collectPaths(topMostSubgraph, new NodeList(rootNode), false, layerId);

        DepthFirstSearch dfs = new DepthFirstSearch() {

            protected void onEdgeDiscovered(Edge e, Node from, boolean isBackward) {
                int idxLeft = layerId.getInt(e.source());
                int idxRight = layerId.getInt(e.target());

                // An edge is marked only when its source has a higher index than its target, so an
                // edge from layer 3 to layer 1 is marked; edges within one layer and edges going
                // to a higher layer are not.
                if (idxLeft > idxRight) {
                    edgesMap.setBoolean(e, true);
                }
            }

        };
        // An undirected search reaches edges against their direction too, so backward edges are
        // found as well; with traverseAll off, the search does not continue past the root's
        // component.
        dfs.setDirected(false);
        dfs.setTraverseAll(false);
        dfs.traverseFrom(topMostSubgraph, rootNode);
    }

    /**
     * A missing map or a null value stores nothing, so the edge is simply absent from the new map.
     */
    private static void putEdgeData(Edge edge, DataMap data, Map map) {
        if (data != null) {
            Object datum = data.get(edge);
            if (datum != null) {
                map.put(edge, datum);
            }
        }
    }
}
