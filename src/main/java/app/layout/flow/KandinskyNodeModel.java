/*
 * Treats every big node as a source and a sink of equal, fixed size for the flow computation. init
 * resizes each big node to a square of 1.5 times spacing. It also finds maxSize, the largest first
 * and third side rank over all sides of all big nodes, never below 1. The getters then report a
 * constant degree and flow of 2, and derive level, rank and weight from maxSize.
 */
package app.layout.flow;

import app.cursor.Logger2;
import app.layout.LayoutGraph;
import orthogonal.general.FlowGraph;
import y.graph.Node;
import y.graph.NodeCursor;

class KandinskyNodeModel implements EdgeEvaluator {
  private FlowGraph graph;
  private int nodeSize = 0;
  private int spacing;
  private int maxSize;

  public KandinskyNodeModel(int spacing) {
    this.spacing = spacing;
  }

  public boolean isDone() {
	return false;
  }

  public void init(FlowGraph graph) {
    Logger2.log(this, "Kandinsky Node Model !");
    this.graph = graph;

    maxSize = 1;

    LayoutGraph lg = (LayoutGraph) graph.getLayoutGraph();

    for (NodeCursor nc = graph.getLayoutGraph().nodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.node();
      if (graph.isBigNode(n)) {
        // With spacing 10, each big node becomes 15 by 15.
        lg.setSize(nc.node(), spacing * 1.5, spacing * 1.5);
        int[][] counts = graph.getSideRanks(n);
        maxSize = Math.max(maxSize, counts[0][0]);
        maxSize = Math.max(maxSize, counts[1][0]);
        maxSize = Math.max(maxSize, counts[2][0]);
        maxSize = Math.max(maxSize, counts[3][0]);
        maxSize = Math.max(maxSize, counts[0][2]);
        maxSize = Math.max(maxSize, counts[1][2]);
        maxSize = Math.max(maxSize, counts[2][2]);
        maxSize = Math.max(maxSize, counts[3][2]);
      }
    }

    // Before init runs, degree, flow, level and rank all read 0.
    nodeSize = 2;

  }

  public boolean isSource(Node n) {
    return graph.isBigNode(n);
  }



  public boolean isSink(Node n) {
    return isSource(n);
  }

  public int getDegree(Node n) {
    return nodeSize;
  }

  public int getFlow(Node n) {
    return nodeSize;
  }

  public int getLevel(Node n) {
    return maxSize;
  }

  public int getRank(Node n) {
    return maxSize;
  }

  public int getCount() {
    return 2;
  }

  public double getWeight() {
    return 2 * maxSize;
  }

  public void reset() {
  }
  
  public boolean isValid(){return true;}
}
