package app.cursor;

import java.util.Iterator;

import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;

/**
 * Hides parts of a graph: hidden nodes and edges are removed from the graph and remembered, and
 * {@link #unhideAll()} puts them back. Hiding a node hides its edges too.
 */
public class GraphEditor {

    private final Graph graph;
    private final NodeList hiddenNodes = new NodeList();
    private final EdgeList hiddenEdges = new EdgeList();

    public GraphEditor(Graph graph) {
        this.graph = graph;
    }

    /** Returns the graph this editor hides parts of. */
    public Graph getGraph() {
        return graph;
    }

    /** Hides the edge, if it is in the graph. */
    public void hide(Edge e) {
        if (graph.contains(e)) {
            hiddenEdges.addLast(e);
            graph.removeEdge(e);
        }
    }

    /** Hides the node and its edges, if it is in the graph. */
    public void hide(Node v) {
        if (graph.contains(v)) {
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                hide(ec.edge());
            }
            hiddenNodes.addLast(v);
            graph.removeNode(v);
        }
    }

    /**
     * Hides a node, an edge, or every node and edge that a cursor walks over or a collection
     * holds.
     */
    public void hide(Object o) {
        if (o instanceof Node) {
            hide((Node) o);
        } else if (o instanceof Edge) {
            hide((Edge) o);
        } else if (o instanceof NodeIterator) {
            for (NodeIterator c = (NodeIterator) o; c.ok(); c.next()) {
                hide(c.current());
            }
        } else if (o instanceof Iterable) {
            Object[] a = o instanceof Config ? ((Config) o).toArray() : null;
            if (a == null) {
                for (Iterator it = ((Iterable) o).iterator(); it.hasNext();) {
                    hide(it.next());
                }
            } else {
                for (int i = 0; i < a.length; i++) {
                    hide(a[i]);
                }
            }
        } else if (o != null) {
            throw new IllegalArgumentException("cannot hide " + o);
        }
    }

    /** Same as {@link #hide(Object)}. */
    public void add(Object o) {
        hide(o);
    }

    /** Same as {@link #hide(Node)}. */
    public void hideNode(Node v) {
        hide(v);
    }

    /** Same as {@link #hide(Edge)}. */
    public void hideEdge(Edge e) {
        hide(e);
    }

    /** Hides every node the cursor walks over. */
    public void hideNodes(NodeCursor nc) {
        hide(nc);
    }

    /** Hides every edge the cursor walks over. */
    public void hideEdges(EdgeCursor ec) {
        hide(ec);
    }

    /** Same as {@link #hide(Node)}. */
    public void removeNode(Node v) {
        hide(v);
    }

    /** The nodes marked by {@link #mark(Node)}. */
    private final NodeList markedNodes = new NodeList();

    /** Marks the node for a later step; unlike hiding, marking leaves it in the graph. */
    public void mark(Node v) {
        markedNodes.addLast(v);
    }

    /**
     * Starts an editing session. The editor always remembers what it hides, so this only marks
     * the start for the reader; {@link #end()} puts everything back.
     */
    public void begin() {
    }

    /** Same as {@link #begin()}. */
    public void beginRecording() {
    }

    /** Ends an editing session: same as {@link #unhideAll()}. */
    public void end() {
        unhideAll();
    }

    /** Hides every self-loop of the graph. */
    public void hideSelfLoops() {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (ec.edge().isSelfLoop()) {
                hide(ec.edge());
            }
        }
    }

    /** Returns the hidden edges, in the order they were hidden. */
    public EdgeCursor hiddenEdges() {
        return hiddenEdges.edges();
    }

    /** Returns the hidden nodes, in the order they were hidden. */
    public NodeCursor hiddenNodes() {
        return hiddenNodes.nodes();
    }

    /** Puts back every hidden edge whose ends are in the graph; edges already back are skipped. */
    public void unhideEdges() {
        EdgeList keep = new EdgeList();
        while (!hiddenEdges.isEmpty()) {
            Edge e = hiddenEdges.popEdge();
            if (graph.contains(e)) {
                continue;
            }
            if (graph.contains(e.source()) && graph.contains(e.target())) {
                graph.reInsertEdge(e);
            } else {
                keep.addLast(e);
            }
        }
        hiddenEdges.splice(keep);
    }

    /** Puts back every hidden node, without its edges; nodes already back are skipped. */
    /**
     * Puts one hidden node back, with those of its hidden edges whose other end is in the graph.
     */
    public void unhide(Node v) {
        if (graph.contains(v)) {
            return;
        }
        graph.reInsertNode(v);
        for (EdgeCursor ec = hiddenEdges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (!graph.contains(e) && (e.source() == v || e.target() == v)
                    && graph.contains(e.source()) && graph.contains(e.target())) {
                graph.reInsertEdge(e);
            }
        }
    }

    public void unhideNodes() {
        while (!hiddenNodes.isEmpty()) {
            Node v = hiddenNodes.popNode();
            if (!graph.contains(v)) {
                graph.reInsertNode(v);
            }
        }
    }

    /** Puts back every hidden node and edge, in the order they were hidden. */
    public void unhideAll() {
        unhideNodes();
        unhideEdges();
    }

    /** Same as {@link #unhideAll()}. */
    public void undo() {
        unhideAll();
    }

    /** Same as {@link #unhideAll()}. */
    public void restore() {
        unhideAll();
    }

    /** Same as {@link #unhideAll()}. */
    public void restoreAll() {
        unhideAll();
    }

    /** Same as {@link #unhideAll()}. */
    public void dispose() {
        unhideAll();
    }

    /** Same as {@link #unhideAll()}. */
    public void flush() {
        unhideAll();
    }

    /** Same as {@link #unhideAll()}. */
    public void reset() {
        unhideAll();
    }

    /**
     * With <code>keepListed</code> true, hides every node of the graph that is not in the list;
     * otherwise hides the listed nodes. Hidden nodes take their edges along.
     */
    public void selectNodes(NodeList nodes, boolean keepListed) {
        if (!keepListed) {
            hide(nodes);
            return;
        }
        java.util.Set listed = new java.util.HashSet(nodes);
        NodeList others = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!listed.contains(nc.node())) {
                others.add(nc.node());
            }
        }
        hide(others);
    }

    /** Same as {@link #selectNodes(NodeList, boolean)} for a single node. */
    public void selectNode(Node v, boolean keepListed) {
        selectNodes(new NodeList(v), keepListed);
    }

    /** Hides the edges the cursor walks over. */
    public static void hideEdges(Graph g, EdgeCursor ec) {
        for (; ec.ok(); ec.next()) {
            g.removeEdge(ec.edge());
        }
    }

    /** Puts back the hidden edges the cursor walks over. */
    public static void showEdges(Graph g, EdgeCursor ec) {
        for (; ec.ok(); ec.next()) {
            g.reInsertEdge(ec.edge());
        }
    }
}
