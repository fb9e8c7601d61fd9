package app.tree.model;

import y.graph.ab;
import y.graph.g;

public class NodeTraversal {
    /**
     * Visits each node before its children. The tree must not contain a cycle, or the walk never
     * ends; a child shared by two parents is visited twice.
     */
    public static void traverseBreadthFirst(NodeVisitor visitor, TreeNode tree) {
        boolean z = TreeNodeBase.continueFlag;
        ab seq = new ab();
        seq.int_(tree);
        while (!seq.isEmpty()) {
            TreeNode tn = (TreeNode) seq.if__3();
            visitor.visit(tn);
            g iterator = tn.childIterator();
            while (iterator.do_()) {
                seq.int_((TreeNode) iterator.for_());
                iterator.if_();
                if (z || z) {
                    return;
                }
            }
        }
    }

    /**
     * Despite its name, this uses traverseQueued, not traverseBreadthFirst.
     */
    public static void traverseBreadthFirstFromEdge(NodeVisitor visitor, RootProvider provider) {
        traverseQueued(visitor, provider.getRoot());
    }

    /**
     * Differs from traverseBreadthFirst only in adding children with do_ rather than int_, which
     * sets the visiting order.
     */
    public static void traverseQueued(NodeVisitor visitor, TreeNode tree) {
        boolean z = TreeNodeBase.continueFlag;
        ab queue = new ab();
        queue.do_(tree);
        while (!queue.isEmpty()) {
            TreeNode tn = (TreeNode) queue.if__3();
            visitor.visit(tn);
            g iterator = tn.childIterator();
            while (iterator.do_()) {
                queue.do_((TreeNode) iterator.for_());
                iterator.if_();
                if (z || z) {
                    return;
                }
            }
        }
    }

    public static void traverseFromEdge(NodeVisitor visitor, RootProvider provider) {
        traverseBreadthFirst(visitor, provider.getRoot());
    }

    /**
     * Visits children before their parent. Recursion depth equals tree height, so very deep trees
     * can overflow the stack.
     */
    public static void traversePostOrder(NodeVisitor visitor, TreeNode tn) {
        boolean z = TreeNodeBase.continueFlag;
        g iterator = tn.childIterator();
        while (iterator.do_()) {
            traversePostOrder(visitor, (TreeNode) iterator.for_());
            iterator.if_();
            if (z) {
                return;
            } else if (z) {
                break;
            }
        }
        visitor.visit(tn);
    }

    public static void traversePostOrderFromEdge(NodeVisitor visitor, RootProvider provider) {
        traversePostOrder(visitor, provider.getRoot());
    }
}
