package y.c.h;

import app.layout.LayoutGraph;

class DummyChainSplitter implements LongEdgeSplitter {

	public DummyChainSplitter() {
	}

	public void splitEdges(LayoutGraph graph, y.graph.NodeMap index, y.graph.NodeMap dummyOwner) {
		y.graph.ListCell cell = new y.graph.EdgeList(graph.edges()).lastCell();
		while (cell != null) {
			final y.graph.Edge edge = (y.graph.Edge) cell.getInfo();
			splitEdge(graph, edge, index, dummyOwner);
			cell = cell.pred();
		}
	}

	public y.graph.Node splitEdge(LayoutGraph graph, y.graph.Edge edge, y.graph.NodeMap index, y.graph.NodeMap dummyOwner) {
		y.graph.Node src = edge.source();
		y.graph.Node tgt = edge.target();
		final int srcIndex = index.getInt(src);
		final int tgtIndex = index.getInt(tgt);
		final int dist = tgtIndex - srcIndex;
		// Only edges whose target index is at least two above the source index are split; shorter
		// or backward edges return null.
		if (dist > 1) {
			y.graph.Node a = src;
			y.graph.Node b = null;
			y.graph.NodeMap eindex = NodeTypes.getTypeMap(graph);
			// Creates dist - 1 dummies; e.g. source index 2 and target index 5 give dummies at
			// indices 3 and 4.
			for (int i = dist - 1; i > 0; i--) {
				b = graph.createNode();
				eindex.set(b, NodeTypes.LONG_EDGE_DUMMY);
				graph.setSize(b, 1.0, 1.0);
				graph.setCenter(b, app.geometry.Point2.ZERO);
				y.graph.Edge e = graph.createEdge(a, b);
				
				// The first segment takes over data of the original edge
				if (a == src) {
					graph.setSourceOffset(e, graph.getSourcePortOffset(edge));
				}
				index.setInt(b, index.getInt(a)+1);
				// Every dummy of the chain maps to the same original edge, which restoreEdges uses to
				// rebuild it.
				dummyOwner.set(b, edge);
				a = b;
			}		

			y.graph.Edge e = graph.createEdge(b, tgt);
			graph.setTargetOffset(e, graph.getTargetPortOffset(edge));
			// The original edge is taken out here; restoreEdges restores it through graph.reInsertEdge.
			graph.removeEdge(edge);
			return b;
		}
		return null;
	}
	
	public void restoreEdges(LayoutGraph graph, y.graph.NodeMap index, y.graph.NodeMap dummyOwner) {
		y.graph.NodeCursor nc = graph.nodes();
		for (; nc.ok(); nc.next()) {
			y.graph.Node node = nc.node();
			y.graph.Edge dummy = (y.graph.Edge) dummyOwner.get(node);
			// All dummies of one chain share the edge, so the contains test restores and reroutes it
			// only once.
			if (dummy != null && !graph.contains(dummy)) {
				// Walk back to the first dummy node of the chain
				y.graph.Node m = node;
				y.graph.Node rm = m.firstInEdge().source();
				while (dummyOwner.get(rm) != null) {
					m = rm;
					rm = m.firstInEdge().source();
				}
				graph.reInsertEdge(dummy);
				node = m;

				y.graph.Edge reverse = node.firstInEdge();
				y.graph.Config bends = new y.graph.Config();

				// Collect the points of all segments up to the original target
				do {
					if (dummyOwner.get(reverse.target()) != null) {
						app.geometry.Point2 sp = graph.getSourcePoint(reverse);
						bends.add(sp);
						bends.addAll(graph.getLabelCollection(reverse));
						app.geometry.Point2 tp = graph.getTargetPoint(reverse);
						// A segment whose end equals its start adds only one point.
						if (!tp.equals(sp)) bends.add(tp);
						reverse = reverse.target().firstOutEdge();
					}else {
						app.geometry.Point2 sp = graph.getSourcePoint(reverse);
						bends.add(sp);
						bends.addAll(graph.getLabelCollection(reverse));
						app.geometry.Point2 tp = graph.getTargetPoint(reverse);
						if (!tp.equals(sp)) bends.add(tp);
						break;
					}
				} while (true);

				graph.setEdgePoints(dummy, bends);
			}
		}

		// Dummies are removed in a second pass because the walk above still needs them.
		nc = new y.graph.NodeList(graph.nodes()).nodes();
		for (; nc.ok(); nc.next()) {
			y.graph.Node node = nc.node();
			Object dummy = dummyOwner.get(node);
			if (dummy != null) {
				graph.removeNode(node);
			}
		}
	}
	
}
