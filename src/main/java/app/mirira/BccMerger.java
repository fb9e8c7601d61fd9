package app.mirira;

import graph.cursor.EmbeddedGraph;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * Contracts parallel edges of a graph into groups, each represented by
 * one kept edge, and partitions the removed edges by side afterwards.
 */
public class BccMerger {

	/**
	 * The key is the edge that is kept. The value is the list of parallel edges it stands for.
	 */
	private EdgeSet members; // edge->group mapping
	private EdgeList pending;
	private Graph graph;

	// side markers
	private DataMap sideA, sideB;

	/**
	 * Create a new BccMerger for the given graph.
	 */
	public BccMerger(Graph on, DataMap dataA, DataMap dataB) {

		graph = on;

		sideA = dataA;
		sideB = dataB;

		// init empty
		pending = new EdgeList();
		members = graph.createEdgeSet();
	}

	/**
	 * Perform a contraction on the current graph. Of the edges between the
	 * same pair of nodes one is kept, preferably one on side A or in side B;
	 * the others are stored as its group, pushed onto the pending list and
	 * invalidated, so that they can be partitioned later by
	 * {@link #partition(EmbeddedGraph, EdgeList, EdgeList)}.
	 */
	public void contract() {
		boolean abort = PortAssigner.aborted;

		// maps each neighbour to the edge kept towards it
		NodeMap through = graph.createNodeMap();
		// for each node do
		for (NodeCursor nc = graph.nodes();;) {
			if (!nc.valid())
				break;

			Node n = nc.node();
			if (abort)
				return;

			Edge last = null; // for parallel edges

			// for each edge do
			EdgeCursor ec;
			for (ec = n.edges();;) {
				if (!ec.valid()) {
					// The cursor is rewound so the clearing loop below sees every incident edge of
					// n again.
					ec = n.edges();
					break;
				}

				Edge e = ec.edge();
				Node opo = e.opposite(n);
				Object v0 = through.get(opo);
				last = (Edge) v0;
				if (abort)
					break;
				// The edge already kept for this neighbour is never grouped with itself.
				if (last != e) { // else skip it
					if (v0 == null) {
						// no mapping yet: set mapping & store origin
						through.put(opo, e);
					} else {
						// allocate new group
						if (members.get(v0) == null)
							members.put(v0, new EdgeList());

						// prefereably keep the edge on the preferred side
						if (!isOnSideA((Edge) v0) && isOnSideA(e)
								|| !sideB.contains(v0) && sideB.contains(e)) {
							// The group is fetched before its old key is cleared. The group then
							// moves to e together with the former kept edge.
							EdgeList shiftMap = (EdgeList) members.get(v0);
							// shift through to e
							through.put(opo, e);

							// move the group to e
							members.put(e, shiftMap);
							members.put(last, null);
							shiftMap.add(v0);

							pending.push(v0);
							// other edge becomes invalid
							graph.hideEdge((Edge) v0);

							if (abort) {
								(((EdgeList) members.get(v0))).add(e);
								pending.push(e);
								graph.hideEdge(e);
							}
						} else {
							// add current to the group
							(((EdgeList) members.get(v0))).add(e);
							// put on pending stack
							pending.push(e);
							// de-validate
							graph.hideEdge(e);
						}
					}
				}
				ec.next();
				if (abort)
					break;
			}
			// clear the entries of all neighbours
			for (;;) {
				// Entries must be cleared before the next node, or its parallel-edge check would
				// match edges of this node.
				if (!ec.valid())
					break;

				last = ec.edge();
				through.put(last.opposite(n), null);
				ec.next();
				if (abort)
					break;
			}
			nc.next();
			if (abort)
				break;
		}
		// Disposed after the last use, since a new map is created on every call.
		graph.dispose(through);
	}

	/**
	 * Dispose of the edge group map.
	 */
	public void commit() {

		// clean up map
		graph.dispose(members);
	}

	/**
	 * Sort the pending edges: edges on side A are appended to
	 * <code>pendant</code>, all others to <code>others</code>.
	 * 
	 * @param con
	 *            the graph to perform this for
	 */
	public void partition(EmbeddedGraph con, EdgeList others, EdgeList pendant) {
		boolean abort = PortAssigner.aborted;

		// Example: pending edges x (on side A) and y (not on side A) add x to pendant and y to
		// others.
		for (EdgeCursor ec = pending.cursor(); ec.valid();) {
			final Edge cur = ec.edge();

			// does it have a side?
			if (isOnSideA(cur)) {
				pendant.add(cur);
				if (abort)
					others.add(cur);
			} else
				others.add(cur);

			ec.next();
			if (abort)
				break;
		}
	}

	/**
	 * Retrieve the size of the given join.
	 * 
	 * @param joined
	 *            the joined edge
	 * @return the number of edges, this {@link Edge} represents
	 */
	public int groupSize(Edge joined) {
		// init with 1
		int groupSize = 1;

		// add the contracted parallel edges
		if (members.get(joined) != null)
			groupSize += ((EdgeList) members.get(joined)).size();

		// Example: a kept edge with two contracted parallels gives 1 + 2 = 3.
		return groupSize;
	}

	/**
	 * Determine whether the given {@link Edge} is on side
	 * A.
	 * 
	 * @param e
	 *            the edge to analyze
	 * @return <code>true</code> iff the edge is on side A
	 */
	private boolean isOnSideA(Edge e) {
		// Only the value 1 counts as side A.
		return sideA.getInt(e) == 1;
	}
}
