package app.tree.model;

import y.graph.g;

/**
 * Takes its structure from treeNode and turns parents and children into their data objects through
 * dataMap. Both fields must be set before use.
 */
public abstract class WrappedNode implements TreeNode {
    protected NodeDataMap dataMap;
    protected TreeNodeBase treeNode;

    class WrappedIterator implements g {
        g inner;

        public WrappedIterator(g inner) {
            this.inner = inner;
        }

        public void if_() {
            this.inner.if_();
        }

        public boolean do_() {
            return this.inner.do_();
        }

        public void try_() {
            this.inner.try_();
        }

        public int new_() {
            return this.inner.new_();
        }

        public void int_() {
            this.inner.int_();
        }

        public void a() {
            this.inner.a();
        }

        public Object for_() {
            // Returns the child's data object rather than its tree node, or null if the child has
            // no entry.
            return WrappedNode.this.dataMap.getData((TreeNodeBase) this.inner.for_());
        }
    }

    public TreeNodeBase getTreeNode() {
        return this.treeNode;
    }

    public void setTreeNode(TreeNodeBase treeNode) {
        this.treeNode = treeNode;
    }

    public NodeDataMap getDataMap() {
        return this.dataMap;
    }

    public void setDataMap(NodeDataMap dataMap) {
        this.dataMap = dataMap;
    }

    public g childIterator() {
        return new WrappedIterator(this.treeNode.childIterator());
    }

    public int getDepth() {
        return this.treeNode.getDepth();
    }

    public TreeNode getParent() {
        // At the root the parent is null, and looking up null returns null.
        return (TreeNode) this.dataMap.getData((TreeNodeBase) this.treeNode.getParent());
    }

    public boolean isLeaf() {
        return this.treeNode.isLeaf();
    }

    public boolean isRoot() {
        return this.treeNode.isRoot();
    }
}
