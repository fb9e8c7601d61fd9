package y.c.h;

import app.layout.AbstractLayoutStage;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import y.graph.NodeCursor;

/**
 * A layout stage that routes the self-loops with {@link ak}: the core layouter runs with the loops
 * hidden, then each loop leaves and enters its node on the sides that its port constraints ask for
 * (north and west without constraints) and runs around the node on the lanes of those sides.
 */
public class SelfLoopLaneStage extends AbstractLayoutStage {

	public SelfLoopLaneStage(LayouterKeys core) {
		super(core);
	}

	public boolean canLayout(LayoutGraph graph) {
		return canLayoutCore(graph);
	}

	public void doLayout(LayoutGraph graph) {
		ak loops = new ak(graph, new r());
		if (!loops.new_()) {
			doLayoutCore(graph);
			return;
		}
		loops.if_();
		try {
			doLayoutCore(graph);
		} finally {
			loops.do_();
		}
		loops.int_();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (loops.do__2(nc.node())) {
				loops.a(nc.node());
			}
		}
		loops.a();
		loops.for_();
	}
}
