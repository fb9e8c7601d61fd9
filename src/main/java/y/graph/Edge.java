package y.graph;

/**
 * A directed edge of a {@link Graph}, from its source node to its target node.
 */
public class Edge {

	Graph graph;
	int index;
	Node source;
	Node target;
	Edge prev;
	Edge next;
	Edge prevOut;
	Edge nextOut;
	Edge prevIn;
	Edge nextIn;

	/**
	 * Creates an edge from v to w in the given graph. It goes into the out-list of v relative to
	 * e1 and into the in-list of w relative to e2, see {@link Graph#createEdge(Node, Edge, Node,
	 * Edge, int, int)}.
	 */
	public Edge(Graph g, Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
		source = v;
		target = w;
		g.appendEdge(this, e1, e2, d1, d2);
	}

	/** Returns the graph this edge belongs to, or null when it was removed. */
	public Graph getGraph() {
		return graph;
	}

	public Node source() {
		return source;
	}

	public Node target() {
		return target;
	}

	/** Same as {@link #source()}. */
	public Node getSource() {
		return source;
	}

	/** Same as {@link #target()}. */
	public Node getTarget() {
		return target;
	}

	/** Returns the end of this edge that is not the given node. */
	public Node opposite(Node v) {
		return v == source ? target : source;
	}

	/** Same as {@link #opposite(Node)}. */
	public Node getOpposite(Node v) {
		return opposite(v);
	}

	/** Returns the position of this edge in its graph's edge order. */
	public int index() {
		return index;
	}

	/** Same as {@link #index()}. */
	public int getIndex() {
		return index;
	}

	/** Returns whether source and target are the same node. */
	public boolean isSelfLoop() {
		return source == target;
	}

	/** Returns the next edge in the out-list of the source, or null. */
	public Edge nextOutEdge() {
		return nextOut;
	}

	/** Returns the previous edge in the out-list of the source, or null. */
	public Edge prevOutEdge() {
		return prevOut;
	}

	/** Returns the next edge in the in-list of the target, or null. */
	public Edge nextInEdge() {
		return nextIn;
	}

	/** Returns the previous edge in the in-list of the target, or null. */
	public Edge prevInEdge() {
		return prevIn;
	}

	public String toString() {
		return "#" + index + " (" + source + " -> " + target + ")";
	}

	/** Same as {@link #nextOutEdge()}. */
	public Edge nextOut() {
		return nextOut;
	}

	/** Same as {@link #nextInEdge()}. */
	public Edge nextIn() {
		return nextIn;
	}

	/** Same as {@link #nextOutEdge()}. */
	public Edge nextEdge() {
		return nextOut;
	}

	/** Same as {@link #nextOutEdge()}. */
	public Edge getNextEdge() {
		return nextOut;
	}

	/** Same as {@link #nextOutEdge()}. */
	public Edge nextSourceEdge() {
		return nextOut;
	}

	/** Same as {@link #nextInEdge()}. */
	public Edge nextTargetEdge() {
		return nextIn;
	}

	/** Same as {@link #nextInEdge()}. */
	public Edge getNextInEdge() {
		return nextIn;
	}

	/** Same as {@link #getGraph()}. */
	public Graph graph() {
		return graph;
	}

	/** Same as {@link #getGraph()}. */
	public Graph owner() {
		return graph;
	}

	/** Same as {@link #isSelfLoop()}. */
	public boolean isLoop() {
		return isSelfLoop();
	}

	/** Same as {@link #target()}. */
	public Node getTargetNode() {
		return target;
	}

	/** Same as {@link #opposite(Node)}. */
	public Node otherEnd(Node v) {
		return opposite(v);
	}
}
