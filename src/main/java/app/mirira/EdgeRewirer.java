package app.mirira;

import java.util.ArrayList;

import graph.cursor.Bend;
import graph.cursor.EmbeddedGraph;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import layout.orthogonal.mixed.MixedKeys;

/**
 * Records, for selected nodes that have a side, pairs of neighbours along
 * the edge order and later connects such pairs by new edges.
 */
public class EdgeRewirer {

	// nodes to process
	private NodeMap selected;
	// recorded node triples
	private ArrayList records;
	// the auxiliary marks
	private PortAssigner marks;
	// marked edges
	private EdgeSet order;

	public EdgeRewirer(NodeMap selected, PortAssigner pMap, EdgeSet order) {
		this.selected = selected;
		this.marks = pMap;
		this.order = order;
		records = new ArrayList();
	}

	public void collectPairs(EmbeddedGraph conn) {
		boolean abort = PortAssigner.aborted;

		// what is side A
		DataMap sideA = conn.getGraph().getDataProvider(MixedKeys.sideKey);

		// initialize data
		for (NodeCursor nc = conn.getGraph().nodes();;) {
			if (!nc.valid())
				break;

			Node v = nc.node();

			if (selected.contains(v)) {
				EdgeCursor ec = v.incidentEdges();

				// node with a side
				if (sideA.get(v) != null) {
					final int[] rate = countSides(v, conn);
					// rate[0] counts selected edges and rate[1] counts unselected ones. Each flag
					// holds only for a count of exactly one.
					boolean outleft = rate[0] == 1;
					boolean inleft = rate[1] == 1;

					Edge startfrom = null;
					// inleft is tested first, so it wins when both counts are one.
					if (inleft) {
						startfrom = (marks.getFirstIncoming(v));
					} else if (outleft) {
						startfrom = (marks.getFirstOutgoing(v));
					}
					if (startfrom != null) {
						// seek the start edge
						Edge cur;
						// The loop advances only through cyclicNext(), so each edge passed before
						// startfrom goes through the cursor's cyclicNext. If startfrom is never
						// reached, cur falls back to startfrom.
						for (;;) {
							if (!ec.valid()) {
								cur = startfrom;
								break;
							}
							cur = ec.edge();
							if (abort)
								break;
							if (cur != startfrom)
								ec.cyclicNext();
							else
								break;
						}
						// The first recorded pair starts at the neighbour across the start edge.
						Node opo = cur.opposite(v);

						// skip entry edge
						ec.cyclicNext();
						// walk around until the start edge again
						for (;;) {
							if (ec.edge() == startfrom)
								break;

							final Edge e = ec.edge();
							final Node old = opo;

							// is contrary edge
							if (conn.isSelected(e) && inleft || !conn.isSelected(e) && outleft) {
								opo = e.opposite(v);
								// The constructor takes the order (start, end, middle), so end
								// holds the earlier neighbour and middle holds the later one.
								records.add(new EdgeTriple(v, old, opo));
							}

							ec.cyclicNext();
							if (abort)
								break;
						}
					}
				}
			}
			nc.next();
			if (abort)
				break;
		}
	}

	/**
	 * Count the selected (first int) and unselected (second int)
	 * incident edges of the node.
	 * 
	 * @param v
	 *            the node
	 * @param conn
	 *            the surrounding component
	 * @return both counts
	 */
	private int[] countSides(Node v, EmbeddedGraph conn) {
		boolean abort = PortAssigner.aborted;
		final int[] rate = new int[2];

		// count edges
		EdgeCursor ec;
		for (ec = v.incidentEdges();;) {
			if (!ec.valid())
				break;

			final Edge e = ec.edge();

			// selected edge
			if (conn.isSelected(e)) {
				rate[0]++;
				if (abort)
					rate[1]++;
			} else {
				rate[1]++;
			}
			ec.next();
			if (abort)
				break;
		}

		// Index 0 holds the selected count and index 1 the unselected count.
		return rate;
	}

	/**
	 * Connect the recorded node pairs by new edges where possible, or mark
	 * the edge that already connects them.
	 * 
	 * @param conn
	 *            the surrounding component
	 */
	public void reconnect(EmbeddedGraph conn) {
		boolean abort = PortAssigner.aborted;
		Graph g = conn.getGraph();

		int i;
		// Records are processed from the last one back to the first.
		for (i = records.size() - 1; i >= 0; i--) {
			final EdgeTriple current = (EdgeTriple) records.get(i);
			final Node originalOpo = current.getEnd();
			final Node newOpo = current.getMiddle();

			// get edge
			final Edge spqEdge = originalOpo.edgeTo(newOpo);

			// no edge yet
			if (spqEdge == null) {
				// edges to restore
				Edge inpart = null;
				Edge outlink = null, outlink2 = null;
				int countSpq = 0;

				// my side
				final boolean original = countSides((current.getStart()), conn)[0] == 1;

				for (EdgeCursor edgec2 = originalOpo.incidentEdges();;) {
					// stop at end
					final boolean valid = edgec2.valid();
					if (!valid)
						break;
					final Edge et = edgec2.edge();

					final int attachment = marks.getEdgeSide(et);
					final boolean npart1 = attachment == 2;
					if (abort)
						break;

					// check me
					boolean ef = npart1 && original;
					ef = ef || marks.getEdgeSide(et) == 1 && !original;

					if (ef) {
						inpart = et;
						// The cursor steps back so outlink is the edge that conn orders after the
						// predecessor of et.
						edgec2.cyclicPrev();
						outlink = conn.getNextEdge(edgec2.edge());
						edgec2.cyclicNext();
						countSpq++;
					}
					edgec2.next();
					if (abort)
						break;
				}

				for (EdgeCursor outdc = newOpo.incidentEdges();;) {
					// stop at end
					final boolean valid = outdc.valid();
					if (!valid)
						break;
					final Edge ckl = outdc.edge();

					final int attachment = marks.getEdgeSide(ckl);
					final boolean npart2 = attachment == 2;
					if (abort)
						break;
					// check me
					boolean ef = npart2 && original;
					ef = ef || marks.getEdgeSide(ckl) == 1 && !original;

					if (ef) {
						outlink2 = ckl;
						countSpq++;
					}
					outdc.next();
					if (abort)
						break;
				}
				if (outlink2 != null && inpart != null) {
					final Bend b1 = conn.getBend(conn.getNextEdge(outlink2));
					final Bend b2 = conn.getBend(inpart);
					// count was two
					if (countSpq == 2 && b2 == b1) {
						// The new edge is marked in order, gets side 0 and is registered before it
						// is placed, so placement runs on a known edge.
						Edge newSPQRedge = g.createEdge(originalOpo, newOpo);
						order.put(newSPQRedge, true);
						marks.setEdgeSide(newSPQRedge, 0);
						conn.registerEdge(newSPQRedge);
						conn.placeEdge(b2, newSPQRedge, outlink, conn.getNextEdge(outlink2));
						if (abort)
							order.put(spqEdge, true);
					}
				}
			} else {
				// When the pair is already joined, the existing edge is only marked.
				order.put(spqEdge, true);
			}
			if (abort)
				break;
		}
	}

	/**
	 * Stores a node and two of its neighbours.
	 */
	static class EdgeTriple {
		/**
		 * start is the node the pair was recorded at. end and middle are its earlier and later
		 * neighbours.
		 */
		private Node start, end, middle;

		EdgeTriple(Node start, Node end, Node middle) {
			this.start = start;
			this.end = end;
			this.middle = middle;
		}

		public Node getStart() {
			return start;
		}

		public Node getEnd() {
			return end;
		}

		public Node getMiddle() {
			return middle;
		}
	}
}
