package graph.algorithms;

import y.graph.DataMap;
import y.graph.EdgeCursor;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

/**
 * Computes node weights as the inverse of the largest distance from each node.
 */
class WeightCalculator{

  /**
   * Fills the given NodeMap weightMap with weights computed from an underlying distance matrix.
   * @param graph the graph
   * @param weightMap receives the weight of each node
   * @param weight DataProvider with the edge lengths
   * @param directed whether edges are followed in their direction only
   */
  protected static void fillMatrixWeights(Graph graph, NodeMap weightMap, DataMap weight, boolean directed){
    // The stop flag is read once on entry; a later change is not seen. If it is set, each loop
    // ends after its first element.
    final boolean stop = Deadline.stopRequested;
    final double[] doubles = new double[graph.getEdgeCount()];
    int i = 0;
    for (EdgeCursor ec = graph.edges(); ec.hasNext(); ec.advance()) {
      // The array is filled in edge cursor order, so position i holds the length of the i-th edge
      // the cursor returns.
      doubles[i++] = weight.getDouble(ec.edge());
      if (stop){
        break;
      }
    }
    final double[][] distances = new double[graph.getNodeCount()][graph.getNodeCount()];
    ShortestPaths.allPairsShortestPaths(graph,directed,doubles,distances);
    int j = 0;
    // Rows are paired with nodes by cursor order, and the row count bounds the loop.
    for (NodeCursor nc = graph.nodes(); j!=distances.length; nc.advance(),j++){
      double max = 0;
      for (int k = 0; k!=distances.length; k++){
        if (distances[j][k]>max){
          max = distances[j][k];
        }
      }
      // The weight is the inverse of the largest distance: a max of 4 gives 0.25. If no distance
      // is positive, max stays 0 and the weight is positive infinity.
      weightMap.setDouble(nc.node(), 1.0 / max);
      if (stop){
        return;
      }
    }
  }


  /**
   * Fills the given NodeMap weightMap with weights computed from the given
   * graph without any underlying distance matrix.
   * @param graph the graph
   * @param weightMap receives the weight of each node
   * @param directed whether edges are followed in their direction only
   */
  protected static void fillNodeWeights(Graph graph, NodeMap weightMap, boolean directed){
    final boolean stop = Deadline.stopRequested;
    final double[] doubles = new double[graph.getNodeCount()];
    for (NodeCursor nc = graph.nodes(); nc.hasNext(); nc.advance()){
      double max = 0;
      Node node = nc.node();
      ShortestPaths.breadthFirstDistances(graph,node,directed,doubles);
      for (int i = 0; i!=doubles.length; i++){
        if (doubles[i]>max){
          max = doubles[i];
        }
      }
      // Same inverse as in fillMatrixWeights: a farthest BFS distance of 3 gives about 0.333, and
      // a max of 0 gives infinity.
      weightMap.setDouble(node, 1.0 / max);
      if (stop){
        return;
      }
    }
  }



}
