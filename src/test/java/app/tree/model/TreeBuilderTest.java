/*
 * Checks that TreeBuilder.buildTree turns a graph's grouping data into a tree of TreeNodeWrapper
 * nodes under a root that wraps no graph node. The group flags and parent links must be registered
 * as data providers under the GroupingKeys keys before building. The returned NodeMapper finds the
 * tree node for each graph node. A graph with no grouping data gives a single level under the
 * root.
 */
package app.tree.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import layout.grouping.GroupingKeys;
import y.graph.Node;
import y.graph.NodeIterator;
import y.graph.NodeMap;

class TreeBuilderTest {

    /**
     * Joins the graph indices of a tree node's children in iteration order, so "03" means node 0
     * then node 3; every index here is one digit, so the string cannot be misread.
     */
    private static String keys(TreeNode t) {
        StringBuilder sb = new StringBuilder();
        for (NodeIterator it = t.childIterator(); it.ok(); it.next()) {
            sb.append(((TreeNodeWrapper) it.current()).getKey().index());
        }
        return sb.toString();
    }

    @Test
    void buildsATreeOfWrappersFromTheGroupHierarchy() {
        // nodes 0 and 3 on top, 1 and 2 inside group 0, 4 inside group 3
        GraphMappings g = new GraphMappings();
        Node[] n = new Node[5];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
        }
        // group marks which nodes are groups, and parent maps each child to its group node; nodes
        // 0 and 3 get no parent, so they sit at the top level.
        NodeMap group = g.createNodeMap(), parent = g.createNodeMap();
        group.setBool(n[0], true);
        group.setBool(n[3], true);
        parent.set(n[1], n[0]);
        parent.set(n[2], n[0]);
        parent.set(n[4], n[3]);
        g.addDataProvider(GroupingKeys.groupKey, group);
        g.addDataProvider(GroupingKeys.parentNodeIdKey, parent);

        NodeMapper tree = TreeBuilder.buildTree(g);
        TreeNode root = tree.getRoot();
        assertEquals("03", keys(root));
        assertEquals("12", keys(tree.lookup(n[0])));
        assertEquals("4", keys(tree.lookup(n[3])));
        assertSame(n[3], ((TreeNodeWrapper) tree.lookup(n[4]).getParent()).getKey());
        // Depth counts from the root: the root is 0, node 3 is 1 and its child node 4 is 2.
        assertEquals(2, tree.lookup(n[4]).getDepth());
        assertNull(((TreeNodeWrapper) root).getKey());

        // a flat graph gives one level under the root
        GraphMappings flat = new GraphMappings();
        flat.createNode();
        flat.createNode();
        // With no grouping providers registered, each node becomes a direct child of the root, in
        // the order the nodes were created.
        assertEquals("01", keys(TreeBuilder.buildTree(flat).getRoot()));
    }
}
