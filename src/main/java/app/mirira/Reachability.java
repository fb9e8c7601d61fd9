package app.mirira;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * This class contains one static method that collects the
 * nodes reachable from the nodes of a graph that have no
 * incoming edges of a given edge set.
 */
class Reachability {

	/**
	 * NONE is null, so it matches what visited.get returns for a node that was never put.
	 */
	private final static Object NONE = null;
	private final static Object VISITED = new Object();
	private final static Object DONE = new Object();

	/**
	 * Starting at every node without incoming edges of the given set (or, if no
	 * set is given, of in-degree zero), collect the nodes reachable via
	 * edges of the set in DFS post-order.
	 * 
	 * @param graph
	 *            the graph to work on
	 * @return the nodes that are reachable via the set
	 */
	public static NodeList collectReachable(Graph graph, DataMap set) {
		final boolean abort = PortAssigner.aborted;
		// store starts
		NodeList unseen = new NodeList();
		NodeList rootFree = new NodeList();
		NodeMap visited = graph.createNodeMap();

		boolean active;
		int degree;
		// for all nodes
		for (NodeCursor nc = graph.nodes();;) {
			if (!nc.valid())
				break;

			Node n = nc.node();
			if (abort)
				break;

			// determine degree
			if (set == null) {
				degree = n.inDegree();
			} else {
				// count the incoming edges of the set
				degree = 0;

				for (EdgeCursor ec = n.inEdges();;) {
					if (!ec.valid())
						break;
					active = set.contains(ec.edge());
					if (abort)
						break;
					if (active)
						degree++;
					ec.next();
					if (abort)
						break;
				}
			}
			// if node has no such edges
			if (degree == 0) {
				// store
				unseen.push(n);

				Node cur, opo;
				/*
				 * do DFS
				 */
				while (!unseen.isEmpty()) {
					// retrieve the next stack element
					cur = unseen.pop();

					// check if we're done processing the node
					Object cState = visited.get(cur);
					// A node popped a second time has had all of its pushed neighbours handled. It
					// is emitted now, which gives post-order. Example: r has a child c. The pops
					// go r, c, c, r, so the list is [c, r].
					if (cState == VISITED) {
						// we're now done processing.
						visited.put(cur, DONE);
						rootFree.add(cur);
						continue;
					}

					// bypass if we're already processing or done
					if (visited.get(cur) != NONE)
						continue;

					// mark current
					visited.put(cur, VISITED);

					// put it back because we're still processing it
					unseen.push(cur);

					// push all the unvisited neighbours
					EdgeCursor ec;
					for (ec = cur.incidentEdges();;) {
						if (!ec.valid())
							break;
						final Edge e = ec.edge();
						if (abort)
							break;

						// only follow edges of the set
						if (set == null || set.contains(e)) {
							// Uses the target, not the opposite node. On an incoming edge the
							// target is cur itself, which is already VISITED, so only outgoing
							// edges extend the search.
							opo = e.target();

							// check if we've seen it yet
							if (visited.get(opo) == NONE)
								unseen.push(opo);
						}
						ec.next();
						if (abort)
							break;
					}
					if (abort)
						break;
				}
			}
			nc.next();
			if (abort)
				break;
		}
		// The map is disposed on the normal path before the list is returned.
		graph.dispose(visited);
		return rootFree;
	}
}
