/*
 * Computes a shape string for each edge of a flow graph, then runs a Layouter over those shapes.
 * assignShapes is the entry point: it creates temporary edge maps and lets assignEdgeShapes write
 * shapes around non-crossing and crossing nodes, flagging in one map which edges got a side bulge.
 * It then fills a weight map, routes anchors into a node map, and hands all of these to the
 * Layouter. Afterwards it picks a reference edge, fixes the direction, propagates shapes and keeps
 * the bend count. The side maps, node flags and port assigner come in through setters, and
 * setLayoutGraph has to be called before assignShapes.
 */
package layout.orthogonal.mixed;

import java.util.ArrayList;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import app.layout.LayoutGraph;
import graph.cursor.EmbeddedGraph;
import app.layout.flow.EdgeRouter;
import app.layout.flow.Layouter;
import app.layout.flow.ShortestPathRouter;
import orthogonal.general.Direction;
import orthogonal.general.FlowGraph;
import y.layout.orthogonal.general.ShapeAssigner;
import app.mirira.PortAssigner;

public class EdgeShapeAssigner implements ShapeAssigner {

	public static final int MIN_WEIGHT = 1;

	/**
	 * Of these constants, assignWeights uses HIGH, MEDIUM, LOW and UNIT, in that order of
	 * priority.
	 */
	public static final int HIGH_WEIGHT = 700;

	public static final int MEDIUM_WEIGHT = 500;

	public static final int LOW_WEIGHT = 5;
	
	public static final int SHAPE_WEIGHT = 500;

	public static final int MAX_WEIGHT = 5000;

	public static final int NO_WEIGHT = 0;

	public static final int UNIT_WEIGHT = 1;
	/** layout graph */
	protected LayoutGraph graph;

	/** layout graph */
	protected FlowGraph layoutGraph;

	/**
	 * Per-edge boolean flags read in assignWeights; an edge counts as marked when it or its
	 * reverse is set.
	 */
	protected DataMap nodeMarks;

	/** true if the graph is directed */
	protected boolean directed;

	/** edge direction assignment */
	private PortAssigner edgeDirections;

	/**
	 * Edges flagged here, or whose reverse is flagged, count as top side; that gives them the
	 * highest weight and can fix the split index around a node.
	 */
	private EdgeSet topMap;

	/**
	 * Edges flagged here are skipped when assignShapes looks for its reference edge.
	 */
	private EdgeSet bottomMap;

	/**
	 * Read by isBottomSide; flagged edges become the preferred split positions around a node.
	 */
	private EdgeSet rightMap;

	/**
	 * Per-node flag that switches a node's edges to the two-character shapes ("<^", ">^", ">_",
	 * "<_") instead of the three-character ones.
	 */
	private NodeMap nodeRouting;
	
	/**
	 * Passed to assignDirection after the layouter has run.
	 */
	private Direction shapeMode = Direction.UP;
	
	/** path length reported by the layouter */
	private int pathLength = 0;
	
	/**
	 * Not read by any method in this class.
	 */
	EdgeSet edgeLabels = null;

	/**
	 * Handed to the Layouter on each assignShapes call; a ShortestPathRouter unless replaced.
	 */
	protected EdgeRouter portHandler = new ShortestPathRouter();

	private boolean useShapes;

	
	public EdgeShapeAssigner() {

	}

	/**
	 * @param l
	 *            The l to set.
	 */
	public void setMode(Direction l) {
		this.shapeMode = l;
	}
	
	/**
	 * @return Returns the useShapes.
	 */
	public boolean isUseShapes() {
		return useShapes;
	}

	/**
	 * @param l
	 *            The useShapes to set.
	 */
	public void setUseShapes(boolean l) {
		this.useShapes = l;
	}

	/**
	 * Also caches the underlying graph as a LayoutGraph; assignShapes calls methods on that graph
	 * at once, so it fails if this setter was never called.
	 */
	public void setLayoutGraph(FlowGraph g) {
		this.layoutGraph = g;
		this.graph = (LayoutGraph) layoutGraph.getGraph();
	}

	public void setEdgeDirections(PortAssigner d) {
		this.edgeDirections = d;
	}

	public void setTopMap(EdgeSet m) {
		this.topMap = m;
	}

	public void setNodeRouting(NodeMap a) {
		this.nodeRouting = a;
	}
	
	/**
	 * Bend count of the most recent Layouter run; stays 0 until assignShapes has completed.
	 */
	public int getPathLength()
	{
		return pathLength;
	}
	
	public void setNodeMarks(DataMap a) {
		this.nodeMarks = a;
	}

	public void setBottomMap(EdgeSet m) {
		this.bottomMap = m;
	}

	public void setRightMap(EdgeSet m) {
		this.rightMap = m;
	}

	public void setDirected(boolean p) {
		directed = p;
	}

	/**
	 * @return Returns the portHandler.
	 */
	public EdgeRouter getPortHandler() {
		return portHandler;
	}

	/**
	 * @param l
	 *            The portHandler to set.
	 */
	public void setPortHandler(EdgeRouter l) {
		this.portHandler = l;
	}

	/**
	 * Creates direction, weights, pathSet and r itself and disposes them at the end, so nothing
	 * from them outlives one call. The SideFlagPropagator listens to the embedded graph while the
	 * shapes are set and the layouter runs, and is removed only after updateGraph.
	 */
	public void assignShapes() {
		// temporary flag cache
		EdgeSet direction = graph.createEdgeMap();
		// Filled by assignWeights before the Layouter reads it through setEdgeWeights.
		EdgeSet weights = graph.createEdgeMap();
		EmbeddedGraph g = layoutGraph.getEmbeddedGraph();
		// side flags
		SideFlagPropagator flagvisitor = new SideFlagPropagator(g, topMap,
				bottomMap, direction, weights);
		g.addEdgeListener(flagvisitor);
		
		assignEdgeShapes(direction);
		assignWeights(weights);

		AnchorRouter d = new AnchorRouter();
		d.setContext(layoutGraph);
		d.setAnchors(edgeDirections);
		NodeMap r = graph.createNodeMap();
		// Fills r, which the Layouter then gets as its node map.
		d.routeEdges(r);
		
		Layouter layouter = new Layouter();

		layouter.setUseShapes(useShapes);
		layouter.setFlowGraph(layoutGraph);
		layouter.setEdgeWeights(weights);
		layouter.setNodeMap(r);
		layouter.setMarkedEdges(direction);
		layouter.setDirected(directed);
		
		// use port handler to handle ports
		layouter.setPortHandler(portHandler);
		// The Layouter writes into this map; it is then passed to assignDirection.
		EdgeSet pathSet = graph.createEdgeMap();
		layouter.setBendEdges(pathSet);
		
		// real layouter
		layouter.run();
		
		
		
		// find the first candidate edge with a straight up shape
		Edge longSlot = graph.firstEdge();
		
		// Looks for the first candidate edge whose shape is exactly "^". If none is found, the
		// reference stays the graph's first edge, even when that edge is no candidate.
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			String seq = layoutGraph.getShape(e);
			if(isShapeCandidate(e) && seq != null)	{
				if(seq.equals("^"))
				{
					longSlot = e;
					break;
				}
			}
		}

		layoutGraph.assignDirection(pathSet, longSlot, shapeMode );
		layoutGraph.propagateShapes();
		this.pathLength = layouter.getBendCount();
		
		layoutGraph.updateGraph();
		g.removeEdgeListener(flagvisitor);
		graph.disposeEdgeMap(pathSet);
		graph.disposeEdgeMap(weights);
		graph.disposeEdgeMap(direction);
		graph.disposeNodeMap(r);
	}

	private boolean isShapeCandidate(Edge e) {
		// A candidate is an edge not flagged in bottomMap whose port side is nonzero.
		return !bottomMap.getBool(e) && edgeDirections.getEdgeSide(e) != 0;
	}

	private boolean isTypeOne(Edge e) {
		return edgeDirections.getEdgeSide(e) == 1;
	}

	private boolean isTypeTwo(Edge e) {
		return edgeDirections.getEdgeSide(e) == 2;
	}

	private boolean isTypeOneOrTwo(Edge edge) {
		return edgeDirections.getEdgeSide(edge) == 1
				|| edgeDirections.getEdgeSide(edge) == 2;
	}

	/**
	 * Checks the edge and its reverse, so both directions of a pair give the same answer.
	 */
	private boolean isTopSide(Edge e) {
		Edge m = layoutGraph.getReverse(e);
		return topMap.getBool(e) || topMap.getBool(m);
	}

	/**
	 * Reads rightMap, not bottomMap, for the edge and its reverse.
	 */
	private boolean isBottomSide(Edge e) {
		Edge m = layoutGraph.getReverse(e);
		return rightMap.getBool(e) || rightMap.getBool(m);
	}
	
	/**
	 * Every edge gets exactly one weight, chosen in order: top side 700, else port side 1 or 2
	 * gets 500, else a node mark on the edge or its reverse gets 5, else 1. A top-side edge of
	 * side 1 therefore gets 700, not 500.
	 */
	private void assignWeights(EdgeSet weights) {
		// Major weight for top
		EdgeCursor ec = graph.edges();
		for(; ec.ok(); ec.next())
		{
			Edge e = ec.edge();
			if(isTopSide(e))
			{
				weights.setInt(e, HIGH_WEIGHT);
			}

			else if(isTypeOneOrTwo(e))
			{
				weights.setInt(e, MEDIUM_WEIGHT);
			}
			else if(nodeMarks.getBool(e) || nodeMarks.getBool(layoutGraph.getReverse(e)))
			{
				weights.setInt(e, LOW_WEIGHT);
			}
			else
			{
				weights.setInt(e, UNIT_WEIGHT);
			}
		}
	}

	/**
	 * Assigns the edge shapes around each node, derives the reverse shapes
	 * and stores them in the flow graph.
	 */
	private void assignEdgeShapes(EdgeSet crossFree) {
		// Both arrays are indexed by edge index. shapeStorage holds the shape seen from an edge's
		// source. reverseShapeStorage[i] holds the reversed shape that was computed at the source
		// of edge i's reverse, which is the far end of edge i.
		String[] shapeStorage = new String[graph.edgeCount()];
		String[] reverseShapeStorage = new String[graph.edgeCount()];
		// 1st step: initial shapes at non-crossing nodes
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();

			if (layoutGraph.isCrossing(n))
				continue;

			// s == 0 handles the outgoing ports and s == 1 the incoming ones. A later write to the
			// same slot replaces an earlier one.
			for (int s = 0; s < 2; s++) {
				// out port
				if (s == 0) {
					Edge fe = edgeDirections.getFirstOutgoing(n);
					if (fe == null)
						continue;
					int passCons = -1;
					int majority = -1;
					int pOneCount = 0;
					int bulgeIdx = 0;
					ArrayList possibleMaj = new ArrayList();
					
					// Walks the full cyclic edge order once, starting at the first outgoing edge.
					// pOneCount ends as the position of the last side-1 edge, passCons as that of
					// the last top-side side-1 edge, and possibleMaj collects the positions of
					// side-1 edges flagged in rightMap.
					for (EdgeCursor ec = n.edgeCursorFrom(fe); bulgeIdx < ec.size(); ec.cyclicNext()) {
						Edge e = ec.edge();
						if (isTypeOne(e)) {
							pOneCount = bulgeIdx;
							if (isTopSide(e))
								passCons = bulgeIdx;
							if (isBottomSide(e))
								possibleMaj.add(new Integer(bulgeIdx));
						}

						bulgeIdx++;
					}
					// Now a count: the edges from the start up to and including the last side-1
					// edge. If there is no side-1 edge it is 1, so the first edge is still shaped.
					pOneCount++;
					// The split index is the last top-side position if there is one. Otherwise it
					// is the lower median of possibleMaj (size 3 uses get(1), size 2 uses get(0)),
					// and failing that pOneCount / 2; for side-1 edges at positions 0, 2 and 3,
					// pOneCount is 4 and the split is 2.
					if (passCons < 0)
					{
						if(possibleMaj.size() > 0)
						{
							majority = ((Integer) possibleMaj
									.get((possibleMaj.size() - 1) / 2))
									.intValue();
						}
						else {
							majority = pOneCount / 2;
						}
					}
					else {
						majority = passCons;
					}
					bulgeIdx = 0;
					// Edges before the split get a '<' bulge and edges after it a '>' bulge; both
					// are flagged true in crossFree. Side-1 edges end in '^' and the others in
					// '+'.
					for (EdgeCursor ec = n.edgeCursorFrom(fe); bulgeIdx < pOneCount; ec.cyclicNext()) {
						Edge e = ec.edge();
						String shape = null;
						if (bulgeIdx < majority) {
							if (!nodeRouting.getBool(n)) {
								if (isTypeOne(e)) {
									shape = "^<^";
								} else {
									shape = "^<+";
								}
							} else {
								shape = "<^";
							}
							crossFree.setBool(e, true);
						}
						// With node routing and an even count, the split edge bends left like its
						// predecessors; otherwise it stays straight and is the only edge flagged
						// false.
						if (bulgeIdx == majority) {
							if (nodeRouting.getBool(n)
									&& (pOneCount % 2 != 1)) {
								shape = "<^";
								crossFree.setBool(e, true);
							} else {
								if (isTypeOne(e)) {
									shape = "^";
								} else {
									shape = "^+";
								}
								crossFree.setBool(e, false);
							}
						}
						if (bulgeIdx > majority) {
							if (!nodeRouting.getBool(n)) {
								if (isTypeOne(e)) {
									shape = "^>^";
								} else {
									shape = "^>+";
								}
							} else {
								shape = ">^";
							}
							crossFree.setBool(e, true);
						}
						shapeStorage[e.index()] = shape;
						// Stores the reversed shape at the reverse edge's slot, so the far
						// endpoint can append it to that edge's own shape later.
						reverseShapeStorage[layoutGraph.getReverse(e).index()] = FlowGraph.reverseShape(shape);
						bulgeIdx++;
					}
				}
				// in port
				else {
					Edge fe = edgeDirections.getFirstIncoming(n);
					if (fe == null)
						continue;

					int passCons = -1;
					int majority = -1;
					int pTwoCount = 0;
					int bulgeIdx = 0;
					// Set when more than one top-side side-2 edge exists; in that case the
					// top-side position is ignored.
					boolean multipleUp = false;
					ArrayList possibleMaj = new ArrayList();
					for (EdgeCursor ec = n.edgeCursorFrom(fe); bulgeIdx < ec.size(); ec.cyclicNext()) {
						Edge e = ec.edge();
						if (isTypeTwo(e)) {
							pTwoCount = bulgeIdx;
							if (isTopSide(e)) {
								if (passCons != -1) {
									multipleUp = true;
								}
								passCons = bulgeIdx;
							}
							if (isBottomSide(e)) {
								possibleMaj.add(new Integer(bulgeIdx));
							}
						}
						bulgeIdx++;
					}

					pTwoCount++;
					if (passCons < 0) {
						// Unlike the outgoing case, the fallback is (count - 1) / 2: with 4 edges
						// the split is 1 here, against 2 on the outgoing side.
						majority = (pTwoCount - 1) / 2;
						if(possibleMaj.size() > 0)
						{
							majority = ((Integer) possibleMaj
									.get((possibleMaj.size() - 1) / 2))
									.intValue();
						}
						
					}
					else {
						majority = passCons;
					}
					if (multipleUp) {
						majority = (pTwoCount - 1) / 2;
					}
					bulgeIdx = 0;
					// Mirrors the outgoing loop with '_' in place of '^', and with '>' before the
					// split and '<' after it.
					for (EdgeCursor ec = n.edgeCursorFrom(fe); bulgeIdx < pTwoCount; ec.cyclicNext()) {
						Edge e = ec.edge();
						String shape = null;
						if (bulgeIdx < majority) {
							if (!nodeRouting.getBool(n)) {
								if (isTypeTwo(e)) {
									shape = "_>_";
								} else {
									shape = "_>+";
								}
							} else {
								shape = ">_";
							}
							crossFree.setBool(e, true);
						} else if (bulgeIdx == majority) {
							{
								if (nodeRouting
										.getBool(n)
										&& (pTwoCount % 2 != 1)) {
									shape = ">_";
									crossFree.setBool(e, true);
								} else {
									if (isTypeTwo(e)) {
										shape = "_";
									} else {
										shape = "_+";
									}
									crossFree.setBool(e, false);
								}
							}
						} else if (bulgeIdx > majority) {
							if (!nodeRouting.getBool(n)) {
								if (isTypeTwo(e)) {
									shape = "_<_";
								} else {
									shape = "_<+";
								}
							} else {
								shape = "<_";
							}
							crossFree.setBool(e, true);
						}
						shapeStorage[e.index()] = shape;
						reverseShapeStorage[layoutGraph.getReverse(e).index()] = FlowGraph.reverseShape(shape);
						bulgeIdx++;
					}// end for
				}
			}// end out port
		}

		// 2nd step: shapes at crossing nodes
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			Edge fe = edgeDirections.getFirstOutgoing(n);
			if (!layoutGraph.isCrossing(n) || fe == null)
				continue;

			EdgeCursor ec = n.edgeCursorFrom(fe);
			// A crossing must have exactly four edges; any other degree throws.
			if (ec.size() != 4) {
				throw new RuntimeException("Node " + n + " is not a crossing!!");
			}
			// All four edges of a crossing are flagged false in crossFree.
			Edge first = ec.edge();
			crossFree.setBool(first, false);
			ec.cyclicNext();
			Edge second = ec.edge();
			crossFree.setBool(second, false);
			ec.cyclicNext();
			Edge third = ec.edge();
			crossFree.setBool(third, false);
			ec.cyclicNext();
			Edge fourth = ec.edge();
			crossFree.setBool(fourth, false);
			// If the second edge has port side 1, all four edges are shaped, and the pattern
			// depends on whether that edge is top side. Otherwise only the first and third edges
			// get "^" and "_", and the other two keep what the loops above stored.
			if (isTypeOne(second)) {
				if (isTopSide(second)) {
					shapeStorage[first.index()] = "<^";
					shapeStorage[second.index()] = "^";
					shapeStorage[third.index()] = ">_";
					shapeStorage[fourth.index()] = "_";
				} else {
					shapeStorage[first.index()] = "^";
					shapeStorage[second.index()] = ">^";
					shapeStorage[third.index()] = "_";
					shapeStorage[fourth.index()] = "<_";
				}
				reverseShapeStorage[layoutGraph.getReverse(first).index()] = FlowGraph.reverseShape(shapeStorage[first.index()]);
				reverseShapeStorage[layoutGraph.getReverse(second).index()] = FlowGraph.reverseShape(shapeStorage[second.index()]);
				reverseShapeStorage[layoutGraph.getReverse(third).index()] = FlowGraph.reverseShape(shapeStorage[third.index()]);
				reverseShapeStorage[layoutGraph.getReverse(fourth).index()] = FlowGraph.reverseShape(shapeStorage[fourth.index()]);
			} else {
				shapeStorage[first.index()] = "^";
				shapeStorage[third.index()] = "_";
				reverseShapeStorage[layoutGraph.getReverse(first).index()] = FlowGraph.reverseShape(shapeStorage[first.index()]);
				reverseShapeStorage[layoutGraph.getReverse(third).index()] = FlowGraph.reverseShape(shapeStorage[third.index()]);
			}
		}

		// transfer to the flow graph
		for (EdgeCursor ec = graph.edges(); ec
				.ok(); ec.next()) {
			Edge e = ec.edge();
			int i = e.index();
			String shape = shapeStorage[i];
			// Joins the source-end shape with the reversed far-end shape. If only one end has a
			// shape, that one is used alone, and an edge with neither keeps whatever the flow
			// graph already held.
			if (shape != null && reverseShapeStorage[i] != null) {
				layoutGraph.setShape(e, shapeStorage[i] + reverseShapeStorage[i]);
			} else if (shapeStorage[i] != null) {
				layoutGraph.setShape(e, shapeStorage[i]);
			} else if (reverseShapeStorage[i] != null) {
				layoutGraph.setShape(e, reverseShapeStorage[i]);
			}
		}

		// test result!!
		for (EdgeCursor ec = graph.edges(); ec
				.ok(); ec.next()) {
			Edge e = ec.edge();
			String shape = layoutGraph.getShape(e);
			// Every shaped edge needs a shaped reverse whose reversed shape equals its own; any
			// mismatch throws.
			if (shape != null) {
				if (layoutGraph.getShape(layoutGraph.getReverse(e)) == null) {
					throw new RuntimeException("Reverse shape of " + e
							+ " is null !");
				}
				if (!layoutGraph.getShape(e).equals(
						FlowGraph.reverseShape(layoutGraph.getShape(layoutGraph.getReverse(e))))) {
					throw new RuntimeException("Reverse shape of " + e
							+ " shape: " + layoutGraph.getShape(e) + " = "
							+ layoutGraph.getShape(layoutGraph.getReverse(e)));
				}
			}
		}

		//replace runs
		for (EdgeCursor ec = graph.edges(); ec
				.ok(); ec.next()) {
			Edge e = ec.edge();
			String shape = layoutGraph.getShape(e);
			if (shape != null) {
				// Collapses repeats of all characters except '<' and '>', so "^<^^>^" becomes
				// "^<^>^"; the reverse is then brought back in line.
				String replace = stripDuplicates(shape);
				layoutGraph.setShape(e, replace);
				layoutGraph.updateReverseShape(e);
			}
		}

		// patching edge shapes
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			if (layoutGraph.isCrossing(n)) {
				// Takes the crossing's outgoing edges cyclically as four edges; if all four shapes
				// fit the same pattern, each loses its first character and is flagged false.
				EdgeCursor badges = n.outEdges();
				Edge x2 = badges.edge();
				String z2 = layoutGraph.getShape(x2);
				badges.cyclicNext();
				Edge x3 = badges.edge();
				String z3 = layoutGraph.getShape(x3);
				badges.cyclicNext();
				Edge x4 = badges.edge();
				String z4 = layoutGraph.getShape(x4);
				badges.cyclicNext();
				Edge x5 = badges.edge();
				String z5 = layoutGraph.getShape(x5);
				if (matchesPattern(1, z2, z3, z4, z5)
						|| matchesPattern(0, z2, z3, z4, z5)) {
					layoutGraph.setShape(x2, z2.substring(1));
					layoutGraph.updateReverseShape(x2);
					crossFree.setBool(x2, false);
					layoutGraph.setShape(x3, z3.substring(1));
					layoutGraph.updateReverseShape(x3);
					crossFree.setBool(x3, false);
					layoutGraph.setShape(x4, z4.substring(1));
					layoutGraph.updateReverseShape(x4);
					crossFree.setBool(x4, false);
					layoutGraph.setShape(x5, z5.substring(1));
					layoutGraph.updateReverseShape(x5);
					crossFree.setBool(x5, false);
				}
			}
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			String shape = layoutGraph.getShape(e);
			if (shape != null) {
				// Applies only when the whole shape matches; which pair is tried depends on which
				// ends are crossings, so for example "<_<" between two crossings becomes "<".
				if (layoutGraph.isCrossing(e.source())
						&& layoutGraph.isCrossing(e.target())) {
					replaceShape(e, shape, "<_<", "<");
					replaceShape(e, shape, ">_>", ">");
				} else if (layoutGraph.isCrossing(e.source())) {
					replaceShape(e, shape, "<_<_", "<_");
					replaceShape(e, shape, ">_>_", ">_");
				} else if (layoutGraph.isCrossing(e.target())) {
					replaceShape(e, shape, "_<_<", "_<");
					replaceShape(e, shape, "_>_>", "_>");
				} else {
					replaceShape(e, shape, "_<_<_", "_<_");
					replaceShape(e, shape, "_>_>_", "_>_");
				}
			}
		}
	}

	/** for debugging */
	private void dumpGraph(FlowGraph g) {
		// Prints each node's crossing or bend status, its first incoming and outgoing edge from
		// the port assigner, and the shape of each outgoing edge.
		for (NodeCursor nc = g.getGraph().nodes(); nc
				.ok(); nc.next()) {
			Node n = nc.node();
			System.out.print("node " + n);
			if (g.isCrossing(n))
				System.out.print("\t (is crossing)");
			else if (g.isBend(n))
				System.out.print("\t (is bend)");
			System.out.println();
			System.out.println("\t first in edge: "
					+ this.edgeDirections.getFirstIncoming(n));
			System.out.println("\t first out edge: "
					+ this.edgeDirections.getFirstOutgoing(n));
			for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				System.out.println("\t shape to " + e.target() + " is "
						+ g.getShape(e));
			}
		}
	}

	/**
	 * Only an exact match of the whole shape is replaced, and the reverse shape is refreshed
	 * afterwards.
	 */
	protected void replaceShape(Edge e, String shape, String old, String repl) {
		if (shape.equals(old)) {
			layoutGraph.setShape(e, repl);
			layoutGraph.updateReverseShape(e);
		}

	}

	/**
	 * All four shapes have to pass the same test st; a null or one-character shape fails it.
	 */
	private boolean matchesPattern(int st, String z1, String z2, String z3,
			String z4) {
		return isValidPair(st, z1) && isValidPair(st, z2)
				&& isValidPair(st, z3) && isValidPair(st, z4);
	}

	/**
	 * Finds the first character in the cyclic sequence "^>_<^>_<", then the second character at or
	 * after that position. For st == 1 the gap must be 1 and otherwise 3: "^>" gives 0 and 1, a
	 * gap of 1, while "^<" gives 0 and 3, a gap of 3. A leading '+' always fails.
	 */
	private boolean isValidPair(int st, String z1) {
		if (z1 != null && z1.length() >= 2) {
			char e1 = z1.charAt(0);
			char e2 = z1.charAt(1);
			if(e1 == '+') {
				return false;
			}
			int m1 = "^>_<^>_<".indexOf(e1);
			int m2 = "^>_<^>_<".indexOf(e2, m1);
			if (st == 1) {
				return m2 - m1 == 1;
			}
			return m2 - m1 == 3;
		}
		return false;
	}

	
	/**
	 * The initial space never matches a shape character, so the first character is always kept;
	 * "__<<" becomes "_<<".
	 */
	private String stripDuplicates(String s)
	{
		 StringBuffer buffer = new StringBuffer();
		 char lastChar = ' ';
		 for(int i = 0; i < s.length(); i++)
		 {
			 char curChar = s.charAt(i);
			 if(curChar == '>' || curChar == '<' || curChar != lastChar)
			 {
				 buffer.append(curChar);
			 }
			 lastChar = curChar;
		 }
		return buffer.toString();		
	}
}
