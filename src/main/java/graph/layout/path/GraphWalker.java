package graph.layout.path;

import java.util.Iterator;
import y.graph.d;
import y.graph.y_2;

/**
 * Base class for graph traversals. Every setGraph call, including the one made by the constructor,
 * triggers onGraphSet so that subclasses rebuild their state.
 */
abstract class GraphWalker
{

    protected abstract void onGraphSet();

    abstract Iterator iteratorFor(y_2 node);

    abstract Iterator allEdges();

    GraphWalker()
    {
    }

    GraphWalker(d graph)
    {
        setGraph(graph);
    }

    void setGraph(d graph)
    {
        this.graph = graph;
        onGraphSet();
    }

    d graph;
}
