/*
 * Checks RoutePipeline both on its own, through assignLayers, and as the layerer of a
 * HierarchicLayouter, on a graph of two components where one cycle forces exactly one edge to be
 * turned.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.layout.GraphMappings;
import app.layout.LayoutChecks;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;
import y.graph.Node;
import y.graph.NodeMap;
import y.layout.hierarchic.DefaultLayerer;
import y.layout.hierarchic.HierarchicLayouter;

class RoutePipelineTest {

  /** Two components: a diamond with an edge over two layers, and a cycle a-b-c-a with a tail. */
  static GraphMappings twoComponents(Node[] n) {
    GraphMappings g = new GraphMappings();
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      // Widths alternate 30 and 40 by index parity; every node is 20 high.
      g.setSize(n[i], 30 + 10 * (i % 2), 20);
    }
    // 0 to 3 spans the diamond's two layers; 4, 5 and 6 form the cycle and 6 to 7 its tail.
    int[][] e = {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {0, 3}, {4, 5}, {5, 6}, {6, 4}, {6, 7}};
    for (int i = 0; i < e.length; i++) {
      g.createEdge(n[e[i][0]], n[e[i][1]]);
    }
    return g;
  }

  @Test
  void layersComponentsApartAndFeedsTheHierarchicLayouter() {
    Node[] n = new Node[8];
    GraphMappings g = twoComponents(n);
    NodeMap layer = g.createNodeMap();
    EdgeList turned = new EdgeList();
    RoutePipeline pipeline = new RoutePipeline(new BucketLayouter(new RouterStage(new DefaultLayerer())));
    int count = pipeline.assignLayers(g, layer, turned);
    assertEquals(1, turned.size());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      assertTrue(layer.getInt(edge.source()) < layer.getInt(edge.target()), "edge runs down the layers");
      // The returned count must exceed the layer of every edge target.
      assertTrue(layer.getInt(edge.target()) < count);
    }

    GraphMappings h = twoComponents(new Node[8]);
    HierarchicLayouter hl = new HierarchicLayouter();
    hl.setLayerer(new RoutePipeline(new BucketLayouter(new RouterStage(new DefaultLayerer()))));
    hl.doLayout(h);
    int upward = 0;
    assertEquals(0, LayoutChecks.overlaps(h), "overlap");
    for (EdgeCursor ec = h.edges(); ec.ok(); ec.next()) {
      // An edge counts as upward when its source's center is not above its target's; only the
      // turned edge may do so.
      if (h.getCenterY(ec.edge().source()) >= h.getCenterY(ec.edge().target())) {
        upward++;
      }
    }
    assertEquals(1, upward);
  }
}
