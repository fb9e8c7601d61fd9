package app.tree.model;

import y.graph.g;

/**
 * Common view for TreeNodeBase and WrappedNode, so the traversals accept either.
 */
public interface TreeNode {
    g childIterator();

    int getDepth();

    TreeNode getParent();

    boolean isLeaf();

    boolean isRoot();
}
