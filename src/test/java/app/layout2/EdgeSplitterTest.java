/*
 * Checks that EdgeSplitter breaks a long edge into a chain of shorter edges through inserted nodes
 * before its child layouter runs, and afterwards restores the original node and edge and turns the
 * inserted nodes into bends.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geometry.Point2;
import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import y.graph.Config;
import y.graph.Edge;
import y.graph.Node;
import org.junit.jupiter.api.Test;

class EdgeSplitterTest {
    @Test
    void splitsLongEdgeForTheCoreAndTurnsTheChainIntoBends() {
        GraphMappings graph = new GraphMappings();
        Node a = graph.createNode();
        Node b = graph.createNode();
        graph.setSize(a, 10, 10);
        graph.setSize(b, 10, 10);
        graph.setCenter(a, new Point2(0, 0));
        graph.setCenter(b, new Point2(300, 0));
        Edge e = graph.createEdge(a, b);
        // The child records the node and edge counts it sees, because the inserted nodes are gone
        // once doLayout returns.
        final int[] seen = new int[2];
        EdgeSplitter splitter = new EdgeSplitter();
        splitter.addChild(new LayouterKeys() {
            public boolean canLayout(LayoutGraph g) {
                return true;
            }

            public void doLayout(LayoutGraph g) {
                seen[0] = g.nodeCount();
                seen[1] = g.edgeCount();
            }
        });
        splitter.doLayout(graph);
        // 300 / 100 gives three segments, so the core sees two inserted nodes and three edges.
        assertEquals(4, seen[0]);
        assertEquals(3, seen[1]);
        assertEquals(2, graph.nodeCount());
        assertEquals(1, graph.edgeCount());
        assertEquals(e, a.firstOutEdge());
        Config path = graph.getPath(e);
        // Four path points: the source end, the bends at x 100 and 200, and the target end.
        assertEquals(4, path.size());
        assertEquals(100, ((Point2) path.elementAt(1)).x, 1e-9);
        assertEquals(200, ((Point2) path.elementAt(2)).x, 1e-9);
    }
}
