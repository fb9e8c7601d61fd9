/*
 * Callback that the NodeTraversal walks invoke once per node.
 */
package app.tree.model;

public interface NodeVisitor {
    void visit(TreeNode treeNode);
}
