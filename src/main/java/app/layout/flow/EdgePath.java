package app.layout.flow;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;

/**
 * A chain of edges.
 *
 * The edges are kept in a list and, in the same order, in an array.
 */
public class EdgePath {

	/**
	 * The list of edges in this path.
	 */
	public EdgeList edges = new EdgeList();

	/**
	 * The edges of this path as an array.
	 */
	public Edge[] nodes;

	/**
	 * The position of this path.
	 */
	public int position;

	/**
	 * The level of this path.
	 */
	public int level;

	/**
	 * Flags of this path.
	 */
	public int flags = 0;

	/**
	 * The first and the last edge of the path, set as edges are added.
	 */
	public Edge[] endEdges = new Edge[2];

	/**
	 * Creates an empty path with the given position.
	 *
	 * @param position the position of this path
	 */
	public EdgePath(int position) {
		// The edge array stays null until the first addNode call, so getNodes returns null for a
		// path built here.
		this.position = position;
	}

	/**
	 * Constructs a path consisting of the given edge.
	 *
	 * Further edges can be added with {@link #addNode addNode}.
	 *
	 * @param edge the initial edge of this path
	 * @param position the position of this path
	 */
	public EdgePath(Edge edge, int position) {
		this.position = position;
		edges.add(edge);
		this.nodes = (Edge[]) edges.toArray(new Edge[1]);
		endEdges[0] = endEdges[1] = edge;
	}

	/**
	 * Returns the position of this path.
	 *
	 * @return the position of this path
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Sets the position of this path.
	 *
	 * @param position the new position
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Adds the given edge to this path.
	 *
	 * The edge is added to the path's edge list, and the edge array
	 * of this path is updated.
	 *
	 * @param edge the edge to add
	 */
	public void addNode(Edge edge) {
		this.edges.add(edge);
		// The array is rebuilt from the list on every add, so both keep the same order; adding n
		// edges copies the list n times.
		this.nodes = (Edge[]) edges.toArray(new Edge[edges.size()]);
		endEdges[0] = nodes[0];
		endEdges[1] = edge;
	}

	/**
	 * Enables a cursor to traverse the edges of this path.
	 *
	 * @return a cursor for the edges of this path
	 */
	public EdgeCursor getEdges() {
		return edges.cursor();
	}

	/**
	 * Returns the edges of this path as an array.
	 *
	 * @return the edges of this path
	 */
	public Edge[] getNodes() {
		// Returns the field itself, not a copy, so writes into it change this path's array but not
		// its edge list.
		return this.nodes;
	}

	/**
	 * Returns the level.
	 * @return int
	 */
	/**
	 * Returns the edge of this path that carries the path's values for the given edge of it: the
	 * path's first edge.
	 */
	public Edge getNode(Edge edge) {
		return nodes[0];
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Sets the level.
	 * @param level The level to set
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Returns the first edge of this path, or the second one
	 * if the first edge is the given edge.
	 *
	 * @param edge the edge to skip
	 * @return the other edge
	 */
	public Edge otherNode(Edge edge) {
		// Compares by reference. If the first edge is the given one, the path needs at least two
		// edges, or this throws ArrayIndexOutOfBoundsException.
		return nodes[0] != edge ?
			nodes[0] :
			nodes[1];
	}

	public static final int KIND_START  = 0;

	public static final int KIND_MIDDLE = 1;

	public static final int KIND_END	= 2;
}
