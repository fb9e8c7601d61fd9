/*
 * Checks that DistanceLayoutPhase gives the configured corner gap as the edge distance between two
 * nodes whose resolved info both carry the flag KIND_11.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import y.graph.Edge;
import y.graph.Node;

class DistanceLayoutPhaseTest {

  @Test
  void twoCornerNeighboursStandTheCornerGapApart() {
    GraphMappings g = new GraphMappings();
    Node a = g.createNode(), b = g.createNode();
    final NodeCursor corner = new PlainNodeCursor() {
      public byte getFlag() {
        return KIND_11;
      }
    };
    // Every node resolves to the same corner cursor, and every edge context comes back null.
    ElementResolver resolver = new ElementResolver() {
      public NodeCursor getInfo(Node node) {
        return corner;
      }

      public LayoutContext getEdgeContext(Edge edge) {
        return null;
      }
    };
    DistanceLayoutPhase distances = new DistanceLayoutPhase();
    distances.setCornerGap(25);
    assertEquals(25, distances.edgeDistance(g, null, resolver, a, b), 1e-9);
  }
}
