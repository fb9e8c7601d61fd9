/*
 * Tests ConstraintIncrementalLayerer inside RoutePipeline. Constraints are recorded on a graph
 * through RouteRecorder and then checked against the layer numbers from assignLayers, or the node
 * centres from a HierarchicLayouter. The cases cover a minimum layer distance, a same-layer
 * constraint, a contradicting pair of which one must hold, and new nodes marked under
 * Flags.INCREMENTAL_NODES_KEY added to layers that already exist. A further case keeps a
 * below-constraint when the nodes sit in partition grid rows.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.grid.PartitionGrid;
import app.layout.GraphMappings;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeMap;
import y.layout.hierarchic.DefaultLayerer;
import y.layout.hierarchic.HierarchicLayouter;
import y.util.DataProviders;

class ConstraintIncrementalLayererTest {

  static RoutePipeline layerer() {
    // A new pipeline is built on each call, so no case shares a layerer with another.
    return new RoutePipeline(new ConstraintIncrementalLayerer(new RouterStage(new DefaultLayerer())));
  }

  /** A cycle a-b-c-a, a node d with an edge to c and a free node e. */
  static GraphMappings graph(Node[] n) {
    // The length of n decides how many nodes are created; with 5, node 4 gets no edge.
    GraphMappings g = new GraphMappings();
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 20);
    }
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[3], n[2]);
    g.createEdge(n[2], n[0]);
    return g;
  }

  @Test
  void keepsTheLayersTheConstraintsAskFor() {
    Node[] n = new Node[5];
    GraphMappings g = graph(n);
    RouteRecorder constraints = new RouteRecorder(g);
    // Offset 2 requires d's layer number to be at least a's plus 2.
    constraints.addSegmentWithOffset(n[0], n[3], 2); // d at least two layers below a
    constraints.addPoint(n[1], n[4]); // e in the layer of b
    NodeMap layer = g.createNodeMap();
    layerer().assignLayers(g, layer, new EdgeList());
    assertTrue(layer.getInt(n[3]) >= layer.getInt(n[0]) + 2, "d two layers below a");
    // a, b and c must be in increasing layers even though the edge c to a closes the cycle, so
    // that one edge runs against the layer order.
    assertTrue(layer.getInt(n[1]) > layer.getInt(n[0]) && layer.getInt(n[2]) > layer.getInt(n[1]));
    assertEquals(layer.getInt(n[1]), layer.getInt(n[4]), "e beside b");

    // the same through the hierarchic layouter
    Node[] m = new Node[5];
    GraphMappings h = graph(m);
    // This graph records only the same-layer constraint.
    new RouteRecorder(h).addPoint(m[1], m[4]);
    HierarchicLayouter hl = new HierarchicLayouter();
    hl.setLayerer(layerer());
    hl.doLayout(h);
    // Sharing a layer shows up as equal centre y.
    assertEquals(h.getCenterY(m[1]), h.getCenterY(m[4]), 1e-6);
    assertTrue(h.getCenterY(m[0]) < h.getCenterY(m[1]) && h.getCenterY(m[1]) < h.getCenterY(m[2]));
    // Nodes in the same layer must be placed side by side without overlapping.
    assertTrue(!app.geometry.Rectangle2.intersects(h.getBounds(m[1]), h.getBounds(m[4])));

    // of two contradicting constraints the layering keeps one
    Node[] k = new Node[5];
    GraphMappings c = graph(k);
    RouteRecorder loop = new RouteRecorder(c);
    loop.addSegment(k[0], k[3]);
    // a above d and d above a cannot both hold.
    loop.addSegment(k[3], k[0]);
    NodeMap cl = c.createNodeMap();
    layerer().assignLayers(c, cl, new EdgeList());
    // Different layers for a and d show that at least one of the two constraints was kept,
    // whichever it was.
    assertTrue(cl.getInt(k[0]) != cl.getInt(k[3]));

    // incremental: a and b keep their layers, the new node d goes one layer below its predecessor b
    GraphMappings inc = new GraphMappings();
    Node a = inc.createNode(), b = inc.createNode(), d = inc.createNode();
    inc.createEdge(a, b);
    inc.createEdge(b, d);
    inc.createEdge(d, a);
    NodeMap info = inc.createNodeMap();
    for (y.graph.NodeCursor nc = inc.nodes(); nc.ok(); nc.next()) {
      info.set(nc.node(), new RoutePipeline.EdgeRouteNode(null, null, null));
    }
    NodeLayer layers = new RoutePipeline.PathList(new RoutePipeline.NodeLookup(info, inc.createEdgeMap()));
    // b is placed in layer 0 and a in layer 1, against the direction of the edge a to b; these
    // layers must stay as they are.
    layers.findChain((byte) 0, 0).addNode(b);
    layers.findChain((byte) 0, 1).addNode(a);
    NodeMap fresh = inc.createNodeMap();
    // Only d is marked as new, so it is the only node that may be placed freely.
    fresh.setBool(d, true);
    inc.addDataProvider(Flags.INCREMENTAL_NODES_KEY, fresh);
    new ConstraintIncrementalLayerer(new RouterStage(new DefaultLayerer())).apply(inc, layers, null);
    assertEquals(2, layers.size());
    assertEquals(b, layers.getChain(0).getNodes().firstNode());
    assertEquals(2, layers.getChain(1).getNodes().size());
    // Layer 1 ends up holding a followed by d, because d's predecessor b is in layer 0.
    assertEquals(d, layers.getChain(1).getNodes().lastNode());
  }

  @Test
  void keepsABelowConstraintWhoseRowsReachPastTheOther() {
    // two rows: b above a in the first, d in no cell (so in either row) and below a
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode(), d = g.createNode();
    g.createEdge(b, a);
    // Two rows and one column; a and b share the cell in row 0.
    PartitionGrid grid = new PartitionGrid(2, 1);
    NodeMap cells = g.createNodeMap();
    cells.set(a, grid.createCellAt(0, 0));
    cells.set(b, grid.createCellAt(0, 0));
    g.addDataProvider(PartitionGrid.partitionKey, DataProviders.constant(grid));
    g.addDataProvider(PartitionGrid.partitionCellKey, cells);
    // d has no cell, and the segment constraint places it below a.
    new RouteRecorder(g).addSegment(a, d);
    NodeMap layer = g.createNodeMap();
    layerer().assignLayers(g, layer, new EdgeList());
    assertTrue(layer.getInt(d) > layer.getInt(a), "d below a");
  }
}
