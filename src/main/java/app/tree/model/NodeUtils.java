/*
 * Answers ancestry questions about TreeNode objects by walking getParent links and comparing
 * stored depths, and also finds a leaf or renders a tree as text. ancestorsAtSameLevel does the
 * lifting that commonAncestor builds on, while findCommonAncestor lifts the same way but only
 * reports a direct ancestor relation. Both lifting methods reject root nodes with a
 * RuntimeException.
 */
package app.tree.model;

import y.graph.Config;
import y.graph.NodeIterator;

public class NodeUtils {
    public static TreeNode findRoot(TreeNode node) {
        boolean z = TreeNodeBase.continueFlag;
        TreeNode last = node;
        while (!last.isRoot()) {
            last = last.getParent();
            if (z || z) {
                break;
            }
        }
        return last;
    }

    public static boolean haveSameParent(TreeNode n1, TreeNode n2) {
        if (n1.isRoot() || n2.isRoot()) {
            return false;
        }
        // Compared by reference, so a node passed twice counts as sharing its parent with itself.
        return n1.getParent() == n2.getParent();
    }

    // Lifts both nodes to the same depth and then further up until they are siblings.
    public static TreeNode[] ancestorsAtSameLevel(TreeNode n1, TreeNode n2) {
        boolean z = TreeNodeBase.continueFlag;
        if (n1.isRoot() || n2.isRoot()) {
            throw new RuntimeException("Node is Root Node !!");
        }
        TreeNode temp1 = n1;
        TreeNode temp2 = n2;
        while (true) {
            // Example: n1 at depth 3 under B (depth 2) and A (depth 1), n2 at depth 2 under C
            // (depth 1); n1 is lifted to B, then B and n2 are lifted to A and C, which share the
            // root, giving {A, C}.
            if (temp1.getDepth() > temp2.getDepth()) {
                temp1 = temp1.getParent();
                if (z) {
                    break;
                }
                if (!z) {
                    continue;
                }
                Config.do_ = !Config.do_;
            }
            while (temp1.getDepth() < temp2.getDepth()) {
                temp2 = temp2.getParent();
                if (z) {
                    return new TreeNode[]{temp1, temp2};
                }
                if (z) {
                    break;
                }
            }
            break;
        }
        // If one node is an ancestor of the other, the depths meet at that ancestor and both
        // entries are the same node.
        while (!haveSameParent(temp1, temp2)) {
            temp1 = temp1.getParent();
            temp2 = temp2.getParent();
            if (z) {
                break;
            }
        }
        return new TreeNode[]{temp1, temp2};
    }

    public static TreeNode commonAncestor(TreeNode n1, TreeNode n2) {
        // In the example above this is the root; when one node is an ancestor of the other, it is
        // that ancestor's parent.
        return ancestorsAtSameLevel(n1, n2)[0].getParent();
    }

    // Returns whichever of the two nodes is an ancestor of the other, or null.
    public static TreeNode findCommonAncestor(TreeNode n1, TreeNode n2) {
        boolean z = TreeNodeBase.continueFlag;
        if (n1.isRoot() || n2.isRoot()) {
            throw new RuntimeException("Node is Root Node !!");
        }
        TreeNode temp1 = n1;
        TreeNode temp2 = n2;
        while (true) {
            if (temp1.getDepth() > temp2.getDepth()) {
                temp1 = temp1.getParent();
                if (z) {
                    break;
                }
                if (!z) {
                    continue;
                }
            }
            // Reached once temp1 is no deeper than temp2; equality here means n2 is an ancestor of
            // n1.
            if (temp1 == temp2) {
                return temp2;
            }
            break;
        }
        while (temp1.getDepth() < temp2.getDepth()) {
            temp2 = temp2.getParent();
            if (z) {
                return null;
            } else if (z) {
                break;
            }
        }
        // Example: n1 at depth 1 and its grandchild n2 at depth 3: temp2 rises twice, reaches n1,
        // and n1 is returned; unrelated nodes give null.
        if (temp1 == temp2) {
            return temp1;
        }
        return null;
    }

    public static TreeNode firstLeaf(TreeNode root) {
        boolean z = TreeNodeBase.continueFlag;
        TreeNode rc = null;
        boolean done = false;
        Config sequence = new Config();
        sequence.addFirst(root);
        while (!done) {
            // The leaf test comes before childIterator, so a leaf's child list is never replaced
            // here; which leaf is returned depends on the order in which Config.pop yields nodes
            // added with addFirst.
            rc = (TreeNode) sequence.pop();
            if (rc.isLeaf()) {
                done = true;
                if (!z) {
                    continue;
                }
            }
            NodeIterator iter = rc.childIterator();
            while (iter.ok()) {
                sequence.addFirst((TreeNode) iter.current());
                iter.next();
                if (z || z) {
                    return rc;
                }
            }
        }
        return rc;
    }

    public static String describeTree(TreeNode tree) {
        TextCollector tc = new TextCollector();
        // Node texts are joined without separators, in traverseBreadthFirst order.
        NodeTraversal.traverseBreadthFirst(tc, tree);
        return tc.toString();
    }

    public static String describeEdgeEnd(RootProvider provider) {
        return describeTree(provider.getRoot());
    }

    public static class TextCollector implements NodeVisitor {
        String text = "";

        public void visit(TreeNode tree) {
            this.text += tree.toString();
        }

        public String toString() {
            return this.text;
        }
    }
}
