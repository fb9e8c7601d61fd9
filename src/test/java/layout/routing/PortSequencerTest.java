/*
 * Checks PortCandidateSequencer and the candidate view of PortCandidateSet. The first test gives a
 * node two port candidates and two out-edges, fakes layering, resolver and graph operations with
 * map-driven proxies, runs applyLayout then revertLayout, and checks which candidate offset each
 * edge's source port gets. The port constraints the sequencer sets are kept in a map that the
 * faked edge contexts read back. The second test checks the order in which a view hands out
 * candidates added with different numbers.
 */
package layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.ArrowEnd;
import app.layout.GraphMappings;
import app.layout.PortCandidateSet;
import app.layout.PortConstraint2;
import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeList;

/** The port sequencer hands the candidates of a node to its edges in the order of their other ends. */
class PortSequencerTest {

  /** An interface instance that answers the named methods and returns null, 0 or false otherwise. */
  static Object stub(Class type, Map answers) {
    // Answers are functions of the argument array, looked up by method name, so overloads of one
    // name share an answer.
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, args) -> {
      java.util.function.Function f = (java.util.function.Function) answers.get(m.getName());
      if (f != null) {
        return f.apply(args);
      }
      Class r = m.getReturnType();
      // Unanswered calls return a zero of the return type, because null for a primitive return
      // type makes the proxy call throw NullPointerException.
      Object zero = r == boolean.class ? (Object) Boolean.FALSE : r == byte.class ? (Object) Byte.valueOf((byte) 0)
          : r == int.class ? (Object) Integer.valueOf(0) : r == double.class ? (Object) Double.valueOf(0) : null;
      return zero;
    });
  }

  @Test
  void candidatesFollowTheOrderOfTheTargets() {
    GraphMappings g = new GraphMappings();
    Node v = g.createNode(), left = g.createNode(), right = g.createNode();
    g.setSize(v, 60, 30);
    g.setSize(left, 30, 30);
    g.setSize(right, 30, 30);
    // toRight is created first, so edge creation order runs opposite to the order of the targets
    // in the next layer.
    Edge toRight = g.createEdge(v, right), toLeft = g.createEdge(v, left);
    PortCandidateSet set = new PortCandidateSet();
    set.addCandidate(PortConstraint2.of(-20, 15, 2), 1);
    set.addCandidate(PortConstraint2.of(20, 15, 2), 1);
    y.graph.NodeMap sets = g.createNodeMap();
    sets.set(v, set);
    g.addDataProvider(PortCandidateSet.DP_KEY, sets);

    // v stands alone in layer 0, then left comes before right in layer 1, matching the x
    // coordinates set below.
    Node[][] layers = {{v}, {left, right}};
    Map ends = new HashMap();
    Map nodeInfo = new HashMap();
    nodeInfo.put("getLayer", (java.util.function.Function<Object[], Object>) a -> 0);
    Object info = stub(NodeCursor.class, nodeInfo);
    Map resolverAnswers = new HashMap();
    resolverAnswers.put("getInfo", (java.util.function.Function<Object[], Object>) a -> info);
    resolverAnswers.put("getEdgeContext", (java.util.function.Function<Object[], Object>) a -> {
      Map edge = new HashMap();
      // Each edge context reads back, under the edge's string plus s or t, whatever
      // setPortConstraint last stored for that end.
      edge.put("getSourceConstraint", (java.util.function.Function<Object[], Object>) b -> ends.get(a[0] + "s"));
      edge.put("getTargetConstraint", (java.util.function.Function<Object[], Object>) b -> ends.get(a[0] + "t"));
      return stub(LayoutContext.class, edge);
    });
    ElementResolver resolver = (ElementResolver) stub(ElementResolver.class, resolverAnswers);
    Map layerAnswers = new HashMap();
    layerAnswers.put("size", (java.util.function.Function<Object[], Object>) a -> layers.length);
    layerAnswers.put("getChain", (java.util.function.Function<Object[], Object>) a -> {
      Map chain = new HashMap();
      // Each call builds a fresh NodeList from the row.
      chain.put("getNodes", (java.util.function.Function<Object[], Object>) b -> new NodeList(layers[(Integer) a[0]]));
      return stub(NodeChain.class, chain);
    });
    NodeLayer layering = (NodeLayer) stub(NodeLayer.class, layerAnswers);
    Map opAnswers = new HashMap();
    opAnswers.put("setPortConstraint", (java.util.function.Function<Object[], Object>) a -> {
      // The second argument picks the end: true stores the constraint under s, false under t.
      ends.put(a[0] + ((Boolean) a[1] ? "s" : "t"), a[2]);
      return null;
    });
    GraphOperations operations = (GraphOperations) stub(GraphOperations.class, opAnswers);

    g.setCenterCoords(left, -100, 100);
    g.setCenterCoords(right, 100, 100);
    PortCandidateSequencer sequencer = new PortCandidateSequencer();
    sequencer.applyLayout(g, layering, resolver, operations);
    sequencer.revertLayout(g, layering, resolver, operations);

    // the edge to the node that comes first in the next layer takes the left candidate
    assertEquals(new Point2(-20, 15), g.getSourcePortOffset(toLeft));
    assertEquals(new Point2(20, 15), g.getSourcePortOffset(toRight));
    // The constraint stored for toLeft's source end lies on the SOUTH side.
    assertEquals(ArrowEnd.SOUTH, ((ArrowEnd) ends.get(toLeft + "s")).getSide());
  }

  @Test
  void aCandidateViewHandsOutTheCheapestCandidateFirst() {
    PortCandidateSet set = new PortCandidateSet();
    PortConstraint2 dear = PortConstraint2.of(0, -15, 1, 3), cheap = PortConstraint2.of(0, 15, 2, 1);
    set.addCandidate(dear, 1);
    set.addCandidate(cheap, 2);
    PortCandidateSet.CandidateSelector view = set.createCandidateView();
    // cheap, added with 2, comes out twice before dear, added with 1, although dear was added
    // first.
    assertEquals(cheap, view.take().getCandidate());
    assertEquals(cheap, view.take().getCandidate());
    assertEquals(dear, view.take().getCandidate());
  }
}
