/*
 * Presents a data object as a TreeNode by delegating structure to a wrapped TreeNodeBase and
 * translating nodes back to their data through a NodeDataMap. Navigation therefore yields data
 * objects rather than raw nodes, so a walk that starts at a wrapper stays among wrappers.
 * setTreeNode and setDataMap must both be called before any TreeNode method, as NodeDataMap's
 * populator does.
 */
package app.tree.model;

import y.graph.NodeIterator;

public abstract class WrappedNode implements TreeNode {
    protected NodeDataMap dataMap;
    protected TreeNodeBase treeNode;

    /**
     * Each NodeIterator call is forwarded to inner through a helper; only current is translated
     * through the map.
     */
    class WrappedIterator implements NodeIterator {
        NodeIterator inner;

        public WrappedIterator(NodeIterator inner) {
            this.inner = inner;
        }

        public void if_() {
            this.inner.next();
        }

        public boolean do_() {
            return this.inner.ok();
        }

        public void try_() {
            this.inner.prev();
        }

        public int new_() {
            return this.inner.size();
        }

        public void int_() {
            this.inner.toFirst();
        }

        public void a() {
            this.inner.toLast();
        }

        public boolean ok() {
            return do_();
        }

        public void next() {
            if_();
        }

        public void prev() {
            try_();
        }

        public void toFirst() {
            int_();
        }

        public void toLast() {
            a();
        }

        public int size() {
            return new_();
        }

        public Object current() {
            return for_();
        }

        public Object for_() {
            return WrappedNode.this.dataMap.getData((TreeNodeBase) this.inner.current());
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

    public NodeIterator childIterator() {
        return new WrappedIterator(this.treeNode.childIterator());
    }

    public int getDepth() {
        return this.treeNode.getDepth();
    }

    public TreeNode getParent() {
        // For a root the parent is null, and the lookup returns null unless a null key was stored;
        // parent data that is not a TreeNode fails the cast.
        return (TreeNode) this.dataMap.getData((TreeNodeBase) this.treeNode.getParent());
    }

    public boolean isLeaf() {
        return this.treeNode.isLeaf();
    }

    public boolean isRoot() {
        return this.treeNode.isRoot();
    }
}
