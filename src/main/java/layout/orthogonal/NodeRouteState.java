/*
 * Holds routing state for one edge, kept separately for its source end and its target end: a flag,
 * a blocked mark, a collection of edges, a segment list and whether segments exist, each picked by
 * a boolean argument where true selects the source side. Beside these it keeps a route node, a
 * fixed mark and an ordered list of route segments. That list can be built one segment at a time,
 * replaced wholesale from an iterator, or have its first or last entry swapped. A nested pair type
 * ties an orthogonal segment to a port constraint.
 */
package layout.orthogonal;

import app.geometry.Segment;
import app.geometry.SegmentIterator;
import app.layout.PortConstraint2;
import java.util.Collection;
import y.graph.Config;
import y.graph.Edge;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeIterator;

class NodeRouteState {

	/**
	 * The edge whose route this state describes; set once by the constructor and returned by
	 * getNode.
	 */
	private Edge node;
	private boolean sourceFlag;
	private boolean targetFlag;
	private boolean sourceBlocked;
	private boolean targetBlocked;
	private Node routeNode;
	private Config routeEdges;
	private boolean fixed;
	private Collection targetEdges;
	private Collection sourceEdges;
	private Config targetSegments;
	private Config sourceSegments;
	private boolean sourceHasSegments=false;
	private boolean targetHasSegments=false;
	int nodeIndex;

	public NodeRouteState(Edge node)
	{
		this.node = node;
	}

	public Edge getNode()
	{
		return node;
	}

	public boolean hasSegments( boolean isAtSource) {
		return isAtSource ? sourceHasSegments : targetHasSegments;
	}

	public void setHasSegments( boolean hasSegments, boolean isAtSource ) {
		if ( isAtSource )
			sourceHasSegments = hasSegments;
		else
			targetHasSegments = hasSegments;

	}

	public boolean getFlag(boolean atSource)
	{
		return atSource ? sourceFlag : targetFlag;
	}

	public Collection getEdges(boolean atSource){
		return atSource ? sourceEdges : targetEdges;
	}

	public boolean isBlocked(boolean atSource) {
		return atSource ? sourceBlocked : targetBlocked;
	}

	public Config getSegmentList(boolean atSource) {
		return atSource ? sourceSegments : targetSegments;
	}

	public Node getRouteNode()
	{
		return routeNode;
	}

	public NodeIterator edgeCursor()
	{
		// Returns null, not an empty cursor, while no route segment has been added or set.
		return routeEdges != null ? routeEdges.cursor() : null;
	}

	public boolean getFixed()
	{
		return this.fixed;
	}


	public void setEdges(boolean atSource, Collection edges) {
		if (atSource) {
			sourceEdges = edges;
		}
		else targetEdges = edges;
	}

	public void setFlag(boolean atSource, boolean value)
	{
		if (atSource) {
			sourceFlag = value;
		}
		else targetFlag = value;
	}

	public void setBlocked(boolean atSource, boolean val) {
		if (atSource) sourceBlocked = val;
		else targetBlocked = val;
	}

	public void setSegmentList(boolean atSource, Config segments) {
		if (atSource) sourceSegments = segments;
		else targetSegments = segments;
	}

	// replaces the first or the last route edge
	public void addRouteEdgeAt(boolean atSource, Segment segment)
	{
		if(routeEdges == null) return;

		// Only the cell's content changes, so the list keeps its length and no segment is added;
		// nothing happens while the list does not exist.
		ListCell cell = atSource ? routeEdges.firstCell() : routeEdges.lastCell();

		cell.setInfo(segment);
	}

	public void setRouteEdges(Config edgeList) {
		this.routeEdges = edgeList;
	}

	public void setRouteNode(Node routeNode)
	{
		this.routeNode = routeNode;
	}

	public void setFixed(boolean fixed)
	{
		this.fixed = fixed;
	}

	public void addRouteEdge(Segment s)
	{
		// Creates the list on first use, so a fresh state can gather segments without a prior
		// setRouteEdges call.
		if(routeEdges == null) {
			routeEdges = new Config();
		}
		routeEdges.add(s);
	}

	public void replaceRouteEdges(SegmentIterator ni)
	{
		// The router's abort flag is read once here; when it is set, the copy below stops after
		// the first segment.
		boolean ABRT = OrthogonalEdgeRouter.abort;

		if (routeEdges == null) {
			routeEdges = new Config();
			if (ABRT) routeEdges.clear();
		} else {routeEdges.clear();
		}
		// Resets the iterator first, so the whole sequence is copied even if it was partly
		// consumed; the old entries were cleared above, so the list ends up holding just the
		// iterator's segments in order.
		for (ni.reset(); ni.hasNext();) {
			routeEdges.add(ni.current());
			ni.next();
			if (ABRT) break;
		}
	}

	/**
	 * Plain holder pairing an orthogonal segment with the port constraint it belongs to; both
	 * fields are public and mutable.
	 */
	static class RouteAttachment
	{
		public OrthogonalSegment edge;
		public PortConstraint2 port;

		public RouteAttachment(OrthogonalSegment edge, PortConstraint2 port)
		{
			this.edge = edge;
			this.port = port;
		}
		}
}
