package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;

class OrthogonalPatternEdgeRouterTest {

  @Test
  void reroutesOnlyTheAffectedEdgesAndRefusesEmptyNodes() {
    Node[] n = new Node[9];
    GraphMappings g = OrthogonalEdgeRouterTest.grid(n);
    EdgeSet affected = g.createEdgeMap();
    Edge kept = null;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      affected.setBool(ec.edge(), kept != null);
      if (kept == null) kept = ec.edge();
    }
    g.setDataMap(OrthogonalPatternEdgeRouter.AFFECTED_EDGES_KEY, affected);

    OrthogonalPatternEdgeRouter router = new OrthogonalPatternEdgeRouter();
    assertTrue(router.canLayout(g));
    router.doLayout(g);

    assertEquals(2, g.getEdgePoints(kept).size());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      if (ec.edge() != kept) OrthogonalEdgeRouterTest.assertOrthogonalAndClear(g, ec.edge());
    }

    // a node of size zero is refused
    g.setSize(n[4], 0, 0);
    assertFalse(new OrthogonalPatternEdgeRouter().canLayout(g));
  }
}
