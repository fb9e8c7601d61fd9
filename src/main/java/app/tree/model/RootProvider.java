package app.tree.model;

/**
 * Supplies the start node for the FromEdge traversals and describeEdgeEnd.
 */
public interface RootProvider {
    TreeNode getRoot();
}
