package graph.cursor;

import y.graph.EdgeCursor;
import y.graph.EdgeList;

/**
 * A face of an {@link EmbeddedGraph}: the cycle of edges that bounds one region of the plane. Each
 * edge of the cycle starts where the one before it ends.
 */
public class Bend {

	EdgeList edges = new EdgeList();

	Bend() {
	}

	/**
	 * Returns a cursor over the edges of this face in their cyclic order.
	 */
	public EdgeCursor edges() {
		return edges.edges();
	}

	/** Same as {@link #edges()}. */
	public EdgeCursor edgeCursor() {
		return edges();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("Bend[");
		for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
			sb.append(' ').append(ec.edge().source().index());
		}
		return sb.append(" ]").toString();
	}
}
