/*
 * Declares callbacks that take a layout graph and an element resolver: a node-level apply, a
 * per-edge apply given the current edge, and a node-level revert.
 */
package layout.routing;

import y.graph.Edge;
import app.layout.LayoutGraph;

public interface NodeEdgeVisitor {

    public void applyToNode(final LayoutGraph graph,
            final ElementResolver proxies);

    public void applyToEdge(final LayoutGraph graph,
            final ElementResolver proxies,
            final Edge currentEdge);

    public void revertNode(final LayoutGraph graph,
            final ElementResolver proxies);

}
