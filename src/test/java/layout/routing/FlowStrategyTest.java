package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;

/** The sequence constraint support keeps the crossing minimizer to the order the constraints ask for. */
class FlowStrategyTest {

  /**
   * Lays out two layers: nodes 0 and 1 above, 0 feeding 2 and 3, 1 feeding 4 and 5, with the
   * constraints of the given pairs {before, after} of drawing nodes; returns the lower layer.
   */
  static String lowerLayer(int[][] pairs) {
    Graph drawing = new Graph();
    Node[] o = new Node[6];
    for (int i = 0; i < o.length; i++) {
      o[i] = drawing.createNode();
    }
    NodeSequence memento = new NodeSequence(drawing);
    for (int i = 0; i < pairs.length; i++) {
      if (pairs[i][1] < 0) {
        memento.getValue(o[pairs[i][0]]);
      } else {
        memento.setValue(o[pairs[i][0]], o[pairs[i][1]]);
      }
    }
    ProperLayering layering = new ProperLayering(2);
    HashMap nodeOf = new HashMap();
    Node[] n = new Node[6];
    for (int i = 0; i < n.length; i++) {
      n[i] = layering.addNode(i < 2 ? 0 : 1, false, 0, 0, 30, 30);
      nodeOf.put(n[i], o[i]);
    }
    layering.addEdge(n[0], n[2]);
    layering.addEdge(n[0], n[3]);
    layering.addEdge(n[1], n[4]);
    layering.addEdge(n[1], n[5]);
    layering.keepSequence(drawing, nodeOf);
    layering.minimizeCrossings(4);
    StringBuilder order = new StringBuilder();
    for (NodeCursor nc = layering.getChain(1).getNodes().nodes(); nc.ok(); nc.next()) {
      order.append(java.util.Arrays.asList(n).indexOf(nc.node()));
    }
    return order.toString();
  }

  @Test
  void crossingMinimizerKeepsTheSequenceConstraints() {
    assertEquals("2345", lowerLayer(new int[0][]));
    // 2 after 5 and 3 at the tail move 2 and 3 behind the children of the other parent
    assertEquals("4523", lowerLayer(new int[][] {{5, 2}, {3, -1}}));
    // constraints that contradict each other are refused
    assertThrows(IllegalArgumentException.class, () -> lowerLayer(new int[][] {{5, 2}, {2, 5}}));
  }
}
