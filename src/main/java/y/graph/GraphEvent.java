package y.graph;

import java.util.EventObject;

/**
 * Tells a {@link EdgeListener} that a graph changed: the type says how, the data is the node or
 * edge concerned.
 */
public class GraphEvent extends EventObject {

	/** A node was created. */
	public static final byte NODE_CREATION = 0;
	/** An edge was created. */
	public static final byte EDGE_CREATION = 1;
	/** A node is about to be removed. */
	public static final byte PRE_NODE_REMOVAL = 2;
	/** A node was removed. */
	public static final byte POST_NODE_REMOVAL = 3;
	/** An edge is about to be removed. */
	public static final byte PRE_EDGE_REMOVAL = 4;
	/** An edge was removed. */
	public static final byte POST_EDGE_REMOVAL = 5;
	/** A removed node was put back. */
	public static final byte NODE_REINSERTION = 6;
	/** A removed edge was put back. */
	public static final byte EDGE_REINSERTION = 7;
	/** The ends of an edge are about to change. */
	public static final byte PRE_EDGE_CHANGE = 8;
	/** The ends of an edge changed. */
	public static final byte POST_EDGE_CHANGE = 9;

	private final byte type;
	private final Object data;

	public GraphEvent(Graph graph, byte type, Object data) {
		super(graph);
		this.type = type;
		this.data = data;
	}

	/** Returns the type of the change. */
	public byte getType() {
		return type;
	}

	/** Returns the node or edge concerned. */
	public Object getData() {
		return data;
	}

	/** Returns the graph that changed. */
	public Graph getGraph() {
		return (Graph) getSource();
	}
}
