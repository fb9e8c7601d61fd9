package app.layout.tree.view.routing;

import java.util.ArrayList;

import app.geometry.Point2;
import app.layout.LabelBox;
import app.layout.LayoutGraph;
import app.layout.flow.RunStep;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;

/**
 * Step of the layered run that, once the layout is done, places the labels listed for each edge
 * on its path: stacked beside the middle of the segment nearest the edge's source.
 */
public class BendTransfer extends RunStep {

    private final EdgeSet labelLists;

    /** @param labelLists the list of LabelBox objects of each edge. */
    public BendTransfer(EdgeSet labelLists) {
        this.labelLists = labelLists;
    }

    public void execute() {
        super.execute();
        LayoutGraph graph = layoutRun.getGraph();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            ArrayList labels = (ArrayList) labelLists.get(edge);
            if (labels == null || labels.isEmpty()) {
                continue;
            }
            Config points = graph.getEdgePoints(edge);
            Point2 a = (Point2) points.get(0);
            Point2 b = (Point2) points.get(1);
            double x = (a.getX() + b.getX()) / 2;
            double y = (a.getY() + b.getY()) / 2;
            for (int k = 0; k < labels.size(); k++) {
                LabelBox box = (LabelBox) labels.get(k);
                box.setLocation(x + 2, y);
                y += box.getHeight() + 2;
            }
        }
    }
}
