package layout.routing;

import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * Layers the nodes that are in no layer yet, while the others keep theirs. The new nodes are
 * taken in a topological order (an edge that closes a cycle among them is ignored), and each goes
 * one layer below the lowest of its layered predecessors, or into the first layer when it has
 * none. Layers are appended as needed.
 */
class FallbackLayerer implements Step {

    public void apply(LayoutGraph graph, NodeLayer layers, ElementResolver resolver) {
        // layer index + 1 of every node, 0 for the new ones
        NodeMap layer = graph.createNodeMap();
        for (int i = 0; i < layers.size(); i++) {
            for (ListCell cell = layers.getChain(i).getNodes().firstCell(); cell != null; cell = cell.next()) {
                layer.setInt((Node) cell.getInfo(), i + 1);
            }
        }
        NodeMap state = graph.createNodeMap();
        NodeList order = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (layer.getInt(nc.node()) == 0 && state.getInt(nc.node()) == 0) {
                visit(nc.node(), layer, state, order);
            }
        }
        // order holds the new nodes with every node after its new successors
        for (ListCell cell = order.lastCell(); cell != null; cell = cell.pred()) {
            Node v = (Node) cell.getInfo();
            int index = 0;
            for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
                index = Math.max(index, layer.getInt(ec.edge().source()));
            }
            while (index >= layers.size()) {
                layers.findChain((byte) 0, layers.size());
            }
            layers.getChain(index).addNode(v);
            layer.setInt(v, index + 1);
        }
        graph.disposeNodeMap(state);
        graph.disposeNodeMap(layer);
    }

    /** Depth first search over the new nodes; a node is added to order once its successors are. */
    private static void visit(Node root, NodeMap layer, NodeMap state, NodeList order) {
        NodeList stack = new NodeList();
        stack.add(root);
        state.setInt(root, 1);
        while (!stack.isEmpty()) {
            Node v = stack.lastNode();
            Node next = null;
            for (EdgeCursor ec = v.outEdges(); ec.ok() && next == null; ec.next()) {
                Edge e = ec.edge();
                if (layer.getInt(e.target()) == 0 && state.getInt(e.target()) == 0) {
                    next = e.target();
                }
            }
            if (next != null) {
                state.setInt(next, 1);
                stack.add(next);
            } else {
                stack.popLast();
                order.add(v);
            }
        }
    }
}
