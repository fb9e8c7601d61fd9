package app.mirira;

import app.cursor.Logger2;
import graph.algorithms.Biconnectivity;
import graph.algorithms.Connectivity;
import graph.cursor.BaseStage;
import graph.cursor.EmbeddedGraph;
import graph.cursor.GraphAlgorithm;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;

/**
 * A layout stage that partitions the edges of the graph of an
 * {@link EmbeddedGraph} along its biconnected components.
 */
public class BccLayouter extends BaseStage {
	private EdgeSet graph;

	public BccLayouter(GraphAlgorithm layoutAlgo) {
		super(layoutAlgo);
	}

	/**
	 * Use {@link Biconnectivity#findBiconnected(Graph)} to find the
	 * biconnected components of the graph. Every edge that is incident to
	 * a node of a component becomes a list of its own, all other edges
	 * are returned together in one further list.
	 */
	protected EdgeList[] computeBccs(EmbeddedGraph con) {
		// Read once on entry, so the flag keeps the value it had when this call started.
		boolean abort = PortAssigner.aborted;
		Graph g = con.getGraph();
		Config res;

		// find bccs
		NodeList[] components = Biconnectivity.findBiconnected(g);

		// marks the edges that are incident to a component node
		boolean[] bistched = new boolean[g.edgeCount()];

		// loop to find edges in components
		for (int i = 0;; i++) {
			if (i < components.length) {
				// get component
				NodeList component = components[i];
				// drop the first node
				component.pop();
				if (abort) {
					res = component;
					break;
				}
				// for all node in component
				NodeCursor nc;
				for (nc = component.cursor(); nc.valid();) {
					EdgeCursor ec;
					for (ec = nc.node().edges(); ec.valid(); ec.next()) {
						Edge e = ec.edge();
						bistched[e.index()] = true;
					}
					nc.next();
				}
			} else {
				res = new Config();
				break;
			}
		}
		// marked edges become lists of their own, the others are collected together
		EdgeList standAloneEdges = new EdgeList();
		int count;
		EdgeCursor ec;
		for (ec = g.edges();;) {
			if (ec.valid()) {
				final Edge e = (ec.edge());
				// Example: if edges a and b are marked and c and d are not, the result is [a],
				// [b], [c, d].
				count = bistched[e.index()] ? 1 : 0;
				if (abort)
					break;
				if (count != 0) {
					EdgeList el = new EdgeList();
					el.add(e);
					res.add(el);
					if (abort)
						standAloneEdges.add(e);
				} else {
					standAloneEdges.add(e);
				}
				ec.next();
				continue;
			}
			// count is reused here as the size of the leftover list, so an empty leftover list is
			// never added. A graph without edges yields an empty array.
			count = standAloneEdges.size();
			break;
		}
		if (count > 0) {
			res.add(standAloneEdges);
		}
		Logger2.log(this, 0, "Result-BCCs: " + res.size());
		return (EdgeList[]) res.toArray(new EdgeList[res.size()]);
	}

	/**
	 * Partition the edges into the blocks found by {@link Connectivity}.
	 * At each articulation point the first block that meets it in at least
	 * two of the tracked ways takes over the edges of all such blocks.
	 */
	protected EdgeList[] computeBccSubgraphs(EmbeddedGraph con) {
		boolean abort = PortAssigner.aborted;
		Graph g = con.getGraph();

		NodeMap ap = g.createNodeMap();
		EdgeSet edgeMap = g.createEdgeSet();

		// Later code reads edgeMap.indexOf as a block index in [0, componentCount) and ap.contains
		// as the cutpoint test.
		int componentCount = Connectivity.assignBlocks(g, edgeMap, ap);

		// Only the length is logged. The array is rebuilt from edgeMap after the merging below.
		EdgeList[] components = Connectivity.groupEdgesByBlock(g, edgeMap,
				componentCount);
		Logger2.log(this, 0, "BCCs: " + components.length);

		// The result array is sized by componentCount. Merging only moves edges to an existing
		// block index, so every id stays inside it.
		int size = componentCount;
		// for all nodes..
		for (NodeCursor nc = g.nodes();;) {
			if (!nc.valid())
				break;
			Node n = nc.node();
			boolean testing = ap.contains(n);
			if (abort) {
				size = testing ? 1 : 0;
				break;
			}
			if (testing) {
				// is cutpoint
				Logger2.log(this, 0, "AP: " + n);
				boolean[] p1 = new boolean[componentCount];
				boolean[] tedt = new boolean[componentCount];
				boolean[] testing2 = new boolean[componentCount];

				EdgeCursor ec;
				// classify the incident edges per block
				for (ec = n.edges(); ec.valid();) {
					Edge e = ec.edge();

					int index = edgeMap.indexOf(e);

					// Uses the graph field, so setGraph must be called before this method. An
					// index of 1 counts as a tracked edge and is split by direction. Every other
					// edge sets the third flag.
					int count = graph.indexOf(e);

					if (count == 1) {
						if (e.source() == n) {
							// outgoing
							tedt[index] = true;
						} else {
							p1[index] = true;
						}
					} else {
						testing2[index] = true;
					}

					ec.next();
				}
				for (int i = 0; i < componentCount; i++) {
					Logger2.log(this, 0, "" + i + ". " + tedt[i] + " "
							+ p1[i] + " " + testing2[i]);
				}
				// find the first block that meets the cutpoint in two ways
				int element = -1;
				// This is the first block with at least two of the three flags. Example: if block
				// 2 has a tracked outgoing edge and an untracked edge, element becomes 2.
				for (int i = 0; i < componentCount; i++) {
					boolean first = p1[i];
					if (first && tedt[i] || tedt[i] && testing2[i] || p1[i]
							&& testing2[i]) {
						element = i;
						break;
					}
				}
				// if good BCC was found
				if (element >= 0) {
					// for all edges
					for (ec = g.edges(); ec.valid();) {
						Edge e = ec.edge();

						int edgeidx = edgeMap.indexOf(e);
						boolean bon = p1[edgeidx];
						// if edge belongs to such a block
						if (bon && tedt[edgeidx] || tedt[edgeidx]
								&& testing2[edgeidx] || p1[edgeidx]
								&& testing2[edgeidx]) {
							// shift
							edgeMap.setIndex(ec.edge(), element);
						}
						ec.next();
					}
				}
			}
			nc.next();
		}

		// collect the edges per block
		components = new EdgeList[size];
		Config el;
		EdgeCursor ec;
		for (ec = g.edges();;) {
			if (ec.valid()) {
				final int id = edgeMap.indexOf(ec.edge());

				el = components[id];
				if (abort)
					break;
				// Lists are created lazily, so block indices emptied by merging stay null.
				if (el == null)
					components[id] = new EdgeList();
				components[id].add(ec.edge());
				ec.next();

				continue;
			}
			el = new Config();
			break;
		}
		final Config out = el;

		Config picked;
		for (int i = 0;; i++) {
			if (i < componentCount) {

				picked = components[i];
				if (abort)
					break;
				// Null entries are blocks that lost all their edges. They are skipped, so the
				// result can be shorter than componentCount.
				if (picked != null) {
					out.add(components[i]);
				}

				continue;
			}
			// Both maps are disposed only after the last read of edgeMap.
			g.dispose(ap);
			g.dispose(edgeMap);
			Logger2.log(this, 0, "Result-BCCs: " + out.size());
			picked = out;
			break;
		}

		return (EdgeList[]) picked.toArray(new EdgeList[out.size()]);
	}

	public void setGraph(EdgeSet graph) {
		this.graph = graph;
	}

	public Node getStartNode() {
		return null;
	}

	public Node getEndNode() {
		return null;
	}

	public void onGraphChanged(EdgeSet set) {
	}
}
