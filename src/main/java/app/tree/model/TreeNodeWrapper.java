package app.tree.model;

import y.graph.Config;
import y.graph.Node;

/**
 * A tree node that stands for a node of a graph, its key.
 */
public class TreeNodeWrapper extends TreeNodeBase {
    private final Node key;

    /** Creates a child of parent, whose children go into the given list; key may be null. */
    public TreeNodeWrapper(TreeNodeWrapper parent, Config children, Node key) {
        super(parent, children);
        this.key = key;
    }

    /** Returns the graph node this tree node stands for. */
    public Node getKey() {
        return key;
    }
}
