package y.c.c.b;

import app.mirira.j;
import app.layout.flow.l;
import y.graph.a;
import y.graph.ab;
import y.graph.h;
import y.graph.i;
import y.graph.y_2;
import y.graph.z;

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

	protected y.d.d int_;
	protected y.c.c.f.g new_;
	protected j byte_;

	public void a(y.c.c.f.g context) {
		this.new_ = context;
		this.int_ = context.g();
	}

	public void a(j anchors) {
		this.byte_ = anchors;
	}

	/**
	 * Runs in two passes: first every edge that has a group and is not excluded by d gets do__4;
	 * then each node receives its slot list.
	 */
	public void a(i slotMap) {
		h[] edges = int_.d();
		for (int index = 0; index < edges.length; index++) {
			h edge = edges[index];
			if (new_.d(edge)) {
				continue;
			}
			if (new_.byte__2(edge) != null) {
				new_.do__4(edge);
			}
		}
		y.d.e nc = int_.b();
		while (nc.do_()) {
			y_2 v = nc.c();
			h incomingEdge = byte_.if__4(v);
			h outgoingEdge = byte_.do_(v);
			// An incoming anchor edge takes priority over an outgoing one as the node's reference
			// edge.
			if (incomingEdge != null) {
				outgoingEdge = incomingEdge;
			} else {
				if (outgoingEdge == null) {
					if (new_.char__3(v)) {
						// fall back to the first edge of the node that has a group
						z ec = v.byte_();
						while (ec.do_()) {
							h edge = ec.f();
							if (new_.byte__2(edge) != null) {
								// Only the first grouped edge is kept; the loop still runs to the
								// end of the cursor.
								if (outgoingEdge == null) {
									outgoingEdge = ec.f();
								}
							}
							ec.if_();
						}
					}
				}
			}
			// A node without a reference edge still gets an entry, an empty list.
			ab slots = new ab();
			if (outgoingEdge != null) {
				z outgoingEdgeCursor = v.byte_();
				a(outgoingEdgeCursor, outgoingEdge);
				a path = a(outgoingEdgeCursor);
				z pec = path.c();

				// The path starts and ends with the reference edge, so consecutive pairs cover the
				// whole cycle around the node.
				h lastRoute = pec.f();
				h route;
				pec.if_();

				a(outgoingEdgeCursor, outgoingEdge);
				while (pec.do_()) {
					h previousRoute = lastRoute;
					route = pec.f();
					l mask = new l();
					mask.a(outgoingEdgeCursor.f());
					int level;
					// Advances to route; the mask then holds every edge from previousRoute through
					// route. The cursor stays on route, which becomes the next start.
					while (true) {
						outgoingEdgeCursor.d();
						mask.a(outgoingEdgeCursor.f());
						if (outgoingEdgeCursor.f() == route) {
							level = a(previousRoute, route, outgoingEdge);
							mask.a(level);
							break;
						}
					}

					// Weight is 500 for level 0 and 0 otherwise on char__3 nodes, and 5000 on all
					// other nodes.
					if (new_.char__3(v)) {
						if (level == 0) {
							mask.a(new Integer(500));
						} else {
							mask.a(new Integer(0));
						}

					} else {
						mask.a(new Integer(5000));
					}
					slots.add(mask);

					lastRoute = route;
					pec.if_();
				}
			}
			slotMap.a(v, slots);
			nc.if_();
		}
	}

	// collects the cursor's current edge and the edges around the node where the group changes
	private a a(z outgoingEdgeCursor) {
		a path = new a();
		h sourceEdge = outgoingEdgeCursor.f();
		path.add(sourceEdge);

		h lastManaged = sourceEdge;
		h lastRoute = sourceEdge;

		outgoingEdgeCursor.d();

		while (outgoingEdgeCursor.f() != sourceEdge) {
			h biEdge = outgoingEdgeCursor.f();
			String group = new_.byte__2(biEdge);
			if (group != null) {
				if (!new_.byte__2(lastRoute).equals(group)) {
					// Records the last edge of the previous run unless that run was a single edge.
					if (lastManaged != lastRoute) {
						path.add(lastManaged);
					}
					path.add(biEdge);
					lastRoute = biEdge;
				}
				lastManaged = biEdge;
			}
			outgoingEdgeCursor.d();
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
	private void a(z ec, h edge) {
		h start = ec.f();
		// move the cursor cyclically until it points to the given edge
		while (true) {
			if (ec.f() == edge) {
				break;
			}
			ec.d();
			if (ec.f() == start) {
				throw new IllegalArgumentException("edge is not in EdgeCursor");
			}
		}
	}

	private int a(h previousRoute, h route, h outgoingEdge) {
		y.c.c.f.b prevDir = new_.case__2(previousRoute);
		y.c.c.f.b dir = new_.case__2(route);
		int level = -1;
		// steps from the direction of route to that of previousRoute, counted from -1
		while (prevDir != dir) {
			dir = dir.do_();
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
