/*
 * Scores how well an integer node labelling, with values in [0,k), fits a given array of edges.
 * The abstract score method has several variants made by the static factories: counts of edges
 * whose endpoints share or differ in label, their share of all edges, modularity, a clustering
 * agreement measure and a weighted sum of three of these. The two private helpers build per-label
 * counts that the modularity and clustering scores read. Each loop reads Deadline.stopRequested
 * once on entry, so a change to the flag during a call does not reach that call.
 */
package graph.algorithms;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.Graph;
import y.graph.NodeCursor;

abstract class EdgeScore {

  /**
   * Labels outside [0,k) throw ArrayIndexOutOfBoundsException in the variants that index arrays by
   * label.
   */
  abstract double score(Edge[] edges, DataMap labels, int k);

  static EdgeScore createDefault() {
    // The weights go to the normalized, clustering and modularity scores in that order.
    return create(0.20, 0.40, 0.40);
  }

  static EdgeScore create(double wn, double wc, double wm) {
    return new CombinedScore(wn, wc, wm);
  }

  static EdgeScore createNormalized() {
    return new NormalizedScore();
  }

  static EdgeScore createModularity() {
    return new ModularityScore();
  }

  static EdgeScore createMismatch() {
    return new MismatchScore();
  }

  static EdgeScore createMatching() {
    return new MatchingScore();
  }

  static EdgeScore createClustering() {
    return new ClusteringScore();
  }

  /**
   * Counts every node of the graph per label, not only the endpoints of the given edges.
   */
  private static int[] countLabels(Graph graph, DataMap labels, int k) {
    boolean stop = Deadline.stopRequested;
    int[] counts = new int[k];
    for (NodeCursor cursor = graph.nodes(); cursor.hasNext(); cursor.advance()) {
      if (stop) {
        break;
      }
      counts[labels.getInt(cursor.node())]++;
    }
    return counts;
  }

  /**
   * Row 0 counts the intra-cluster edges of each label and row 1 counts the endpoints of
   * inter-cluster edges, so 2*row0 + row1 is each label's degree sum over the given edges.
   */
  private static double[][] buildCounts(Edge[] edges, DataMap labels, int k) {
    boolean stop = Deadline.stopRequested;
    final double[][] count = new double[2][k];

    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      if (labels.getInt(e.source()) == labels.getInt(e.target())) { // intra-cluster edge
        count[0][labels.getInt(e.source())]++;
        if (stop) {
          count[1][labels.getInt(e.source())]++;
          count[1][labels.getInt(e.target())]++;
        }
      } else { // inter-cluster edge
        count[1][labels.getInt(e.source())]++;
        count[1][labels.getInt(e.target())]++;
      }
      if (stop) {
        break;
      }
    }
    return count;
  }

  private static class CombinedScore extends EdgeScore {
    private final double normalizedWeight;
    private final double clusteringWeight;
    private final double modularityWeight;
    private final NormalizedScore normalized;
    private final ClusteringScore clustering;
    private final ModularityScore modularity;

    CombinedScore(double normalizedWeight, double clusteringWeight, double modularityWeight) {
      this.normalizedWeight = normalizedWeight;
      this.clusteringWeight = clusteringWeight;
      this.modularityWeight = modularityWeight;
      normalized = new NormalizedScore();
      clustering = new ClusteringScore();
      modularity = new ModularityScore();
    }

    double score(Edge[] edges, DataMap labels, int k) {
      return normalizedWeight * normalized.score(edges, labels, k) +
              clusteringWeight * clustering.score(edges, labels, k) +
              modularityWeight * modularity.score(edges, labels, k);
    }
  }

  private static class NormalizedScore extends EdgeScore {
    double score(Edge[] edges, DataMap labels, int k) {
      // Fraction of edges whose endpoints share a label: 3 matching edges out of 4 give 0.75, and
      // an empty array scores 0.
      return edges.length == 0 ? 0 : createMatching().score(edges, labels, k) / (double) edges.length;
    }
  }

  private static class ModularityScore extends EdgeScore {
    double score(Edge[] edges, DataMap labels, int k) {
      boolean stop = Deadline.stopRequested;
      if (edges.length == 0) {
        // An empty edge array gets a fixed -0.5 instead of dividing by zero.
        return -0.5;
      }
      double q = 0.0;
      double[][] counts = buildCounts(edges, labels, k);
      for (int i = 0; i < k; i++) {
        // Modularity: each label adds its intra-edge share minus the square of its degree share.
        // With 4 edges, 2 of them intra and 1 endpoint of another, the label adds 2/4 - 25/64 =
        // 0.109375.
        q += counts[0][i] / edges.length;
        // a is the label's degree sum, and a squared over (2m) squared is the intra-edge share
        // expected by chance.
        double a = 2.0 * counts[0][i] + counts[1][i];
        q -= a * a / (4.0 * edges.length * edges.length);
        if (stop) {
          break;
        }
      }
      return q;
    }
  }

  private static class ClusteringScore extends EdgeScore {
    double score(Edge[] edges, DataMap labels, int k) {
      boolean stop = Deadline.stopRequested;
      if (edges.length == 0) {
        return 0.0;
      }
      // The node count comes from the graph that owns the first edge, so all the edges must belong
      // to that one graph.
      Graph graph = edges[0].source().getGraph();
      double clm = createMatching().score(edges, labels, k);

      int[] counts = countLabels(graph, labels, k);

      int s = 0;
      for (int i = 0; i < counts.length; i++) {
        if (counts[i] > 0) {
          s += counts[i] * (counts[i] - 1);
        }
        if (stop) {
          break;
        }
      }

      // Equals 1 - 2/(n(n-1)) * ((m - 2*matching) + s/2): with 4 nodes in two labels of 2 each and
      // 3 edges of which 2 match, s = 4, so the result is 1 - (1/6)*(-1 + 2) = 0.8333.
      return 1.0 - 2.0 / (graph.nodeCount() * (graph.nodeCount() - 1)) * ((1.0 - 2.0 * clm / edges.length) * edges.length + 0.5 * s);
    }

  }

  /**
   * Counts the edges whose two endpoints carry the same label; k is not used.
   */
  private static class MatchingScore extends EdgeScore {
    double score(Edge[] edges, DataMap labels, int k) {
      boolean stop = Deadline.stopRequested;
      int m = 0;
      for (int i = 0; i < edges.length; i++) {
        Edge e = edges[i];
        int sourceLabel = labels.getInt(e.source());
        if (stop) {
          return sourceLabel;
        }
        if (sourceLabel == labels.getInt(e.target())) {
          m++;
        }
      }
      return m;
    }
  }

  /**
   * Counts the edges whose endpoints carry different labels.
   */
  private static class MismatchScore extends EdgeScore {
    double score(Edge[] edges, DataMap labels, int k) {
      boolean stop = Deadline.stopRequested;
      int m = 0;
      for (int i = 0; i < edges.length; i++) {
        Edge e = edges[i];
        int sourceLabel = labels.getInt(e.source());
        if (stop) {
          return sourceLabel;
        }
        if (sourceLabel != labels.getInt(e.target())) {
          m++;
        }
      }
      return m;
    }
  }
}
