package layout.tree;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
            TreeLayoutersTest.assertTreeDrawing(small, policies[i] != TreeLayouter2.POLICY_DOWN);
            GraphMappings wide = TreeLayoutersTest.wideTree();
            wide.reverseEdge(wide.lastEdge());
            layouter.doLayout(wide);
            TreeLayoutersTest.assertTreeDrawing(wide, policies[i] != TreeLayouter2.POLICY_DOWN);
        }
        // the label-aware path with a non-default balance, and a graph that is no tree
        TreeLayouter2 layouter = new TreeLayouter2();
        layouter.setBalanced(false);
        GraphMappings small = TreeLayoutersTest.smallTree();
        layouter.doLayout(small);
        TreeLayoutersTest.assertTreeDrawing(small, true);
        GraphMappings cycle = new GraphMappings();
        Node a = TreeLayoutersTest.node(cycle), b = TreeLayoutersTest.node(cycle);
        cycle.createEdge(a, b);
        cycle.createEdge(b, a);
        assertFalse(layouter.canLayout(cycle));
        assertThrows(GraphException.class, () -> layouter.doLayout(cycle));
    }
}
