/*
 * Checks the graph ClassHierarchyGraph builds around one item of a small model. The constructor
 * links d to a, a to b and b to c, leaves e unlinked, and adds each node to the view as an
 * Assembly. With a metric that accepts every edge, the test compares the node counts for the
 * default depth and for depth 1, and checks that an item with no dependencies is not applicable.
 */
package com.miretra.seaview.browser.windowlets.composition.graphwindowlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;
import com.miretra.foundation.metric.Metric;
import com.miretra.foundation.model.Assembly;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.xb.XBRecord;
import com.miretra.foundation.xb.XbModel;

import org.junit.jupiter.api.Test;

/**
 * The dependencies around a in a model d -> a -> b -> c, and e alone.
 */
class ClassHierarchyGraphTest {

  /**
   * Declared before the node fields, so it exists when their initializers call node.
   */
  private final Graph graph = new Graph();
  private final Node a = node("a"), b = node("b"), c = node("c"), d = node("d"), e = node("e");
  private final Assembly ea = new Assembly(a), ee = new Assembly(e);

  /** Accepts every dependency. */
  private final Metric all = new Metric() {
    // Accepts any edge and flag, so no dependency is filtered out.
    public boolean acceptsKind(Edge edge, int flag) {
      return true;
    }
  };

  ClassHierarchyGraphTest() {
    d.connectTo(a);
    a.connectTo(b);
    b.connectTo(c);
    // The view wraps the graph, so each Assembly added to its root stands for one node.
    ModelComponent view = new ModelComponent(new XbModel(graph, null), null);
    view.root.addChild(ea);
    view.root.addChild(new Assembly(b));
    view.root.addChild(new Assembly(c));
    view.root.addChild(new Assembly(d));
    view.root.addChild(ee);
  }

  /**
   * The key returned here is the name findNode looks up in the built graph.
   */
  private Node node(final String key) {
    return graph.addNode(new XBRecord() {
      public Object getKey() {
        return key;
      }
    });
  }

  @Test
  void dependenciesBothWaysUpToTheDepth() {
    // Without a depth the graph holds a, b, c and d but not e, which has no edge to any of them.
    ClassHierarchyGraph hierarchy = new ClassHierarchyGraph(all, ea);
    Graph g = hierarchy.getGraph();
    assertEquals(4, g.getNodeCount());
    assertNotNull(g.findNode("d").getEdgeTo(g.findNode("a")));
    // b to c is one dependency, so its edge weighs 1.
    assertEquals(1, g.findNode("b").getEdgeTo(g.findNode("c")).getWeight());
    assertTrue(hierarchy.isApplicable());

    // one step away: b and d, but not c
    Graph near = new ClassHierarchyGraph(all, ea, 1).getGraph();
    // One step from a reaches d upward and b downward, plus a itself: three nodes.
    assertEquals(3, near.getNodeCount());
    assertNull(near.findNode("c"));

    // an item without dependencies has nothing to show
    assertFalse(new ClassHierarchyGraph(all, ee).isApplicable());
  }
}
