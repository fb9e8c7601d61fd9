package y.c.l;

import app.layout.LayoutGraph;
import graph.cursor.EdgeSplitListener;
import y.graph.Edge;
import y.graph.Node;

/**
 * The orthogonal layouter as its steps see it: the graph it lays out, the listeners it tells of
 * every edge it splits or merges, the edges it keeps whole, and the nodes that stand for labels.
 */
public interface LayouterView {

    /** The graph being laid out. */
    LayoutGraph getLayoutGraph();

    /** Adds a listener that learns of every edge split or merged from now on, after the others. */
    void addSplitListener(EdgeSplitListener listener);

    void removeSplitListener(EdgeSplitListener listener);

    /** True for an edge that must not be split. */
    boolean isKeptWhole(Edge edge);

    /** Marks a node made by a split as one that carries a label. */
    void markLabelNode(Node node);
}
