/*
 * Turns an embedded graph, whose edge sides and first incoming and outgoing edges are kept by a
 * PortAssigner, into an st-graph by inserting edges. augment first requires a connected graph. It
 * then classifies every face by how many large and small angles its switch nodes have, and marks
 * the +2 face as outer. It splits faces at LSS patterns from a work list until each face has one
 * source switch and one sink switch, then adds edges on the outer face at LSL patterns. Each step
 * updates the embedded graph, the PortAssigner and the inserted-edge list in place, and the
 * getters throw until augment has set the augmented flag.
 */
package app.mirira;

import java.util.ArrayList;

import app.cursor.Logger2;
import graph.cursor.Bend;
import graph.cursor.EmbeddedGraph;
import graph.cursor.KeyCursor;
import graph.algorithms.Connectivity;
import y.graph.Config;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Edge;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * Inserts edges into an embedded graph until it is an st-graph with a single
 * global source and a single global sink.
 */
public class StAugmenter {

	/**
	 * Embedded graph whose faces, outer face and inserted-edge marks are read and changed by every
	 * step.
	 */
	private EmbeddedGraph graph;

	/**
	 * Underlying graph of the embedded graph; new edges and the temporary node maps are created on
	 * it.
	 */
	private Graph workGraph;

	/**
	 * Every forward edge created by saturateFace or augmentOuterFace, in insertion order; reverse
	 * edges are not added.
	 */
	private EdgeList insertedEdges;

	/**
	 * Set by augment after the terminals are found but before checkPreconditions runs, so the
	 * getters still answer when that last check throws.
	 */
	private boolean augmented;

	/**
	 * Source and target of edge sides (1 or 2) and of each node's first incoming and first
	 * outgoing edge; inserted edges are registered here so that later face scans classify them.
	 */
	private PortAssigner angles;

	/**
	 * Set when augmentOuterFace adds an edge from a source-labelled node, then possibly
	 * overwritten by findGlobalTerminals; still null at the end makes checkPreconditions throw.
	 */
	private Node globalSource = null;

	/**
	 * Set when augmentOuterFace adds an edge into a node, then possibly overwritten by
	 * findGlobalTerminals; still null at the end makes checkPreconditions throw.
	 */
	private Node globalSink = null;

	public static final int SOURCE_NODE = 0;

	public static final int INTERNAL_NODE = 1;

	public static final int SINK_NODE = 2;

	/**
	 * Label values stored per node in the node map of augmentOuterFace.
	 */
	public static final int INTERNAL_LABEL = 1;

	public static final int SOURCE_LABEL = 0;

	public static final int SINK_LABEL = 2;

	
	/**
   * Creates an augmenter for the given embedded graph and its edge sides.
   */
	public StAugmenter(EmbeddedGraph graph, PortAssigner assigner) {
    angles = assigner; 
		this.graph = graph;
		workGraph = graph.getGraph();
		insertedEdges = new EdgeList();
		augmented = false;
	}

	/**
	 * 
	 * @return list of edges inserted to make the graph an st-graph
	 */
	public EdgeList getInsertedEdges() {
		// A call before augment, or after augment returned early on abort or threw before setting
		// the flag, raises a RuntimeException.
		if (augmented) {
			return insertedEdges;
		} else {
			throw new RuntimeException(
					"Invalid Execution Order: call 'assignUpward' first!");
		}
	}

	/**
	 * 
	 * @return source node of graph
	 */
	public Node getGlobalSource() {
		if (augmented) {
			return globalSource;
		} else {
			throw new RuntimeException(
					"Invalid Execution Order: call 'assignUpward' first!");
		}
	}

	/**
	 * 
	 * @return sink node of graph
	 */
	public Node getGlobalSink() {
		if (augmented) {
			return globalSink;
		} else {
			throw new RuntimeException(
					"Invalid Execution Order: call 'assignUpward' first!");
		}
	}

	/**
	 * Saturates all faces and the outer face, then determines the global
	 * source and sink and checks the st-graph preconditions.
	 */
	public void augment() {

		boolean aborted = PortAssigner.aborted;
    
		// Work list of faces still to saturate; saturateFace removes from its end and appends both
		// halves of each split, so new faces are handled before older ones.
		Config faceList = new Config();
		Logger2.log(this, 0, "STARTING ST-AUGMENTATION");

		if (!Connectivity.isConnected(workGraph))
			throw new RuntimeException(
					"graph is not connected: cannot handle this yet!");

		// check the angle sums of all faces and determine the outer face
		checkFaceAngles();

		// collect a list of all faces
		KeyCursor faces = graph.getFaceCursor();
		while (faces.valid()) {
			faceList.add(faces.currentKey());
			faces.next();
			if (aborted)
				return;
		}
		// saturate faces until the face list is empty
		while (!faceList.isEmpty()) {
			// The outer face is read again each round because splitting the outer face moves it to
			// one of the new faces.
			saturateFace(faceList, graph.getOuterFace());
			if (aborted)
				return;
		}
		// Outer-face edges are added only after every inner face has one source and one sink, and
		// the terminals are searched only after all edges exist.
		augmentOuterFace();
		findGlobalTerminals();
		augmented = true;
		// check every necessary precondition for an st-graph
		checkPreconditions();

	}

	/**
	 * Connects nodes of the outer face at LSL patterns until no such pattern
	 * is left.
	 */
	private void augmentOuterFace() {

		boolean aborted = PortAssigner.aborted;
		EdgeList toSource = new EdgeList();
		EdgeList toSink = new EdgeList();
		EdgeList allNew = new EdgeList();

		ArrayList nodes;
		ArrayList eds;
		NodeMap lables;
		Node currentNode;
		Edge currentInEdge = null, firstEdge = null, currentOutEdge = null;
		String symbolSequence;
		int startIndex, inAngle1, inAngle2, outAngle1, outAngle2;

		Logger2.log(this, 0, "AUGMENTING OUTER FACE");

		// Each round rescans the outer face from scratch, since the previous insertion changed it,
		// and inserts at most one edge.
		do {
			nodes = new ArrayList();
			eds = new ArrayList();
			symbolSequence = "";
			lables = workGraph.createNodeMap();

			EdgeCursor ec = graph.getOuterFace().edges();

			// Walks the outer face's edge cycle once, pairing each edge with the next one; the
			// loop stops when the next edge is the first edge again.
			for (firstEdge = ec.edge(); ec.valid();) {
				currentNode = ec.edge().source();
				currentInEdge = ec.edge();
				inAngle1 = angles.getEdgeSide(currentInEdge);
				ec.advance();
				currentOutEdge = ec.edge();
				outAngle1 = angles.getEdgeSide(currentOutEdge);
				Logger2.log(this, 1, "currentNode: " + currentNode);
				Logger2.log(this, 1, "  inedge: " + currentInEdge
						+ " direction: " + inAngle1);
				Logger2.log(this, 1, "  outedge: " + currentOutEdge
						+ "  direction: " + outAngle1);

				inAngle2 = inAngle1;
				outAngle2 = outAngle1;
				// Equal sides mean the node between the two edges is not a switch, so it gets no
				// symbol, node or edge entry.
				if (inAngle2 == outAngle2) {
					Logger2.log(this, 0, currentNode + " is an INTERNAL NODE");
				} else {
					// For an in-edge of side 1 the angle is large when the out-edge is its
					// target's first incoming edge; otherwise it is large when the out-edge is the
					// target's first outgoing edge.
					if (inAngle1 == 1) {
						if (currentOutEdge == angles.getFirstIncoming(currentOutEdge.target())) {
							symbolSequence += "L";
							Logger2.log(this, 2, "  1.1 angle is large");
						} else {
							symbolSequence += "S";
							Logger2.log(this, 2, "  1.2 angle is small");
						}
					} else {
						if (currentOutEdge == angles.getFirstOutgoing(currentOutEdge.target())) {
							symbolSequence += "L";
							Logger2.log(this, 2, "  2.1 angle is large");
						} else {
							symbolSequence += "S";
							Logger2.log(this, 2, "  2.2 angle is small");
						}
					}
					// Labels the node by all its incident edges: only side 1 gives SOURCE_LABEL,
					// only side 2 gives SINK_LABEL, and a mix or no edges gives INTERNAL_LABEL.
					int sources = 0;
					int sinks = 0;
					for (EdgeCursor inNode = currentNode.edges(); inNode.valid(); inNode
							.next()) {
						inAngle2 = angles.getEdgeSide(inNode.edge());
						if (inAngle2 == 1)
							sources++;
						else if (inAngle2 == 2)
							sinks++;
					}
					// find sink node
					if ((sources == 0) && (sinks > 0)) {
						Logger2
								.log(this, 0, currentNode + " is SINK");
						lables.setInt(currentNode, SINK_LABEL);
						// find source node
					} else if ((sources > 0) && (sinks == 0)) {
						Logger2.log(this, 0, currentNode
								+ " is SOURCE");
						lables.setInt(currentNode, SOURCE_LABEL);
					} else {
						Logger2.log(this, 0, currentNode
								+ " is INTERNAL NODE");
						lables.setInt(currentNode, INTERNAL_LABEL);
					}
					nodes.add(currentNode);
					eds.add(currentInEdge);
				}
				if (currentOutEdge == firstEdge)
					break;
			}

			// nodes and eds stay parallel to symbolSequence; the first two entries are repeated so
			// a match near the end has its third entry, e.g. "SLSSL" becomes "SLSSLSL", LSL is
			// found at 4, and entries 5 and 6 are copies of entries 0 and 1.
			nodes.add(nodes.get(0));
			eds.add(eds.get(0));
			nodes.add(nodes.get(1));
			eds.add(eds.get(1));

			// Needs at least two switches on the outer face, or substring throws.
			symbolSequence += symbolSequence.substring(0, 2);
			Logger2.log(this, 0, "*** lSymbolSequence: "
					+ symbolSequence);

			// Only the first LSL from the start is used; the first and third nodes of the match
			// get the new edge, and their stored in-edges tell splitFace where to cut.
			startIndex = symbolSequence.indexOf("LSL");
			if (startIndex != -1) {
				Logger2.log(this, 0, "startindex: " + startIndex);

				Node source = (Node) nodes.get(startIndex);
				Node target = (Node) nodes.get(startIndex + 2);
				Edge bleft = (Edge) eds.get(startIndex);
				Edge bright = (Edge) eds.get(startIndex + 2);
				// A source-labelled first node gets an edge to the third node and becomes
				// globalSource; otherwise the edge runs from the third node into it and it becomes
				// globalSink.
				if (lables.getInt(source) == SOURCE_LABEL) {
					Edge newEdge = workGraph.createEdge(source, target);
					graph.setInserted(newEdge);
					graph.splitFace(graph.getOuterFace(), newEdge, bleft, bright);

					angles.setEdgeSide(newEdge, 1);
					angles.setEdgeSide(graph.getReverse(newEdge), 2);

					// After the split the outer face is the face on the new edge's side; the other
					// branch uses the reverse edge's face.
					graph.setOuterFace(graph.getBend(newEdge));
					angles.setFirstOutgoing(source, newEdge);
					angles.setFirstIncoming(target, graph.getReverse(newEdge));

					allNew.add(graph.getReverse(newEdge));
					insertedEdges.add(newEdge);
					toSource.add(newEdge);
					globalSource = source;

					Logger2.log(this, 0, "connected " + source
							+ " with " + target);

					lables.setInt(target, INTERNAL_LABEL);

				} else {
					Edge newEdge = workGraph.createEdge(target, source);
					graph.setInserted(newEdge);
					graph.splitFace(graph.getOuterFace(), newEdge, bleft, bright);

					angles.setEdgeSide(newEdge, 1);
					angles.setEdgeSide(graph.getReverse(newEdge),
							2);

					graph.setOuterFace(graph.getBend(graph.getReverse(newEdge)));
					angles.setFirstOutgoing(target, newEdge);
					angles.setFirstIncoming(source, graph.getReverse(newEdge));

					allNew.add(graph.getReverse(newEdge));
					insertedEdges.add(newEdge);
					toSink.add(newEdge);
					globalSink = source;

					Logger2.log(this, 0, "connected " + target
							+ " with " + source);

					lables.setInt(source, INTERNAL_LABEL);
				}
			} else
				break;

		} while (!aborted);

		// add direction
		EdgeCursor edgeCursor = toSource.cursor();
		// Sets side 1 again on every inserted forward edge and side 2 on the reverse edges, the
		// same values given at insertion.
		do {
			if (edgeCursor.valid())
				angles.setEdgeSide(edgeCursor.edge(), 1);
			else
				break;
			edgeCursor.next();
		} while (!aborted);

		edgeCursor = toSink.cursor();
		do {
			if (edgeCursor.valid())
				angles.setEdgeSide(edgeCursor.edge(), 1);
			else
				break;
			edgeCursor.next();
		} while (!aborted);

		edgeCursor = allNew.cursor();
		while (edgeCursor.valid()) {
			angles.setEdgeSide(edgeCursor.edge(), 2);
			edgeCursor.next();
			if (aborted)
				return;
		}

		// Faces are rebuilt once after all insertions; only the label map of the last round is
		// released here.
		graph.rebuildFaces();
		workGraph.disposeNodeMap(lables);
	}

	/**
	 * Find source and sink node
	 */
	private void findGlobalTerminals() {

		boolean aborted = PortAssigner.aborted;

		NodeCursor nc = workGraph.nodes();

		// Every node is checked; a node whose edges are all side 2 becomes the sink and one whose
		// edges are all side 1 becomes the source. With several such nodes the last in node order
		// wins, and with none the value from augmentOuterFace stays.
		while (nc.valid()) {
			int sources = 0;
			int sinks = 0;
			Node currentNode = nc.node();

			// check if currentNode is global source or sink
			for (EdgeCursor inNode = currentNode.edges(); inNode.valid(); inNode
					.next()) {
				int side = angles.getEdgeSide(inNode.edge());
				if (side == 1)
					sources++;
				else if (side == 2)
					sinks++;
			}
			// find sink node
			if ((sources == 0) && (sinks > 0)) {
				globalSink = currentNode;
				// find source node
			} else if ((sources > 0) && (sinks == 0)) {
				globalSource = currentNode;
			}

			nc.next();
			if (aborted)
				return;
		}

	}

	/**
	 * Checks the angle sum of every face; the face whose sum is +2 becomes
	 * the outer face.
	 */
	private void checkFaceAngles() {

		boolean aborted = PortAssigner.aborted;

		KeyCursor faceCursor = graph.getFaceCursor();

		// Classifies angles at each switch with the same large/small rule as saturateFace.
		while (faceCursor.valid()) {
			int largeAngles2 = 0, smallAngles2 = 0;
			String symbolSequence = "";
			Bend currentFace = null;

			// determine numbers of nodes of face
			EdgeCursor ec = faceCursor.currentKey().edges();
			Edge firstEdge = ec.edge();
			Node[] adjacentNodes = new Node[ec.size() + 2];
			Edge[] adjacentEdges = new Edge[ec.size() + 2];
			int[] adjacentEdgeSides = new int[ec.size() + 2];

			Node currentNode;
			Edge currentInEdge = null, currentOutEdge = null;
			int faceSize = 0;
			while (ec.valid()) {

				currentInEdge = ec.edge();
				currentNode = ec.edge().source();
				int inAngle = angles.getEdgeSide(currentInEdge);

				ec.advance();
				currentOutEdge = ec.edge();

				if (inAngle != angles.getEdgeSide(currentOutEdge)) {
					if (inAngle == 1) {
						if (currentOutEdge == angles.getFirstIncoming(currentOutEdge.target())) {
							symbolSequence += "L";
							largeAngles2++;
						} else {
							symbolSequence += "S";
							smallAngles2++;
						}
						adjacentEdgeSides[faceSize] = 2;
					} else {
						if (currentOutEdge == angles.getFirstOutgoing(currentOutEdge.target())) {
							symbolSequence += "L";
							largeAngles2++;
						} else {
							symbolSequence += "S";
							smallAngles2++;
						}
						adjacentEdgeSides[faceSize] = 0;
					}

					// store referenced node
					adjacentNodes[faceSize] = currentNode;
					adjacentEdges[faceSize] = currentInEdge;

					faceSize++;
				}
				if (currentOutEdge == firstEdge)
					break;
			}

			// A sum of -2 marks an inner face, e.g. L,S,S,S gives 1-3 = -2, and +2 marks the outer
			// face; any other sum throws. If several faces give +2, the last one scanned stays
			// outer.
			int sum = largeAngles2 - smallAngles2;

			if (sum == -2) {
				Logger2.log(this, 0, "Face "
						+ faceCursor.currentKey() + " is internal !");
			} else if (sum == +2) {
				Logger2.log(this, 0, "Face "
						+ faceCursor.currentKey() + " is external !");
				graph.setOuterFace(faceCursor.currentKey());
			} else {
				throw new RuntimeException("sum of angles (" + sum + ") (L: "
						+ largeAngles2 + " S: " + smallAngles2
						+ ") wrong in face: " + faceCursor.currentKey());
			}
			faceCursor.next();
			if (aborted)
				return;
		}

	}

	/**
	 * Takes the last face of the list and splits it by an inserted edge at
	 * the first LSS pattern; the two new faces are added to the list.
	 */
	private void saturateFace(Config faceList, Bend outerFace) {

		boolean aborted = PortAssigner.aborted;
		Edge firstEdge;
		int srcNumber = 0;
		int sinkNumber = 0;
		int largeAngles2 = 0;
		int smallAngles2 = 0;
		// Takes the most recently added face; the caller loops until the list is empty.
		Bend currentFace = (Bend) faceList.removeLast();
		Edge[] adjacentEdges;
		Node[] adjacentNodes;
		ArrayList clockwise = null;
		int[] adjacentEdgeSides;
		String symbolSequence = "";
		Node currentNode;
		Edge currentInEdge = null, currentOutEdge = null;

		Logger2.log(this, 0, "\nSATURATE FACE: " + currentFace);

		EdgeCursor ec = currentFace.edges();
		firstEdge = ec.edge();

		// find number of small and large angles
		adjacentNodes = new Node[ec.size() + 2];
		// Two extra slots hold copies of the first two switches so an LSS match can wrap around
		// the face.
		adjacentEdges = new Edge[ec.size() + 2];
		adjacentEdgeSides = new int[ec.size() + 2];
		int faceSize = 0;
		while (ec.valid()) {
			currentInEdge = ec.edge();
			currentNode = ec.edge().source();
			int inAngle = angles.getEdgeSide(currentInEdge);
			ec.advance();
			currentOutEdge = ec.edge();

			// At each switch, an in-edge of side 1 counts as a sink switch with side marker 2;
			// otherwise it counts as a source switch with marker 0.
			if (inAngle != angles.getEdgeSide(currentOutEdge)) {
				if (inAngle == 1) {
					if (currentOutEdge == angles.getFirstIncoming(currentOutEdge.target())) {
						symbolSequence += "L";
						largeAngles2++;
					} else {
						symbolSequence += "S";
						smallAngles2++;
					}
					// sides
					adjacentEdgeSides[faceSize] = 2;
					sinkNumber++;
				} else {
					if (currentOutEdge == angles.getFirstOutgoing(currentOutEdge.target())) {
						symbolSequence += "L";
						largeAngles2++;
					} else {
						symbolSequence += "S";
						smallAngles2++;
					}
					// sides
					adjacentEdgeSides[faceSize] = 0;
					srcNumber++;
				}
				// store referenced node
				adjacentNodes[faceSize] = currentNode;
				adjacentEdges[faceSize] = currentInEdge;

				faceSize++;
			}
			if (currentOutEdge == firstEdge)
				break;
		}

		// Inner faces must have |L-S| = 2, while the outer face is exempt; a face with exactly one
		// source and one sink switch is finished and is not put back on the list.
		int sum = Math.abs(largeAngles2 - smallAngles2);
		if (sum == 2 || currentFace == outerFace) {
			// sum is OK go on
		} else {
			throw new RuntimeException("sum of angles (" + sum + ") (L: "
					+ largeAngles2 + " S: " + smallAngles2
					+ ") wrong in face: " + currentFace);
		}

		// check if there is nothing to do!
		if (srcNumber == 1 && sinkNumber == 1) {
			Logger2.log(this, 0, "only one source and one sink -> "
					+ "face saturation not necessary!");
			return;
		}

		// find LSS triples
		// artificially add nodes and edges at the end to check for overflow!
		adjacentNodes[faceSize] = adjacentNodes[0];
		// The array copies match the two symbols appended to symbolSequence below, keeping indices
		// aligned.
		adjacentNodes[faceSize + 1] = adjacentNodes[1];
		adjacentEdges[faceSize] = adjacentEdges[0];
		adjacentEdges[faceSize + 1] = adjacentEdges[1];
		adjacentEdgeSides[faceSize] = adjacentEdgeSides[0];
		adjacentEdgeSides[faceSize + 1] = adjacentEdgeSides[1];

		// Example: "SSLS" becomes "SSLSSS", indexOf("LSS") is 2, and endIndex 4 reads
		// adjacentNodes[4], a copy of entry 0.
		symbolSequence += symbolSequence.substring(0, 2);
		int startIndex = symbolSequence.indexOf("LSS");

		// Without an LSS match the outer face is left as is, while any other face throws.
		if (startIndex != -1) {

			int endIndex = startIndex + 2;
			
			//clockwise new Edges
			EdgeList cw = new EdgeList();
			EdgeList ccw = new EdgeList();

			Node bleft = adjacentNodes[startIndex];
			Node bright = adjacentNodes[endIndex];
			Edge leftEdge = adjacentEdges[startIndex];
			Edge rightEdge = adjacentEdges[endIndex];
			int refSide = adjacentEdgeSides[startIndex];
			Edge newEdge = null;

			// With marker 2 at the first node the edge runs from bleft to bright and becomes
			// bleft's first outgoing edge; otherwise it runs from bright to bleft and its reverse
			// becomes bleft's first incoming edge.
			if (refSide == 2) {
				newEdge = workGraph.createEdge(bleft, bright);
			} else {
				newEdge = workGraph.createEdge(bright, bleft);
			}
			graph.setInserted(newEdge);
			Bend[] faces = graph.splitFace(currentFace, newEdge, leftEdge,
					rightEdge);

			// When the outer face is split, the outer face moves to the face bounded by the edge
			// or its reverse, matching the direction chosen above.
			if (refSide == 2) {
				angles.setFirstOutgoing(bleft, newEdge);
				if (currentFace == outerFace) {
					graph.setOuterFace(graph.getBend(newEdge));
				}
			} else {
				angles.setFirstIncoming(bleft, graph.getReverse(newEdge));
				if (currentFace == outerFace) {
					graph.setOuterFace(graph.getBend(graph.getReverse(newEdge)));
				}
			}

			// Forward edge side 1 and reverse side 2, the same convention augmentOuterFace uses.
			angles.setEdgeSide(newEdge, 1);
			angles.setEdgeSide(graph.getReverse(newEdge), 2);

			Logger2.log(this, 0, "  inserted edge " + newEdge
					+ " direction " + angles.getEdgeSide(newEdge));
			Logger2.log(this, 0, "  reverse edge  "
					+ graph.getReverse(newEdge) + " direction "
					+ angles.getEdgeSide(graph.getReverse(newEdge)));

			// collect new faces for next saturation round
			faceList.add(faces[0]);
			// Both halves go back on the list so each is rescanned until it has one source and one
			// sink.
			faceList.add(faces[1]);

			// Only the forward edge is recorded as inserted.
			insertedEdges.add(newEdge);
			cw.add(newEdge);
			ccw.add(graph.getReverse(newEdge));

			// Sets side 1 again on the new edge and side 2 on its reverse, the same values given
			// above.
			EdgeCursor edgeCursor = cw.cursor();
			do {
				if (edgeCursor.valid()) {
					angles.setEdgeSide(edgeCursor.edge(), 1);
					edgeCursor.next();
				} else {
					break;
				}

			} while (!aborted);

			edgeCursor = ccw.cursor();
			do {
				if (edgeCursor.valid()) {
					angles.setEdgeSide(edgeCursor.edge(), 2);
					edgeCursor.next();
				} else {
					break;
				}

			} while (!aborted);

		} else if (currentFace == outerFace) {
			// do nothing on outer Face
		} else
			throw new RuntimeException("LSS not found in " + currentFace
					+ " Sequence is " + symbolSequence);

	}

	/**
	 * Checks that the result is a planar st-graph with a global source and
	 * a global sink.
	 */
	private void checkPreconditions() {

		// Throws at the first failing check: the PortAssigner's single-crossing test, planarity,
		// then a missing source or sink.
		if (!angles.isSingleCrossing()) {
			throw new RuntimeException("No st-graph !");
		}
		if (!graph.isPlanar()) {
			throw new RuntimeException("Not planar !");
		}
		if (globalSource == null) {
			throw new RuntimeException("No global source defined !");
		}
		if (globalSink == null) {
			throw new RuntimeException("No global sink defined !");
		}
	}

}
