package y.c.h;

import app.layout.bh;

/**
 * Implemented by af, which splits edges into chains of dummy nodes and merges them back.
 */
interface ai {
	public void a(bh graph, y.graph.NodeMap index, y.graph.NodeMap dummyOwner);
	public y.graph.Node a(bh graph, y.graph.Edge edge, y.graph.NodeMap index, y.graph.NodeMap dummyOwner);
	public void if_(bh graph, y.graph.NodeMap index, y.graph.NodeMap dummyOwner);
}
