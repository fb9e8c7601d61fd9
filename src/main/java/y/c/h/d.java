/*
 * Declares one call that takes a graph, node map and edge count, and returns an array of node
 * lists.
 */
package y.c.h;

import app.layout.LayoutGraph;

public interface d {
    y.graph.NodeList[] a(LayoutGraph g, y.graph.NodeMap order, int numberOfEdges);
}
