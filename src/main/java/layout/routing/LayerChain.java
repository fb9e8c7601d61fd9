/*
 * Holds one layer's index and its nodes in order. Node changes go straight to a single list that
 * graph() and getNodes() both hand out, so callers editing that list change the layer itself;
 * edges cannot be added, since addEdge2 throws.
 */
package layout.routing;

import y.graph.Config;
import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeList;

/** A layer of the layerings in this package: its index and its nodes in order. */
class LayerChain implements NodeChain {
    private final int index;
    /**
     * The same list is returned by graph() and getNodes(), so changes made through either one show
     * up in this layer.
     */
    private final NodeList nodes;

    LayerChain(int index) {
        this(index, new NodeList());
    }

    LayerChain(int index, NodeList nodes) {
        this.index = index;
        this.nodes = nodes;
    }

    public void addNode(Node node) {
        nodes.add(node);
    }

    public void addEdge2(Edge edge) {
        throw new UnsupportedOperationException();
    }

    public Config graph() {
        return nodes;
    }

    public void removeNode(Node node) {
        nodes.remove(node);
    }

    public void reset() {
        nodes.clear();
    }

    public NodeList getNodes() {
        return nodes;
    }

    public void setSequence(Config path) {
        // When given its own list the copy is skipped, since clearing first would empty the source
        // before addAll read it.
        if (path != nodes) {
            nodes.clear();
            nodes.addAll(path);
        }
    }

    public byte getIndexB() {
        return TYPE_NONE;
    }

    public int size() {
        return nodes.size();
    }

    public int getIndex() {
        return index;
    }

    public app.grid.Row getCount() {
        return null;
    }
}
