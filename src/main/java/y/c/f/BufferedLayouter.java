package y.c.f;

import app.cursor.GraphCopier;
import app.layout.AbstractLayoutStage;
import app.layout.GraphCopyFactories;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import y.graph.Edge;
import y.graph.NodeCursor;

/**
 * Layout stage that runs its core layouter on a copy of the graph and writes the node boxes and
 * edge paths of the copy back, so that a core layouter that fails leaves the graph unchanged.
 */
public class BufferedLayouter extends AbstractLayoutStage {

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        if (getChild() == null) return;
        GraphCopier copier = new GraphCopier(new GraphCopyFactories.DefaultCopyFactory());
        LayoutGraph copy = (LayoutGraph) copier.duplicate(graph);
        // the copy's edges are in the graph's edge order now; the core layouter may reorder them
        Edge[] edges = graph.getEdgeArray();
        Edge[] copies = copy.getEdgeArray();
        doLayoutCore(copy);
        NodeCursor orig = graph.nodes();
        for (NodeCursor nc = copy.nodes(); nc.ok() && orig.ok(); nc.next(), orig.next()) {
            MutableBounds b = copy.getNodeLayout(nc.node());
            graph.setSize(orig.node(), b.getWidth(), b.getHeight());
            graph.setLocation(orig.node(), b.getX(), b.getY());
        }
        for (int i = 0; i < edges.length && i < copies.length; i++) {
            graph.setEdgePath(edges[i], copy.getEdgePath(copies[i]));
        }
    }
}
