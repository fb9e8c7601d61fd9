/*
 * Walks a tree and calls a visitor once per node. The iterative walks keep pending nodes in a
 * Config and pop them one at a time, while the post-order walk recurses so that each node is
 * visited after all of its children. The FromEdge variants start at a RootProvider's root;
 * traverseBreadthFirstFromEdge uses traverseQueued and traverseFromEdge uses traverseBreadthFirst.
 */
package app.tree.model;

import y.graph.Config;
import y.graph.NodeIterator;

public class NodeTraversal {
    public static void traverseBreadthFirst(NodeVisitor visitor, TreeNode tree) {
        boolean z = TreeNodeBase.continueFlag;
        Config seq = new Config();
        seq.addFirst(tree);
        while (!seq.isEmpty()) {
            TreeNode tn = (TreeNode) seq.pop();
            // A node is visited before any of its children are queued, so the visitor always sees
            // a parent before its children.
            visitor.visit(tn);
            NodeIterator iterator = tn.childIterator();
            while (iterator.ok()) {
                seq.addFirst((TreeNode) iterator.current());
                iterator.next();
                if (z || z) {
                    return;
                }
            }
        }
    }

    public static void traverseBreadthFirstFromEdge(NodeVisitor visitor, RootProvider provider) {
        traverseQueued(visitor, provider.getRoot());
    }

    /**
     * Differs from traverseBreadthFirst only in adding children with findCell rather than addFirst, which
     * sets the visiting order.
     */
    public static void traverseQueued(NodeVisitor visitor, TreeNode tree) {
        boolean z = TreeNodeBase.continueFlag;
        Config queue = new Config();
        queue.findCell(tree);
        while (!queue.isEmpty()) {
            TreeNode tn = (TreeNode) queue.pop();
            visitor.visit(tn);
            NodeIterator iterator = tn.childIterator();
            while (iterator.ok()) {
                queue.findCell((TreeNode) iterator.current());
                iterator.next();
                if (z || z) {
                    return;
                }
            }
        }
    }

    public static void traverseFromEdge(NodeVisitor visitor, RootProvider provider) {
        traverseBreadthFirst(visitor, provider.getRoot());
    }

    public static void traversePostOrder(NodeVisitor visitor, TreeNode tn) {
        boolean z = TreeNodeBase.continueFlag;
        NodeIterator iterator = tn.childIterator();
        while (iterator.ok()) {
            // Recursion depth equals tree height, so a very deep tree can overflow the stack.
            traversePostOrder(visitor, (TreeNode) iterator.current());
            iterator.next();
            if (z) {
                return;
            } else if (z) {
                break;
            }
        }
        // Runs only after every child subtree has been visited, so leaves come first and the given
        // node comes last.
        visitor.visit(tn);
    }

    public static void traversePostOrderFromEdge(NodeVisitor visitor, RootProvider provider) {
        traversePostOrder(visitor, provider.getRoot());
    }
}
