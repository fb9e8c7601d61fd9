package y.c.h;

import app.layout.LayoutGraph;

/**
 * Implemented by af, which splits edges into chains of dummy nodes and merges them back.
 */
interface ai {
	public void a(LayoutGraph graph, y.graph.NodeMap index, y.graph.NodeMap dummyOwner);
	public y.graph.Node a(LayoutGraph graph, y.graph.Edge edge, y.graph.NodeMap index, y.graph.NodeMap dummyOwner);
	public void if_(LayoutGraph graph, y.graph.NodeMap index, y.graph.NodeMap dummyOwner);
}
