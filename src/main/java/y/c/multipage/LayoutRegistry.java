package y.c.multipage;

import java.util.ArrayList;

import y.graph.Edge;
import y.graph.Node;
import app.layout.LayoutGraph;
import app.layout.PortLayoutSpec;
import app.layout.PortSource;

/**
 * Holds the registered LayoutGraphs and forwards element lookups to a
 * delegate.
 */
public class LayoutRegistry implements ElementLookup {

    private ArrayList nodes;
    private ElementLookup delegate;

    /**
     * Empty registry whose delegate answers null to every lookup, so callers must handle null
     * results.
     */
    LayoutRegistry() {
        this(new ArrayList(0), new ElementLookup() {
            public NodeInfo nodeInfo(Node n) {
                return null;
            }
            public LabelSpec labelSpec(Edge edge) {
                return null;
            }
            public Marker marker(PortSource holder) {
                return null;
            }
            public ValueSupplier valueSupplier(PortLayoutSpec spec) {
                return null;
            }
        });
    }

    /**
     * Keeps the given list itself, so later changes to it show up in size() and get().
     */
    LayoutRegistry(ArrayList nodes, ElementLookup delegate) {
        this.nodes= nodes;
        this.delegate= delegate;
    }

    /**
     * Returns how many LayoutGraphs are registered.
     */
    public int size() {
        return nodes.size();
    }

    /**
     * Returns the <code>index</code>th LayoutGraph that is
     * registered for this instance.
     */
    public LayoutGraph get(int index) {
        // Entries are cast to LayoutGraph; anything else in the list fails here with
        // ClassCastException.
        try {
            return (LayoutGraph)nodes.get(index);
        } catch (IndexOutOfBoundsException e) {
            // Rethrown only to add index and size to the message.
            throw new IndexOutOfBoundsException("Index: "+index+
            						", Size: "+nodes.size());
        }
    }

    /**
     * Returns placement specification for edge labels.
     * @see LabelSpec
     */
    public LabelSpec labelSpec(Edge edge) {
        // The four lookups pass straight to the delegate with no caching or null handling.
        return delegate.labelSpec(edge);
    }

    /**
     * Returns auxiliary information about a given node.
     */
    public NodeInfo nodeInfo(Node node) {
        return delegate.nodeInfo(node);
    }

    /**
     * Returns the marker for the given <code>port</code>.
     */
    public Marker marker(PortSource port) {
        return delegate.marker(port);
    }

    /**
     * Returns a value object for the <code>payload</code> given.
     */
    public ValueSupplier valueSupplier(PortLayoutSpec payload) {
        return delegate.valueSupplier(payload);
    }
}
