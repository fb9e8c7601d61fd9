package y.graph;

/**
 * Binds values to the nodes of a graph.
 */
public interface NodeMap extends EdgeSink {
}
