package layout.tree;

import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * Provides tree related queries on a layout graph.
 */
class TreeStructure {
    // associated graph
    LayoutGraph graph;

    // root node of the tree
    Node root;

    /**
     * Create a tree structure object for the given graph.
     */
    public TreeStructure(LayoutGraph graph) {
        this.graph = graph;

        // compute some information
        findRoot();
    }

    /**
     * Returns the parent of the given node.
     */
    public Node getParent(Node child) {
        Edge parentEdge = getParentEdge(child);
        // A null edge means the node has no parent.
        return (parentEdge == null) ? null : parentEdge.source();
    }

    /**
     * Returns the parent edge of the given node.
     */
    public Edge getParentEdge(Node child) {
        return child.inEdges().edge();
    }

    /**
     * Identifies the root of the tree.
     */
    public boolean isRoot(Node node) {
        return root == node;
    }

    /**
     * Return the root of the associated tree.
     * Searches the root again if none is known yet.
     */
    public Node getRoot() {
        // root stays null only when no node has in-degree 0, as in an empty graph.
        if (root == null) {
            findRoot();
        }
        return root;
    }

    /**
     * Return the height of the tree.
     * The height of the tree is the number of nodes on the longest
     * path from root to a leaf, or -1 if there is no root.
     */
    public int getHeight() {
        if (root == null) {
            return -1;
        } else {
            // A single node has height 1.
            return computeHeight(root);
        }
    }

    /**
     * Recursive height method of the tree.
     */
    private int computeHeight(Node current) {
        boolean lbreak = AbstractAligner.trapFlag;
        int result = 0;
        NodeCursor children = current.successors();

        while (children.ok()) {
            result = Math.max(result, computeHeight(children.node()));
            children.next();
            if (lbreak) break;
        }
        // Counts this node, so a leaf returns 1.
        return result + 1;
    }

    /**
     * Return true, if node is a leaf of the tree.
     */
    public boolean isLeaf(Node node) {
        return node.outDegree() == 0;
    }

    /**
     * Find the root node of a tree.
     */
    private void findRoot() {
        boolean lbreak = AbstractAligner.trapFlag;
        NodeCursor nodes = graph.nodes();
        while (nodes.ok()) {
            // The first node without incoming edges wins; a directed tree has exactly one.
            if (nodes.node().inDegree() == 0) {
                root = nodes.node();
                return;
            }
            nodes.next();
            if (lbreak) break;
        }
    }
}
