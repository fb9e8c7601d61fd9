/*
 * Checks that sequence constraints set through a memento and edge groups set through group-id maps
 * change the layered layout as expected on the DAG and cyclic fixtures, without breaking the
 * fixture checks. The memento fixes the left-to-right order of nodes within a layer. The group
 * maps make grouped edges share the point next to their common node.
 */
package y.layout.hierarchic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import app.layout.PortConstraintKeys;
import layout.routing.SequenceMemento;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;

/** Sequence constraints and edge groups in the layered layout, on the DAG and the cyclic graph. */
class SequenceAndEdgeGroupTest {

  @Test
  void sequenceConstraintsOnDagAndCycle() {
    GraphMappings g = HierarchicLayouterTest.dag();
    Node[] n = g.getNodeArray();
    HierarchicLayouter hl = new HierarchicLayouter();
    SequenceMemento memento = hl.createSequenceMemento(g);
    // n9 is a child of root n1 and, per the asserts, ends up in the same layer as n3, left of it.
    memento.removeEntry(n[9]); // 9 at the head of its layer
    memento.setValue(n[3], n[2]); // 2 after 3
    hl.doLayout(g);
    assertEquals(0, HierarchicLayouterTest.check(g));
    assertTrue(g.getCenterX(n[9]) < g.getCenterX(n[3]));
    // With 9 at the head and 2 right after 3, the expected order is 9, 3, 2 left to right.
    assertTrue(g.getCenterX(n[3]) < g.getCenterX(n[2]));

    GraphMappings c = HierarchicLayouterTest.cyclic();
    Node a = c.getNodeArray()[0], b = c.getNodeArray()[1];
    // f is a new child of a, so f and b lie in the same layer and the memento can order them.
    Node f = HierarchicLayouterTest.node(c, 40);
    c.createEdge(a, f);
    // The same layouter makes a second memento, this time for the cyclic graph.
    hl.createSequenceMemento(c).setValue(f, b); // b after f
    hl.doLayout(c);
    assertEquals(1, HierarchicLayouterTest.check(c));
    assertTrue(c.getCenterX(f) < c.getCenterX(b));
  }

  @Test
  void edgeGroupsMeetAtGroupNodes() {
    // the edges into 4 and into 6 share their last stretch, the edges out of 0 (one of them long) their first
    GraphMappings g = HierarchicLayouterTest.dag();
    EdgeSet sources = g.createEdgeMap(), targets = g.createEdgeMap();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // A null id leaves an edge out of any source group, so only the three edges out of node 0
      // share "out0".
      sources.set(e, e.source().index() == 0 ? "out0" : null);
      // Edges into 4 get "in4" and edges into 6 get "in6"; node 4 has in-edges from 2 and 3, node
      // 6 from 4 and 5.
      targets.set(e, e.target().index() == 4 || e.target().index() == 6 ? "in" + e.target().index() : null);
    }
    g.addDataProvider(PortConstraintKeys.SOURCE_GROUP_ID_KEY, sources);
    g.addDataProvider(PortConstraintKeys.TARGET_GROUP_ID_KEY, targets);
    new HierarchicLayouter().doLayout(g);
    assertEquals(10, g.nodeCount());
    assertEquals(12, g.edgeCount());
    assertEquals(0, HierarchicLayouterTest.check(g));
    Node[] n = g.getNodeArray();
    for (int t = 4; t <= 6; t += 2) {
      Config first = g.getPath(n[t].firstInEdge()), second = g.getPath(n[t].lastInEdge());
      // The point before each path's last one is where grouped edges join, so both in-edges of a
      // node must share it.
      assertEquals(first.get(first.size() - 2), second.get(second.size() - 2));
    }
    // Index 1 is the first bend after the source port, the common junction of the grouped
    // out-edges of node 0.
    Object junction = g.getPath(n[0].firstOutEdge()).get(1);
    for (EdgeCursor ec = n[0].outEdges(); ec.ok(); ec.next()) {
      assertEquals(junction, g.getPath(ec.edge()).get(1));
    }

    GraphMappings c = HierarchicLayouterTest.cyclic();
    EdgeSet groups = c.createEdgeMap();
    Node a = c.getNodeArray()[0];
    for (EdgeCursor ec = a.outEdges(); ec.ok(); ec.next()) {
      groups.set(ec.edge(), "a");
    }
    c.addDataProvider(PortConstraintKeys.SOURCE_GROUP_ID_KEY, groups);
    new HierarchicLayouter().doLayout(c);
    assertEquals(7, c.edgeCount());
    assertEquals(1, HierarchicLayouterTest.check(c));
    // a has two out-edges, a-b and the long a-e, and both share their first bend.
    assertEquals(c.getPath(a.firstOutEdge()).get(1), c.getPath(a.lastOutEdge()).get(1));
  }
}
