/*
 * setGraph stores the Graph before calling onGraphSet, so subclasses can read it there; subclasses
 * also supply per-node and all-edge iterators.
 */
package graph.layout.path;

import java.util.Iterator;
import y.graph.Graph;
import y.graph.NodeIterator;

abstract class GraphWalker
{

    protected abstract void onGraphSet();

    abstract Iterator iteratorFor(y.graph.Node node);

    abstract Iterator allEdges();

    GraphWalker()
    {
    }

    GraphWalker(Graph graph)
    {
        setGraph(graph);
    }

    void setGraph(Graph graph)
    {
        this.graph = graph;
        onGraphSet();
    }

    Graph graph;
}
