package y.c.multipage;

import y.graph.Edge;
import y.graph.Node;
import app.layout.PortLayoutSpec;
import app.layout.PortSource;

/**
 * Looks up the multi-page information that belongs to the elements of a layout graph: the
 * information about a node, the placement of an edge label, the marker of a label holder and the
 * value object of a port specification.
 */
public interface ElementLookup {
    /**
     * Returns auxiliary information about a given node.
     */
    public NodeInfo nodeInfo(Node node);

    /**
     * Returns the placement specification for the labels of an edge.
     */
    public LabelSpec labelSpec(Edge edge);

    /**
     * Returns the marker for the given label holder.
     */
    public Marker marker(PortSource holder);

    /**
     * Returns a value object for the given port specification.
     */
    public ValueSupplier valueSupplier(PortLayoutSpec spec);
}
