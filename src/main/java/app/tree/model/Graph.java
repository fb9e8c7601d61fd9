package app.tree.model;

/**
 * A tree given by its root node. {@link NodeMapper} builds one from a graph, with a
 * {@link TreeNodeWrapper} for each node.
 */
public class Graph implements RootProvider {
    /** The root of the tree, or null while the tree is empty. */
    protected TreeNodeBase current;

    public TreeNode getRoot() {
        return current;
    }
}
