package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.geometry.PointPath;
import y.graph.Edge;
import y.graph.Node;

class BendStagesTest {

  private static GraphMappings graph(int nodes) {
    GraphMappings g = new GraphMappings();
    for (int i = 0; i < nodes; i++) {
      g.setSize(g.createNode(), 30, 20);
    }
    return g;
  }

  @Test
  void selfLoopsParallelEdgesAndBends() {
    // self-loops: routed around their node after the core ran without them
    GraphMappings g = graph(2);
    Node a = g.firstNode(), b = g.lastNode();
    Edge loop = g.createEdge(a, a);
    g.createEdge(a, b);
    RowLayouter core = new RowLayouter();
    new SelfLoopLayouter(core).doLayout(g);
    assertEquals(1, core.edgesSeen);
    PointPath path = g.getEdgePath(loop);
    assertTrue(path.size() > 3);
    Rectangle2Check.outside(g.getBounds(a), path.toArray()[2]);

    // parallel edges: the core sees one edge per node pair; the others get their own routes
    g = graph(2);
    a = g.firstNode();
    b = g.lastNode();
    Edge e1 = g.createEdge(a, b), e2 = g.createEdge(a, b), e3 = g.createEdge(b, a);
    core = new RowLayouter();
    new ParallelEdgeLayouter(core).doLayout(g);
    assertEquals(1, core.edgesSeen);
    assertEquals(3, g.edgeCount());
    assertNotEquals(g.getEdgePath(e1).toList(), g.getEdgePath(e2).toList());
    assertNotEquals(g.getEdgePath(e2).toList(), g.getEdgePath(e3).toList());
    // the grouped edges run beside the first edge, not on it
    assertNotEquals(g.getSourcePoint(e1), g.getSourcePoint(e2));
    assertNotEquals(g.getSourcePoint(e1), g.getTargetPoint(e3));
    // each grouped edge ends at its port, with no bend added at its target
    assertEquals(Arrays.asList(g.getSourcePoint(e2), g.getTargetPoint(e2)), g.getEdgePath(e2).toList());
    assertEquals(Arrays.asList(g.getSourcePoint(e3), g.getTargetPoint(e3)), g.getEdgePath(e3).toList());
    // bundling all: self-loops are grouped too
    g.createEdge(a, a);
    g.createEdge(a, a);
    core = new RowLayouter();
    ParallelEdgeLayouter all = new ParallelEdgeLayouter(core);
    all.setBundleAll(true);
    all.doLayout(g);
    assertEquals(2, core.edgesSeen);
    assertEquals(5, g.edgeCount());

    // bends as nodes: the core sees one node per bend, the bends come back moved with them
    g = graph(2);
    a = g.firstNode();
    b = g.lastNode();
    Edge e = g.createEdge(a, b);
    g.setEdgeBends(e, new PointPath((java.util.List) Arrays.asList(new Point2(5, 5), new Point2(9, 9))));
    core = new RowLayouter();
    BendConverter converter = new BendConverter();
    converter.addChild(core);
    converter.doLayout(g);
    assertEquals(4, core.nodesSeen);
    assertEquals(2, g.nodeCount());
    // the bent edge is back in the graph
    assertTrue(g.contains(e));
    assertEquals(1, g.edgeCount());
    assertEquals(Arrays.asList(new Point2(200, 0), new Point2(300, 0)), g.getLabelList(e).toList());
    // on a chain a-b-c of bent edges, only the pieces leaving a and b get their edge's source port
    g = graph(3);
    a = g.getNodeArray()[0];
    b = g.getNodeArray()[1];
    Node c = g.getNodeArray()[2];
    y.graph.EdgeSet ports = g.createEdgeMap();
    for (Edge bent : new Edge[] {g.createEdge(a, b), g.createEdge(b, c)}) {
      g.setEdgeBends(bent, new PointPath((java.util.List) Arrays.asList(new Point2(5, 5), new Point2(9, 9))));
      ports.set(bent, "port");
    }
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, ports);
    final java.util.List<Node> portSources = new java.util.ArrayList<>();
    converter.addChild(new LayouterKeys() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        y.graph.DataMap sources = graph.getDataMap(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        for (y.graph.EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
          if (sources.get(ec.edge()) != null)
            portSources.add(ec.edge().source());
      }
    });
    converter.doLayout(g);
    assertEquals(Arrays.asList(a, b), portSources);

    // collinear bends are dropped after the core ran
    g = graph(2);
    a = g.firstNode();
    b = g.lastNode();
    e = g.createEdge(a, b);
    BendSimplifier simplifier = new BendSimplifier();
    simplifier.addChild(new LayouterKeys() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        graph.setCenterCoords(graph.firstNode(), 0, 0);
        graph.setCenterCoords(graph.lastNode(), 300, 0);
        graph.setEdgeBends(graph.firstEdge(), new PointPath((java.util.List) Arrays.asList(
            new Point2(100, 0), new Point2(200, 0), new Point2(200, 50), new Point2(250, 50))));
      }
    });
    simplifier.doLayout(g);
    assertEquals(Arrays.asList(new Point2(200, 0), new Point2(200, 50), new Point2(250, 50)),
        g.getLabelList(e).toList());
  }

  /** Checks that a point lies outside a box. */
  static class Rectangle2Check {
    static void outside(app.geometry.Rectangle2 box, Point2 p) {
      assertTrue(!box.contains(p), p + " inside " + box);
    }
  }
}
