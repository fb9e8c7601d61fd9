package y.c.h;

import app.layout.AbstractLayoutStage;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import y.graph.NodeCursor;

/**
 * A layout stage that routes the self-loops with {@link SelfLoopRouter}: the core layouter runs with the loops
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
		SelfLoopRouter loops = new SelfLoopRouter(graph, new SelfLoopLanes());
		if (!loops.hasSelfLoops()) {
			doLayoutCore(graph);
			return;
		}
		loops.removeSelfLoops();
		try {
			doLayoutCore(graph);
		} finally {
			loops.reinsertSelfLoops();
		}
		loops.assignLanes();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (loops.hasLanes(nc.node())) {
				loops.reserveLanes(nc.node());
			}
		}
		loops.routeSelfLoops();
		loops.dispose();
	}
}
