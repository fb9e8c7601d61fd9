package layout.routing;

import graph.algorithms.Connectivity;
import graph.algorithms.GraphAlgorithms2;
import graph.algorithms.ShortestPaths;
import graph.algorithms.TopologicalSort;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.layout.LayouterKeys;
import app.cursor.ArraySorter2;
import y.util.IntProvider;
import y.util.OrderTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A strategy that applies sequence constraints to the layering and to the
 * order of the nodes within each layer.
 */
class FlowStrategy extends BaseSequence implements
	GroupingStrategy {

	 // Whether layering should be strict
	private final boolean strict;
	private ConstraintGraph constraints; // The constraint graph for the strategy
	private ConstraintGraph savedConstraints;

	/**
	 * Creates a new flow strategy
	 * @param strict <code>true</code> for strict hierachies
	 */
	FlowStrategy(final boolean strict) {
		this.strict = strict;
	}

	/**
	 * {@inheritDoc}
	 * @see layout.routing.GroupingStrategy#dispose()
	 */
	public void dispose() {
		// layerNodes keeps the previous constraints in savedConstraints until layerNodesRecursive
		// merges them back. Every layerNodes call must be matched before dispose.
		if (savedConstraints != null) {
			throw new IllegalStateException(
			"Internal sequence constraints not disposed.");
		}
		constraints = null;
	}

	/**
	 * {@inheritDoc}
	 * @see layout.routing.GroupingStrategy#sameGroup(
	 *   y.graph.Graph, y.graph.Node, y.graph.Node)
	 */
	public boolean sameGroup(final Graph graph,
		final Node g0, final Node g1) {
		if (constraints == null) {
			// Without the constraints we can't tell.
			return false;
		}

		// Flagged nodes are never grouped.
		if (constraints.isFlagged(g0) || constraints.isFlagged(g1)) {
			return false;
		}

		final Node nd0 = constraints.mappedNode(g0);
		final Node nd1 = constraints.mappedNode(g1);

		if (nd0 != null) {
			final NodeState dat0 = constraints.stateOf(nd0);
			if (nd1 != null) {
				final NodeState dat1 = constraints.stateOf(nd1);
				// index is set only at the end of build, and the rows of reachable follow it. The
				// matrix is therefore read only when both nodes carry an index.
				if (dat0.index > -1) {
					if (dat1.index > -1) {
						// Both are indexed. Group them, if the first
						// one reaches the second one.
						return constraints.reachable[dat0.index][dat1.index];
					}
					return dat0.hasFirstMark();
				}

				if (dat1.index > -1) {
					return dat1.hasSecondMark();
				}

				// Neither is indexed. Group them if their marks differ.
				return (dat0.mark != dat1.mark);
			}

			// g1 is unconstrained. Group if only g0
			// has been marked as source.
			return dat0.hasFirstMark();
		}

		if (nd1 != null) {
			// g0 is unconstrained. Group if only g1
			// has been marked as target node.
			return constraints.stateOf(nd1).hasSecondMark();
		}

		// None of them has been contained.
		// Do not add them.
		return false;
	}

	/**
	 * {@inheritDoc}
	 * @see layout.routing.GroupingStrategy#applyLayers(
	 *   y.graph.Graph, int[], int[])
	 */
	public void applyLayers(final Graph graph, final int[] ranks,
		final int[] load) {
		if (constraints == null) {
			throw new IllegalStateException(
				"SequenceConstraintSupport has not been "
				+ "initialized.");
		}

		// Traverse the graph to find the boundaries. Keep track
		// of the start rank of each node.
		final Graph graph0 = constraints.graph;
		final Node auxNode = constraints.auxNode;

		// Both arrays are indexed by the node index in the constraint graph.
		final int[] rank = new int[graph0.getNodeCount()]; // Rank
		final int[] load0 = new int[graph0.getNodeCount()]; // Load

		int startRank = Integer.MIN_VALUE;
		int endRank = Integer.MAX_VALUE;

		// minRank collects the largest level of all nodes.
		int minRank = Integer.MIN_VALUE;
		final NodeMap nodeMap = graph0.createNodeMap();
		final int nodes = Connectivity.labelComponents(graph0, nodeMap);
		final OrderTracker tracker = new OrderTracker(graph0, nodeMap);
		final NodeMap trav = graph0.createNodeMap();

		// Assign the levels component by component.
		tracker.reset();
		for (int i = 0; i < nodes; i++) {
			final Integer start = new Integer(i);
			tracker.put(start);
			assignIndices(graph0, trav);
			tracker.remove(start);

			// Every loop checks Flags.stop and leaves early when it is set, so results may be
			// partial.
			if (Flags.stop) {
				break;
			}
		}

		tracker.clear();

		final NodeCursor nodeCursor = graph0.nodes();
		while (nodeCursor.ok()) {
			final int level = trav.getInt(nodeCursor.node());
			rank[nodeCursor.node().index()] = level;
			if (minRank < level) {
				minRank = level;
			}
			nodeCursor.next();

			if (Flags.stop) {
				break;
			}
		}

		graph0.disposeNodeMap(trav);

		// Compute the load of each node as well as the start
		// and end ranks of the marked nodes.
		final NodeCursor boundaryCursor = graph0.nodes();
		while (boundaryCursor.ok()) {
			final Node boundaryNode = boundaryCursor.node();
			// upperBound is the smallest rank among the successors, or one past the largest level
			// for a node without successors. The load is the span up to it. A node at rank 2 with
			// successors at 4 and 6 gets load 2.
			int upperBound = minRank + 1;
			final EdgeCursor edgeCursor = boundaryNode.outEdges();
			while (edgeCursor.ok()) {
				final int followingNodeIndex =
					edgeCursor.edge().target().index();
				if (upperBound > rank[followingNodeIndex]) {
					upperBound = rank[followingNodeIndex];
				}
				edgeCursor.next();
				if (Flags.stop) {
					break;
				}
			}
			load0[boundaryCursor.node().index()] =
				upperBound - rank[boundaryCursor.node().index()];
			final NodeState nodeState =
				constraints.stateOf(boundaryCursor.node());
			// startRank becomes the largest rank of a first-marked node, and endRank the smallest
			// rank of a second-marked node.
			if (nodeState.hasFirstMark() && startRank < rank[boundaryCursor.node().index()]) {
				startRank = rank[boundaryCursor.node().index()];
			}
			if (nodeState.hasSecondMark()
				&& endRank > rank[boundaryCursor.node().index()]) {
				endRank = rank[boundaryCursor.node().index()];
			}
			boundaryCursor.next();
			if (Flags.stop) {
				break;
			}
		}

		// Check whether there are any start or endRank nodes
		// at all. If there were not, set the max/min values.
		if (auxNode.outDegree() == 0) {
			// With no edge leaving auxNode, startRank falls back to -1, so dummyStart is 0.
			startRank = -1;
		}
		if (auxNode.inDegree() == 0) {
			// With no edge entering auxNode, the end is one past the largest level.
			endRank = minRank + 1;
		}

		// Compute the dummy constraint values.
		final int dummyStart = startRank + 1;
		// Nodes outside the constraint graph and flagged nodes get this range. With startRank 2
		// and endRank 7 they start at 3 with load 4.
		final int dummyEnd = endRank - dummyStart;

		// Finally, transfer the result back to the original graph.
		final NodeCursor nodes2 = graph.nodes();
		while (nodes2.ok()) {
			final Node nor =
				constraints.mappedNode(nodes2.node());
			// rnk is the constraint graph index of the mapped node, or -1 when the node is
			// unmapped or flagged.
			final int rnk = (nor == null
				|| constraints.isFlagged(nodes2.node())) ? -1
						: nor.index();

			if (rnk > -1) {
				ranks[nodes2.node().index()] = rank[rnk];
				load[nodes2.node().index()] = load0[rnk];

				// If the run has been stopped, the node just written falls back to the dummy
				// range.
				if (Flags.stop) {
					ranks[nodes2.node().index()] = dummyStart;
					load[nodes2.node().index()] = dummyEnd;
				}
			}
			else {
				// This node is not contained in
				// the constraint graph.
				ranks[nodes2.node().index()] = dummyStart;
				load[nodes2.node().index()] = dummyEnd;
			}

			nodes2.next();
			if (Flags.stop) {
				break;
			}
		}
	}

	/*
	 * Traverse the graph and assign indices.
	 */
	private static void assignIndices(final Graph graph,
		final NodeMap indices) {
		// Nodes come in topological order, so all predecessors already have a level. Each node
		// gets one more than its deepest predecessor, and sources get 0. A node with predecessors
		// at levels 1 and 3 gets 4.
		final NodeCursor topoOrderCursor =
			TopologicalSort.topologicalSort(graph).nodes();
		while (topoOrderCursor.ok()) {
			final Node node = topoOrderCursor.node();
			int maxDepth = -1;
			final EdgeCursor inEdgesCursor = node.inEdges();
			while (inEdgesCursor.ok()) {
				final int depth = indices.getInt(inEdgesCursor.edge().source());
				if (maxDepth < depth) {
					maxDepth = depth;
				}
				inEdgesCursor.next();

				if (Flags.stop) {
					break;
				}
			}
			maxDepth++;
			indices.setInt(node, maxDepth);
			topoOrderCursor.next();
			if (Flags.stop) {
				break;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * @see layout.routing.GroupingStrategy#collectPairs(y.graph.Graph)
	 */
	public Collection collectPairs(final Graph graph) {
		if (constraints == null) {
			return Collections.EMPTY_LIST;
		}

		final Graph graph0 = constraints.graph;
		final List output =
			new ArrayList(graph0.size());

		final EdgeCursor edgeCursor = graph0.edges();
		while (edgeCursor.ok()) {
			if (constraints.isSequenced(edgeCursor.edge())) {
				final Node source =
					constraints.stateOf(edgeCursor.edge().source()).node;

				final Node target =
					constraints.stateOf(edgeCursor.edge().target()).node;

				// Pairs are reported only for sequenced edges whose original nodes exist and still
				// belong to a graph.
				if (source != null && source.getGraph() != null &&
					target != null && target.getGraph() != null) {
					output.add(new Node[] {source, target});
				}
			}
			edgeCursor.next();
			if (Flags.stop) {
				break;
			}
		}
		return output;
	}

	/**
	 * {@inheritDoc}
	 * @see layout.routing.GroupingStrategy#layerWithContext(
	 *   y.graph.Graph, layout.routing.NodeLayer,
	 *   layout.routing.ElementResolver)
	 */
	public void layerWithContext(final Graph graph, final NodeLayer layers,
		final ElementResolver resolver) {
		if (constraints == null) {
			// Without an initialization we cannot reorder anything.
			return;
		}

		// Layers are reordered only when buildConstraints had to break cycles.
		if (!buildConstraints(new LayerIterator(layers), null)) {
			// Without any cycles we do not reorder anything.
			return;
		}

		// Create a comparator that actually reorders the nodes
		// in each layer.
		final Comparator comparator = new Comparator() {
			public int compare(final Object o1, final Object o2) {
				return ArraySorter2.compare(constraints.rankOf
					((Node)o1), constraints.rankOf((Node)o2));
			}
		};

		ListCell cell;
		Config chain;
		Node[] nodes = new Node[0]; // Layer buffer
		int prev;
		final int layerCount = layers.size();
		for (int i = 0; i < layerCount; i++) {
			// Copy all nodes of the layer into a continuous buffer.
			// Sort the buffer and reassigned the nodes into their
			// layers.
			chain = layers.getChain(i).getNodes();
			// The buffer only grows and is reused across layers. Only the first prev entries are
			// valid.
			if (nodes.length < chain.size()) {
				// Too small; just allocate a new one.
				nodes = new Node[chain.size()];
			}
			prev = 0;
			cell = chain.firstCell();
			while (cell != null) {
				nodes[prev++] = (Node) cell.value();
				cell = cell.next();

				if (Flags.stop) {
					break;
				}
			}

			// Sort the node buffer.
			ArraySorter2.sort(nodes, 0, prev, comparator);
			// The sorted nodes are written back into the same cells, so the chain keeps its length
			// and its cells.
			prev = 0;
			cell = chain.firstCell();
			while (cell != null) {
				cell.setValue(nodes[prev++]);
				cell = cell.next();

				if (Flags.stop) {
					break;
				}
			}
			layers.getChain(i).setSequence(chain);
			if (Flags.stop) {
				break;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * @see layout.routing.GroupingStrategy#createComparator(
	 *   y.graph.Graph, y.graph.Config[], int[])
	 */
	public Comparator createComparator(final Graph graph,
		final Config[] chains, final int[] tracks) {
		if (constraints == null) {
			throw new IllegalStateException(
				"SequenceConstraintSupport has not been "
				+ "initialized.");
		}

		buildConstraints(new ArrayIterator(chains), tracks);
		return new Comparator() {
			public int compare(final Object o1, final Object o2) {
				return ArraySorter2.compare(constraints.rankOf
					((Node)o1), constraints.rankOf((Node)o2));
			}
		};
	}

	/*
	 * Builds the constraints and stores the resulting ranking.
	 * @return boolean whether the constraint graph was cyclic.
	 */
	private boolean buildConstraints(final Iterator chains,
		final int[] ranks) {
		// Create a controlling graph structure to compute for
		// each node its ranking.
		final Graph graph = constraints.graph;

		boolean circular = false;
		Config prevChain;
		final Set keeplinks = new HashSet();
		final List delLinks = new Config();
		while (chains.hasNext()) {
			prevChain = (Config)chains.next();
			// A chain needs at least two nodes to yield a link. This also keeps the first next()
			// call from running on an empty chain.
			if (prevChain.size() < 2) {
				// We can't possibly connect with that.
				continue;
			}

			Iterator chainCursor;
			// When ranks are given, each chain is first sorted by the rank of its nodes, so the
			// links follow that order instead of the order stored in the config.
			if (ranks != null) {
				// Get a pre-ordered chain.
				final Node chain[] =
					new Node[prevChain.size()];
				prevChain.toArray(chain);
				ArraySorter2.sort(chain,
					new Comparator() {
						public int compare(final Object o1, final Object o2) {
							return ArraySorter2.compare(
								ranks[((Node) o1).index()],
								ranks[((Node) o2).index()]);
						}
					}
				);
				chainCursor = new ArrayIterator(chain);
				if (Flags.stop) {
					chainCursor = prevChain.iterator();
				}
			}
			else { // Use the order in the config as is.
				chainCursor = prevChain.iterator();
			}

			// Every node is linked from all earlier nodes of its chain. A chain of k nodes adds
			// k*(k-1)/2 temporary edges, so 4 nodes give 6.
			final NodeList connectors = new NodeList();

			// Link each node with all nodes before it.
			connectors.add(chainCursor.next());
			while (chainCursor.hasNext()) {
				final Node currentNext = (Node)chainCursor.next();
				final NodeCursor prevCursor = connectors.nodes();
				while (prevCursor.ok()) {
					Node prev = prevCursor.node();
					prev = constraints.mappedNode(prev);
					if (Flags.stop) {
						break;
					}
					if (prev == null) {
						// Create and map a new construct node.
						prev = constraints.createMapped(
							prevCursor.node());
					}

					// Map the current next node.
					Node next = constraints.mappedNode(currentNext);
					if (next == null) {
						next = constraints.createMapped(currentNext);
					}

					final Edge edge = graph.createEdge(prev, next);
					keeplinks.add(edge);
					delLinks.add(edge);

					prevCursor.next();

					if (Flags.stop) {
						break;
					}
				}

				// Add to the list of preceding nodes.
				connectors.add(currentNext);
			}
		}

		int[] ranking = constraints.rank;
		if (ranking.length < graph.getNodeCount()) {
			ranking = new int[graph.getNodeCount()];
		}

		if (!TopologicalSort.isAcyclic(graph, ranking)) {
			circular = true;

			// If the graph is cyclic, compute a maximum acyclic subset.
			// The added links get a lower weight than the other edges.
			final EdgeSet forwardSet = graph.createEdgeSet();
			final EdgeSet edgeSet = graph.createEdgeSet();
			// Temporary chain links get weight 1 and every other edge twice the number of
			// temporary links. With 5 links the other edges weigh 10. Only temporary links found
			// in forwardSet are removed below, so constraint edges always stay.
			final int weight = 2 * keeplinks.size();

			final EdgeCursor edgeCursor = graph.edges();
			while (edgeCursor.ok()) {
				if (keeplinks.contains(edgeCursor.edge())) {
					edgeSet.set(edgeCursor.edge(), 1.0);
					if (Flags.stop) {
						edgeSet.set(edgeCursor.edge(), weight);
					}
				}
				else {
					edgeSet.set(edgeCursor.edge(), weight);
				}
				edgeCursor.next();
				if (Flags.stop) {
					break;
				}
			}

			// Mark the edges that break the cycles.
			GraphAlgorithms2.markAcyclicEdges(
				graph, forwardSet, edgeSet);

			// Remove the added links that have been marked.
			final Iterator edges = delLinks.iterator();
			// A removed link also leaves delLinks, so the cleanup after the ranking does not
			// remove it a second time.
			while (edges.hasNext()) {
				final Edge edge = (Edge) edges.next();
				if (forwardSet.contains(edge)) {
					// Get rid of it.
					graph.removeEdge(edge);
					edges.remove();
					if (Flags.stop) {
						break;
					}
				}
				if (Flags.stop) {
					break;
				}
			}

			// If the remaining edges still form a cycle, the constraints contradict each other.
			if (!TopologicalSort.isAcyclic(graph, ranking)) {
				throw new IllegalArgumentException(
					"Cyclic sequence constraints!");
			}
		}

		// Save ranking so the comparator can use it.
		constraints.rank = ranking;
		// ranking was passed to the acyclicity check while the temporary links were still in the
		// graph. They are removed only after it is stored.
		for (final Edge edge : (List<Edge>) delLinks) {
			graph.removeEdge(edge);
			if (Flags.stop) {
				break;
			}
		}
		return circular;
	}

	/**
	 * {@inheritDoc}
	 * @see layout.routing.GroupingStrategy#layerNodesRecursive(
	 *   y.graph.Graph, layout.routing.ElementResolver, boolean)
	 */
	public void layerNodesRecursive(final Graph graph,
		final ElementResolver resolver, final boolean buildSkeleton) {
		if (savedConstraints != null) {
			// The saved constraints absorb the current ones and become current again. clear then
			// drops the reachability matrix.
			constraints = savedConstraints.merge(constraints);
			savedConstraints = null;
		}
		constraints.clear();
	}

	/**
	 * {@inheritDoc}
	 * @see layout.routing.GroupingStrategy#layerNodes(
	 *   y.graph.Graph, layout.routing.ElementResolver, boolean)
	 */
	public void layerNodes(final Graph graph,
		final ElementResolver resolver, final boolean buildSkeleton) {
		// The current constraints are kept so the new ones can be merged into them later.
		// buildSkeleton becomes compact and strict becomes detailed.
		savedConstraints = constraints;
		constraints = new ConstraintGraph(graph, resolver, buildSkeleton, strict);
		constraints.build();
	}

	/*
	 * Data of a node in the constraint graph: the original node,
	 * its mark and its index.
	 */
	private static final class NodeState {

		/**
		 * mark is 0 for none, 1 for first and 2 for second. index stays -1 until build assigns it.
		 */
		Node node = null;
		byte mark = 0;
		int index = -1;

		boolean hasFirstMark() {
			return 1 == mark;
		}

		boolean hasSecondMark() {
			return 2 == mark;
		}
	}

	/*
	 * A dummy graph to prepare the sequence constraints.
	 */
	private static final class ConstraintGraph {

		// Flag indicating a source node.
		private static final byte MARK_FIRST = 1;
		// Flag indicating a target node.
		private static final byte MARK_SECOND = 2;

		// This is the master graph that takes all the
		// constraint edges.
		private final Graph graph;

		// This map keeps track of special data associated with special
		// nodes in the graph.
		private final NodeMap states;
		// This edge set indicates constraint edges.
		private final EdgeSet edgeSet;
		// Maps original model node to the dummy graph.
		private final Map mapping;

		private final Graph source;
		private final ElementResolver resolver;
		private final boolean compact;
		private final boolean detailed;

		private int[] rank; // The rank of each node after layering
		private boolean[][] reachable; // Pre-computed reachability matrix

		// Auxiliary node that joins sources and targets.
		private Node auxNode;

		/**
		 * The graph stays empty, and rank and reachable stay unset, until build runs.
		 */
		ConstraintGraph(final Graph graph, final ElementResolver resolver,
			final boolean compact, final boolean detailed) {
			this.source = graph;
			this.resolver = resolver;
			this.compact = compact;
			this.detailed = detailed;

			// Create all the helper graphs and maps.
			this.graph = new Graph();
			states = this.graph.createNodeMap();

			edgeSet = this.graph.createEdgeSet();
			mapping = new HashMap();
			auxNode = null;
		}

		/*
		 * Checks whether there is a certain flag
		 * set at the specified node.
		 */
		boolean isFlagged(final Node node) {
			// Only flag value 1 counts, and nodes without data are never flagged.
			final layout.routing.NodeCursor info = resolver.getInfo(node);
			return info != null && 1 == info.getFlag();
		}

		private boolean isFlaggedState(final NodeState data) {
			if (data.node != null) {
				final layout.routing.NodeCursor info =
					resolver.getInfo(data.node);
				return info != null && 1 == info.getFlag();
			}
			return false;
		}

		/**
		 * Checks whether <code>edge</code> is a constraint edge which has
		 * already been added to the internal constrain graph. Thus, it
		 * should be considered in the layering process.
		 * @param edge to check for a sequenced relationships.
		 * @return <code>true</code> if it has a sequence relationship.
		 */
		boolean isSequenced(final Edge edge) {
			return edgeSet.contains(edge);
		}

		/**
		 * Returns the ranking (i.e. index) of
		 * <code>node</code> the graph of that constraint.
		 */
		int rankOf(final Node node) {
			// node must have a mapping, and rank must cover its index.
			return rank[mappedNode(node).index()];
		}

		/**
		 * Merges both constraint graphs into one. The current graph
		 * is reused.
		 * @param cg The constraint graph to merge with this graph
		 * in the new master instance.
		 * @return The combined <code>ConstraintGraph</code> object.
		 */
		ConstraintGraph merge(final ConstraintGraph cg) {
			// Add all constraint nodes of the nested graph to newly
			// created mapped nodes.
			final List firstSources = new ArrayList();
			final List secondSources = new ArrayList();
			final Graph nestedGraph = cg.graph;
			final NodeCursor nodeCursor = nestedGraph.nodes();
			while (nodeCursor.ok()) {
				final NodeState state = cg.stateOf(nodeCursor.node());
				if (state.node != null
					&& mappedNode(state.node) == null) {
					// Create a copy and add all information to
					// the node map.
					final Node newNode = graph.createNode();
					mapping.put(state.node, newNode);
					// The NodeState object is shared with cg, so later mark changes show in both
					// graphs.
					states.set(newNode, state);

					// Keep track of all first and second marked nodes.
					if (state.mark == MARK_FIRST) {
						firstSources.add(newNode);
					}
					else if (state.mark == MARK_SECOND) {
						secondSources.add(newNode);
					}
				}
				nodeCursor.next();
				if (Flags.stop) {
					break;
				}
			}

			// Link the first marked nodes to all other nodes
			// that are not first marked.
			for (int i = 0, length = firstSources.size();
			i < length; i++) {
				// First-marked nodes get an edge to every node that is not first-marked, and
				// second-marked nodes get one from every node that is not second-marked. findEdge
				// keeps duplicate links out.
				final Node first = (Node) firstSources.get(i);
				final NodeCursor others = graph.nodes();
				while (others.ok()) {
					final Node other = others.node();
					if (stateOf(other).mark != MARK_FIRST
						&& first.findEdge(other) == null) {
						edgeSet.add(graph.createEdge(first, other), true);
					}
					others.next();
					if (Flags.stop) {
						break;
					}
				}
			}

			// Link all nodes that are not second marked to the
			// second marked nodes.
			for (int i = 0, length = secondSources.size();
			i < length; i++) {
				final Node second = (Node) secondSources.get(i);
				final NodeCursor others = graph.nodes();
				while (others.ok()) {
					final Node other = others.node();
					if (stateOf(other).mark != MARK_SECOND
						&& other.findEdge(second) == null) {
						edgeSet.add(graph.createEdge(other, second), true);
					}
					others.next();
					if (Flags.stop) {
						break;
					}
				}
			}

			// Copy the edges of the nested graph.
			final EdgeCursor edgeCursor = nestedGraph.edges();
			while (edgeCursor.ok()) {
				final Edge nested = edgeCursor.edge();
				final NodeState state0 = cg.stateOf(nested.source());
				final NodeState state1 = cg.stateOf(nested.target());
				if (state0.node != null) {
					final Node nl0 = mappedNode(state0.node);
					if (state1.node != null) {
						final Node nl1 = mappedNode(state1.node);
						if (nl0.findEdge(nl1) == null) {
							edgeSet.add(graph.createEdge(nl0, nl1),
								cg.isSequenced(nested));
						}
						else if (nl0.findEdge(auxNode) == null) {
							edgeSet.add(graph.createEdge(nl0, auxNode),
								cg.isSequenced(nested));
						}
					}
				}
				else if (state1.node != null) {
					final Node nl1 = mappedNode(state1.node);
					if (auxNode.findEdge(nl1) == null) {
						edgeSet.add(graph.createEdge(auxNode, nl1),
							cg.isSequenced(nested));
					}
				}
				edgeCursor.next();
				if (Flags.stop) {
					break;
				}
			}

			// rank is set only by build, so this graph must have been built before merging.
			if (rank.length < graph.getNodeCount()) {
				rank = new int[graph.getNodeCount()];
			}
			// The merged graph must stay acyclic. Contradicting constraints from the two graphs
			// throw here.
			if (!TopologicalSort.isAcyclic(graph, rank)) {
				throw new IllegalArgumentException(
						"Cyclic sequence constraints!");
			}
			return this;
		}

		/**
		 * Builds the internal graph, marks all nodes
		 * and entails additional links.
		 */
		void build() {
			final Graph oldGraph =
				(Graph)source.getDataProvider(SequenceMemento.MEMENTO_KEY).get(source);
			final Map nodeMap = (Map)oldGraph.getDataProvider(
				KEY_NODES).get(null);
			final DataMap marks = oldGraph.getDataProvider(
				KEY_HEAD);
			final NodeMap targets = oldGraph.createNodeMap();
			final Set visited = new HashSet();
			final DataMap seqAccess =
				source.getDataProvider(LayouterKeys.NODE_ID_KEY);

			final int[] stretch =
				new int[source.nodeCount()];
			int maxTrack = -1;

			// First pass.
			final NodeCursor cursor = source.nodes();
			while (cursor.ok()) {
				layout.routing.NodeCursor sequence = resolver.getInfo(cursor.node());
				final Node node;

				// If the node is a dummy at the end of a swimlane,
				// take the original node instead.
				if (sequence != null && (12 == sequence.getFlag()
						|| 13 == sequence.getFlag())) {
					// The owner returned by getEdge is mapped in place of the dummy, and no track
					// is read for it.
					node = sequence.getGroup();
					sequence = null;
				}
				else {
					node = cursor.node();
				}

				// stretch is indexed by source node index and holds -1 for nodes without a track.
				int track;
				if (sequence != null) {
					final SortKey seqOrder = sequence.getCoordinates();
					track = seqOrder != null ? seqOrder.getIndex() : -1;
					if (track > maxTrack) {
						// Save new maximum row.
						maxTrack = track;
					}
				}
				else {
					track = -1;
				}

				// Track all stretches.
				stretch[cursor.node().index()] = track;

				// Save to prevent duplicates.
				if (!visited.contains(node)) {
					// Several dummies may share an owner, and visited makes sure each owner is
					// mapped once.
					visited.add(node);
					final Object key0 = nodeMap.get(seqAccess != null
						? seqAccess.get(node) : node);

					// Only nodes with a constraint entry or a track enter the constraint graph.
					if (key0 != null || track >= 0) {
						// This node really needs to be added.
						final Node neighbor = createMapped(node);

						// Create an entry in the map.
						final NodeState data = stateOf(neighbor);
						data.node = node;

						if (key0 != null) {
							final Object val = marks.get(key0);
							if (Boolean.TRUE.equals(val)) {
								data.mark = MARK_FIRST;
							}
							else if (Boolean.FALSE.equals(val)) {
								data.mark = MARK_SECOND;
							}

							// Save the data node mapping
							targets.set(key0, neighbor);
						}
					}
				}
				cursor.next();
				if (Flags.stop) {
					break;
				}
			}

			// Create constraints between all input nodes in the data graph.
			final EdgeCursor edgeIt = oldGraph.edges();
			while (edgeIt.ok()) {
				final Node source0 = (Node) targets.get(edgeIt.edge().source());
				final Node target0 = (Node) targets.get(edgeIt.edge().target());

				if (source0 != null && target0 != null) {
					final Node src = stateOf(source0).node;

					// Get the actual row stretch of the source node.
					final int stretchA;
					// stretch is valid only for nodes of source. Other nodes count as having no
					// track.
					if (src.getGraph() == source) {
						stretchA = stretch[src.index()];
					}
					else {
						stretchA = -1;
					}

					final Node tgt = stateOf(target0).node;

					// Get the actual row stretch of the target node.
					final int stretchB;
					if (tgt.getGraph() == source) {
						stretchB = stretch[tgt.index()];
					}
					else {
						stretchB = -1;
					}

					// Constraints between different tracks are dropped. A node without a track can
					// be linked to any track.
					if (stretchA < 0
						|| stretchB < 0 || stretchA == stretchB) {
						// Either one of them has no stretch assignment or they
						// belong to the same stretch...
						final Edge edge = graph.createEdge(
							source0, target0);

						// Add the edge to the list of original links.
						edgeSet.add(edge, true);
					}
				}

				edgeIt.next();
				if (Flags.stop) {
					break;
				}
			}

			// Register a special node that serves for joining sources
			// and targets in any case.
			oldGraph.disposeNodeMap(targets);
			auxNode = graph.createNode();
			states.set(auxNode, new NodeState());

			final HierarchicEdgeRouter router =
				(HierarchicEdgeRouter)source.getDataProvider(Flags.ROUTER_KEY).get(source);

			// Edges between nodes with different parents are lifted, either to the ancestors just
			// below the common ancestor or to the topmost ancestor when one end is at top level.
			// An edge that would become a loop is removed instead.
			if (!detailed && router.isActive()) {
				// Ok, the hierarchic information is available. Make sure
				// that all through-edges start and end at top-level nodes.
				final EdgeCursor cursor2 = graph.edges();
				while (cursor2.ok()) {
					// Pick the mapped nodes.
					final Node src = stateOf(cursor2.edge().source()).node;
					final Node tgt = stateOf(cursor2.edge().target()).node;

					// Get both parents.
					final Node parSrc = router.getParent(src);
					final Node parTgt = router.getParent(tgt);
					if (Flags.stop) {
						break;
					}

					if (parSrc != parTgt) {
						// If one of the nodes is located on the most outer
						// level, connect it to the topmost ancestor of the other.
						if (parSrc == null) {
							Node mid = parTgt;
							Node over = parTgt;
							while (over != null) {
								mid = over;
								over = router.getParent(over);
								if (Flags.stop) {
									break;
								}
							}

							Node nodeOnLevel = mappedNode(mid);
							if (nodeOnLevel == null) { // Create
								// a mapped pseudo-node.
								nodeOnLevel = createMapped(mid);
								stateOf(nodeOnLevel).node = mid;
							}

							if ((cursor2.edge().source() != nodeOnLevel)) {
								graph.reconnect(cursor2.edge(),
									cursor2.edge().source(), nodeOnLevel);
							}
							else {
								graph.removeEdge(cursor2.edge());
							}
						}
						else {
							if (parTgt == null) {
								Node mid = parSrc;
								Node over = parSrc;
								while (over != null) {
									mid = over;
									over = router.getParent(over);
									if (Flags.stop) {
										break;
									}
								}

								Node nodeOnLevel = mappedNode(mid);
								if (nodeOnLevel == null) { // Create
									// a mapped pseudo-node.
									nodeOnLevel = createMapped(mid);
									stateOf(nodeOnLevel).node = mid;
								}

								if ((cursor2.edge().target() != nodeOnLevel)) {
									graph.reconnect(cursor2.edge(),
										nodeOnLevel, cursor2.edge().target());
								}
								else {
									graph.removeEdge(cursor2.edge());
								}
							}
							else {
								final List parSrcs = new ArrayList();
								parSrcs.add(src);

								final Set interior = new HashSet();
								Node over = parSrc;
								while (over != null) {
									parSrcs.add(over);
									interior.add(over);
									over = router.getParent(over);
									if (Flags.stop) {
										break;
									}
								}
								parSrcs.add(over);
								interior.add(over);

								Node nodeOnLevel = tgt;
								while (!interior.contains(
									router.getParent(nodeOnLevel))) {
									nodeOnLevel =
										router.getParent(nodeOnLevel);
									if (Flags.stop) {
										break;
									}
								}

								// Get the ancestors of both below the
								// common ancestor.
								final Node newLinked = nodeOnLevel;
								final Node newTarget = (Node) parSrcs.get(
									parSrcs.indexOf(
										router.getParent(nodeOnLevel)) - 1);
								if (newTarget != newLinked) {
									final Node nodeTgt = mappedNode(newLinked);
									if (nodeTgt == null) { // Create
										// a mapped pseudo-node.
										stateOf(createMapped(newLinked)).node =
											newLinked;
									}

									final Node nodeSrc = mappedNode(newTarget);
									if (nodeSrc == null) { // Create
										// a mapped pseudo-node.
										stateOf(createMapped(newTarget)).node =
											newTarget;
									}
									graph.reconnect(cursor2.edge(),
										mappedNode(newTarget),
										mappedNode(newLinked));
								}
								else {
									graph.removeEdge(cursor2.edge());
								}
							}
						}
					}
					cursor2.next();
					if (Flags.stop) {
						break;
					}
				}
			}

			if (compact) {
				final DataMap selection =
					source.getDataProvider(Flags.INCREMENTAL_NODES_KEY);
				if (selection != null) {
					// Ok, remove all edges that are not connected to a
					// selected endpoint.
					final List delEdges = new ArrayList(graph.size());
					// Edges are collected first and removed afterwards, so the cursor is not
					// disturbed.
					EdgeCursor edgeCursor = graph.edges();
					while (edgeCursor.ok()) {
						final Edge current = edgeCursor.edge();
						boolean selected = selection.getBool(
							stateOf(current.source()).node);
						if (Flags.stop) {
							break;
						}
						if (!selected) {
							selected = selection.getBool(
								stateOf(current.target()).node);
							if (!selected) {
								delEdges.add(edgeCursor.edge());
							}
						}
						edgeCursor.next();
						if (Flags.stop) {
							break;
						}
					}

					for (int i = 0, length = delEdges.size();
					i < length; i++) {
						graph.removeEdge((Edge) delEdges.get(i));

						if (Flags.stop) {
							break;
						}
					}

					// Finally reset all marks on nodes that are not
					// selected.
					final NodeCursor nodeCursor = graph.nodes();
					while (nodeCursor.ok()) {
						final NodeState state = stateOf(nodeCursor.node());
						if (state.mark != 0) {
							boolean marked = selection.getBool(state.node);
							if (!marked) {
								state.mark = 0;
							}
						}
						nodeCursor.next();
						if (Flags.stop) {
							break;
						}
					}
				}
			}

			// Collect the swimlane dummies of each original node.
			final Map linked = new HashMap();
			final Map linkedFwd = new HashMap();
			final List orgNodes = new ArrayList();
			final Set visitedDum = new HashSet();

			// Second pass.
			final NodeCursor grapCursor = source.nodes();
			while (grapCursor.ok()) {
				final Node node = grapCursor.node();
				final layout.routing.NodeCursor sequence = resolver.getInfo(node);

				// If the node is a dummy at the end of a swimlane,
				// take the original node instead.
				boolean add;
				final Node newNode;
				  // Type 12 dummies are grouped by owner in linked and type 13 dummies in
				  // linkedFwd.
				  switch(sequence != null ? sequence.getFlag() : -128) {
					  case 12:
						  newNode = sequence.getGroup();

						  // Aggregate the nodes.
						  Collection nodes =
							  (Collection)linked.get(newNode);
						  if (nodes == null) {
							  nodes = new ArrayList();
							  linked.put(newNode, nodes);
						  }
						  nodes.add(node);
						  add = true;
					    break;
					  case 13:
						  newNode = sequence.getGroup();
						  nodes = (Collection)linkedFwd.get(newNode);
						  if (nodes == null) {
							  nodes = new ArrayList();
							  linkedFwd.put(newNode, nodes);
						  }
						  nodes.add(node);
						  add = true;
					    break;
					  default:
						  newNode = node;
						  add = false;
					    break;
				  }

				if (add && !visitedDum.contains(newNode)) {
					// Never add twice.
					visitedDum.add(newNode);
					orgNodes.add(newNode);
				}

				// Create its node mapping for later.
				Node nodeSrc = mappedNode(newNode);
				if (nodeSrc == null) { // Create
					// a mapped pseudo-node.
					nodeSrc = createMapped(newNode);
				}
				// Every source node ends up mapped, with its state pointing at the owner or at the
				// node itself.
				stateOf(nodeSrc).node = newNode;

				grapCursor.next();
				if (Flags.stop) {
					break;
				}
			}

			final Map buffer = new HashMap();
			final Map bufferFwd = new HashMap();

			// Third pass.
			for (int i = 0, length = orgNodes.size();
			i < length; i++) {
				// Each owner is split into an in-node that takes the copied in-edges and an
				// out-node that sends the copied out-edges. The edge added further down from the
				// in-node to the out-node keeps the two in that order.
				final Node passive = (Node) orgNodes.get(i);
				final Node active = mappedNode(passive);

				final NodeState state0 = stateOf(active);
				if (state0.mark != 0) {
					// Set the mark
					applyMark(router, router.getChildren(passive), state0.mark);
				}

				// Create the node that takes the in-edges.
				final Node toAttach = graph.createNode();
				states.set(toAttach, new NodeState());
				buffer.put(passive, toAttach);

				// Register new edges and also remember their
				// property.
				final EdgeCursor er = active.inEdges();
				while (er.ok()) {
					// Copy all in-edges.
					final Edge edge = er.edge();
					final Node prev = edge.source();
					final Edge newEdge = prev.findEdge(toAttach);
					if (newEdge == null) {
						final Edge nE = graph.createEdge(prev, toAttach);

						// Also copy the original property.
						edgeSet.add(nE, edgeSet.contains(edge));
					}
					er.next();
					if (Flags.stop) {
						break;
					}
				}

				// Map the dummies to the new node and take the one
				// with the smallest value as its representative.
				int min = Integer.MAX_VALUE;
				// An owner enters orgNodes through either dummy type, but both lists are read
				// here. Every owner therefore needs at least one type 12 and one type 13 dummy, or
				// cell or cell2 is null.
				final List cell = (List)linked.get(passive);
				final Node[] temp = (Node[])cell.toArray(new Node[cell.size()]);
				for (int i2 = 0; i2 < temp.length; ++i2) {
					mapping.put(temp[i2], toAttach);

					// Remove the pre-linking nodes.
					final Node nodeA = mappedNode(temp[i2]);
					if (Flags.stop) {
						break;
					}

					if (nodeA != null && toAttach != nodeA) {
						graph.removeNode(nodeA);
					}

					// The dummy with the smallest getMaxInfo value becomes the original of the new
					// node. With values 4, 2 and 7 the second dummy is chosen.
					final int stretchA =
						resolver.getInfo(temp[i2]).getLayer();
					if (min > stretchA) {
						min = stretchA;
						stateOf(toAttach).node = temp[i2];
					}
				}

				// Create the node that takes the out-edges.
				final Node toAttachFwd = graph.createNode();
				states.set(toAttachFwd, new NodeState());
				bufferFwd.put(passive, toAttachFwd);

				// Register new edges and also remember their
				// property.
				final EdgeCursor outCursor = active.outEdges();
				while (outCursor.ok()) {
					// Copy all out edges.
					final Edge edge = outCursor.edge();
					final Node target = edge.target();
					final Edge newEdge = target.findEdgeTo(toAttachFwd);
					if (newEdge == null) {
						final Edge nE = graph.createEdge(toAttachFwd, target);

						// Also copy the original property.
						edgeSet.add(nE, edgeSet.contains(edge));
					}
					outCursor.next();
					if (Flags.stop) {
						break;
					}
				}

				min = Integer.MAX_VALUE;
				final List cell2 = (List)linkedFwd.get(passive);
				final Node[] temp2 = (Node[])cell2.toArray(new Node[cell2.size()]);

				for (int i2 = 0; i2 < temp2.length; ++i2) {
					mapping.put(temp2[i2], toAttachFwd);

					// Remove the pre-linking nodes.
					final Node nodeA = mappedNode(temp2[i2]);
					if (Flags.stop) {
						break;
					}

					if (nodeA != null && toAttachFwd != nodeA) {
						graph.removeNode(nodeA);
					}

					final int stretchA =
						resolver.getInfo(temp2[i2]).getLayer();
					if (min > stretchA) {
						min = stretchA;
						stateOf(toAttachFwd).node = temp2[i2];
					}
				}
				if (toAttachFwd != toAttach) {
					if (toAttach.findEdge(toAttachFwd) == null) {
						graph.createEdge(toAttach, toAttachFwd);
					}
				}
			}

			// Remove the original nodes and their mappings.
			for (int i = 0, length = orgNodes.size();
			i < length; i++) {
				final Node passive = (Node) orgNodes.get(i);
				// The owner's old mapped node has passed its edges to the split nodes, so it is
				// removed together with its mapping.
				graph.removeNode(mappedNode(passive));
				mapping.remove(passive);
			}

			final Map compartment = new HashMap();
			// Fourth pass.
			for (int i = 0, length = orgNodes.size();
			i < length; i++) {
				final Node passive = (Node) orgNodes.get(i);
				final int mask = flagMask(passive, compartment, router);
				// The marks 1 and 2 are separate bits, so the mask can hold both. A mask of 3
				// marks the in-node as first and the out-node as second.
				if ((mask & 1) != 0) {
					stateOf((Node)buffer.get(passive)).mark = MARK_FIRST;
				}
				if ((mask & 2) != 0) {
					stateOf((Node)bufferFwd.get(passive)).mark = MARK_SECOND;
				}
			}

			// Connect the marked nodes and the swimlane nodes.
			final NodeCursor nodeCursor = graph.nodes();
			while (nodeCursor.ok()) {
				final Node node = nodeCursor.node();
				if (node != auxNode) {
					final byte current = stateOf(node).mark;
					// A first-marked node links to every node that is not first-marked, not
					// flagged and not its next pair. Second-marked nodes get the same links in
					// reverse. auxNode is skipped as the marked end but can still be the other
					// end.
					if (MARK_FIRST == current) {
						final NodeCursor c2 = graph.nodes();
						while (c2.ok()) {
							final Node prevNode = c2.node();
							final NodeState state = stateOf(prevNode);
							if (Flags.stop) {
								break;
							}
							if (MARK_FIRST != state.mark
									&& !isNextPair(router, resolver, node, prevNode)
									&& !isFlaggedState(state)) {
								// Make sure there isn't already a link.
								Edge newEdge = node.findEdge(prevNode);
								if (newEdge == null) {
									newEdge = graph.createEdge(node, prevNode);
								}
								edgeSet.add(newEdge, true);
							}
							c2.next();
							if (Flags.stop) {
								break;
							}
						}
					}

					if (MARK_SECOND == current) {
						final NodeCursor c2 = graph.nodes();
						while (c2.ok()) {
							final Node nextNode = c2.node();
							final NodeState state = stateOf(nextNode);
							if (Flags.stop) {
								break;
							}
							if (MARK_SECOND != state.mark
									&& !isPrevPair(router, resolver, node, nextNode)
								&& !isFlaggedState(state)) {
								// Make sure there isn't already a link.
								Edge newEdge = node.findEdgeTo(nextNode);
								if (newEdge == null) {
									newEdge = graph.createEdge(nextNode, node);
								}
								edgeSet.add(newEdge, true);
							}
							c2.next();
							if (Flags.stop) {
								break;
							}
						}
					}

					// Add swimlanes as well, if possible.
					final NodeState state0 = stateOf(node);
					final layout.routing.NodeCursor pair = resolver.getInfo(state0.node);
					if (pair != null) {
						final Node host = pair.getGroup();
						NodeCursor c2;
						Node current2;
						Node other;
						switch(pair.getFlag()) {
							case 12: // Add only forward links.
								c2 = router.getChildren(host).nodes();
								while (c2.ok()) {
									current2 = c2.node();
									if (router.isParentNodeIdSet(current2)) {
										other = (Node) buffer.get(current2);
										if (node != other && other != null
											&& node.findEdge(other) == null) {
											graph.createEdge(node, other);
										}
									}
									else {
										final layout.routing.NodeCursor sequence = resolver.getInfo(current2);
										if (sequence == null || (12 != sequence.getFlag()
												&& 13 != sequence.getFlag())) {
											other = mappedNode(current2);
											if (node != other && other != null
												&& node.findEdge(other) == null) {
												graph.createEdge(node, other);
											}
										}
									}
									c2.next();
									if (Flags.stop) {
										break;
									}
								}
								break;
							case 13: // Add only backlinks.
								c2 = router.getChildren(host).nodes();
								while (c2.ok()) {
									current2 = c2.node();
									if (router.isParentNodeIdSet(current2)) {
										other = (Node) bufferFwd.get(current2);
										if (node != other && other != null
											&& node.findEdgeTo(other) == null) {
											graph.createEdge(other, node);
										}
									}
									else {
										final layout.routing.NodeCursor sequence = resolver.getInfo(current2);
										if (sequence == null || (12 != sequence.getFlag()
												&& 13 != sequence.getFlag())) {
											other = mappedNode(current2);
											if (node != other && other != null
												&& node.findEdgeTo(other) == null) {
												graph.createEdge(other, node);
											}
										}
									}
									c2.next();
									if (Flags.stop) {
										break;
									}
								}
								break;
						}
					}
				}
				nodeCursor.next();
				if (Flags.stop) {
					break;
				}
			}

			// Create a chain of delimiter nodes, one per row,
			// and order the nodes of each row between them.
			if (maxTrack > 0) {
				// With maxTrack 3 the delimiters d0, d1 and d2 form a chain. A row 0 node lies
				// before d0, a row 2 node between d1 and d2, and a row 3 node after d2.
				final Node[] dummy = new Node[maxTrack];
				for (int i = 0; i < dummy.length; i++) {
					// Delimiters are mapped under the null key, which each call overwrites, so
					// they can be reached only through dummy.
					dummy[i] = createMapped(null);

					if (Flags.stop) {
						break;
					}
					if (i > 0) {
						graph.createEdge(dummy[i - 1], dummy[i]);
					}
				}

				// Now connect all input nodes with the current
				// dummy nodes.
				final NodeCursor iter = source.nodes();
				do {
					if (!iter.ok()) {
						break;
					}
					final Node curr = iter.node();

					final int row = stretch[curr.index()];
					if (Flags.stop) {
						break;
					}
					if (row >= 0) {
						if (row > 0) {
							graph.createEdge(dummy[row - 1],
								mappedNode(curr));
						}

						if (row < dummy.length) {
							graph.createEdge(mappedNode(curr),
								dummy[row]);
						}
					}
					iter.next();
				}
				while (!Flags.stop);
			}

			// Constraint edges report 1 and all other edges the element count of the graph.
			final int dummyStart = graph.nodeCount() + graph.edgeCount();

			// Now assign layers to the constraint graph.
			LayerNode.assignLayers(graph, new IntProvider() {
				public int getInt(final Object pred) {
					if (edgeSet.contains(pred)) {
						return 1;
					}
					else {
						return dummyStart;
					}
				}
			});

			// Store the topological ranking in a member array.
			rank = new int[graph.getNodeCount()];
			if (!TopologicalSort.isAcyclic(graph, rank)) {
				throw new IllegalArgumentException(
						"Cyclic sequence constraints!");
			}

			// index copies the node index, so it matches the rows of reachable and paths.
			NodeCursor dar = graph.nodes();
			while (dar.ok()) {
				stateOf(dar.node()).index = dar.node().index();
				dar.next();
				if (Flags.stop) {
					break;
				}
			}

			final double[] dist =
				new double[this.graph.edgeCount()];

			final double[][] paths =
				new double[graph.getNodeCount()][graph.getNodeCount()];

			// Every edge counts with length 1, and an infinite distance marks an unreachable pair.
			Arrays.fill(dist, 1);
			ShortestPaths.allPairsShortestPaths(graph,
					true, dist, paths);

			this.reachable = new boolean[paths.length][paths.length];
			for (int i = 0; i < this.reachable.length; i++) {
				for (int i2 = 0; i2 < this.reachable[i].length; i2++) {
					this.reachable[i][i2] =
						!Double.isInfinite(paths[i][i2]);
					if (Flags.stop) {
						break;
					}
				}
				if (Flags.stop) {
					break;
				}
			}
		}

		void clear() {
			this.reachable = null;
		}

		private NodeState stateOf(final Node key) {
			return (NodeState)states.get(key);
		}

		Node mappedNode(final Node node) {
			return (Node) mapping.get(node);
		}

		Node createMapped(final Node node) {
			final Node mappedNode = graph.createNode();
			mapping.put(node, mappedNode);
			states.set(mappedNode, new NodeState());
			return mappedNode;
		}

		/*
		 * Checks whether the original of the second node is a type 12
		 * dummy whose owner the router relates to the original of the
		 * first node.
		 */
		private boolean isNextPair(final HierarchicEdgeRouter router,
			final ElementResolver res, final Node first, final Node second) {
			final Node src = stateOf(first).node;
			final Node tgt = stateOf(second).node;

			if (src != null && tgt != null) {
				// Both nodes have data graph associations.
				final layout.routing.NodeCursor b = res.getInfo(tgt);
				return b != null && b.getFlag() == 12
					&& router.isAncestor(src, b.getGroup());
			}
			return false;
		}

		private boolean isPrevPair(final HierarchicEdgeRouter router,
			final ElementResolver res, final Node first, final Node second) {
			final Node src = stateOf(first).node;
			final Node tgt = stateOf(second).node;

			if (src != null && tgt != null) {
				// Both nodes have data graph associations.
				final layout.routing.NodeCursor b = res.getInfo(tgt);
				return b != null && b.getFlag() == 13
					&& router.isAncestor(src, b.getGroup());
			}
			return false;
		}

		/*
		 * Applies the mark to all unmarked nodes of the list and
		 * recursively to the children of marked swimlane nodes.
		 */
		private void applyMark(final HierarchicEdgeRouter router,
			final NodeList swimLanes, final byte mark) {
			// Existing marks are kept. A marked swimlane passes its own mark on to its children,
			// so a lane marked second stays second below a first-marked parent.
			final NodeCursor cursor = swimLanes.nodes();
			while (cursor.ok()) {
				// Set the node!
				final Node node = mappedNode(cursor.node());
				if (node != null && stateOf(node).mark == 0) {
					// Yes, this node is not marked.
					stateOf(node).mark = mark;
				}
				// Apply the mark to this node specifically.
				final byte markSpec = node != null
					? stateOf(node).mark : 0;
				if (markSpec != 0 && router.isParentNodeIdSet(cursor.node())) {
					applyMark(router,
						router.getChildren(cursor.node()), markSpec);
				}
				cursor.next();
				if (Flags.stop) {
					break;
				}
			}
		}

		/*
		 * Returns the combined marks of the nodes the router collects
		 * for the given node. The result is cached in compartment.
		 */
		private int flagMask(final Node node, final Map compartment,
			final HierarchicEdgeRouter router) {
			// Results are cached per node in compartment, so repeated calls for the same node do
			// not ask the router again.
			Object val = compartment.get(node);
			if (val == null) {
				int mask = 0;
				// Unknown so far.
				final NodeCursor cursor = router.collectLeaves(
					node).nodes();
				while (cursor.ok()) {
					final Node current = mappedNode(cursor.node());
					if (current != null) {
						mask |= stateOf(current).mark;
					}
					cursor.next();
					if (Flags.stop) {
						break;
					}
				}
				// Save to value.
				compartment.put(node, val = new Integer(mask));
			}
			return ((Integer) val).intValue();
		}
	}

	/*
	 * An iterator to iterate through all layer nodes of the
	 * calculated layer structure. Yields a config for
	 * each layer.
	 */
	private static final class LayerIterator implements Iterator {

		private final NodeLayer layers;
		private int index;

		LayerIterator(final NodeLayer layers) {
			this.layers = layers;
			index = 0;
		}

		public boolean hasNext() {
			return index < layers.size();
		}

		/**
		 * Each call yields the config of the next layer.
		 */
		public Object next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			// Return the layer at the index.
			return layers.getChain(index++).getNodes();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/*
	 * Iterator that iterates through a pre-computed
	 * array.
	 */
	private static final class ArrayIterator implements Iterator {

		private final Object[] items;
		private int index;

		ArrayIterator(final Object[] items) {
			this.items = items;
			index = 0;
		}

		public boolean hasNext() {
			return index < items.length;
		}

		public Object next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return items[index++];
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
