package graph.algorithms;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;

/**
 * Tests and helpers for trees and forests. Edge directions are ignored by the tests.
 */
public class TreeAlgorithms
{

    /**
     * Whether the graph is connected and has one edge less than nodes. The empty graph counts as a
     * tree.
     */
    public static boolean isTree(Graph graph)
    {
        return graph.nodeCount() == 0
            || (graph.edgeCount() == graph.nodeCount() - 1 && Connectivity.isConnected(graph));
    }

    /**
     * Whether every connected component of the graph is a tree.
     */
    public static boolean isForest(Graph graph)
    {
        return graph.edgeCount() == graph.nodeCount() - Connectivity.connectedComponents(graph).length;
    }

    /**
     * Directs the edges of a tree away from its root: the node without incoming edges, or else the
     * first node. The reversed edges are returned.
     */
    public static EdgeList directTree(Graph graph)
    {
        EdgeList reversed = new EdgeList();
        if (graph.nodeCount() == 0) {
            return reversed;
        }
        Node root = graph.firstNode();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (nc.node().inDegree() == 0) {
                root = nc.node();
                break;
            }
        }
        boolean[] seen = new boolean[graph.nodeCount()];
        NodeList queue = new NodeList();
        queue.add(root);
        seen[root.index()] = true;
        while (!queue.isEmpty()) {
            Node v = queue.popNode();
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                Node w = e.opposite(v);
                if (seen[w.index()]) {
                    continue;
                }
                seen[w.index()] = true;
                if (e.target() != w) {
                    reversed.add(e);
                }
                queue.add(w);
            }
        }
        for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
            graph.reverseEdge(ec.edge());
        }
        return reversed;
    }

    /**
     * The edges of a spanning forest of the graph, found by breadth-first search.
     */
    public static EdgeList spanningEdges(Graph graph)
    {
        EdgeList result = new EdgeList();
        boolean[] seen = new boolean[graph.nodeCount()];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (seen[nc.node().index()]) {
                continue;
            }
            seen[nc.node().index()] = true;
            NodeList queue = new NodeList();
            queue.add(nc.node());
            while (!queue.isEmpty()) {
                Node v = queue.popNode();
                for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                    Node w = ec.edge().opposite(v);
                    if (!seen[w.index()]) {
                        seen[w.index()] = true;
                        result.add(ec.edge());
                        queue.add(w);
                    }
                }
            }
        }
        return result;
    }
}
