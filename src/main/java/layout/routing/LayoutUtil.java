package layout.routing;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import app.layout.LabelBox;
import app.layout.LayoutKeys;
import app.layout.PortRotation;
import y.graph.DataMap;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;

/**
 * Lookups of the edge label phases: the labels at a node and the label rotation of a graph.
 */
class LayoutUtil {
    private static final String orientationKey = "PARTITION_ORIENTATION_DPKEY";

    /** One rotation per graph, so labels turned by one call are turned back by a later one. */
    private static final Map rotations = new WeakHashMap();

    /**
     * The label boxes of the edges at the node, in the order of its edges; empty when the graph
     * has no edge labels.
     */
    static ArrayList getLabels(Node node) {
        ArrayList labels = new ArrayList();
        DataMap map = node.getGraph().getDataMap(LayoutKeys.edgeLabelLayoutKey);
        for (EdgeCursor ec = node.edges(); map != null && ec.ok(); ec.next()) {
            LabelBox[] boxes = (LabelBox[]) map.get(ec.edge());
            for (int i = 0; boxes != null && i < boxes.length; i++) {
                labels.add(boxes[i]);
            }
        }
        return labels;
    }

    /**
     * The rotation that turns the labels into the frame of the graph's partition orientation, or
     * null when the graph has none.
     */
    static synchronized PortRotation getPortRotation(Graph graph) {
        if (graph.getDataMap(orientationKey) == null) {
            return null;
        }
        PortRotation rotation = (PortRotation) rotations.get(graph);
        if (rotation == null) {
            rotations.put(graph, rotation = new PortRotation());
        }
        return rotation;
    }
}
