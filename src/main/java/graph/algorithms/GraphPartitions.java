package graph.algorithms;

import y.graph.Graph;
import y.graph.NodeMap;

/**
 * Splits the nodes of a graph into partitions by removing the edges that lie on the most shortest
 * paths, one at a time (see {@link ComponentSplitter}).
 */
public class GraphPartitions {

  private GraphPartitions() {
  }

  /**
   * Writes a partition index (0, 1, ...) for every node into partitions and returns the number of
   * partitions, which lies between minCount and maxCount where the graph allows it. weighted
   * selects the weighted betweenness formula; a null score keeps the default partition score.
   */
  public static int distribute(Graph graph, NodeMap partitions, boolean weighted, int minCount,
      int maxCount, EdgeScore score) {
    ComponentSplitter splitter = new ComponentSplitter();
    splitter.setHelperFlag(weighted);
    splitter.setMinSize(minCount);
    splitter.setMaxSize(maxCount);
    if (score != null) {
      splitter.setStrategy(score);
    }
    return splitter.partition(graph, partitions);
  }
}
