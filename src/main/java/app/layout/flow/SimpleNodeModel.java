/*
 * Flow model in which big nodes are only sources: no node is a sink, every degree, flow, level and
 * rank is 0, count and weight are 1, and isDone reports true.
 */
package app.layout.flow;

import orthogonal.general.FlowGraph;
import y.graph.Node;

class SimpleNodeModel implements EdgeEvaluator {
  private FlowGraph graph;

  public boolean isDone() {
    return true;
  }

  public void init(FlowGraph graph) {
    this.graph = graph;
  }

  public boolean isSource(Node n) {
    return graph.isBigNode(n);
  }



  public boolean isSink(Node n) {
    return false;
  }

  public int getDegree(Node n) {
    return 0;
  }

  public int getFlow(Node n) {
    return 0;
  }

  public int getLevel(Node n) {
    return 0;
  }

  public int getRank(Node n) {
    return 0;
  }

  public int getCount() {
    return 1;
  }

  public double getWeight() {
    return 1.0;
  }

  public void reset() {
  }
  
  public boolean isValid(){return false;}
}
