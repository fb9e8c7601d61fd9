package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import y.graph.Node;
import y.graph.NodeMap;

class SubgraphAndOrientationTest {

  @Test
  void filteredSubgraphAndRotatedLayout() {
    // subgraph: the core sees only the selected nodes and the edges between them
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, a);
    g.setCenterCoords(c, 777, 555);
    NodeMap selected = g.createNodeMap();
    selected.setBool(a, true);
    selected.setBool(b, true);
    g.addDataProvider(LayouterKeys.SELECTED_NODES_KEY, selected);
    RowLayouter core = new RowLayouter();
    new ElementFilter2(core).doLayout(g);
    assertEquals(2, core.nodesSeen);
    assertEquals(1, core.edgesSeen);
    assertEquals(3, g.nodeCount());
    assertEquals(3, g.edgeCount());
    assertEquals(new Point2(777, 555), g.getCenter(c));
    assertEquals(new Point2(100, 0), g.getCenter(b));

    // orientation 1: the core works in a frame turned by a quarter, with widths and heights
    // swapped, and its result is turned back
    g = new GraphMappings();
    a = g.createNode();
    b = g.createNode();
    g.setSize(a, 40, 20);
    g.setSize(b, 40, 20);
    core = new RowLayouter();
    PartitionOrientation orientation = new PartitionOrientation(core);
    orientation.setOrientation((byte) 1);
    orientation.doLayout(g);
    assertEquals(20, core.maxWidthSeen);
    assertEquals(new Point2(0, 0), g.getCenter(a));
    assertEquals(new Point2(0, -100), g.getCenter(b));
    assertEquals(40, g.getWidth(b));
    assertEquals(20, g.getHeight(b));
  }
}
