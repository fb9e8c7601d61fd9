/*
 * Plain tree node with a parent link, a lazily created child Config and a depth set at
 * construction. isRoot and isLeaf are derived from the parent and child fields, and childIterator
 * never returns a cursor over null. The static continueFlag is shared by the whole package; while
 * it is false, the code that reads it takes its ordinary path.
 */
package app.tree.model;

import y.graph.Config;
import y.graph.NodeIterator;

public class TreeNodeBase implements TreeNode {
    public static boolean continueFlag = false;
    protected Config children;
    protected int depth;
    protected TreeNodeBase parent;

    public TreeNodeBase() {
        this(null);
    }

    public TreeNodeBase(TreeNodeBase parent) {
        this(parent, null);
    }

    public TreeNodeBase(TreeNodeBase parent, Config children) {
        this.parent = parent;
        this.children = children;
        if (isRoot()) {
            this.depth = 0;
            if (!continueFlag) {
                return;
            }
        }
        // Example: a child of a root gets depth 1, and a later setParent does not recompute it.
        this.depth = this.parent.depth + 1;
    }

    public TreeNodeBase(TreeNodeBase parent, Config children, int depth) {
        this.parent = parent;
        this.children = children;
        this.depth = depth;
    }

    public NodeIterator childIterator() {
        if (isLeaf()) {
            // An empty list given through setChildren is swapped for a new one here, so later
            // changes to that list no longer reach this node.
            this.children = new Config();
        }
        return this.children.cursor();
    }

    public void setChildren(Config children) {
        this.children = children;
    }

    public int getDepth() {
        return this.depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public TreeNode getParent() {
        return this.parent;
    }

    public void setParent(TreeNodeBase parent) {
        this.parent = parent;
    }

    @Override
    public boolean isRoot() {
        if (this.parent == null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isLeaf() {
        if (this.children == null) {
            return true;
        }
        if (this.children.size() == 0) {
            return true;
        }
        return false;
    }

    public void addChild(TreeNodeBase ach) {
        if (this.children == null) {
            this.children = new Config();
        }
        // Links downwards only; the child's parent and depth are left as they were.
        this.children.add(ach);
    }

    public void removeFromParent() {
        if (!isRoot()) {
            TreeNodeBase parent = (TreeNodeBase) getParent();
            // The node keeps its parent reference, so isRoot stays false after removal.
            parent.children.remove(this);
        }
    }
}
