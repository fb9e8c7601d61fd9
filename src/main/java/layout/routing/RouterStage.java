package layout.routing;

import y.graph.Edge;
import y.graph.EdgeList;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import app.layout.LayoutGraph;
import layout.hierarchic.EdgeCounter;

/**
 * Assigns the nodes to layers with an {@link EdgeCounter}, fills the node layers and
 * then reverses the edges the counter collected.
 */
public class RouterStage implements Step
{
    private EdgeCounter layerer;

    public RouterStage(EdgeCounter layerer)
    {
        // Rejects null here so apply never runs without a counter.
        if (layerer == null) {
            throw new NullPointerException();
        }
        this.layerer = layerer;
    }

    public void apply(LayoutGraph layout, NodeLayer layers, ElementResolver resolver)
    {
        boolean ok = Flags.stopped;
        EdgeList reversed = new EdgeList();
        NodeMap layerMap = layout.createNodeMap();
        // Fills layerMap with each node's layer, which must lie from 0 to layerCount - 1, and
        // collects in reversed the edges to reverse.
        int layerCount = layerer.assignLayers(layout, layerMap, reversed);

        // Create the layers, then add each node to its layer.
        for (int i = 0; i < layerCount; ++i) {
            layers.findChain((byte) 0, i);
            if (ok) {
                break;
            }
        }
        NodeCursor w = layout.nodes();
        while (w.ok()) {
            Node node = w.node();
            NodeChain chain = layers.getChain(layerMap.getInt(node));
            chain.addNode(node);
            w.next();
            if (ok) {
                break;
            }
        }
        // Edges are reversed only after every node is in its layer.
        for (ListCell next = reversed.firstCell(); next != null; next = next.next()) {
            Edge edge = (Edge) next.value();
            layout.reverseEdge(edge);
            if (ok) {
                return;
            }
        }
        // The map is needed only while filling the layers.
        layout.disposeNodeMap(layerMap);
    }

    public EdgeCounter getLayerer()
    {
        return layerer;
    }

    public void setLayerer(EdgeCounter layerer)
    {
        if (layerer == null) {
            throw new NullPointerException();
        }
        this.layerer = layerer;
    }
}
