package graph.algorithms;

import y.graph.Graph;
import y.graph.Node;

/** Builds small test graphs from node counts and edge pairs. */
class GraphMaker {

    final Graph graph = new Graph();
    final Node[] nodes;

    GraphMaker(int n, int... edgePairs) {
        nodes = new Node[n];
        for (int i = 0; i < n; i++) {
            nodes[i] = graph.createNode();
        }
        for (int i = 0; i < edgePairs.length; i += 2) {
            graph.createEdge(nodes[edgePairs[i]], nodes[edgePairs[i + 1]]);
        }
    }
}
