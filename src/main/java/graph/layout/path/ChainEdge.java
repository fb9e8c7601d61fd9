package graph.layout.path;

import y.graph.Config;
import y.graph.Edge;

/** Edge between two endpoints, optionally backed by a path of graph edges. */
class ChainEdge {
    private Config path= null;
    private Endpoint source;
    private Endpoint target;
    private boolean deleted= false;
    // either 1 or -1, flipped by reverse()
    private int direction= 1;

    ChainEdge(Endpoint source, Endpoint target, Edge edge) {
	this.path= new Config();
	path.add(edge);
	this.source= source;
	this.target= target;
    }

    /**
     * Leaves path null, so isEmptyPath() is true and addPathNode/pollPathNode must not be called
     * on such an edge.
     */
    ChainEdge(Endpoint source, Endpoint target) {
	this.source= source;
	this.target= target;
    }

    public String toString() {
	// Format is "[-]src->trg[*][ (ne)]": "-" when reversed, "*" when there is no path, " (ne)"
	// while not deleted.
	String result= source.label() + "->" + target.label();
	if (direction < 0)
	    result= "-" + result;
	if (isEmptyPath())
	    result+= "*";
	if (!isDeleted())
	    result+= " (ne)";
	return result;
    }

    Config getPath() {
	return path;
    }

    boolean isEmptyPath() {
        return path == null;
    }

    boolean isActive() {
        return path != null && !deleted;
    }

    /** Returns the opposite endpoint of the given Endpoint. */
    Endpoint getOpposite(Endpoint endpoint) {
	if (source.isMarked()) {
	    source= source.getNode();
	}
	if (source == endpoint)
	    return target;
	if (target == endpoint)
	    return source;
	throw new RuntimeException("The edge " + toString() +
				   " is not connected to the node " +
				   endpoint.toString() + "!");
    }

    /** Sets the source of this edge. */
    void setSource(Endpoint source) {
	this.source= source;
    }

    /** Resolves the source of this edge. */
    Endpoint resolveSource() {
	if (source.isMarked()) {
	    source= source.getNode();
	}
	return source;
    }

    /** Returns the target of this edge. */
    Endpoint getTarget() {
	return target;
    }

    /** Reverses the direction of this edge. */
    void reverse() {
	direction*= -1;
    }

    /** Returns the direction of this edge. */
    int getDirection() {
	return direction;
    }

    /** Appends the given edge to the path of this edge. */
    void addPathNode(Edge node) {
	path.add(node);
    }

    /** Returns the length of the path. */
    int getPathLength() {
	return path != null ? path.size() : 0;
    }

    /** Removes an element from the path and returns it. */
    Edge pollPathNode() {
	return (Edge)path.pop();
    }

    /** Marks this edge as deleted. */
    void markDeleted() {
	deleted= true;
    }

    /** Returns if this edge was deleted. */
    boolean isDeleted() {
	return deleted;
    }

    /** Returns the weight of this edge. */
    int getWeight() {
	return 1;
    }
}
