package com.miretra.foundation.graph.benchmark;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.graph.Node;

/**
 * A fixed set of a graph's nodes, taken when the benchmark is made, to run and time graph work
 * on the same input again.
 */
public class Benchmark {

  private final Node[] nodes;

  public Benchmark(Graph graph) {
    nodes = (Node[])graph.getNodes().toArray(new Node[0]);
  }

  public Node[] getNodes() {
    return nodes;
  }
}
