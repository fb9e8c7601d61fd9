package y.c.f;

import app.cursor.GraphCopier;
import app.layout.AbstractLayoutStage;
import app.layout.GraphCopyFactories;
import app.layout.LayoutGraph;
import app.layout.MutableBounds;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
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
        doLayoutCore(copy);
        NodeCursor orig = graph.nodes();
        for (NodeCursor nc = copy.nodes(); nc.ok() && orig.ok(); nc.next(), orig.next()) {
            MutableBounds b = copy.getNodeLayout(nc.node());
            graph.setSize(orig.node(), b.getWidth(), b.getHeight());
            graph.setLocation(orig.node(), b.getX(), b.getY());
        }
        Node[] copies = copy.getNodeArray();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge copied = copies[ec.edge().source().index()].getEdgeTo(copies[ec.edge().target().index()]);
            if (copied != null) graph.setEdgePath(ec.edge(), copy.getEdgePath(copied));
        }
    }
}
