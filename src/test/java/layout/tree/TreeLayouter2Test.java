/*
 * Runs TreeLayouter2 under each of three policies on the small and the wide tree, then checks the
 * level spacing on a path under POLICY_ALTERNATE, a layout with balancing switched off, and that a
 * two-node cycle is refused.
 */
package layout.tree;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import y.graph.GraphException;
import y.graph.Node;

class TreeLayouter2Test {

    @Test
    void parentsSitAboveTheirChildrenForEachPolicy() {
        byte[] policies = {TreeLayouter2.POLICY_BALANCED, TreeLayouter2.POLICY_ALTERNATE, TreeLayouter2.POLICY_DOWN};
        for (int i = 0; i < policies.length; i++) {
            TreeLayouter2 layouter = new TreeLayouter2();
            layouter.setPolicy(policies[i]);
            GraphMappings small = TreeLayoutersTest.smallTree();
            layouter.doLayout(small);
            // assertTreeDrawing is passed false for POLICY_DOWN and true for the other two
            // policies.
            TreeLayoutersTest.assertTreeDrawing(small, policies[i] != TreeLayouter2.POLICY_DOWN);
            GraphMappings wide = TreeLayoutersTest.wideTree();
            wide.reverseEdge(wide.lastEdge());
            layouter.doLayout(wide);
            TreeLayoutersTest.assertTreeDrawing(wide, policies[i] != TreeLayouter2.POLICY_DOWN);
        }
        // on a path the levels keep their distance all the way down
        GraphMappings path = new GraphMappings();
        // Six nodes in a line, joined by five edges from first to last.
        Node first = TreeLayoutersTest.node(path), last = first;
        for (int i = 0; i < 5; i++) {
            Node next = TreeLayoutersTest.node(path);
            path.createEdge(last, next);
            last = next;
        }
        TreeLayouter2 alternate = new TreeLayouter2();
        alternate.setPolicy(TreeLayouter2.POLICY_ALTERNATE);
        alternate.doLayout(path);
        // Both gaps run from a parent's top to its child's top, and the last may be at most twice
        // the first.
        double firstGap = path.getY(first.firstOutEdge().target()) - path.getY(first);
        assertTrue(path.getY(last) - path.getY(last.firstInEdge().source()) <= 2 * firstGap);
        // the label-aware path with a non-default balance, and a graph that is no tree
        TreeLayouter2 layouter = new TreeLayouter2();
        layouter.setBalanced(false);
        GraphMappings small = TreeLayoutersTest.smallTree();
        layouter.doLayout(small);
        TreeLayoutersTest.assertTreeDrawing(small, true);
        GraphMappings cycle = new GraphMappings();
        Node a = TreeLayoutersTest.node(cycle), b = TreeLayoutersTest.node(cycle);
        cycle.createEdge(a, b);
        // a and b are each other's only parent, so every node has an incoming edge and none can be
        // the root.
        cycle.createEdge(b, a);
        assertFalse(layouter.canLayout(cycle));
        // doLayout on the refused graph throws GraphException rather than drawing it.
        assertThrows(GraphException.class, () -> layouter.doLayout(cycle));
    }
}
