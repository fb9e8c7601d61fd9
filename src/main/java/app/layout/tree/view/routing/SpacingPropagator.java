package app.layout.tree.view.routing;

import java.util.ArrayList;

import app.layout.LabelBox;
import app.layout.label.LayoutSpacing;
import org.routing.LayoutEngine;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;

/**
 * Raises the spacing of each edge with labels so that its labels fit between the layers it
 * spans.
 */
public class SpacingPropagator {

    /**
     * @param engine the engine of the run.
     * @param labelLists the list of LabelBox objects of each edge.
     * @param spacings the LayoutSpacing of each edge; one is added where an edge with labels has none.
     */
    public static void propagate(LayoutEngine engine, EdgeSet labelLists, EdgeSet spacings) {
        for (EdgeCursor ec = engine.getGraph().edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            ArrayList labels = (ArrayList) labelLists.get(edge);
            if (labels == null || labels.isEmpty()) {
                continue;
            }
            double height = 0;
            for (int k = 0; k < labels.size(); k++) {
                height += ((LabelBox) labels.get(k)).getHeight() + 2;
            }
            LayoutSpacing spacing = (LayoutSpacing) spacings.get(edge);
            if (spacing == null) {
                spacing = new LayoutSpacing();
                spacings.set(edge, spacing);
            }
            spacing.setInterLayer(Math.max(spacing.getInterLayer(), height));
        }
    }
}
