package y.c.h;

import app.layout.LayoutGraph;

/**
 * Implemented by DummyChainSplitter, which splits edges into chains of dummy nodes and merges them back.
 */
interface LongEdgeSplitter {
	public void splitEdges(LayoutGraph graph, y.graph.NodeMap index, y.graph.NodeMap dummyOwner);
	public y.graph.Node splitEdge(LayoutGraph graph, y.graph.Edge edge, y.graph.NodeMap index, y.graph.NodeMap dummyOwner);
	public void restoreEdges(LayoutGraph graph, y.graph.NodeMap index, y.graph.NodeMap dummyOwner);
}
