/*
 * Exercises the graph algorithms and metrics against one fixture of seven nodes and five edges,
 * built by the field initialisers and the constructor below. Each test reads that fixture through
 * a different entry point: feedback search, flow layering, union, counting metrics, component
 * splitting and edge weighting. Every expected number can therefore be traced by hand against the
 * same few edges. JUnit Jupiter builds a new instance for each test method by default, so the
 * weighting test, which deletes a node, leaves the other tests untouched.
 */
package com.miretra.foundation.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.graph.feedback.FeedbackAlgorithm;
import com.miretra.foundation.graph.feedback.FlowStrategy;
import com.miretra.foundation.graph.graphlet.ConnectedComponents;
import com.miretra.foundation.graph.graphlet.Graphlet;
import com.miretra.foundation.graph.metric.ClusterRatio;
import com.miretra.foundation.graph.metric.ComponentCountMetric;
import com.miretra.foundation.graph.metric.DegreeMetric;
import com.miretra.foundation.graph.metric.DegreeSum;
import com.miretra.foundation.graph.metric.EdgeCountMetric;
import com.miretra.foundation.graph.metric.FlowMetric;
import com.miretra.foundation.graph.metric.MinDegreeSum;
import com.miretra.foundation.graph.metric.NodeCountMetric;
import com.miretra.foundation.graph.union.UnionGraph;
import com.miretra.foundation.graph.weight.EdgeWeighter;

import org.junit.jupiter.api.Test;

class GraphMetricsTest {

  /** a -> b -> c -> a is a tangle, c -> d hangs off it, e -> f stands apart and g is alone. */
  private final Graph g = new Graph();
  /**
   * Field initialisers run in declaration order, so g already exists when these calls to node add
   * a to f to it.
   */
  private final Node a = node("a"), b = node("b"), c = node("c"), d = node("d"), e = node("e"), f = node("f");

  GraphMetricsTest() {
    // g gets no edge, so it stays isolated and later lands in the singletons part.
    node("g");
    // The flags 1 and 2 on a to b and b to c are what the weighting test expects to find combined
    // as 3 once b is bypassed.
    a.connectTo(b).setFlags(1);
    b.connectTo(c).setFlags(2);
    c.connectTo(a);
    c.connectTo(d);
    // Weight 3 is the capacity the flow metric expects from e to f, and the weight the union must
    // keep for the shared edge e to f.
    e.connectTo(f).setWeight(3);
  }

  private Node node(String key) {
    return g.getOrCreateNode(key, true);
  }

  @Test
  void feedbackEdgesFlowAndUnion() {
    Edge[] feedback = FeedbackAlgorithm.getInstance().findFeedbackEdges(g);
    // One reversed edge is enough to break the a, b, c cycle, and its target must lie in component
    // 0, whose subgraph holds the three cycle edges.
    assertEquals(1, feedback.length);
    assertTrue(new ConnectedComponents(g).getComponent(0).contains(feedback[0].to));
    int against = 0;
    // An edge with zero or negative layers points against the flow; exactly one is expected,
    // matching the single feedback edge, while c to d spans one layer.
    for (EdgeIterator i = new FlowStrategy(g, FeedbackAlgorithm.getInstance()).getEdges(); i.hasNext();) {
      FlowStrategy.FlowEdge edge = (FlowStrategy.FlowEdge) i.next();
      against += edge.getLayers() <= 0 ? 1 : 0;
      if (edge.from.getKey().equals("c") && edge.to.getKey().equals("d"))
        assertEquals(1, edge.getLayers());
    }
    assertEquals(1, against);

    // This second graph shares e and f with the fixture and adds h, so the union must merge the
    // shared nodes and the shared edge.
    Graph other = new Graph();
    other.getOrCreateNode("e", true).connectTo(other.getOrCreateNode("h", true)).setWeight(2);
    other.getOrCreateNode("e", true).connectTo(other.getOrCreateNode("f", true)).setWeight(1);
    UnionGraph union = new UnionGraph(g, other);
    // Seven fixture nodes plus h give 8; five fixture edges plus e to h give 6, with the duplicate
    // e to f counted once.
    assertEquals(8, union.getNodeCount());
    assertEquals(6, union.getEdges().size());
    // The merged edge reads 3, the fixture's weight: not other's 1, and not the sum 4.
    assertEquals(3, union.findNode("e").getEdgeTo(union.findNode("f")).getWeight());
  }

  @Test
  void metricsCountTheGraph() {
    assertEquals(7, new NodeCountMetric().evaluate(g));
    // The five edges are the three cycle edges, c to d and e to f.
    assertEquals(5, new EdgeCountMetric().evaluate(g));
    // c has one incoming edge, b to c, and two outgoing ones, c to a and c to d; the expected 2, 3
    // and 1 are read against these counts.
    assertEquals(2, new DegreeMetric(Edge.START_SIDE).evaluate(c));
    assertEquals(3, new DegreeSum().evaluate(c));
    assertEquals(1, new MinDegreeSum().evaluate(c));
    assertEquals(1, new ComponentCountMetric().evaluate(g));
    assertEquals(6.0 / 7, new ClusterRatio().evaluate(g).doubleValue(), 1e-9);
    // e is the only source; it reaches the sink f through capacity 3
    assertEquals(3.0, new FlowMetric().evaluate(g));
  }

  @Test
  void graphletsAndComponents() {
    // The parts come back as the pair e, f, then the four nodes a to d, then a singletons part
    // holding g.
    Graphlet[] parts = Graphlet.splitComponents(g, true);
    assertEquals(3, parts.length);
    assertEquals(2, parts[0].getNodes().size());
    assertEquals(4, parts[1].getNodes().size());
    assertEquals(Graphlet.KIND_SINGLETONS, parts[2].getKind());

    // Only the cycle forms a tangle, and its subgraph keeps just its three edges, so c to d is
    // left out.
    Graphlet[] tangles = Graphlet.fromConnectedComponents(g);
    assertEquals(1, tangles.length);
    assertEquals(3, tangles[0].getSubgraph().getEdges().size());

    ConnectedComponents cc = new ConnectedComponents(g);
    assertEquals(3, cc.getMaxComponentSize());
    assertEquals(3.0 / 7, cc.getSumOfSquares(), 1e-9);
    assertEquals(3, cc.buildSubgraph(0).getEdges().size());

    // a node with hundreds of neighbours makes one component with them
    Graph star = new Graph();
    Node hub = star.getOrCreateNode("hub", true);
    // Six hundred leaves, all joined to one hub, must still come back as a single part.
    for (int i = 0; i < 600; i++)
      hub.connectTo(star.getOrCreateNode("n" + i, true));
    assertEquals(1, Graphlet.splitComponents(star, true).length);
  }

  @Test
  void weightingShortCircuitsTheFocus() {
    // Weighting around b removes b and replaces a to b and b to c with a direct edge from a to c.
    new EdgeWeighter().weightEdges(b, false);
    assertEquals(3, a.getEdgeTo(c).getFlags());
    assertNull(g.findNode("b"));
    // Seven nodes less b leave 6.
    assertEquals(6, g.getNodeCount());
  }
}
