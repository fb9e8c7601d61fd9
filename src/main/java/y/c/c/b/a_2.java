package y.c.c.b;

import app.mirira.PortAssigner;
import app.layout.flow.EdgeChain;
import y.graph.EdgeList;
import y.graph.Config;
import y.graph.Edge;
import y.graph.NodeMap;
import y.graph.Node;
import y.graph.EdgeCursor;

/**
 * Builds, for every node, a list of slot masks from the cyclic order of its edges, split wherever
 * the edge group changes.
 */
public class a_2 {

	protected static final int for_ = -1;
	protected static final int try_ = 0;
	protected static final int if_ = 1;
	protected static final int a = 2;
	protected static final int do_ = 3;

	protected y.graph.Graph int_;
	protected orthogonal.general.FlowGraph new_;
	protected PortAssigner byte_;

	public void a(orthogonal.general.FlowGraph context) {
		this.new_ = context;
		this.int_ = context.getGraph();
	}

	public void a(PortAssigner anchors) {
		this.byte_ = anchors;
	}

	/**
	 * Runs in two passes: first every edge that has a shape and is not a reverse edge gives its reverse the reversed shape;
	 * then each node receives its slot list.
	 */
	public void a(NodeMap slotMap) {
		Edge[] edges = int_.getEdgeArray();
		for (int index = 0; index < edges.length; index++) {
			Edge edge = edges[index];
			if (new_.getEmbeddedGraph().isReversed(edge)) {
				continue;
			}
			if (new_.getShape(edge) != null) {
				new_.updateReverseShape(edge);
			}
		}
		y.graph.NodeCursor nc = int_.nodes();
		while (nc.ok()) {
			Node v = nc.node();
			Edge incomingEdge = byte_.getFirstIncoming(v);
			Edge outgoingEdge = byte_.getFirstOutgoing(v);
			// An incoming anchor edge takes priority over an outgoing one as the node's reference
			// edge.
			if (incomingEdge != null) {
				outgoingEdge = incomingEdge;
			} else {
				if (outgoingEdge == null) {
					if (new_.isSplitNode(v)) {
						// fall back to the first edge of the node that has a group
						EdgeCursor ec = v.outEdges();
						while (ec.ok()) {
							Edge edge = ec.edge();
							if (new_.getShape(edge) != null) {
								// Only the first grouped edge is kept; the loop still runs to the
								// end of the cursor.
								if (outgoingEdge == null) {
									outgoingEdge = ec.edge();
								}
							}
							ec.next();
						}
					}
				}
			}
			// A node without a reference edge still gets an entry, an empty list.
			Config slots = new Config();
			if (outgoingEdge != null) {
				EdgeCursor outgoingEdgeCursor = v.outEdges();
				a(outgoingEdgeCursor, outgoingEdge);
				EdgeList path = a(outgoingEdgeCursor);
				EdgeCursor pec = path.edges();

				// The path starts and ends with the reference edge, so consecutive pairs cover the
				// whole cycle around the node.
				Edge lastRoute = pec.edge();
				Edge route;
				pec.next();

				a(outgoingEdgeCursor, outgoingEdge);
				while (pec.ok()) {
					Edge previousRoute = lastRoute;
					route = pec.edge();
					EdgeChain mask = new EdgeChain();
					mask.addNode(outgoingEdgeCursor.edge());
					int level;
					// Advances to route; the mask then holds every edge from previousRoute through
					// route. The cursor stays on route, which becomes the next start.
					while (true) {
						outgoingEdgeCursor.cyclicNext();
						mask.addNode(outgoingEdgeCursor.edge());
						if (outgoingEdgeCursor.edge() == route) {
							level = a(previousRoute, route, outgoingEdge);
							mask.setIndex(level);
							break;
						}
					}

					// Weight is 500 for level 0 and 0 otherwise on split nodes, and 5000 on all
					// other nodes.
					if (new_.isSplitNode(v)) {
						if (level == 0) {
							mask.setWeight(new Integer(500));
						} else {
							mask.setWeight(new Integer(0));
						}

					} else {
						mask.setWeight(new Integer(5000));
					}
					slots.add(mask);

					lastRoute = route;
					pec.next();
				}
			}
			slotMap.set(v, slots);
			nc.next();
		}
	}

	// collects the cursor's current edge and the edges around the node where the group changes
	private EdgeList a(EdgeCursor outgoingEdgeCursor) {
		EdgeList path = new EdgeList();
		Edge sourceEdge = outgoingEdgeCursor.edge();
		path.add(sourceEdge);

		Edge lastManaged = sourceEdge;
		Edge lastRoute = sourceEdge;

		outgoingEdgeCursor.cyclicNext();

		while (outgoingEdgeCursor.edge() != sourceEdge) {
			Edge biEdge = outgoingEdgeCursor.edge();
			String group = new_.getShape(biEdge);
			if (group != null) {
				if (!new_.getShape(lastRoute).equals(group)) {
					// Records the last edge of the previous run unless that run was a single edge.
					if (lastManaged != lastRoute) {
						path.add(lastManaged);
					}
					path.add(biEdge);
					lastRoute = biEdge;
				}
				lastManaged = biEdge;
			}
			outgoingEdgeCursor.cyclicNext();
		}

		if (lastManaged != lastRoute) {
			path.add(lastManaged);
		}

		path.add(sourceEdge);
		return path;
	}

	/**
	 * Leaves the cursor unmoved if it already points to edge, and throws after one full cycle
	 * without a match.
	 */
	private void a(EdgeCursor ec, Edge edge) {
		Edge start = ec.edge();
		// move the cursor cyclically until it points to the given edge
		while (true) {
			if (ec.edge() == edge) {
				break;
			}
			ec.cyclicNext();
			if (ec.edge() == start) {
				throw new IllegalArgumentException("edge is not in EdgeCursor");
			}
		}
	}

	private int a(Edge previousRoute, Edge route, Edge outgoingEdge) {
		orthogonal.general.Direction prevDir = new_.getDirection(previousRoute);
		orthogonal.general.Direction dir = new_.getDirection(route);
		int level = -1;
		// steps from the direction of route to that of previousRoute, counted from -1
		while (prevDir != dir) {
			dir = dir.previous();
			level++;
		}
		// The same direction on the closing route counts as a full turn, so the level becomes 3
		// instead of -1.
		if (level == -1 && route == outgoingEdge) {
			level = 3;
		}
		return level;
	}

}
