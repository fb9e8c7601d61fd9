/*
 * Maps each node of the graph's tree to a data object in a HashMap; TreeNodeBase does not override
 * equals, so keys match by identity. populate walks the tree from the graph's root and asks the
 * factory for one object per node, linking any WrappedNode result back to its node and to this
 * map. getRoot answers with the root's data, so it works only once that data is a TreeNode.
 */
package app.tree.model;

import java.util.HashMap;
import java.util.Map;

public class NodeDataMap implements RootProvider {
    private Map nodeData;
    protected Graph graph;

    protected class DataPopulator implements NodeVisitor {
        private ObjectFactory factory;

        public DataPopulator(ObjectFactory factory) {
            this.factory = factory;
        }

        /**
         * Replaces any earlier data for the node; the back-links let the wrapper answer tree
         * queries through this map.
         */
        public void visit(TreeNode tree) {
            TreeNodeBase tnb = (TreeNodeBase) tree;
            Object data = this.factory.create();
            NodeDataMap.this.putData(tnb, data);
            if (data instanceof WrappedNode) {
                ((WrappedNode) data).setTreeNode(tnb);
                ((WrappedNode) data).setDataMap(NodeDataMap.this);
            }
        }
    }

    public NodeDataMap(Graph graph) {
        this.graph = graph;
        this.nodeData = new HashMap();
    }

    public void clearData() {
        this.nodeData.clear();
    }

    public Graph getGraph() {
        return this.graph;
    }

    public TreeNode getRoot() {
        return (TreeNode) getData((TreeNodeBase) this.graph.getRoot());
    }

    public void populate(ObjectFactory factory) {
        NodeTraversal.traverseBreadthFirstFromEdge(new DataPopulator(factory), this.graph);
    }

    public void putData(TreeNodeBase treeEntry, Object data) {
        this.nodeData.put(treeEntry, data);
    }

    public Object getData(TreeNodeBase treeEntry) {
        return this.nodeData.get(treeEntry);
    }
}
