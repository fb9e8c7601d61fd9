/*
 * Copies a three-node graph and checks that nodes and edges map both ways between original and
 * copy. It also checks that node values carry across through mapOriginalValues.
 */
package graph.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import y.graph.Edge;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeMap;

class GraphCopyTest {

    @Test
    void copyMapsNodesAndEdgesBothWaysAndCarriesValues() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        Edge ab = g.createEdge(a, b);
        Edge ca = g.createEdge(c, a);
        GraphCopy copy = new GraphCopy(g);
        assertEquals(3, copy.nodeCount());
        assertEquals(2, copy.edgeCount());
        Edge cab = copy.getCopyEdge(ab);
        // The copied edge keeps its direction from a to b.
        assertSame(copy.getCopyNode(a), cab.source());
        assertSame(copy.getCopyNode(b), cab.target());
        assertSame(ca, copy.getOriginalEdge(copy.getCopyEdge(ca)));
        assertSame(c, copy.getOriginalNode(copy.getCopyNode(c)));

        NodeMap rank = g.createNodeMap();
        rank.setInt(c, 5);
        NodeMap copied = copy.createNodeMap();
        copy.mapOriginalValues(copy.nodes(), rank, copied);
        assertEquals(5, copied.getInt(copy.getCopyNode(c)));
        // Node a never had a rank set, so its copy reads 0.
        assertEquals(0, copied.getInt(copy.getCopyNode(a)));
    }
}
