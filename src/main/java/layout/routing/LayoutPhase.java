/*
 * Declares a phase with prepare and finish hooks and an edgeDistance query; SpacingCalculator
 * answers that query only between its prepare and finish calls.
 */
package layout.routing;

import y.graph.Node;
import app.layout.LayoutGraph;

public interface LayoutPhase
{
    public void prepare(LayoutGraph graph, NodeLayer layers, ElementResolver resolver);

    public double edgeDistance(
            LayoutGraph graph,
            NodeChain chain, ElementResolver resolver,
            Node source, Node target);

    public void finish(LayoutGraph graph, NodeLayer layers, ElementResolver resolver);
}
