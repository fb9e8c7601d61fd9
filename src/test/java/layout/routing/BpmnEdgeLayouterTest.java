/*
 * Tests BpmnEdgeLayouter.edgeDistance between neighbours in a layer. Two chains, a then b and c
 * then d, are built through RoutePipeline.PathList over a NodeLookup that gives every node an
 * EdgeRouteNode. The calls must go prepare, then edgeDistance, then finish. A new spacing only
 * counts after the next prepare, and marking nodes under EdgeThickness.THICKNESS_KEY brings them
 * closer together.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import y.graph.EdgeSink;
import y.graph.Node;
import y.graph.NodeMap;
import y.util.Maps;

class BpmnEdgeLayouterTest {

  @Test
  void neighboursKeepTheirGapsAndJunctionsPackByTheirEdgeEnds() {
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    g.setSize(a, 40, 20);
    g.setSize(b, 60, 20);
    g.setLocation(b, 100, 0);
    g.setLocation(c, 0, 100);
    g.setLocation(d, 100, 100);
    g.createEdge(a, c);
    g.createEdge(b, d);
    NodeMap info = g.createNodeMap();
    for (y.graph.NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // Every node gets an EdgeRouteNode entry, here with all three parts null, before the lookup
      // is built from the map.
      info.set(nc.node(), new RoutePipeline.EdgeRouteNode(null, null, null));
    }
    RoutePipeline.NodeLookup lookup = new RoutePipeline.NodeLookup(info, g.createEdgeMap());
    NodeLayer layers = new RoutePipeline.PathList(lookup);
    // findChain creates or finds the chain for layer 0; getChain(0) then returns the same chain to
    // add b after a.
    layers.findChain((byte) 0, 0).addNode(a);
    layers.getChain(0).addNode(b);
    layers.findChain((byte) 0, 1).addNode(c);
    layers.getChain(1).addNode(d);

    BpmnEdgeLayouter distances = new BpmnEdgeLayouter();
    distances.prepare(g, layers, lookup);
    // With the default spacing, a and b are expected to stand 30 apart.
    assertEquals(30, distances.edgeDistance(g, layers.getChain(0), lookup, a, b), 1e-9);
    // With no right-hand neighbour the distance is 0.
    assertEquals(0, distances.edgeDistance(g, layers.getChain(0), lookup, a, null), 1e-9);
    // a new spacing counts from the next prepare on
    distances.setSpacing(50);
    // Still 30, because the spacing is taken only when prepare runs.
    assertEquals(30, distances.edgeDistance(g, layers.getChain(0), lookup, a, b), 1e-9);
    distances.prepare(g, layers, lookup);
    assertEquals(50, distances.edgeDistance(g, layers.getChain(0), lookup, a, b), 1e-9);

    // two junction nodes stand apart by their edge ends, not by their boxes
    EdgeSink thickness = Maps.createMap();
    thickness.set(a, Boolean.TRUE);
    thickness.set(b, Boolean.TRUE);
    g.addDataProvider(EdgeThickness.THICKNESS_KEY, thickness);
    // With a and b marked, the distance must fall below the 50 that the spacing alone gives.
    assertTrue(distances.edgeDistance(g, layers.getChain(0), lookup, a, b) < 50);
    distances.finish(g, layers, lookup);
  }
}
