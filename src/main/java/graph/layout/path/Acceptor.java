package graph.layout.path;

import y.graph.Graph;
import graph.cursor.EmbeddedGraph;

public interface Acceptor
{
    /**
     * Tests whether this embedder accepts the specified graph.
     *
     * @param graph the graph tested for acceptance.
     * @return <code>true</code> if this embedder accepts the graph,
     *         <code>false</code> otherwise.
     */
    public abstract boolean accepts(Graph graph);

    /**
     * Same acceptance test as above, applied to a graph that is already wrapped as an
     * EmbeddedGraph.
     */
    public abstract boolean accepts(EmbeddedGraph embeddedGraph);
}
