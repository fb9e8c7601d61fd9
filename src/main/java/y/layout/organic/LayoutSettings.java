package y.layout.organic;

import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;

/**
 * Settings of a plain spring embedder that {@link #applyTo(LayoutGraph)} runs on a graph: edges
 * pull their ends to a preferred length, all node pairs repel up to the maximum distance, and
 * with overlap avoidance nodes closer than the minimum distance are pushed apart.
 */
public class LayoutSettings {
  private double damping = 0.5;
  private boolean avoidOverlap;
  private boolean useEdgeLengths;
  private double edgeLengthFactor = 1;
  private double minNodeDistance = 10;
  private double maxNodeDistance = 10;
  private int iterations;
  private double edgeLength;

  public void setDamping(double damping) {
    this.damping = damping;
  }

  public void setAvoidOverlap(boolean avoidOverlap) {
    this.avoidOverlap = avoidOverlap;
  }

  /** Whether the preferred edge length grows with the sizes of the edge's end nodes. */
  public void setUseEdgeLengths(boolean useEdgeLengths) {
    this.useEdgeLengths = useEdgeLengths;
  }

  public void setEdgeLengthFactor(double edgeLengthFactor) {
    this.edgeLengthFactor = edgeLengthFactor;
  }

  public void setMinNodeDistance(double minNodeDistance) {
    this.minNodeDistance = minNodeDistance;
  }

  public void setMaxNodeDistance(double maxNodeDistance) {
    this.maxNodeDistance = maxNodeDistance;
  }

  /** Fills in the values not set: the round count and the base edge length. */
  public void applyDefaults() {
    if (iterations <= 0) {
      iterations = 100;
    }
    if (edgeLength <= 0) {
      edgeLength = Math.max(minNodeDistance, maxNodeDistance) * 2;
    }
  }

  /** Runs the spring embedder on the graph, moving the node centers. */
  public void applyTo(LayoutGraph graph) {
    applyDefaults();
    Node[] nodes = graph.getNodeArray();
    int n = nodes.length;
    if (n < 2) {
      return;
    }
    java.util.Map index = new java.util.HashMap();
    double[] x = new double[n], y = new double[n], r = new double[n];
    java.util.Random random = new java.util.Random(42);
    for (int i = 0; i < n; i++) {
      index.put(nodes[i], Integer.valueOf(i));
      // nodes on the same spot are jittered so that the forces have a direction
      x[i] = graph.getCenterX(nodes[i]) + random.nextDouble();
      y[i] = graph.getCenterY(nodes[i]) + random.nextDouble();
      r[i] = Math.max(graph.getWidth(nodes[i]), graph.getHeight(nodes[i])) / 2;
    }
    double step = edgeLength * n;
    for (int it = 0; it < iterations; it++) {
      double[] fx = new double[n], fy = new double[n];
      for (int i = 0; i < n; i++) {
        for (int j = i + 1; j < n; j++) {
          double dx = x[i] - x[j], dy = y[i] - y[j];
          double d = Math.max(1e-3, Math.hypot(dx, dy));
          double f = d - r[i] - r[j] > maxNodeDistance ? 0 : edgeLength * edgeLength / d;
          if (avoidOverlap && d < r[i] + r[j] + minNodeDistance) {
            f += (r[i] + r[j] + minNodeDistance - d) * 2;
          }
          fx[i] += dx / d * f;
          fy[i] += dy / d * f;
          fx[j] -= dx / d * f;
          fy[j] -= dy / d * f;
        }
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        int s = ((Integer) index.get(e.source())).intValue(), t = ((Integer) index.get(e.target())).intValue();
        if (s == t) {
          continue;
        }
        double len = edgeLength * edgeLengthFactor + (useEdgeLengths ? r[s] + r[t] : 0);
        double dx = x[t] - x[s], dy = y[t] - y[s];
        double d = Math.max(1e-3, Math.hypot(dx, dy));
        double f = d * d / len;
        fx[s] += dx / d * f;
        fy[s] += dy / d * f;
        fx[t] -= dx / d * f;
        fy[t] -= dy / d * f;
      }
      double limit = Math.max(1, step);
      for (int i = 0; i < n; i++) {
        double f = Math.hypot(fx[i], fy[i]);
        if (f > 0) {
          double m = Math.min(f, limit) * (1 - damping);
          x[i] += fx[i] / f * m;
          y[i] += fy[i] / f * m;
        }
      }
      step *= 0.95;
    }
    for (int i = 0; i < n; i++) {
      graph.setCenterCoords(nodes[i], x[i], y[i]);
    }
  }
}
