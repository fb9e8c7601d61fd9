/*
 * Declares callbacks for walking a layered layout graph. visit receives the graph, the layer and
 * the resolver, and the layer-wide callbacks also receive graph operations. visitEdge and
 * visitPort work on a single chain, an edge context, graph operations, one node and one edge.
 */
package layout.routing;

import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.Node;

interface GraphVisitor {

    void visit(LayoutGraph graph, NodeLayer nodes, ElementResolver resolver);

    void visitEdge(LayoutGraph graph, NodeChain result, LayoutContext edges, GraphOperations topNodes,
            Node downNodes, Edge topPoint);

    void visitPort(LayoutGraph graph, NodeChain result, LayoutContext edges, GraphOperations topNodes,
            Node downNodes, Edge topPoint);

    void visitLayer(LayoutGraph graph, NodeLayer nodes, ElementResolver resolver, GraphOperations provider);

    void visitNode(LayoutGraph graph, NodeLayer nodes, ElementResolver resolver, GraphOperations provider);

    void visitGroup(LayoutGraph graph, NodeLayer nodes, ElementResolver resolver, GraphOperations provider);

    void visitChain(LayoutGraph graph, NodeLayer nodes, ElementResolver resolver, GraphOperations provider);

    void visitRoute(LayoutGraph graph, NodeLayer nodes, ElementResolver resolver, GraphOperations provider);

    void visitAll(LayoutGraph graph, NodeLayer nodes, ElementResolver resolver, GraphOperations provider);

}
