package com.miretra.foundation.graph.feedback;

import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.EdgeIterator;
import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Lays the nodes of a graph out in layers so that dependencies flow downwards: with the feedback
 * edges left out, a node lies one layer above the highest node it depends on (a node that
 * depends on nothing lies in layer 0). Each edge of a copy of the graph tells how many layers it
 * goes down; a feedback edge goes up or stays level, so its count is 0 or less.
 */
public class FlowStrategy {

  /** An edge of the layered copy. */
  public static class FlowEdge extends Edge {

    int layers;

    FlowEdge(Node from, Node to) {
      super(from, to);
    }

    /** @return how many layers the edge goes down: 0 or less for an edge against the flow */
    public int getLayers() {
      return layers;
    }
  }

  private final Graph graph = new Graph() {
    @Override
    protected Edge createEdge(Node from, Node to) {
      return new FlowEdge(from, to);
    }
  };

  public FlowStrategy(Graph g, FeedbackAlgorithm algorithm) {
    for (Iterator i = g.getNodes().iterator(); i.hasNext();)
      graph.copyNode((Node) i.next(), true);
    for (Iterator i = g.getEdges().iterator(); i.hasNext();) {
      Edge e = (Edge) i.next();
      Edge copy = graph.findCopy(e.from).connectTo(graph.findCopy(e.to));
      copy.setWeight(e.getWeight());
      copy.setFlags(e.getFlags());
    }
    Set feedback = new HashSet(Arrays.asList(algorithm.findFeedbackEdges(graph)));
    Map layer = new HashMap();
    for (Iterator i = graph.getNodes().iterator(); i.hasNext();)
      layerOf((Node) i.next(), feedback, layer);
    for (Iterator i = graph.getEdges().iterator(); i.hasNext();) {
      FlowEdge e = (FlowEdge) i.next();
      e.layers = layerOf(e.from, feedback, layer) - layerOf(e.to, feedback, layer);
    }
  }

  private static int layerOf(Node n, Set feedback, Map layer) {
    Integer known = (Integer) layer.get(n);
    if (known != null)
      return known.intValue();
    int result = 0;
    for (Iterator i = n.getEdges(Edge.START_SIDE).iterator(); i.hasNext();) {
      Edge e = (Edge) i.next();
      if (!feedback.contains(e))
        result = Math.max(result, layerOf(e.to, feedback, layer) + 1);
    }
    layer.put(n, Integer.valueOf(result));
    return result;
  }

  /** @return the edges of the layered copy, each a {@link FlowEdge} */
  public EdgeIterator getEdges() {
    return graph.edgeIterator();
  }
}
