/*
 * Computes a separation value for each pair of neighbouring nodes in every layer and stores it on
 * the left node of the pair in a NodeMap. assignSeparations seeds it from the two node widths and
 * degrees, using the configured positive and negative separations. separateEdges then lowers it
 * for pairs of narrow nodes whose single edges run to the same target or from the same source. For
 * grouped nodes it follows chains of edges to the real end first. The last node of each layer
 * never receives a value.
 */
package layout.hierarchic;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import y.graph.NodeMap;
import app.geometry.Point2;
import app.layout.LayoutGraph;

class EdgeSeparator {
	/**
	 * Both stay 0 until set; no range is checked.
	 */
	double positiveSeparation;
	double negativeSeparation;

	public EdgeSeparator() {
	}

	public void setPositiveSeparation(double sep) {
		this.positiveSeparation = sep;
	}

	public void setNegativeSeparation(double sep) {
		this.negativeSeparation = sep;
	}

	public void assignSeparations(LayoutGraph graph, NodeList[] nodeLists, NodeMap separations) {
		for(int i = 0; i < nodeLists.length; ++i) {
			NodeCursor nodes = nodeLists[i].nodeCursor();
			if (nodes.valid()) {
				Node firstNode = nodes.node();
				double lastHalfSize = graph.getWidth(firstNode);
				nodes.next();

				while(nodes.valid()) {
					Node curNode = nodes.node();
					double curHalfSize = graph.getWidth(curNode);
					// A width of exactly 1 fails both of the first two tests. Example: widths 5
					// then 0.5, with a right node of degree 0, give 0; the same pair with a
					// connected right node falls to the last branch.
					if (curHalfSize > 1.0D && lastHalfSize > 1.0D) {
						separations.set(firstNode, this.positiveSeparation);
					} else if (curHalfSize < 1.0D && lastHalfSize < 1.0D) {
						separations.set(firstNode, this.negativeSeparation);
					} else if (lastHalfSize < 1.0D && firstNode.getDegree() == 0) {
						separations.set(firstNode, 0.0D);
					} else if (curHalfSize < 1.0D && curNode.getDegree() == 0) {
						separations.set(firstNode, 0.0D);
					} else {
						separations.set(firstNode, this.negativeSeparation);
					}

					firstNode = curNode;
					lastHalfSize = curHalfSize;
					nodes.next();
				}
			}
		}
	}

	public void separateEdges(LayoutGraph graph, NodeList[] nodeLists, DataMap nodeGroups, NodeMap separations) {
		// Runs first, so the edge-based pass below can only lower the seeded values.
		this.assignSeparations(graph, nodeLists, separations);
		// chain edges through group nodes, mapped to the edge that enters the real target node
		Edge[] edgesToSourceNodes = new Edge[graph.edgeCount()];
		// chain edges through group nodes, mapped to the edge that leaves the real source node
		Edge[] edgesToTargetNodes = new Edge[graph.edgeCount()];

		for(NodeCursor nodes = graph.nodeCursor(); nodes.valid(); nodes.next()) {
			Node curNode = nodes.node();
			if (nodeGroups.get(curNode) == null) {
				// Follows each outgoing edge of a node without a group entry through successive
				// grouped targets, using only their first out-edge. For each chain edge it records
				// the edge that left the real node.
				for(Edge firstOutEdge = curNode.getFirstOutEdge(); firstOutEdge != null; firstOutEdge = firstOutEdge.nextOutEdge()) {
					Edge chainEdge = firstOutEdge;
					Node firstOutEdgeTarget = chainEdge.getTarget();
					while(nodeGroups.get(firstOutEdgeTarget) != null) {
						edgesToTargetNodes[chainEdge.getIndex()] = firstOutEdge;
						chainEdge = firstOutEdgeTarget.getFirstOutEdge();
						firstOutEdgeTarget = chainEdge.getTarget();
					}
				}

				for(Edge firstInEdge = curNode.getFirstInEdge(); firstInEdge != null; firstInEdge = firstInEdge.getNextInEdge()) {
					Edge chainEdge = firstInEdge;
					Node firstInEdgeSource = chainEdge.getSource();
					while(nodeGroups.get(firstInEdgeSource) != null) {
						edgesToSourceNodes[chainEdge.getIndex()] = firstInEdge;
						chainEdge = firstInEdgeSource.getFirstInEdge();
						firstInEdgeSource = chainEdge.getSource();
					}
				}
			}
		}

		for(int i = 0; i < nodeLists.length; ++i) {
			NodeCursor nodes = nodeLists[i].nodeCursor();
			if (nodes.valid()) {
				Node firstNode = nodes.node();
				double lastHalfSize = graph.getWidth(firstNode);
				nodes.next();

				while(nodes.valid()) {
					Node secondNode = nodes.node();
					double halfSize = graph.getWidth(secondNode);
					// Uses <= where assignSeparations uses <, so nodes of width 1 take part here.
					if (halfSize <= 1.0D && lastHalfSize <= 1.0D) {
						boolean targetConnectionAdded = false;
						if (secondNode.getOutDegree() == 1 && firstNode.getOutDegree() == 1) {
							Edge firstOutEdge = firstNode.getFirstOutEdge();
							Edge curOutEdge = secondNode.getFirstOutEdge();
							// Only when both nodes are grouped are their out-edges swapped for the
							// chain edge entering the real target, so the comparison below is made
							// at the real node.
							if (nodeGroups.get(secondNode) != null && nodeGroups.get(firstNode) != null) {
								firstOutEdge = edgesToSourceNodes[firstOutEdge.getIndex()];
								curOutEdge = edgesToSourceNodes[curOutEdge.getIndex()];
							}

							Node targetNode = firstOutEdge.getTarget();
							Node curTargetNode = curOutEdge.getTarget();
							if (targetNode == curTargetNode) {
								Point2 sp1 = graph.getSourcePoint(firstOutEdge);
								Point2 sp2 = graph.getSourcePoint(curOutEdge);
								double sourceDiff = Math.abs(sp1.x - sp2.x);
								// Example: source x 2 and -3 with widths 1 and 1 give 5 - 1 = 4,
								// replacing a stored separation of 10.
								double separation = sourceDiff - 0.5D * (halfSize + lastHalfSize);
								if (separations.getDouble(firstNode) > separation) {
									separations.set(firstNode, separation);
								}

								targetConnectionAdded = true;
							}
						}

						if (secondNode.getInDegree() == 1 && firstNode.getInDegree() == 1) {
							Edge firstInEdge = firstNode.getFirstInEdge();
							Edge curInEdge = secondNode.getFirstInEdge();
							if (nodeGroups.get(secondNode) != null && nodeGroups.get(firstNode) != null) {
								firstInEdge = edgesToTargetNodes[firstInEdge.getIndex()];
								curInEdge = edgesToTargetNodes[curInEdge.getIndex()];
							}

							Node sourceNode = firstInEdge.getSource();
							Node curSourceNode = curInEdge.getSource();
							if (sourceNode == curSourceNode) {
								Point2 tp1 = graph.getTargetPoint(firstInEdge);
								Point2 tp2 = graph.getTargetPoint(curInEdge);
								double targetDiff = tp1.x - tp2.x;
								double separation = Math.abs(targetDiff) - 0.5D * (halfSize + lastHalfSize);
								double currentSeparation = separations.getDouble(firstNode);
								// After the shared-target case, the max keeps separation at or
								// above the stored value, so the shared-source test never lowers
								// it further.
								if (targetConnectionAdded) {
									separation = Math.max(separation, currentSeparation);
								}

								if (separation < currentSeparation) {
									separations.set(firstNode, separation);
								}
							}
						}
					}

					firstNode = secondNode;
					lastHalfSize = halfSize;
					nodes.next();
				}
			}
		}
	}
}
