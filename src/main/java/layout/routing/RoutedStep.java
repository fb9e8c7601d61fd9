/*
 * Declares a per-layer step that also receives graph operations.
 */
package layout.routing;

import app.layout.LayoutGraph;

public interface RoutedStep {

    public void apply(final LayoutGraph graph, final NodeLayer l, 
            final ElementResolver chain, GraphOperations operations);
    
}
