package app.layout2;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;
import app.layout.AbstractLayouter;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;

/**
 * Places the nodes at the coordinates given by two nontrivial eigenvectors of
 * the degree-normalized Laplacian matrix of the graph, scaled so that the
 * average edge length matches the desired edge length.
 */
class StressLayouter extends AbstractLayouter {
  private double edgeLength = 80.0d;
  private LayoutGraph graph;
  private int nodeCount;

  static final class Point2 {
    double xCoord;
    double yCoord;
  }

  /**
   * Returns the desired length of an edge.
   */
  public double getEdgeLength() {
    return edgeLength;
  }

  /**
   * Sets the desired length of an edge.
   */
  public void setEdgeLength(final double edgeLength) {
    this.edgeLength = edgeLength;
  }

  /**
   * Creates an instance of this layouter.
   */
  public StressLayouter() {
  }

  /**
   * Returns <code>true</code> since this layouter is applicable to
   * every instance of LayoutGraph.
   */
  public boolean canLayoutCore(final LayoutGraph graph) {
    return true;
  }

  // here we construct the laplacian matrix of the graph in half-triangular
  // storage (entry (i, k) with i <= k at i + k * (k + 1) / 2) and the
  // array b[i] = 1 + degree(i) / 3; self-loops are not counted
  private void accumulateLaplacian(final float[] a, final float[] b) {
    // Each node is visited exactly once, so the diagonal assignment below is the only write to
    // entry (i, i). An off-diagonal entry is decremented from both of its endpoints, and parallel
    // edges subtract again. Self-loops match neither branch because i equals t.
    for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {

      final Node n = nc.node();
      final int i = n.index();
      float degree = 0.0f;

      for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
        final int t = e.source().index();
        if (i < t) {
          degree++;
          // The smaller index picks the row and the larger picks the column block. For example,
          // entry (1, 2) sits at 1 + 2 * 3 / 2 = 4.
          final int k = i + (t * (t + 1) / 2);
          a[k] -= 1.0f;
        } else if (i > t) {
          degree++;
          final int k = t + (i * (i + 1) / 2);
          a[k] -= 1.0f;
        }
      }

      for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        final int t = e.target().index();
        if (i < t) {
          degree++;
          final int k = i + (t * (t + 1) / 2);
          a[k] -= 1.0f;
        } else if (i > t) {
          degree++;
          final int k = t + (i * (i + 1) / 2);
          a[k] -= 1.0f;
        }
      }

      // set diagonal
      final int k = i + (i * (i + 1) / 2);
      a[k] = degree;

      // n.degree() / 3 is integer division done before the addition. Degree 5 gives 2 and degree 2
      // gives 1, so b[i] is never below 1.
      b[i] = 1 + n.degree() / 3;
    }
  }

  // computes the two eigenvectors following the trivial one by power
  // iteration on the shifted, degree-normalized matrix;
  // a[] is symmetric and stored in half triangular storage form
  private double[][] computeEigenvectors(final float[] a, final float[] b) {
    final int nDim = b.length;

    // compute D^{1/2}: di2[i] = sqrt(b[i])
    final float[] di2 = new float[nDim];
    // Every b[i] is at least 1, so di2 is never zero and the divisions by it below are defined.
    for (int i = nDim - 1; i >= 0; i--)
      di2[i] = (float) Math.sqrt(b[i]);

    // transform a like A = D^{-1/2} L D^{-1/2} and
    // simultaneously (A - I * |a|)
    float safeMaxAbsoluteRowSum = 0.0f;
    final float[] mat = new float[a.length];
    {
      {
        int off = 0;
        for (int i = 0; i < nDim; i++) {
          for (int j = 0; j <= i; j++) {
            mat[off] = a[off] / (di2[i] * di2[j]);
            off++;
          }
        }
      }

      // The diagonal is degree / b and so never negative, which is why it is added without abs.
      // The largest row sum bounds every eigenvalue of the scaled matrix. Subtracting the matrix
      // from that bound makes all eigenvalues of mat nonnegative and reverses their order. Power
      // iteration then converges to the smallest eigenvalues of the scaled matrix.
      for (int i = 0; i < nDim; i++) {
        float rowAbsSum = 0.0f;
        final int off = i * (i + 1) / 2;
        for (int j = 0; j < i; j++)
          rowAbsSum += Math.abs(mat[off + j]);
        rowAbsSum += mat[i + off];
        for (int j = i + 1; j < nDim; j++)
          rowAbsSum += Math.abs(mat[i + (j * (j + 1) / 2)]);

        if (rowAbsSum > safeMaxAbsoluteRowSum)
          safeMaxAbsoluteRowSum = rowAbsSum;
      }

      // now we compute |a| - A =: |a| - (a/d)
      int off = 0;
      // Storage runs row by row: the i entries with j < i are off-diagonal and get negated, and
      // the next entry is the diagonal.
      for (int i = 0; i < nDim; i++) {
        for (int j = 0; j < i; j++) {
          mat[off] = -mat[off];
          off++;
        }
        mat[off] = safeMaxAbsoluteRowSum - mat[off];
        off++;
      }
    }

    // the trivial eigenvector D^{1/2} 1, normalized
    final double[] etf = new double[nDim];
    {
      // This vector is projected out of every iterate, so power iteration cannot settle on it.
      double λ = 0.0d;
      for (int i = nDim - 1; i >= 0; i--) {
        etf[i] = di2[i];
        λ += etf[i] * etf[i];
      }
      λ = 1.0d / Math.sqrt(λ);
      for (int i = nDim - 1; i >= 0; i--)
        etf[i] *= λ;
    }

    // find eigenvector with lowest nontrivial eigenvalue
    final double[] φ1 = new double[nDim];
    // init with random unit vector
    {
      double λ1Local = 0.0d;
      for (int i = nDim - 1; i >= 0; i--) {
        // The start vector is random, so repeated layouts of the same graph can differ.
        φ1[i] = di2[i] * Math.abs(Math.random());
        λ1Local += φ1[i] * φ1[i];
      }

      λ1Local = 1.0d / Math.sqrt(λ1Local);
      for (int i = nDim - 1; i >= 0; i--)
        φ1[i] *= λ1Local;
    }
    final double[] φ0 = new double[nDim];
    final double[] λ1 = new double[nDim];

    {
      double prec;
      int maxIter = 1000;

      // The loop stops when two successive unit iterates overlap to within 1e-7, or after at most
      // 1001 passes.
      do {
        // provide history
        System.arraycopy(φ1, 0, φ0, 0, nDim);

        // Gram-Schmidt
        double λ1Local = 0;
        for (int i = nDim - 1; i >= 0; i--)
          λ1Local += etf[i] * φ1[i];
        for (int i = nDim - 1; i >= 0; i--)
          φ1[i] -= etf[i] * λ1Local;

        // λ1 holds a snapshot because φ1 is overwritten row by row during the multiplication
        // below.
        System.arraycopy(φ1, 0, λ1, 0, nDim);

        // multiplication with the shifted matrix
        float mag = 0.0f;
        {
          int off = 0;
          for (int i = 0; i < nDim; i++) {
            // After this step off is i(i+1)/2, the start of row i: 0, 1, 3, 6 and so on.
            off += i;
            int idx = off;
            float sum = 0;

            for (int j = 0; j <= i; j++, idx++)
              sum += λ1[j] * mat[idx];

            // sum up row transposed
            idx += i;
            // After the first loop idx is off + i + 1, and adding i reaches entry (i, i + 1) at
            // off + 2i + 1. Each step then adds j + 1 to move to the next column. For i = 1 this
            // gives idx = 4, which is entry (1, 2).
            for (int j = i + 1; j < nDim; idx += j + 1, j++)
              sum += λ1[j] * mat[idx];

            φ1[i] = sum;
            mag += sum * sum;
          }
        }

        // normalized new φ1 and check accuracy
        λ1Local = 1.0d / Math.sqrt(mag);

        double ovl = 0.0d;
        for (int i = nDim - 1; i >= 0; i--) {
          φ1[i] *= λ1Local;
          ovl += φ1[i] * φ0[i];
        }

        // prec falls toward 0 as the new iterate lines up with the previous one.
        prec = 1.0d - ovl;

      } while ((prec > 1e-7) && (maxIter-- > 0));
    }

    // find eigenvector with second lowest nontrivial eigenvalue
    final double[] ww0 = new double[nDim];
    // init with random unit vector
    {
      double λ1Local = 0.0d;
      for (int i = nDim - 1; i >= 0; i--) {
        ww0[i] = di2[i] * Math.abs(Math.random());
        final double tmp = ww0[i];
        λ1Local += tmp * tmp;
      }

      λ1Local = 1.0d / Math.sqrt(λ1Local);
      for (int i = nDim - 1; i >= 0; i--)
        ww0[i] *= λ1Local;
    }
    {
      double prec;
      int maxIter = 1000;

      do {
        // provide history
        System.arraycopy(ww0, 0, φ0, 0, nDim);

        // Gram-Schmidt against the trivial eigenvector and φ1
        double ww1Local = 0;
        for (int i = nDim - 1; i >= 0; i--)
          ww1Local += etf[i] * ww0[i];
        double wwφ = 0;
        for (int i = nDim - 1; i >= 0; i--)
          wwφ += φ1[i] * ww0[i];
        // Removing the parts along the trivial vector and φ1 makes this iteration reach the next
        // eigenvector rather than φ1 again.
        for (int i = nDim - 1; i >= 0; i--)
          ww0[i] -= etf[i] * ww1Local + φ1[i] * wwφ;

        System.arraycopy(ww0, 0, λ1, 0, nDim);

        // multiplication with the shifted matrix
        float mag = 0.0f;
        {
          int off = 0;
          for (int i = 0; i < nDim; i++) {
            off += i;
            int idx = off;
            float sum = 0;

            for (int j = 0; j <= i; j++, idx++)
              sum += λ1[j] * mat[idx];

            // sum up row transposed
            idx += i;
            for (int j = i + 1; j < nDim; idx += j + 1, j++)
              sum += λ1[j] * mat[idx];

            ww0[i] = sum;
            mag += sum * sum;
          }
        }

        // normalized new ww0 and check accuracy
        ww1Local = 1.0d / Math.sqrt(mag);

        double wD = 0.0d;
        for (int i = nDim - 1; i >= 0; i--) {
          ww0[i] *= ww1Local;
          wD += ww0[i] * φ0[i];
        }

        prec = 1.0d - wD;
      } while ((prec > 1e-7) && (maxIter-- > 0));
    }

    // now both eigenvectors are present

    // revert transformation by multiplying with: D^{-1/2}
    for (int i = nDim - 1; i >= 0; i--) {
      φ1[i] /= di2[i];
      ww0[i] /= di2[i];
    }

    return new double[][] { φ1, ww0 };
  }

  @Override
  public void doLayoutCore(final LayoutGraph graph) {
    if (!initialize(graph))
      return;

    // half-triangular matrix representation of the Laplacian
    final float[] a = new float[nodeCount * (nodeCount + 1) / 2];
    // per-node weights derived from the degree
    final float[] b = new float[nodeCount];
    // a holds n(n+1)/2 entries, for example 10 for 4 nodes.
    accumulateLaplacian(a, b);

    final double[][] W = computeEigenvectors(a, b);

    // the x eigenbasis
    final double[] X = W[0];
    // the y eigenbasis
    final double[] Y = W[1];

    // reset edges
    EdgeRouteUtils.resetEdges(graph);

    // now X and Y store the coords of the graph
    // first: get average edge length
    double d0 = 600.0d;
    {
      double d = 0.0d;
      for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final Edge edge = ec.edge();
        final int s = edge.source().index();
        final int t = edge.target().index();

        final double tmp = (X[s] - X[t]);
        final double tmp1 = (Y[s] - Y[t]);
        d += Math.sqrt(tmp * tmp + tmp1 * tmp1);
      }

      // With no edges the average stays at 600, so the scale becomes edgeLength / 600, about 0.133
      // for 80. An average of 0.02 with edgeLength 80 gives a scale of 4000. A zero average keeps
      // the scale at 1.
      if (graph.edgeCount() > 0)
        d0 = d / graph.edgeCount();
    }

    // scaling
    if (d0 > 0.0d)
      d0 = edgeLength / d0;
    else
      d0 = 1.0d;

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final int i0 = nc.node().index();

      // calc coords
      final double xx = X[i0] * d0;
      final double yy = Y[i0] * d0;

      graph.setCenterCoords(nc.node(), xx, yy);
    }
    // Drops the graph reference so none is held between runs.
    reset();
  }

  private boolean initialize(final LayoutGraph graph) {
    // A null or empty graph leaves the layout untouched.
    if ((graph == null) || (graph.nodeCount() < 1))
      return false;
    else
      this.graph = graph;
    // Arrays are sized by the index range rather than the node count, so every node.index() is a
    // valid position.
    this.nodeCount = graph.maxNodeIndex();
    return true;
  }

  private void reset() {
    this.graph = null;
    this.nodeCount = 0;
  }
}
