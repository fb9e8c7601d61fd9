/*
 * Holds an ordered run of edges that meet at a node, together with a direction index and a weight,
 * which is 10 unless set, that the router attaches to it.
 */
package app.layout.flow;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeList;

public class EdgeChain {

  private EdgeList elements;
  private int index;

  private Integer weight = new Integer(10);


  public EdgeChain() {
    elements = new EdgeList();
  }


  public void setWeight(Integer i) {
    weight = i;
  }

  public Integer getWeight() {
    return weight;
  }


  public void setIndex(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }


  public void addNode(Edge o) {
    elements.add(o);
  }


  public EdgeCursor nodes() {
    return elements.cursor();
  }


  /**
   * Counts only the edges between the first and the last, so a chain of two edges has length 0.
   */
  public int getLength() {
    return elements.size() - 2;
  }


  public String toString() {
    String s = "";

    for (EdgeCursor ec = nodes(); ec.valid(); ec.next()) {
      s += ec.edge() + " ";
    }

    s += "=" + index + "[" + weight + "]";

    
    return s;
  }
}
