package app.mirira;

import graph.cursor.EmbeddedGraph;
import graph.cursor.GraphAlgorithm;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Node;

/**
 * A graph algorithm that works on an edge list between a source and a
 * target node.
 */
public interface BccHost extends GraphAlgorithm {

	void setNodeMap(PortAssigner bccData);

	/**
	 * The edges left for routing after {@link #embed(EmbeddedGraph)}.
	 */
	EdgeList getEdgeList();

	/**
	 * The edges that {@link #embed(EmbeddedGraph)} added.
	 */
	EdgeList getPathEdges();

	/**
	 * Embeds the graph and directs its edges.
	 */
	void embed(EmbeddedGraph graph);

	/**
	 * Sets the st edges.
	 */
	void setEdgeSet(EdgeSet edgeSet);

	/**
	 * A cursor over the edges of the outer face.
	 */
	EdgeCursor newCursor();

	/**
	 * Source and target of the st-ordering.
	 */
	Node getSource();

	Node getTarget();
}
