/*
 * Declares one routing step that takes a graph, a resolver and two node layers.
 */
package layout.routing;

import app.layout.LayoutGraph;

public interface RouteStage {
    void route(LayoutGraph graph, ElementResolver resolver,
               NodeLayer layer1, NodeLayer lane);
}
