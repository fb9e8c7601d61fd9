package layout.routing;

import app.layout.LayoutGraph;

/**
 * Runs a layering step and then drops the layers it left empty, so the layers that hold nodes
 * follow each other without gaps.
 */
public class LayererWrapper implements Step {
    private final Step inner;

    public LayererWrapper(Step inner) {
        if (inner == null) {
            throw new NullPointerException();
        }
        this.inner = inner;
    }

    public Step getInner() {
        return inner;
    }

    public void apply(LayoutGraph graph, NodeLayer layers, ElementResolver resolver) {
        inner.apply(graph, layers, resolver);
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.getChain(i).getNodes().isEmpty()) {
                layers.removeAt(i);
            }
        }
    }
}
