/*
 * Holds the shared fixtures and checker used by the other layered-layout tests, and tests the
 * layouter itself: layering of a DAG and a cyclic graph, sequence constraints through a memento,
 * sketch mode, swapping in other drawers and layerers, and how port candidates reach the core
 * layout. dag() and cyclic() build fixed graphs, and check() asserts no node overlap and edges
 * ending on node borders, returning the upward edge count that tests compare with their
 * expectations.
 */
package y.layout.hierarchic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import layout.routing.SequenceMemento;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;

class HierarchicLayouterTest {

  /**
   * Every node built here is 30 high; only the width varies.
   */
  static Node node(LayoutGraph g, double w) {
    Node v = g.createNode();
    g.setSize(v, w, 30);
    return v;
  }

  /** A DAG of ten nodes: two roots, diamonds and an edge over three layers. */
  static GraphMappings dag() {
    GraphMappings g = new GraphMappings();
    Node[] n = new Node[10];
    for (int i = 0; i < n.length; i++) {
      // Widths cycle 30, 40, 50 with i % 3, giving the layers nodes of mixed width.
      n[i] = node(g, 30 + 10 * (i % 3));
    }
    int[][] e = {{0, 2}, {0, 3}, {1, 3}, {2, 4}, {3, 4}, {3, 5}, {4, 6}, {5, 6}, {6, 7}, {6, 8}, {1, 9}, {0, 8}};
    for (int i = 0; i < e.length; i++) {
      g.createEdge(n[e[i][0]], n[e[i][1]]);
    }
    return g;
  }

  /** A cycle a-b-c-a, a long edge a-e over a chain c-d-e, and a self-loop. */
  static GraphMappings cyclic() {
    GraphMappings g = new GraphMappings();
    // e is wider (60) than the other four nodes (40).
    Node a = node(g, 40), b = node(g, 40), c = node(g, 40), d = node(g, 40), e = node(g, 60);
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, a);
    g.createEdge(c, d);
    g.createEdge(d, e);
    g.createEdge(a, e);
    g.createEdge(d, d);
    return g;
  }

  /** Checks the drawing and returns the number of edges that point upward. */
  static int check(LayoutGraph g) {
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      // j starts at i + 1 so each node pair is tested for overlap once.
      for (int j = i + 1; j < nodes.length; j++) {
        assertFalse(app.geometry.Rectangle2.intersects(g.getBounds(nodes[i]), g.getBounds(nodes[j])), "overlap " + i + " " + j);
      }
    }
    int upward = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop()) {
        continue;
      }
      Config path = g.getPath(e);
      assertTrue(onBorder(g, e.source(), (Point2) path.first()), "edge starts at its source");
      assertTrue(onBorder(g, e.target(), (Point2) path.last()), "edge ends at its target");
      // >= counts an edge between nodes with equal center y as upward too, so same-layer edges add
      // to the result.
      if (g.getCenterY(e.source()) >= g.getCenterY(e.target())) {
        upward++;
      }
    }
    return upward;
  }

  static boolean onBorder(LayoutGraph g, Node v, Point2 p) {
    double x = g.getX(v), y = g.getY(v), w = g.getWidth(v), h = g.getHeight(v);
    // The point must be within the node's horizontal span, widened by 1e-6, and on its top or
    // bottom side; points on the left or right side fail.
    return p.getX() >= x - 1e-6 && p.getX() <= x + w + 1e-6
        && (Math.abs(p.getY() - y) < 1e-6 || Math.abs(p.getY() - y - h) < 1e-6);
  }

  @Test
  void layersAndRoutesDagAndCycle() {
    GraphMappings g = dag();
    new HierarchicLayouter().doLayout(g);
    assertEquals(0, check(g));

    GraphMappings c = cyclic();
    new HierarchicLayouter().doLayout(c);
    assertEquals(1, check(c));
    // the long edge a-e passes the layers of c and d with two bends in each
    Node a = c.getNodeArray()[0], e = c.getNodeArray()[4];
    // Six or more points means two end points plus bends where the edge passes layers between a
    // and e.
    assertTrue(c.getPath(a.getEdgeTo(e)).size() >= 6);

    // the layerer itself turns the cycle's closing edge around in the graph
    GraphMappings r = cyclic();
    y.graph.NodeMap layer = r.createNodeMap();
    y.graph.EdgeList turned = new y.graph.EdgeList();
    // For this five-node graph, assignLayers is expected to return 5 and to put the one
    // cycle-closing edge in the turned list.
    assertEquals(5, new DefaultLayerer().assignLayers(r, layer, turned));
    assertEquals(1, turned.size());
    for (EdgeCursor ec = r.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      // After layering, every non-loop edge must go strictly from a lower to a higher layer
      // number, so the turned edge has been reversed in the graph itself.
      assertTrue(edge.isSelfLoop() || layer.getInt(edge.source()) < layer.getInt(edge.target()));
    }
  }

  @Test
  void sequenceConstraintsAndSketchMode() {
    GraphMappings g = new GraphMappings();
    Node root = node(g, 30);
    Node[] kids = new Node[4];
    for (int i = 0; i < kids.length; i++) {
      kids[i] = node(g, 30);
      g.createEdge(root, kids[i]);
    }
    HierarchicLayouter hl = new HierarchicLayouter();
    // The memento is tied to this graph; once reset, no provider may remain under
    // SEQUENCE_MEMENTO_KEY, as checked after the layout.
    SequenceMemento memento = hl.createSequenceMemento(g);
    memento.setEntry(kids[0], kids[3]); // 3 before 0
    memento.setValue(kids[0], kids[1]); // 1 after 0
    memento.removeEntry(kids[2]); // 2 at the head
    hl.doLayout(g);
    // Taken together the three constraints give the left-to-right order kids[2], kids[3], kids[0],
    // kids[1].
    assertTrue(g.getCenterX(kids[2]) < g.getCenterX(kids[3]));
    assertTrue(g.getCenterX(kids[3]) < g.getCenterX(kids[0]));
    assertTrue(g.getCenterX(kids[0]) < g.getCenterX(kids[1]));
    memento.reset();
    assertEquals(null, g.getDataProvider(HierarchicLayouter.SEQUENCE_MEMENTO_KEY));

    // from the sketch: kids[1] moved far left and down a layer keeps that place
    g.setCenterCoords(kids[1], -500, g.getCenterY(kids[1]) + 200);
    hl.setRoutingMode((byte) 0);
    hl.doLayout(g);
    assertEquals(0, check(g));
    // Sketch mode keeps kids[1] below kids[0], in a lower layer than its siblings.
    assertTrue(g.getCenterY(kids[1]) > g.getCenterY(kids[0]));
    assertTrue(g.getCenterX(kids[2]) < g.getCenterX(kids[3]));
  }

  @Test
  void phasesOfLayoutHierarchicDoTheWork() {
    // The four drawers are each run in a fresh layouter on both fixtures and must give the same
    // upward counts as the default.
    layout.hierarchic.Drawer[] drawers = {new layout.hierarchic.BalancedLayouter(), new layout.hierarchic.PolylineLayouter(),
        new layout.hierarchic.AlignmentDrawer(new layout.hierarchic.BalancedLayouter()), new layout.hierarchic.NodeAligner()};
    for (int i = 0; i < drawers.length; i++) {
      HierarchicLayouter hl = new HierarchicLayouter();
      hl.setDrawer(drawers[i]);
      GraphMappings g = dag();
      int nodes = g.nodeCount(), edges = g.edgeCount();
      hl.doLayout(g);
      assertEquals(0, check(g), "drawer " + i);
      assertEquals(nodes, g.nodeCount());
      assertEquals(edges, g.edgeCount());
      GraphMappings c = cyclic();
      hl.doLayout(c);
      assertEquals(1, check(c), "drawer " + i);
    }

    // the compact layerer puts every node one layer below a neighbour, so no edge spans a layer
    HierarchicLayouter hl = new HierarchicLayouter();
    hl.setLayerer(new layout.hierarchic.CompactLayouter());
    GraphMappings g = dag();
    hl.doLayout(g);
    check(g);
    // A layer step is the node height 30 plus the layer spacing, the most that connected centers
    // may differ when no edge skips a layer.
    double step = 30 + hl.getLayoutSettings().getLayerSpacing();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      assertTrue(Math.abs(g.getCenterY(e.source()) - g.getCenterY(e.target())) <= step + 1e-6);
    }

    // its edges point downward afterwards: only 6->8, from layer 2 back to layer 1, is turned
    GraphMappings d = dag();
    y.graph.NodeMap layers = d.createNodeMap();
    y.graph.EdgeList turned = new y.graph.EdgeList();
    // Unlike DefaultLayerer's strict check, this one allows equal layers, so it only tests that no
    // edge points to a lower layer.
    new layout.hierarchic.CompactLayouter().assignLayers(d, layers, turned);
    assertEquals(1, turned.size());
    for (EdgeCursor ec = d.edges(); ec.ok(); ec.next()) {
      assertTrue(layers.getInt(ec.edge().source()) <= layers.getInt(ec.edge().target()));
    }
  }

  @Test
  void singlePortCandidatesReachTheCoreAsArrowEnds() throws Exception {
    // one candidate at the source, an explicit arrow end at the target
    GraphMappings g = new GraphMappings();
    final Edge e = g.createEdge(node(g, 30), node(g, 30));
    y.graph.EdgeSet candidates = g.createEdgeMap();
    candidates.set(e, java.util.Collections.singletonList(app.layout.PortConstraint2.of(app.layout.ArrowEnd.NORTH)));
    g.addDataProvider(app.layout.PortConstraint2.SOURCE_CANDIDATES_KEY, candidates);
    y.graph.EdgeSet explicit = g.createEdgeMap();
    explicit.set(e, app.layout.ArrowEnd.create(app.layout.ArrowEnd.SOUTH));
    g.addDataProvider(app.layout.PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, explicit);

    // The aligner is built by reflection from its class name, with its declared no-argument
    // constructor made accessible.
    java.lang.reflect.Constructor c = Class.forName("layout.hierarchic.PortConstraintAligner").getDeclaredConstructor();
    c.setAccessible(true);
    app.layout.AbstractLayoutStage aligner = (app.layout.AbstractLayoutStage) c.newInstance();
    final app.layout.ArrowEnd[] seen = new app.layout.ArrowEnd[2];
    // The child stage only records the arrow ends it sees during the inner layout, which shows
    // what the aligner passes on.
    aligner.addChild(new app.layout.LayouterKeys() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        seen[0] = app.layout.ArrowEnd.getSource(graph, e);
        seen[1] = app.layout.ArrowEnd.getTarget(graph, e);
      }
    });
    aligner.doLayout(g);
    // The single source candidate arrives as a north arrow end and the explicit target constraint
    // keeps its south side.
    assertEquals(app.layout.ArrowEnd.NORTH, seen[0].getSide());
    assertEquals(app.layout.ArrowEnd.SOUTH, seen[1].getSide());
    // After the aligner returns, the target-constraint key maps back to the explicit map the test
    // registered.
    assertEquals(explicit, g.getDataMap(app.layout.PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY));
  }
}
