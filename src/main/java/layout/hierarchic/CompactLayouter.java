/*
 * Assigns a layer to each node of a LayoutGraph and then turns edges so none points to a lower
 * layer. Start nodes come from a boolean data map registered under sentinelKey; if it is absent or
 * marks nothing, every connected component supplies its nodes without incoming edges, or its first
 * node. PathCollector.collectPaths fills layerAssignment from these starts, and the edge pass
 * reads the layers back. apply passes this object to a new RouterStage and delegates to it.
 */
package layout.hierarchic;

import graph.algorithms.Connectivity;
import graph.algorithms.PathCollector;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.layout.LayoutGraph;
import layout.routing.ElementResolver;
import layout.routing.NodeLayer;
import layout.routing.RouterStage;
import layout.routing.Step;

public class CompactLayouter implements EdgeCounter, Step {
    
    public CompactLayouter() {
    }
    
    /**
     * Returns the number of node lists collectPaths produced; an empty graph returns 0 and leaves
     * layerAssignment and reversedEdges untouched.
     */
    public int assignLayers(LayoutGraph graph, NodeMap layerAssignment, EdgeList reversedEdges){
        final boolean DEBUG = AbstractLayouter.stop != 0;
        NodeList sinks = new NodeList();

        boolean empty = true;
        if (graph.isEmpty())
            return 0;

        final Object STATE = sentinelKey;

        // May be null when no map is registered under the key, so sinks stays empty and the
        // fallback below chooses the starts.
        DataMap sink = graph.getDataMap(STATE);
        collect: {
            if (sink != null) {
                NodeCursor n = graph.nodes();
                while (n.ok()) {
                    boolean marked = sink.getBool(n.node());
                    if (DEBUG) {
                        empty = marked;
                        break collect;
                    }
                    if (marked) {
                        sinks.add(n.node());
                    }
                    n.next();
                }
            }
            // True both when the map is missing and when it marks no node.
            empty = sinks.isEmpty();
        }

        NodeList[] sccs;
        paths: {
            if (empty) {
                // no marked start nodes: take the nodes without incoming edges of every component,
                // or its first node if there is none
                NodeList[] components = Connectivity.connectedComponents(graph);
                // A component with no node of in-degree 0, such as a pure cycle, still gets one
                // start node.
                for (int i = 0; i < components.length; i++) {
                    if (DEBUG) {
                        sccs = components;
                        break paths;
                    }
                    boolean found = false;
                    NodeCursor n1 = components[i].nodes();
                    while (n1.ok()) {
                        if (n1.node().inDegree() == 0) {
                            sinks.add(n1.node());
                            found = true;
                        }
                        n1.next();
                    }
                    if (!found) {
                        sinks.add(components[i].firstNode());
                    }
                }
            }

            sccs = PathCollector.collectPaths(graph,sinks,layerAssignment);
        }

        // Cleared first so that, after the call, the list holds only the edges reversed by this
        // call.
        reversedEdges.clear();
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge e = ec.edge();
            int targetLayer = layerAssignment.getInt(e.target());
            if (DEBUG) return targetLayer;
            // An edge whose target lies in a lower layer than its source is turned round, so
            // afterwards no edge points to a lower layer; edges within one layer keep their
            // direction.
            if (targetLayer < 
                layerAssignment.getInt(e.source())) {
                reversedEdges.addLast(e);
                graph.reverseEdge(e);
            }
            ec.next();
        }

        return sccs.length;
    }
    
    public void apply(final LayoutGraph graph, final NodeLayer layering,  final ElementResolver resolver) {
        RouterStage rs = new RouterStage(this);
        rs.apply(graph,layering,resolver);
    }

    // key of the data map that marks the start nodes
    public static final Object sentinelKey = new Object();
}
