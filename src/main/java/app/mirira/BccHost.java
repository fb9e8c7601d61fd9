package app.mirira;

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

	EdgeList getEdgeList();

	void setEdgeSet(EdgeSet edgeSet);

	EdgeCursor newCursor();

	/**
	 * Source and target are the two nodes that bound the edge list of getEdgeList.
	 */
	Node getSource();

	Node getTarget();
}
