package y.c.c.b;

import java.util.ArrayList;
import java.util.List;

import app.layout.flow.ChannelStrategy;
import orthogonal.general.OrthogonalCore;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeSet;
import y.graph.NodeMap;

/**
 * Router of the orthogonal layout with directed edges: routes like
 * {@link y.c.c.d.CoreChannelRouter}, and an edge anchored at the top or bottom of its ends runs up
 * or down along the channel its strategy picks, unless the placer marked it as lying against its
 * direction.
 */
public class DirectedRouter extends y.c.c.d.CoreChannelRouter {

	private boolean strictOrder;
	private y.c.c.b.a.EdgeAnchors anchors;
	private DataMap sameRow;
	private DataMap directed;
	private ChannelStrategy strategy = new app.layout.flow.DefaultChannelStrategy();

	/** Sets whether the directed edges are routed first and take the inner tracks. */
	public void setStrictOrder(boolean strictOrder) {
		this.strictOrder = strictOrder;
	}

	public void setAnchors(y.c.c.b.a.EdgeAnchors anchors) {
		this.anchors = anchors;
	}

	/** Sets the map of the directed edges the placer put in one row. */
	public void setSameRowEdges(DataMap sameRow) {
		this.sameRow = sameRow;
	}

	/** Sets the map of the directed edges. */
	public void setDirectedEdges(DataMap directed) {
		this.directed = directed;
	}

	public void setChannelStrategy(ChannelStrategy strategy) {
		this.strategy = strategy;
	}

	/** Edge groups share ports in the compaction, not here. */
	public void setGroupMarks(EdgeSet groupMarks) {
	}

	/** The layers are the placer's; the router reads the rows. */
	public void setLayers(NodeMap layers) {
	}

	/** The fixed sides come from the anchors. */
	public void setSideMarks(EdgeSet sideMarks) {
	}

	/** Fixed port positions are not kept; ports are spread by the compaction. */
	public void setFixedPorts(boolean fixed) {
	}

	protected int direction(OrthogonalCore core, Edge e) {
		if (anchors == null || (sameRow != null && sameRow.getBool(e))) {
			return 0;
		}
		if (anchors.sourceSide(e) == OrthogonalCore.BOTTOM && anchors.targetSide(e) == OrthogonalCore.TOP) {
			return 1;
		}
		return anchors.sourceSide(e) == OrthogonalCore.TOP && anchors.targetSide(e) == OrthogonalCore.BOTTOM ? -1 : 0;
	}

	protected int channel(int sourceCol, int targetCol) {
		return strategy.channel(sourceCol, targetCol);
	}

	protected List order(OrthogonalCore core, List edges) {
		if (!strictOrder || directed == null) {
			return edges;
		}
		List first = new ArrayList(), rest = new ArrayList();
		for (int i = 0; i < edges.size(); i++) {
			Edge e = (Edge) edges.get(i);
			(directed.getBool(e) ? first : rest).add(e);
		}
		first.addAll(rest);
		return first;
	}
}
