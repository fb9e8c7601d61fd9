package layout.routing;

import app.layout.LayoutGraph;

/**
 * A layout pass that operates on a single node layer.
 */
public interface LayoutStage {

    /**
     * Applies this stage to the given layer.
     *
     * @param graph the layout graph under analysis.
     * @param resolver the context provider.
     * @param layer the layer to affect.
     */
    void apply(LayoutGraph graph, ElementResolver resolver, NodeLayer layer);

    /**
     * Applies this stage with explicit phase information.
     *
     * @param graph the layout graph under analysis.
     * @param resolver the context provider.
     * @param layer the layer to affect.
     * @param phase the phase information.
     */
    void applyWithContext(LayoutGraph graph, ElementResolver resolver, NodeLayer layer, LayoutPhase phase);
}
