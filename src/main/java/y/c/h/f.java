/*
 * Declares one call that takes a graph, a node map and an edge list named alreadyDrawn, and
 * returns an int.
 */
package y.c.h;

import app.layout.LayoutGraph;
import y.graph.EdgeList;

public interface f {

    int a(LayoutGraph g, y.graph.NodeMap ordering, EdgeList alreadyDrawn);
}
