/*
 * Sizes the big nodes of a flow graph by how many connections lie on their sides, and reports
 * those sizes to the flow computation. init must run first because it fills the dimension map that
 * getDegree and getFlow read, and only nodes that were big in init get an entry. reset disposes
 * that map, so neither getter may be used after it.
 */
package app.layout.flow;

import java.awt.Dimension;

import app.cursor.Logger2;
import app.layout.LayoutGraph;
import orthogonal.general.FlowGraph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

class BigNodeModel implements EdgeEvaluator {
  private FlowGraph layout;
  private NodeMap dimensions;
  private int margin;

  public BigNodeModel(int margin) {
    this.margin = margin;
  }

  public void init(FlowGraph layout) {
    Logger2.log(this, "Big Node Model !");
    this.layout = layout;
    LayoutGraph graph = (LayoutGraph) layout.getLayoutGraph();

    dimensions = layout.getLayoutGraph().createNodeMap();

    for (NodeCursor nc = layout.getLayoutGraph().nodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.node();
      if (layout.isBigNode(n)) {
        Dimension dim = null;
        int[] counts = layout.getSideCounts(n);
        // Example: side counts {3, 1, 2, 4} give h = max(1, 4) - 1 = 3 and w = max(3, 2) - 1 = 2.
        // A node with at most one connection on each side stays 0 by 0.
        if ((counts[0] > 1) || (counts[1] > 1) || (counts[2] > 1) || (counts[3] > 1)) {
          int h = ((counts[1] > counts[3]) ? counts[1] : counts[3]);
          int w = ((counts[0] > counts[2]) ? counts[0] : counts[2]);

          if (h > 0) {
            h--;
          }
          if (w > 0) {
            w--;
          }
          dim = new Dimension(w, h);
        } else {
          dim = new Dimension(0, 0);
        }

        dimensions.set(n, dim);

        // The size in pixels is units times margin plus half a margin, using integer division;
        // with margin 10 the example above becomes 25 by 35.
        graph.setSize(n, dim.width * margin + margin / 2, dim.height * margin + margin / 2);

      }

    }
  }

  public boolean isSource(Node n) {
    return layout.isBigNode(n);
  }



  public boolean isSink(Node n) {
    return isSource(n);
  }

  public int getDegree(Node n) {
    return ((Dimension) dimensions.get(n)).width;
  }

  public int getFlow(Node n) {
    return ((Dimension) dimensions.get(n)).height;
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
    layout.getLayoutGraph().dispose(dimensions);
  }

  public boolean isDone() {
    return false;
  }
  public boolean isValid(){return false;}
}
