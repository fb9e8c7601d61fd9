package app.layout;

import y.graph.EdgeCursor;
import y.graph.NodeCursor;

/**
 * Test core layouter: puts the node centers on a row, 100 apart, and straightens all edges. It
 * records the node and edge counts and the node widths it saw.
 */
public class RowLayouter implements LayouterKeys {

  public int nodesSeen;
  public int edgesSeen;
  public double maxWidthSeen;
  public int runs;

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    runs++;
    nodesSeen = graph.nodeCount();
    edgesSeen = graph.edgeCount();
    maxWidthSeen = 0;
    int i = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), i++) {
      graph.setCenterCoords(nc.node(), 100 * i, 0);
      maxWidthSeen = Math.max(maxWidthSeen, graph.getWidth(nc.node()));
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.getLabelLayout(ec.edge()).reset();
    }
  }
}
