package app.layout2;

import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * Lays out each connected component of a graph radially around its first node, then puts the
 * components side by side in a row. {@link OrganicLayouter2} does the work: after its
 * {@link OrganicLayouter2#layoutAll()} the graph holds one stand-in node per component, as large
 * as the component; this layouter places the stand-ins, and {@link OrganicLayouter2#relaxNodes()}
 * moves each component onto its stand-in. The node and edge order of the graph is kept.
 */
public class ComponentRadialLayouter extends AbstractLayouter {

  /** The free space between two components in the row. */
  private static final double COMPONENT_SPACING = 40;

  protected boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  protected void doLayoutCore(LayoutGraph graph) {
    if (graph.isEmpty()) {
      return;
    }
    final NodeMap nodeOrder = graph.createNodeMap();
    final EdgeSet edgeOrder = graph.createEdgeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) nodeOrder.setInt(nc.node(), nc.node().index());
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) edgeOrder.setInt(ec.edge(), ec.edge().index());

    // Nodes with out-edges first: then the first node of each component is the first one that
    // OrganicLayouter2 puts back (the source of the component's first edge), the centre of its
    // radial layout.
    graph.sortNodes((v, w) -> (((Node) v).outDegree() == 0 ? 1 : 0) - (((Node) w).outDegree() == 0 ? 1 : 0));
    OrganicLayouter2 layouter = new OrganicLayouter2(graph);
    layouter.layoutAll();
    double x = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node standIn = nc.node();
      graph.setLocation(standIn, x, 0);
      x += graph.getWidth(standIn) + COMPONENT_SPACING;
    }
    layouter.relaxNodes();

    graph.sortNodes((v, w) -> nodeOrder.getInt(v) - nodeOrder.getInt(w));
    graph.sortEdges((e, f) -> edgeOrder.getInt(e) - edgeOrder.getInt(f));
    graph.disposeNodeMap(nodeOrder);
    graph.disposeEdgeMap(edgeOrder);
  }
}
