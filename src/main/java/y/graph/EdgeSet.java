package y.graph;

/**
 * Binds values to the edges of a graph: the edge map of the graph model.
 */
public interface EdgeSet extends EdgeSink {
}
