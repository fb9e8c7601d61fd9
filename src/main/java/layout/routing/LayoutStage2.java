/*
 * Declares a paired apply and revert step, each given the graph, a node layer, an element resolver
 * and the graph operations.
 */
package layout.routing;

import app.layout.LayoutGraph;

public interface LayoutStage2
{
    void applyLayout(final LayoutGraph graph, final NodeLayer layer, final ElementResolver resolver, final GraphOperations operations);

    void revertLayout(final LayoutGraph graph, final NodeLayer layer, final ElementResolver resolver, final GraphOperations operations);
}
