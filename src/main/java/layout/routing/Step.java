/*
 * Declares a step applied to a graph, one layer and a resolver.
 */
package layout.routing;

import app.layout.LayoutGraph;

public interface Step {

    public void apply(final LayoutGraph graph, final NodeLayer layer, 
            final ElementResolver chain);
    
}
