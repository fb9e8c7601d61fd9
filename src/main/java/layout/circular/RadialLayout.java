package layout.circular;

import java.util.Comparator;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.EdgeSet;
import y.graph.ListCell;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import app.layout.tree.TreeLayout;

/**
 * RadialLayout extends the TreeLayout algorithm
 * to generate radial layouts of graphs.
 */
class RadialLayout  extends TreeLayout {

	NodeMap nodeMap;
	EdgeSet edgeLengths;
	EdgeSet nodeValues;
	boolean initialized = false;
	double radius = 90;
	private boolean disabled = false;

	public EdgeSet getNodeValues () {
		return nodeValues;
	}

	public void setNodeValues (final EdgeSet nodeValues) {
		this.nodeValues = nodeValues;
	}

	public boolean isDisabled () {
		return disabled;
	}

	/**
	 * sorts the outgoing edges of a node, by descending nodeValues if custom sorting is on
	 */
	protected void sortNodes (Node v) {
		// When disabled, the outgoing edges keep their current order, and neither the custom nor
		// the superclass sorting runs.
		if (disabled) return;//don't sort nodes

		/**
		 * determine whether we have to make a special sorting or not
		 */
		if (isCustomSorting ()) {
			// The comparator receives out edges and puts the edge with the larger value first.
			// Equal values compare as 0.
			v.sortOutEdges (new Comparator () {
				public int compare (Object o1, Object o2) {
					double n1 = nodeValues.getDouble (o1);
					double n2 = nodeValues.getDouble (o2);
					if (n1 > n2) return -1;
					else if (n1 < n2) return 1;
					else return 0;
				}
			});
		} else
			super.sortNodes (v); //use sorting as defined in TreeLayout
	}


	/**
	 * disables or enables sorting of nodes
	 */
	public void setDisabled (boolean disabled) {
		this.disabled = disabled;
	}


	/**
	 * Sets the largest accepted deviation of the child segments from their edge lengths.
	 * Default value is 90.
	 */
	void setRadius (double radius) {
		this.radius = radius;
	}


	/**
	 * getter for radius
	 */
	double getRadius () {
		return radius;
	}


	/**
	 * initializes RadialLayout
	 *
	 */
	void initialize (EdgeSet edgesLengths, NodeMap nodeMap) {
		this.nodeMap = nodeMap;
		this.edgeLengths = edgesLengths;

		// Until this has run, hasParentEdge is false for every node, so placement and span fall
		// back to TreeLayout.
		initialized = true;
	}


	/**
	 * Places the angle segments of the children of a node within its span.
	 * As long as the segments do not fit or deviate too far from the edge lengths,
	 * the distances of the children are enlarged and the placement is repeated.
	 */
	protected void placeNodes (Node v) {
		// Roots, and nodes whose in-edge has no length, are placed by TreeLayout unchanged.
		if (!hasParentEdge (v)) {
			super.placeNodes (v);
			return;
		}

		double factor = getGrowthFactor ();
		double span = computeSpan (v);

		// This copy is taken once before the loop. Its cells are walked backwards when earlier
		// segments are shifted.
		EdgeList childEdges = new EdgeList (v.outEdges ());

		while (true) {
			// Angles are in degrees, and the span is centred in 360. For example, span 120 starts
			// at offset 120 and ends at 240 (180 + span/2).
			double totallySpan = (360 - span) / 2 + span;
			// This runs on every pass, after the previous pass enlarged the distances.
			computeChildData (v);
			double offset = (360 - span) / 2;
			// last child whose segment kept a non-negative displacement
			ListCell ccell = null;
			TreeLayout.NodeData cdata = null;

			for (ListCell cell = childEdges.firstCell (); cell != null; cell = cell.next ()) {
				Edge f = (Edge) cell.getInfo ();
				TreeLayout.NodeData data = getNodeData (f.target ());
				double edgeLength = edgeLengths.getDouble (f);
				// The edge length is the wanted centre angle of the child's segment, and w is how
				// far the segment must move to reach it. For example, offset 100, leftSpan 10 and
				// length 130 give w = 20. A negative w means the centre is wanted before the
				// current offset.
				double w = (edgeLength) - (offset + data.leftSpan);

				// A forward move that would push the segment's right side past the end is cut
				// back.
				if (w >= 0 && edgeLength + data.rightSpan >= totallySpan) {
					if (offset + data.getSpan () <= totallySpan) {
						w = (totallySpan - offset - data.getSpan ());
					} else {
						w = 2.0 * (totallySpan - (edgeLength + data.rightSpan));
					}
				}

				// This is reset on every pass, so displacements from a rejected pass never carry
				// over.
				data.displacement = 0;

				if (w >= 0) {
					data.displacement = w;
					ccell = cell;
					cdata = data;
				} else {
					// The offset is pulled back by half the overshoot, capped at half the segment
					// width. For example, w = -30 with width 20 pulls back by 10.
					if (-w > data.rightSpan + data.leftSpan) {
						w = (data.rightSpan + data.leftSpan) / 2.0;
					} else {
						w /= -2.0;
					}
					offset -= w;// try a different place for this node

					//correction for a segment that would reach beyond the end of the span
					if ((offset <= totallySpan) && (offset + data.getSpan () > totallySpan)) {
						double previous = offset + w;
						w = previous + data.getSpan () - totallySpan;
						offset = previous - w;
					}

					//try to shift angle segments of previous nodes,
					// beginning with the last one that has a displacement
					while ((ccell != null) && (w > cdata.displacement)) {
						w -= cdata.displacement;
						cdata.displacement = 0;

						ccell = ccell.previous ();
						if (ccell == null) {
							cdata = null;
							break;
						} else {
							cdata = getNodeData (((Edge) ccell.getInfo ()).target ());
						}
					}

					// If an earlier displacement absorbs the rest of the shift, that displacement
					// shrinks. If none can, the offset gives the rest back.
					if (ccell != null) //everything was fine use it.
						cdata.displacement -= w;
					else
						offset += w;
				}

				// After the last child, offset is the end of the last segment. It is compared with
				// totallySpan below.
				offset += data.getSpan (); // advance to end of node
			}  // end for all child nodes

			// the placement is accepted if the segments fit into the span
			// and no segment center deviates more than radius from its edge length
			if (offset <= totallySpan) {
				double maxDeviation = 0;
				double sigmacounter = (360 - span) / 2.0;
				for (EdgeCursor c = v.outEdges (); c.ok (); c.next ()) {
					Edge f = c.edge ();
					Node n = f.target ();
					double fEdgeLength = edgeLengths.getDouble (f);
					TreeLayout.NodeData data = getNodeData (n);
					// This is the centre angle actually reached by the child, measured from the
					// same start as offset.
					double dw = (sigmacounter + data.displacement + data.leftSpan);
					double f_diff = Math.abs (dw - fEdgeLength);
					if (maxDeviation < f_diff) {
						maxDeviation = java.lang.Math.abs (dw - fEdgeLength);
					}
					sigmacounter += data.getSpan ();
				}
				// This is the only way out of the loop.
				if (maxDeviation <= radius) {
					return;
				}
			}

			// enlarge the distances of the children, enforcing finite values
			boolean issued = false;

			for (NodeCursor c = v.successors (); c.ok (); c.next ()) {
				Node n = c.node ();
				// For example, factor 0.5 turns distance 40 into 60.
				double val = getNodeData (n).distance * (1.0 + factor);

				// On overflow the distance is capped, and radius grows by 10, so later passes
				// accept a larger deviation.
				if (Double.isInfinite (val)) {
					val = getMaximumDistance ();
					issued = true;
				}
				getNodeData (n).distance = val;
			}

			if (issued) {
				radius += 10;
			}
		}
	}


	/**
	 * overwritten computeSpan method.
	 * <br><br>
	 * For a node with a parent edge that has an edge length, returns the leaf span
	 * if the node has no children and the inner node span otherwise.
	 */
	protected double computeSpan (Node v) {
		if (!hasParentEdge (v)) {
			return super.computeSpan (v);
		}

		if (v.outDegree () == 0) return getLeafSpan ();
		else return getInnerSpan ();
	}


	/**
	 * internal method to check whether a node has a parent edge with an edge length
	 */
	boolean hasParentEdge (Node v) {
		boolean result = false;
		//excluded cases
		if (!initialized || v.inDegree () == 0) return result;
		else if (edgeLengths.get (v.firstInEdge ()) == null) return result;
		else result = true;
		return result;
	}

}
