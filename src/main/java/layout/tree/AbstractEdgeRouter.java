/*
 * Lets a subclass assign each child of a node a byte, written through an EdgeSink, and route a
 * node once start and end maps are supplied. layoutNodes stores both maps and the graph, then
 * calls routeEdge, so getStartData and getEndData work only after it. applyLayout sets layoutGraph
 * just for its own loop.
 */
package layout.tree;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeSink;
import y.graph.Node;
import app.layout.LayoutGraph;

public abstract class AbstractEdgeRouter implements LayoutStrategy, Cloneable {
	/**
	 * Written by layoutNodes and read by getStartData, so it holds whatever map the last
	 * layoutNodes call passed.
	 */
	private DataMap startMap;
	private DataMap endMap;
	protected LayoutGraph layoutGraph;

	@Override
	public PlacementStage createRoute(EdgeData edgeData, LayoutGraph layoutGraph, Node node) {
		return null;
	}

	protected EdgeData.EdgeDataInfo getStartData(final Node node) {
		return (EdgeData.EdgeDataInfo) this.startMap.get(node);
	}

	protected EdgeData.EdgeDataInfo getEndData(final Node node) {
		return (EdgeData.EdgeDataInfo) this.endMap.get(node);
	}

	public void applyLayout(final Node node, final EdgeSink coordinateSink) {
		// The flag is read once, so the loop checks the same value on every pass.
		final boolean trapped = AbstractAligner.trapFlag;
		this.layoutGraph = (LayoutGraph) node.getGraph();
		try {
			Edge edge = node.firstOutEdge();
			while (edge != null) {
				final Node target = edge.target();
				coordinateSink.setByte(target, this.getEdgeType(target));
				edge = edge.nextOutEdge();
				if (trapped) {
					return;
				}
			}
		} catch (final Throwable t) {
			// Cleared on failure as well, so applyLayout leaves layoutGraph null whether the loop
			// ends normally or throws.
			this.layoutGraph = null;
			throw t;
		}
		this.layoutGraph = null;
	}

	protected abstract byte getEdgeType(Node node);

	protected abstract EdgeData.EdgeDataInfo routeEdge(Node node, byte type);

	/**
	 * The end map comes before the start map in the argument order; all three fields stay set
	 * after routeEdge returns.
	 */
	public EdgeData.EdgeDataInfo layoutNodes(final DataMap endMap, final DataMap startMap, final LayoutGraph layoutGraph,
			final Node node, final byte type) {
		this.startMap = startMap;
		this.endMap = endMap;
		this.layoutGraph = layoutGraph;
		return this.routeEdge(node, type);
	}

	public Object clone() {
		try {
			// Object.clone copies fields shallowly, so the clone shares the maps and graph of this
			// router.
			return super.clone();
		} catch (final CloneNotSupportedException ex) {
			throw new RuntimeException(ex.toString());
		}
	}
}
