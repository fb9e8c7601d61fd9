/*
 * Exposes a graph through two read-only iterators: one over the edges at a node and one over all
 * nodes of the graph. Each iterator walks a fresh cursor, and remove throws.
 */
package graph.layout.path;

import java.util.Iterator;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;

class TraversalOrdering extends GraphWalker {
    TraversalOrdering() {
    }

    TraversalOrdering(Graph graph) {
        super(graph);
    }

    protected void onGraphSet() {
    }

    /**
     * Each call takes a new cursor from node.edges(), so iterators do not share position; next
     * reads the current edge before advancing.
     */
    Iterator iteratorFor(final Node node) {
        return new Iterator() {
                EdgeCursor cursor= node.edges();
                public boolean hasNext() {
                    return cursor.ok();
                }

                public Object next() {
                    Edge result= cursor.edge();
                    cursor.advance();
                    return result;
                }

                public void remove() {
                    throw new UnsupportedOperationException("You cannot remove an element from a tree ordering!");
                }

            };
    }

    /**
     * Yields nodes in the graph's own order; LayeredOrdering overrides this with its layered
     * order.
     */
    Iterator allEdges() {
        return new Iterator() {
                NodeCursor cursor= graph.nodes();
                public boolean hasNext() {
                    return cursor.ok();
                }

                public Object next() {
                    Node result= cursor.node();
                    cursor.advance();
                    return result;
                }

                public void remove() {
                    throw new UnsupportedOperationException("You cannot remove an element from a tree ordering!");
                }

            };
    }

}
