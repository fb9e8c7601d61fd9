/*
 * Implements EdgeEvaluator with fixed answers: a node counts as both source and sink exactly when
 * the FlowGraph given to init contains it, while degree, flow, rank and level are zero, weight is
 * 1.0 and count is 1.
 */
package app.layout.flow;

import app.cursor.Logger2;
import y.graph.Node;
import orthogonal.general.FlowGraph;

class PointNodeModel implements EdgeEvaluator
{
  private FlowGraph model;

  public boolean isDone()
  {
    return true;
  }
  
  /**
   * Must run before isSource or isSink, since model stays null until it is set here.
   */
  public void init(FlowGraph model)
  {
    Logger2.log(this, "Point Node Model !");
    this.model = model;
  }
  
  public boolean isSource(Node n)
  {
    return this.model.contains(n);
  }
  
  public int getDegree(Node n)
  {
    return 0;
  }
  
  public int getFlow(Node n)
  {
    return 0;
  }
  
  public void reset()
  {}
  
  public boolean isSink(Node n) {
    return model.contains(n);
  }
  
  public double getWeight() {
    return 1.0D;
  }
  
  public int getCount() {
    return 1;
  }
  
  public boolean isValid() {
    return true;
  }
  
  public int getRank(Node n) {
    return 0;
  }
  
  public int getLevel(Node n) {
    return 0;
  }
}
