package layout.routing;

import app.layout.LayoutGraph;

/**
 * A single step run over the layers of a layout graph.
 */
public interface SequenceStep {

    /**
     * Takes the same four arguments as AbstractSequencer.applyLayout, in the same order.
     */
    void run(final LayoutGraph graph, final NodeLayer nodes, final ElementResolver resolver,
            final GraphOperations provider);

}
