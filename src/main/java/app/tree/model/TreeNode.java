package app.tree.model;

import y.graph.NodeIterator;

/**
 * Common view for TreeNodeBase and WrappedNode, so the traversals accept either.
 */
public interface TreeNode {
    NodeIterator childIterator();

    int getDepth();

    TreeNode getParent();

    boolean isLeaf();

    boolean isRoot();
}
