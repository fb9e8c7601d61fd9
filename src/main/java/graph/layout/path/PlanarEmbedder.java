/*
 * Tests a graph for planarity and, when it passes, writes a planar embedding into an
 * EmbeddedGraph. First, self-loops are set aside and a depth-first tree of Node objects is built.
 * Non-tree edges become chain edges sorted by the depth of their ancestor. Then, from the deepest
 * vertex upward, each outgoing chain edge is merged into the sides of the tree links. The prepare
 * steps then orient each vertex, add reverse edges and rebuild the graph so the embedded graph can
 * compute its bends and choose an outer one. The static abortFlag is checked in nearly every loop
 * and cuts work short. The lists are fields, so calls on one instance must not overlap.
 */
package graph.layout.path;

import java.util.ArrayList;
import java.util.Iterator;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.NodeCursor;
import y.graph.Config;
import graph.cursor.Bend;
import graph.cursor.EmbeddedGraph;
import graph.cursor.KeyCursor;

//---------------------------------------------
//CLASS PlanarEmbedder
//---------------------------------------------
public class PlanarEmbedder implements Acceptor {

	/**
	 * The graph under test; buildVertices, expandLinks and markTreeEdges remove and reinsert its
	 * edges, so its edge set changes between calls.
	 */
	Graph embeddingGraph;

	/**
	 * Indexed by raw node index while buildVertices fills it; after buildTree it holds the
	 * vertices in discovery order, so vertices[i].getLevel() equals i.
	 */
	Node[] vertices;

	/**
	 * One list per side (0 and 1) of the chain edges collected while a merge walks that side;
	 * cleared before each merge step.
	 */
	protected ChainList pathLists[] = new ChainList[2];

	protected ChainList mainList = new ChainList();

	/**
	 * Collects the chains that mergeBranchesAlt detaches, across all merges of one run;
	 * collectEdges reads it and clearLists empties it.
	 */
	private ChainList sharedList = new ChainList();

	EmbeddedGraph embeddedGraph;

	/**
	 * Static, so it is shared by every instance; once set, loops break and methods return whatever
	 * value they hold at that point.
	 */
	public static boolean abortFlag;

	/**
	 * One line per vertex, or a fixed message before buildVertices has run.
	 */
	public String toString() {
		String s = "";
		if (vertices != null)
			for (int i = 0; i < vertices.length; i++) {
				s = s + vertices[i].toString() + "\n";
			}
		else
			s = "nodes not initialized yet";
		return s;
	}

	/**
	 * Uses a TraversalOrdering as the walker that supplies node order and per-node edges to
	 * buildTree.
	 */
	public PlanarEmbedder() {
		this(new TraversalOrdering());
	}

	/**
	 * Both side lists must exist before any merge, since mergeBranches clears them without a null
	 * check.
	 */
	PlanarEmbedder(GraphWalker completer) {
		pathLists[0] = new ChainList();
		pathLists[1] = new ChainList();

		this.completer = completer;
	}

	/**
	 * Resets all four lists so a new run starts without chains left from an earlier graph.
	 */
	protected void clearLists() {
		for (int i = 0; i < 2; i++) {
			pathLists[i].clear();

		}
		sharedList.clear();
		mainList.clear();
	}

	/**
	 * Walker that supplies the order in which tree roots are tried and the edges tried from each
	 * vertex.
	 */
	GraphWalker completer;

	/**
	 * Every vertex starts at level -1, which buildTree reads as unvisited. Self-loops are held
	 * aside while the tree is built and are then put back. The result is always true.
	 */
	boolean buildVertices() {
		vertices = new Node[embeddingGraph.nodeCount()];

		NodeCursor nc = embeddingGraph.nodes();

		while (nc.ok()) {
			int index = nc.node().index();

			// Level -1 marks the vertex as not yet reached by the depth-first walk.
			vertices[index] = new Node(nc.node(), -1, null);

			y.graph.Node currentNode = nc.node();
			EdgeCursor ec = null;

			// This loop body runs once per node: after the out-edges are scanned, the cursor
			// advances and the break leaves, so the outer while moves to the next node.
			while (true) {
				// A self-loop is an out-edge of its node, so the out-edges meet it once.
				ec = currentNode.outEdges();
				while (ec.ok()) {
					currentNode = ec.edge().source();
					if (currentNode == ec.edge().target()) {
						// Self-loops marked skipped in the embedded graph stay in the graph and
						// are not stored.
						if (!isSkipped(ec.edge())) {
							vertices[index].addAuxiliary(ec.edge());
							embeddingGraph.removeEdge(ec.edge());
						}
					}
					ec.next();
					if (abortFlag)
						return true;
				}

				nc.next();
				if (abortFlag)
					return true;
				else
					break;
			}
		}
		// Self-loops are gone by this point, so the tree walk never meets them through the graph;
		// linkVertexEdges then puts them back.
		completer.setGraph(embeddingGraph);
		buildTree(completer);

		linkVertexEdges();

		return true; // no error in building vertices
	}

	/**
	 * Reinserts each vertex's stored self-loops into embeddingGraph after the tree is built.
	 */
	private void linkVertexEdges() {
		for (int i = 0; i < vertices.length; i++) {
			if (vertices[i].getAuxiliary() != null) {

				java.util.Iterator iterator = vertices[i].getAuxiliary().iterator();
				while (iterator.hasNext()) {
					embeddingGraph.reinsertEdge((Edge) iterator
							.next());
					if (abortFlag)
						return;
				}
			}
			if (abortFlag)
				return;
		}
	}

	/**
	 * Returns the reverse of e in the embedded graph, creating it when none exists yet; null when
	 * no embedded graph was given.
	 */
	private Edge nextEdgeOf(Edge e) {
		if (embeddedGraph != null) {
			Edge nextEdge = embeddedGraph.getReverse(e);
			if (nextEdge != null)
				return nextEdge;
			return embeddedGraph.createReverse(e);
		}
		return null;
	}

	/**
	 * With no embedded graph, no edge counts as skipped.
	 */
	private boolean isSkipped(Edge ee) {
		if (embeddedGraph == null)
			return false;
		return embeddedGraph.isSkipped(embeddedGraph
				.edgeInfo(ee));

	}

	/**
	 * Iterative depth-first search. The path stack holds (parent, vertex) pairs and the stack
	 * holds the edge used to reach each vertex. Levels are assigned in discovery order. Back edges
	 * are bucketed by ancestor level, lowpoint-like reaches are propagated, and then the tree's
	 * outgoing chain edges are registered. It returns true on every path.
	 */
	private boolean buildTree(GraphWalker completer) {
		ArrayList path = new ArrayList();
		ArrayList stack = new ArrayList();

		Node postOrdering[] = new Node[vertices.length];

		int counter = 0;

		Config queues[] = new Config[vertices.length];

		for (int i = 0; i < queues.length; i++) {

			queues[i] = new Config();
			if (abortFlag)
				return true;
		}

		// Despite the method name, the iterator yields raw nodes, each tried as a possible tree
		// root.
		for (Iterator iterator = completer
				.allEdges(); iterator
				.hasNext();) {
			y.graph.Node rawNode = (y.graph.Node) iterator
					.next();

			y.graph.Node currentNode = rawNode;
			int vertexLevel = vertices[currentNode.index()]
					.getLevel();
			int nextLevel = -1;

			for (;;) {

				// nextLevel starts at -1, so only a root still at level -1 is pushed, with a null
				// parent and a null edge.
				if (vertexLevel == nextLevel) {
					path.add(null);
					path.add(vertices[currentNode
							.index()]);
					stack.add(null);
				}

				for (;;) {
					if (path.isEmpty())
						break;

					// Pairs are pushed parent first, so they are popped vertex first; the edge
					// stack moves in step with them.
					Node next = (Node) path.remove(path.size() - 1), parent = (Node) path
							.remove(path.size() - 1);
					Edge inputEdge = (Edge) stack
							.remove(stack.size() - 1);

					nextLevel = next.getLevel();
					if (abortFlag)
						return true;
					// An unvisited vertex is reached through a tree edge, or is a root when its
					// parent is null.
					if (nextLevel == -1) {
						if (parent != null) {

							SegmentLink path2 = new SegmentLink(parent,
									next);

							ChainEdge combinedEdge = new ChainEdge(path2,
									next, inputEdge);
							path2.linkOf(combinedEdge);
							next.linkOf(combinedEdge);

							// reset gives the vertex the current counter as its level and records
							// its parent chain edge; roots get a null parent edge.
							next.reset(counter, combinedEdge);

							// Tree chain edges are flagged deleted, which is how merges and later
							// steps tell them apart from back edges.
							combinedEdge.markDeleted();
							if (abortFlag)
								next.reset(counter, null);
						} else {
							next.reset(counter, null);
						}

						// The array index equals the level just given, e.g. the third vertex
						// reached gets level 2 and slot 2.
						postOrdering[counter] = next;
						counter++;

						for (Iterator iterator2 = completer
								.iteratorFor(next.getRawNode()); iterator2
								.hasNext();) {
							Edge forwardEdge = (Edge) iterator2
									.next();
							if (!isSkipped(forwardEdge)) {

								currentNode = forwardEdge.target();
								if (abortFlag)
									break;
								if (currentNode == forwardEdge.source())
									continue;
								Node trustedNode = vertices[forwardEdge
										.opposite(next.getRawNode()).index()];

								// Every edge whose other end is the tree parent is skipped, so the
								// tree edge is not walked back as a back edge.
								if (trustedNode == parent)
									continue;
								path.add(next);
								path.add(trustedNode);

								stack.add(forwardEdge);
								if (abortFlag)
									break;
							}
						}
						continue;
					}

					// An already visited vertex means a non-tree edge, or a parallel copy of a
					// tree edge.
					if (parent != null) {

						vertexLevel = parent.getLevel();
						nextLevel = next.getLevel();
						if (abortFlag)
							break;
						// Each back edge is popped from both ends; it is handled only when the
						// parent end has the lower level, i.e. it is the ancestor.
						if (vertexLevel < nextLevel) {

							// The ancestor is the vertex's own tree parent, so the edge is a
							// parallel edge and joins the raw path of the tree edge.
							if (parent.getLevel() == next
									.getParentLevel()) {
								next
										.getParentEdge().addPathNode(inputEdge);
								continue;
							}

							// The descendant records how high its back edges reach.
							next.updateMinLevel(parent.getLevel());

							ChainEdge ce = new ChainEdge(
									parent, next, inputEdge);

							// Bucketed by ancestor level, e.g. an edge from level 5 up to level 2
							// goes into queues[2].
							queues[parent.getLevel()].add(ce);
							if (abortFlag)
								break;
						}
					}
				}

				break;
			}

		}

		// From here on, vertices is indexed by level.
		vertices = postOrdering;

		// Buckets are drained by ascending ancestor level, so back edges from one head to the same
		// ancestor arrive one after another. Checking only the head's last incoming edge is
		// therefore enough to join them.
		for (int i = 0; i < queues.length; i++) {

			while (!queues[i].isEmpty()) {

				ChainEdge ce = (ChainEdge) queues[i].pop();
				Node head = ce.getTarget().getNode();
				Node tail = ce.resolveSource().getNode();

				ChainEdge parent = head.peekLastIncoming();

				if (parent != null) {
					Node parentEndpoint = (Node) parent.resolveSource();

					// A second back edge between the same pair is folded into the first one's raw
					// path instead of becoming its own chain.
					if (parentEndpoint == tail) {

						parent.addPathNode(
								ce.pollPathNode());
						continue;
					}

					head.addIncomingEdge(ce);
					continue;
				}

				head.addIncomingEdge(ce);
				if (abortFlag)
					break;
			}
			if (abortFlag)
				break;
		}

		// Descendants have higher levels than their ancestors, so walking down the array finishes
		// each child's reach before it is passed to its parent. For example, vertex 4 with reach 1
		// passes 1 to its parent 3 before 3 is visited.
		for (int i = vertices.length - 1; i >= 0; i--) {

			Node thisNode = vertices[i];
			if (thisNode.getParentEdge() != null)
				thisNode.getParentEdge().resolveSource().getNode()
						.updateMinReach(thisNode.getMinReach());
			if (abortFlag)
				break;
		}

		// Counting sort of the tree links by min reach; a reach value must be below the vertex
		// count to index this array.
		Config groups[] = new Config[vertices.length];

		Node tailGroup = null;

		Config incoming = null;

		Object entry = null;

		int h = vertices.length - 1, minlogueValue = 0;

		for (int i = vertices.length - 1; i >= 0; i--) {

			tailGroup = vertices[i];
			minlogueValue = tailGroup.getMinReach();
			incoming = groups[minlogueValue];

			if (incoming == null)
				groups[minlogueValue] = new Config();

			if (tailGroup.getParentEdge() != null)
				groups[minlogueValue]
						.append((SegmentLink) tailGroup
								.getParentEdge().resolveSource());

			if (abortFlag)
				break;
		}

		// Buckets are read by ascending reach, so each node's subpaths are added in order of how
		// high they reach.
		for (h = 0; h < groups.length; h++) {
			incoming = groups[h];

			if (incoming != null)

				for (Iterator headIterator = groups[h].iterator(); headIterator
						.hasNext();) {
					SegmentLink tailLink = (SegmentLink) headIterator.next();

					int headReach = tailLink.getHead().getMinReach();
					int levelOfHead = tailLink.getHead().getLevel();
					// When the head's reach equals its own level or the link's level, the link
					// becomes a subpath of its node; otherwise it only gets a queue entry from
					// findEntry. For example, a head at level 6 with reach 6 makes the link a
					// subpath.
					if (headReach != levelOfHead
							&& tailLink.getHead()
									.getMinReach() != tailLink.getLevel()) {

						tailLink.setQueueNode(tailLink.getNode()
								.findEntry(tailLink));
						continue;
					}
					tailLink.setQueueNode(null);
					tailLink.getNode().addSubpath(tailLink);

					if (abortFlag)
						break;
				}
			if (abortFlag)
				break;
		}

		// walk the tree depth-first from every root and register each
		// incoming edge as an outgoing edge of its source
		for (int h1 = 0, phase = 0; true;) {
			ChainEdge ce;

			Iterator iterator = null;

			// Phase 0 seeds each root, phase 1 loads a popped vertex and phase 2 processes it; the
			// loop ends by returning true once h1 passes the last vertex.
			switch (phase) {

			case 0:
				if (h1 < vertices.length) {
					if (vertices[h1].getParentEdge() == null)
						path.add(vertices[h1]);
					break;
				}
				return true;
			case 1:
				tailGroup = (Node) entry;
				incoming = tailGroup.getIncomingEdges();
				phase = 2;
				continue;
			default:
				for (iterator = incoming.iterator(); iterator.hasNext();) {
					ce = (ChainEdge) iterator.next();
					ce.resolveSource().getNode().addOutgoingEdge(ce);

					if (abortFlag)
						break;
				}

				// When a vertex has no subpaths, links stays the exhausted chains iterator, so the
				// second loop adds nothing.
				Iterator links = tailGroup.getChains().iterator();

				for (; links.hasNext();) {
					SegmentLink link = (SegmentLink) links.next();
					path.add(link.getHead());
					if (abortFlag)
						break;
				}
				if (tailGroup.getSubpaths() != null)
					links = tailGroup.getSubpaths().iterator();

				for (; links.hasNext();) {
					SegmentLink link = (SegmentLink) links.next();
					path.add(link.getHead());
					if (abortFlag)
						break;
				}
				break;
			}

			// Pending vertices are handled before h1 advances to the next possible root.
			if (!path.isEmpty()) {
				entry = path
						.remove(path.size() - 1);
				phase = 1;
				continue;
			}
			h1++;
			if (abortFlag)
				return true;
			phase = 0;
		}
	}

	/**
	 * Forks only when endpointB is connected; otherwise it returns endpointB's first edge and
	 * links nothing.
	 */
	protected static ChainEdge combinePaths(Endpoint endpointA,
			Endpoint endpointB, int sideA, int sideB, int linkSide) {

		if (endpointB.isConnected())
			return createFork(endpointA, endpointB, sideA, sideB, linkSide);
		else
			return endpointB.firstEdge();
	}

	/**
	 * When both endpoints already meet on the same edge at the given sides, that edge is returned
	 * and nothing new is created.
	 */
	protected static ChainEdge createFork(Endpoint endpointA,
			Endpoint endpointB, int sideA, int sideB, int linkSide) {

		if (endpointA.edgeAt(sideA) == endpointB
				.edgeAt(sideB))
			return endpointA.edgeAt(sideA);

		// The new edge always runs from the lower-level endpoint to the higher one, e.g. levels 3
		// and 7 give an edge from 3 to 7, with 1 as the constructor's third argument.
		WeightedChainEdge edge = (endpointA
				.getLevel() < endpointB.getLevel() ?

		new WeightedChainEdge(endpointA,
				endpointB, 1) : new WeightedChainEdge(endpointB, endpointA,
				1));
		// Side 0 attaches through linkTo and side 1 through linkOf; the same rule holds for
		// endpointB below.
		if (sideA == 0) {
			endpointA.linkTo(edge);
			if (abortFlag)
				endpointA.linkOf(edge);
		} else
			endpointA.linkOf(edge);

		if (sideB == 0) {
			endpointB.linkTo(edge);
			if (abortFlag)
				endpointB.linkOf(edge);
		} else
			endpointB.linkOf(edge);

		return edge;
	}

	/**
	 * Bridges the cursor's last chain across from side^1 to side, repeatedly; the loop ends only
	 * when bridge leaves the cursor no longer a tail at this level, or on abort.
	 */
	protected void propagateSide(Node cursor, int side, int level) {

		while (cursor.isTailAt(level)) {

			cursor.bridge(cursor.getChains().peekLast(),
					(side ^ 1), side);

			if (abortFlag)
				break;
		}
	}

	/**
	 * Places edgeA by walking outward on both sides of cursor toward root's level. It returns true
	 * once the walk reaches a link at that level. When both sides meet a vertex reachable below
	 * that level, pathCount reaches 2 and it returns false, which makes accepts fail.
	 */
	protected boolean mergeBranches(Node root, Node cursor, ChainEdge edgeA) {
		boolean result = false;
		int level = root.getLevel();

		SegmentLink leftPath = null;
		SegmentLink rightPath;

		int pathCount = 0;
		int leftSide = 0;

		Endpoint lastCursor = cursor;

		int outSide = 0;
		int matchingSide;

		boolean mergeFlag[] = new boolean[2];

		boolean stopFlag = false;
		boolean altFlag = false;
		Endpoint previousCursor = null;

		ChainEdge tmpEdge = null;

		pathLists[0].clear();
		pathLists[1].clear();
		mainList.clear();

		mainList.linkOf(edgeA);
		boolean propagate = false;
		int side = 0;
		while (!stopFlag && pathCount < 2) {
			// propagate is sticky: once any step sets it, it stays on for the remaining steps of
			// this merge.
			propagate = propagate || altFlag || cursor.isReachableBelow(level);

			// An unconnected cursor has no side-0 walk to make, so side 0 counts as already
			// merged.
			mergeFlag[0] = !cursor.isConnected();

			mergeFlag[1] = false;
			Endpoint sideEndpoint = null;
			int intersection = 0;
			rightPath = null;
			matchingSide = 0;

			if (!propagate && cursor.isTailAt(level)) {
				propagateSide(cursor, 1, level);
			}

			for (side = 0; side < 2; side++) {

				if (!mergeFlag[side]) {

					Endpoint rootPoint = cursor;

					int c = side;
					ChainEdge e = null;
					// When continuing upward from a previous link without propagation, side 1
					// starts at the cursor itself, on its opposite edge.
					if (side == 1 && !propagate && leftPath != null) {
						previousCursor = cursor;
						outSide = side;
						e = cursor.edgeAt(side ^ 1);
					} else {
						e = cursor.edgeAt(side);

						previousCursor = e
								.getOpposite(cursor);
					}

					boolean stop = false;
					while (!stop && !mergeFlag[side])

					{
						// Meeting a link ends this side's walk; that link becomes the candidate to
						// climb to next.
						if (previousCursor instanceof SegmentLink) {
							SegmentLink persistentPath = (SegmentLink) previousCursor;
							stop = true;
							if (propagate) {
								if (side == 1 && !mergeFlag[0]) {
									combinePaths(cursor, rightPath, 0,
											matchingSide, 1);

									mergeFlag[0] = true;
								}
							} else if (side == 1) {
								mergeFlag[0] = true;
							} else
								e = combinePaths(rootPoint, persistentPath, c,
										persistentPath.sideOf(e, side ^ 1),
										1);

							rightPath = persistentPath;
							matchingSide = persistentPath.sideOf(e,
									side ^ 1);

							continue;
						}
						if (previousCursor instanceof Node) {
							Node tmpCursor = (Node) previousCursor;

							intersection = (tmpCursor
									.isReachableBelow(level) ? 1 : 0);

							// A vertex reachable below the root level blocks this side; the edge
							// is forked onto it and counts toward the two-block limit.
							if (intersection != 0) {
								pathCount++;
								mergeFlag[side] = true;

								combinePaths(rootPoint, previousCursor, c,
										tmpCursor.sideOf(e, 1 ^ outSide), 1);

								altFlag = true;
								stop = !mergeFlag[0];
								continue;
							}
							// At a vertex that ends at this level, its incoming edge is hooked on
							// the exit side and kept in this side's list.
							if (tmpCursor.isEndAt(level)) {

								outSide = tmpCursor.sideOf(e,
										outSide ^ 1) ^ 1;

								if (tmpCursor.isTailAt(level)) {
									propagateSide(tmpCursor, outSide, level);
								}

								if (!tmpCursor.getIncomingEdges().isEmpty()) {
									tmpEdge = tmpCursor.getLastIncoming();
									rootPoint = tmpCursor;
									c = outSide;
									if (c == 1) {
										tmpCursor.linkTo(tmpEdge);
										if (abortFlag)
											rootPoint.linkOf(tmpEdge);
									} else
										tmpCursor.linkOf(tmpEdge);
									e = tmpEdge;
									pathLists[side].linkOf(tmpEdge);

									if (propagate) {
										if (side == 1 && !mergeFlag[0])
											combinePaths(cursor, rightPath, 0,
													matchingSide, 1);

										if (!mergeFlag[side ^ 1])
											pathCount++;
										mergeFlag[side ^ 1] = true;
									}
								}
							}
							// Steps across the current endpoint to its next edge, then to the
							// endpoint on the other end.
							e = previousCursor.swapEdge(e);

							previousCursor = e.getOpposite(previousCursor);
							if (abortFlag)
								break;
						}
					}
				}
			}

			// With fewer than two blocks, the blocked side decides placement: if side 0 was
			// blocked (mergeFlag[0] true), resultSide is 1.
			if (pathCount < 2) {
				result = mergeFlag[0];
				if (abortFlag)
					return result;

				int resultSide = result ? 1 : 0;

				if (leftPath != null) {
					if (leftSide == resultSide)
						leftPath.unlink();

					if (resultSide == 0)
						cursor.getSides().prepend(leftPath.getSides());
					else
						cursor.getSides().append(leftPath.getSides());
				} else {
					if (resultSide == 0) {
						cursor.linkTo(edgeA);
						if (abortFlag)
							cursor.linkOf(edgeA);
					} else
						cursor.linkOf(edgeA);

					cursor.getLastIncoming();
				}

				// The chosen side's collected edges join the merged list; without propagation the
				// other side's are absorbed as well.
				mainList.append(pathLists[resultSide]);

				if (!propagate)
					mainList.absorb(pathLists[resultSide ^ 1]);

				// Reaching the root's level ends the merge: every collected edge is re-sourced to
				// that link, flagged, and added to its sides at matchingSide.
				if (rightPath.getLevel() == level) {
					stopFlag = true;
					Iterator mainListIterator = mainList
							.iterator();

					for (; mainListIterator.hasNext();) {
						ChainEdge summitEdge = (ChainEdge) mainListIterator
								.next();

						summitEdge.setSource(rightPath);

						summitEdge.markDeleted();
						if (abortFlag)
							break;
					}

					if (matchingSide == 0) {
						rightPath.getSides().prepend(mainList);
						if (abortFlag)
							rightPath.getSides().addAll(mainList);
					} else
						rightPath.getSides().addAll(mainList);

					mainList.clear();
				} else {

					// Otherwise the link is taken off and the walk climbs to its node, with this
					// link as the new leftPath.
					rightPath.remove();

					leftPath = rightPath;

					leftSide = matchingSide;

					cursor = rightPath.getNode();

					pathCount = 0;
				}

				pathLists[0].clear();
				pathLists[1].clear();
			}
		}

		return stopFlag;
	}

	/**
	 * Removes each chain edge from its target, except when the target is tail, flags it deleted,
	 * then moves the whole list into sharedList. An abort at the start of an element returns
	 * before that move.
	 */
	private void detachPaths(ChainList clist, Node tail) {
		Iterator iterator = clist.iterator();
		for (; iterator.hasNext();) {
			ChainEdge ce = (ChainEdge) iterator.next();
			if (abortFlag)
				return;
			if (ce.getTarget() != tail)
				ce.getTarget().removeEdge(ce);
			ce.markDeleted();
			if (abortFlag)
				break;
		}
		sharedList.append(clist);
	}

	/**
	 * Same walk as mergeBranches, but it keeps going after a conflict. When propagating, a blocked
	 * side's collected chains are detached into sharedList and the other side's merge is undone.
	 * With two blocks, all lists are detached, and edgeA is linked to start only on success.
	 */
	private boolean mergeBranchesAlt(Node root, Node start, ChainEdge edgeA) {
		int level = root.getLevel();

		SegmentLink leftPath = null;
		SegmentLink rightPath = null;

		int pathCount = 0;
		int edgeSide = -1;
		int leftSide = 0;

		Node cursor = start;
		Endpoint lastCursor = cursor;

		int outSide = 0;
		int matchingSide = 0;

		boolean mergeFlag[] = new boolean[2];

		boolean stopFlag = false;
		boolean altFlag = false;
		Endpoint previousCursor = null;

		ChainEdge tmpEdge = null;

		pathLists[0].clear();
		pathLists[1].clear();
		mainList.clear();

		mainList.linkOf(edgeA);
		boolean propagate = false;
		int side = 0;
		cursor.getLastIncoming();
		loop: while (!stopFlag && pathCount < 2) {
			propagate = propagate || altFlag || cursor.isReachableBelow(level);

			mergeFlag[0] = !cursor.isConnected();

			mergeFlag[1] = false;
			Endpoint sideEndpoint = null;
			int intersection = 0;
			rightPath = null;
			matchingSide = 0;

			if (!propagate && cursor.isTailAt(level)) {
				propagateSide(cursor, 1, level);
			}

			for (side = 0; side < 2; side++) {

				if (!mergeFlag[side]) {

					Endpoint rootPoint = cursor;

					int c = side;
					ChainEdge e = null;
					if (side == 1 && !propagate && leftPath != null) {
						previousCursor = cursor;
						outSide = side;
						e = cursor.edgeAt(side ^ 1);
					} else {
						e = cursor.edgeAt(side);

						previousCursor = e
								.getOpposite(cursor);
					}

					boolean stop = false;
					while (!stop && !mergeFlag[side])

					{
						if (previousCursor instanceof SegmentLink) {
							SegmentLink persistentPath = (SegmentLink) previousCursor;
							stop = true;
							if (propagate) {
								if (side == 1 && !mergeFlag[0]) {
									combinePaths(cursor, rightPath, 0,
											matchingSide, 1);

									mergeFlag[0] = true;
								}
							} else if (side == 1) {
								mergeFlag[0] = true;
							} else
								e = combinePaths(rootPoint, persistentPath, c,
										persistentPath.sideOf(e, side ^ 1),
										1);

							rightPath = persistentPath;

							matchingSide = persistentPath.sideOf(e, side ^ 1);

							continue;
						}
						if (previousCursor instanceof Node) {
							Node tmpCursor = (Node) previousCursor;

							intersection = (tmpCursor
									.isReachableBelow(level) ? 1 : 0);

							if (intersection != 0) {
								pathCount++;
								mergeFlag[side] = true;

								// Without propagation the conflict is forked from the current root
								// point; with it, the side's chains are dropped and the fork is
								// taken from cursor.
								if (!propagate) {
									combinePaths(rootPoint, previousCursor, c,
											tmpCursor.sideOf(e, 1 ^ outSide), 1);
								} else {
									detachPaths(pathLists[side], start);
									// Dropping side 0's chains undoes an earlier merge of side 1,
									// so its count is taken back.
									if (side == 0 && mergeFlag[1]) {
										mergeFlag[1] = false;
										pathCount--;
									}
									combinePaths(cursor, previousCursor, side,
											tmpCursor.sideOf(e, 1 ^ outSide), 1);
								}
								altFlag = true;
								stop = !mergeFlag[0];
								continue;
							}
							if (tmpCursor.isEndAt(level)) {

								outSide = tmpCursor.sideOf(e,
										outSide ^ 1) ^ 1;

								if (tmpCursor.isTailAt(level)) {
									propagateSide(tmpCursor, outSide, level);
								}

								if (!tmpCursor.getIncomingEdges().isEmpty()) {
									tmpEdge = tmpCursor.getLastIncoming();
									rootPoint = tmpCursor;
									c = outSide;
									if (c == 1) {
										tmpCursor.linkTo(tmpEdge);
										if (abortFlag)
											rootPoint.linkOf(tmpEdge);
									} else
										tmpCursor.linkOf(tmpEdge);
									e = tmpEdge;
									pathLists[side].linkOf(tmpEdge);

									if (propagate) {
										if (side == 1 && !mergeFlag[0])
											combinePaths(cursor, rightPath, 0,
													matchingSide, 1);

										if (!mergeFlag[side ^ 1])
											pathCount++;
										mergeFlag[side ^ 1] = true;
									}
								}
							}
							e = previousCursor.swapEdge(e);

							previousCursor = e.getOpposite(previousCursor);
							if (abortFlag)
								break;
						}
					}
				}
			}

			if (pathCount < 2) {
				// leftPath is bridged onto the cursor on the chosen side; on the first step the
				// side is only remembered for edgeA.
				int resultSide = mergeFlag[0] ? 1 : 0;

				if (leftPath != null) {
					leftPath.remove();
					cursor.bridge(leftPath, leftSide, resultSide);
				} else
					edgeSide = resultSide;

				mainList.append(pathLists[resultSide]);

				if (!propagate)
					mainList.absorb(pathLists[resultSide ^ 1]);

				// edgeA is attached to start only here, once the walk has reached the root's
				// level.
				if (rightPath.getLevel() == level) {
					stopFlag = true;

					if (edgeSide == 0) {
						start.linkTo(edgeA);
						if (abortFlag)
							start.linkOf(edgeA);
					} else
						start.linkOf(edgeA);

					Iterator mainListIterator = mainList
							.iterator();

					for (; mainListIterator.hasNext();) {
						ChainEdge summitEdge = (ChainEdge) mainListIterator
								.next();

						summitEdge.setSource(rightPath);

						summitEdge.markDeleted();
						if (abortFlag)
							break;
					}

					if (matchingSide == 0) {
						rightPath.getSides().prepend(mainList);
						if (abortFlag)
							rightPath.getSides().addAll(mainList);
					} else
						rightPath.getSides().addAll(mainList);

					mainList.clear();
				} else {

					leftPath = rightPath;
					leftSide = matchingSide;

					cursor = rightPath.getNode();
					if (!leftPath.isBefore(level))
						rightPath.remove();

					pathCount = 0;
				}

				pathLists[0].clear();
				pathLists[1].clear();
				continue loop;
			}
			// Two blocks: every collected chain is dropped into sharedList.
			detachPaths(pathLists[0], start);
			detachPaths(pathLists[1], start);
			detachPaths(mainList, start);

			// continue loop re-tests the while condition, which fails while pathCount is two or
			// more, so every branch from here ends the walk.
			if (leftPath == null)
				continue loop;

			boolean resetCheck = leftPath.isBefore(level);

			if (abortFlag)
				return resetCheck;
			if (resetCheck)
				continue loop;

			cursor.addSubpath(leftPath);
		}

		return stopFlag;
	}

	/**
	 * Calls detachFromPaths on each vertex, after orientation and before the links are expanded.
	 */
	protected void releaseVertices() {
		for (int i = 0; i < vertices.length; i++) {
			vertices[i].detachFromPaths();

			if (abortFlag)
				break;
		}
	}

	/**
	 * Walks each tree from its root along the deleted chain edges that are a child's parent edge,
	 * and gives each vertex a sign by multiplying with the edge direction.
	 */
	private void numberVertices() {
		Node currentNode;

		ArrayList path = new ArrayList();
		// levels holds a signed value per level; 0 means unvisited. A root gets 1 and each tree
		// child gets its parent's value times the tree edge's direction, e.g. 1 times -1 gives -1.
		// Negative vertices have their side list reversed.
		int levels[] = new int[vertices.length];
		ChainEdge incomingEdge;

		int componentID;

		Object localList;
		Iterator iterator = null;

		for (int i = 0; i < vertices.length; i++) {

			// The levels index works because vertices[i].getLevel() equals i after buildTree.
			if (levels[vertices[i].getLevel()] == 0) {
				levels[vertices[i].getLevel()] = 1;

				path.add(vertices[i]);

				loop: for (;;) {

					if (path.isEmpty())
						break;

					currentNode = (Node) path.remove(path
							.size() - 1);
					componentID = levels[currentNode
							.getLevel()];

					if (componentID < 0)

						currentNode.getSides().reset();

					for (iterator = currentNode.getSides().iterator(); iterator
							.hasNext();) {
						incomingEdge = (ChainEdge) iterator.next();

						localList = incomingEdge.getPath();
						if (abortFlag)
							break loop;
						if (localList != null && incomingEdge.isDeleted()) {

							Node sideNode = incomingEdge.getOpposite(currentNode)
									.getNode();

							// Only a child's tree edge is followed, so each vertex is pushed once.
							if (sideNode.getParentEdge() == incomingEdge) {
								path.add(sideNode);
								levels[sideNode
										.getLevel()] = componentID
										* incomingEdge.getDirection();
							}

						}
					}
				}
			}

			if (abortFlag)
				break;
		}
	}

	/**
	 * Empties embeddingGraph, then reinserts only the raw edges of deleted chain edges and the
	 * stored self-loops. Each raw edge is reinserted once, from the vertex that is its source.
	 */
	private void markTreeEdges() {
		// Every edge is removed first, so afterward the graph holds only what the loop below
		// reinserts.
		for (EdgeCursor ec = embeddingGraph
				.edges(); ec
				.ok();) {
			embeddingGraph.removeEdge(ec.edge());
			ec.next();
			if (abortFlag)
				break;
		}
		loop: for (int i = 0; i < vertices.length; i++) {

			Node vertexNode = vertices[i];
			for (Iterator e = vertexNode.getSides().iterator(); e
					.hasNext();) {
				ChainEdge ce = (ChainEdge) e.next();

				if (ce.getPath() != null)
					if (!ce.isDeleted())
						continue;
					else {
						for (Edge raw : (Iterable<Edge>) ce.getPath()) {
							if (raw.source() == vertexNode
									.getRawNode()) {
								embeddingGraph.reinsertEdge(raw);
								if (abortFlag)
									break loop;
							}
						}

					}
				if (abortFlag)
					break;
			}

			if (vertices[i].getAuxiliary() != null) {
				Iterator iterator = vertices[i].getAuxiliary().iterator();
				while (iterator.hasNext()) {
					embeddingGraph.reinsertEdge((Edge) iterator
							.next());
					if (abortFlag)
						break loop;
				}
			}
			if (abortFlag)
				break;
		}
	}

	/**
	 * Handles each chain edge with a raw path once, from its lower-level endpoint. Deleted chains
	 * gain the reverse of each raw edge from the embedded graph. The raw edges of other chains are
	 * removed from the graph. Stored self-loops are rebuilt as each loop followed by its reverse.
	 */
	private void expandLinks() {
		Config cell = new Config();

		for (int i = 0; i < vertices.length; i++) {
			for (Iterator e = vertices[i].getSides().iterator(); e
					.hasNext();) {
				ChainEdge ce = (ChainEdge) e.next();

				if (ce.getPath() != null) {
					// The chain appears in the sides of both endpoints; skipping it when the other
					// end's level is not higher keeps it from being handled twice.
					if (ce.getOpposite(vertices[i]).getLevel() <= i)
						continue;

					if (ce.isDeleted()) {
						cell.clear();

						for (Iterator iterator = ce.getPath()
								.iterator(); iterator
								.hasNext();) {

							cell.push(nextEdgeOf((Edge) iterator.next()));
							if (abortFlag)
								break;
						}

						ce.getPath().addAll(cell);

						if (abortFlag)
							break;
					} else
						for (Object element : ce.getPath()) {
							embeddingGraph.removeEdge((Edge) element);
							if (abortFlag)
								break;
						}
				}
				if (abortFlag)
					break;
			}

			// The new list holds pairs, loop then reverse, e.g. two loops give four entries.
			if (vertices[i].getAuxiliary() != null) {

				Config conf = new Config();
				Iterator iterator = vertices[i].getAuxiliary().iterator();

				for (; iterator.hasNext();) {
					Edge raw = (Edge) iterator
							.next();
					conf.append(raw);
					conf.append(nextEdgeOf(raw));
					if (abortFlag)
						break;
				}
				vertices[i].setAuxiliary(conf);
			}
			if (abortFlag)
				break;
		}
	}

	/**
	 * A null embedded graph is rejected before any state changes; otherwise it is kept for skip
	 * tests and reverse edges.
	 */
	public boolean accepts(EmbeddedGraph g) {
		if (g == null)
			return false;

		embeddedGraph = g;

		return accepts(g.getGraph());
	}

	/**
	 * embeddedGraph keeps whatever accepts(EmbeddedGraph) last set. Vertices are merged from the
	 * deepest level up, and the first failed merge returns false, leaving the graph and the vertex
	 * state partly processed.
	 */
	public boolean accepts(Graph graph) {
		embeddingGraph = graph;

		clearLists();

		buildVertices();

		// Deeper vertices are merged first, so their links are settled before an ancestor's merge
		// climbs through them.
		for (int i = vertices.length - 1; i >= 0; i--) {

			for (Iterator i3 = vertices[i].getOutgoingEdges().iterator(); i3
					.hasNext();) {
				ChainEdge e = (ChainEdge) i3.next();

				if (e.isDeleted())
					continue;

				boolean result = mergeBranches(vertices[i], e
						.getOpposite(vertices[i]).getNode(), e);
				if (!result)
					return false;
			}

			if (abortFlag)
				break;
		}

		return true;
	}

	/**
	 * Counterpart of accepts that uses the tolerant merge, so it still completes the structure
	 * when the graph is not planar.
	 */
	private boolean testEmbedding(EmbeddedGraph g) {
		if (g == null)
			return false;

		embeddedGraph = g;

		return testEmbeddingGraph(g.getGraph());
	}

	/**
	 * Unlike accepts, a failed merge only clears the result and the loop goes on, so the detached
	 * chains from every failure end up in sharedList.
	 */
	private boolean testEmbeddingGraph(Graph graph) {
		embeddingGraph = graph;

		clearLists();

		buildVertices();

		boolean result = true;

		for (int i = vertices.length - 1; i >= 0; i--) {

			for (Iterator i3 = vertices[i].getOutgoingEdges().iterator(); i3
					.hasNext();) {
				ChainEdge e = (ChainEdge) i3.next();

				if (e.isDeleted())
					continue;

				boolean subResult = mergeBranchesAlt(vertices[i], e
						.getOpposite(vertices[i]).getNode(), e);
				if (abortFlag)
					break;
				if (!subResult)
					result = false;
			}

			if (abortFlag)
				break;
		}

		return result;
	}

	/**
	 * Order matters: vertices are oriented first, detached from paths next, and reverse edges
	 * added before the graph is rebuilt from the kept edges.
	 */
	private void prepare() {
		numberVertices();

		releaseVertices();

		expandLinks();

		markTreeEdges();
	}

	/**
	 * Counts the edges of a bend by stepping its cursor; stops early on abort.
	 */
	private int countEntries(Bend baseBend) {
		int result = 0;

		for (EdgeCursor ec = baseBend.edges(); ec
				.ok();) {
			result++;
			ec.next();
			if (abortFlag)
				break;
		}

		return result;
	}

	/**
	 * Returns false without changing the embedded graph when the planarity test fails. Otherwise
	 * it throws when the finished embedding is not valid.
	 */
	public boolean embed(EmbeddedGraph g) {

		if (accepts(g)) {
			prepare();

			g.computeBends();

			KeyCursor bends = g.bends();
			if (!bends.ok())
				return true;

			bends.current();

			Bend g0 = null;

			int maxEndpoints = 0;

			// Chooses the bend with the most edges as outer; the strict comparison keeps the first
			// of equal bends, e.g. edge counts 3, 5, 5 pick the first 5.
			for (KeyCursor kc = g
					.bends(); kc
					.ok();) {

				int tmpEndpointCount = kc.current().edges().size();

				if (abortFlag)
					break;

				if (tmpEndpointCount > maxEndpoints) {
					maxEndpoints = tmpEndpointCount;
					g0 = kc.current();
				}

				kc.next();
				if (abortFlag)
					break;
			}

			g.setOuter(g0);

			if (g.isValid())
				return true;
			else
				throw new RuntimeException(
						"Constructed planar embedding was corrupt!");
		}

		return false;
	}

	/**
	 * Gathers the raw edges of every chain that mergeBranchesAlt detached during the last run.
	 */
	public EdgeList collectEdges() {
		EdgeList el = new EdgeList();
		for (Iterator it = sharedList.iterator(); it
				.hasNext();) {
			el.addAll(((ChainEdge) it.next())
					.getPath());
			if (abortFlag)
				break;
		}

		return el;
	}

	/**
	 * Builds an embedding whether or not the test passes, uses the first bend as outer, and
	 * returns the test result; collectEdges then gives the edges that were set aside.
	 */
	public boolean embedAndRestore(EmbeddedGraph g) {
		boolean result = testEmbedding(g);

		prepare();

		g.computeBends();

		Bend baseBend = g
				.bends().current();

		g.setOuter(baseBend);

		return result;
	}

	/**
	 * Builds vertices for g without clearing the lists or running any merge.
	 */
	void setGraph(Graph g) {
		embeddingGraph = g;
		buildVertices();
	}

}

//---------------------------------------------
// END OF CLASS PlanarEmbedder 
//---------------------------------------------
