/*
 * Orders edges for routing by combining the straight-line distance between each edge's end node
 * centers with a rank derived from the port constraints at both ends. The constructor walks the
 * graph's edges, computes a constraint rank for each from the context's edge info, and stores it
 * in an edge set, so comparisons only read it. Distance bands and raw distances are recomputed
 * from the current node centers on every comparison.
 */
package y.layout.router.polyline;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.geometry.Point2;
import app.layout.LayoutGraph;
import app.layout.PortConstraint2;
import y.util.Maps;

class CandidateComparator implements Comparator {
  /**
   * Per-edge constraint rank: the sum of listRank for the source and target constraint lists, so
   * it lies in 0..6.
   */
  private final y.graph.EdgeSet ranks;
  private final LayoutGraph graph;
  private static final int SHORT_DISTANCE = 100;
  private static final int LONG_DISTANCE = 1000;


  /**
   * Fills ranks from each edge's source and target constraint lists, read through the context's
   * edge info; returns once the cursor runs out.
   */
  public CandidateComparator( LayoutGraph graph, LayoutContext context ) {
    boolean abort = RouterBase.abortRequested;
    this.graph = graph;
    this.ranks = Maps.createEdgeSet();
    y.graph.EdgeCursor cursor = graph.edges();

    int rank;
    do {
      if (!cursor.isValid()) {
        return;
      }

      y.graph.Edge edge = cursor.edge();
      EdgeIndex info = context.getEdgeInfo(edge);
      List sourceConstraints = info.getPortConstraints(true);
      List targetConstraints = info.getPortConstraints(false);
      // Example: a source list of only strong constraints (3) and no target constraints (0) give
      // rank 3.
      rank = this.listRank(sourceConstraints) + this.listRank(targetConstraints);
      this.ranks.setInt(edge, rank);
      cursor.next();
    } while (!abort);

  }

  /**
   * Maps a distance to a band where closer is higher: below 100 gives 3, below 1000 gives 2,
   * anything else 1; e.g. 450 lands in band 2.
   */
  private int distanceRank( double distance ) {
    if (distance < 100.0D) {
      return 3;
    } else {
      return distance < 1000.0D ? 2 : 1;
    }
  }

  /**
   * Scores one end's constraint list: null or empty gives 0, and any constraint whose directions
   * equal 255 gives 0 at once. Otherwise the result is 1 if at least one constraint is weak and 3
   * if all are strong.
   */
  private int listRank( List constraints ) {
    boolean abort = RouterBase.abortRequested;
    if (constraints != null && !constraints.isEmpty()) {
      boolean hasWeak = false;
      Iterator iterator = constraints.iterator();

      PortConstraint2 constraint;
      while (iterator.hasNext()) {
        constraint = (PortConstraint2) iterator.next();
        if (constraint.getDirections() == 255) {
          return 0;
        }

        if (!constraint.isStrong()) {
          hasWeak = true;
          if (abort) {
            return 3;
          }

          if (abort) {
            break;
          }
        }
      }

      if (hasWeak) {
        return 1;
      } else {
        return 3;
      }
    } else {
      return 0;
    }
  }

  // Closer edges first, then higher constraint rank, then shorter distance.
  public int compare( Object first, Object second ) {
    y.graph.Edge edge1 = (y.graph.Edge) first;
    y.graph.Edge edge2 = (y.graph.Edge) second;
    double distance1 = Point2.distance(this.graph.getCenter(edge1.source()), this.graph.getCenter(edge1.target()));
    double distance2 = Point2.distance(this.graph.getCenter(edge2.source()), this.graph.getCenter(edge2.target()));
    int distanceRank1 = this.distanceRank(distance1);
    int distanceRank2 = this.distanceRank(distance2);
    // A lower band means a longer edge, so returning 1 places the first edge after the second;
    // e.g. distances 50 and 500 give bands 3 and 2, and compare returns -1.
    if (distanceRank1 < distanceRank2) {
      return 1;
    } else if (distanceRank2 < distanceRank1) {
      return -1;
    } else {
      int rank1 = this.ranks.getInt(edge1);
      int rank2 = this.ranks.getInt(edge2);
      if (rank1 < rank2) {
        return 1;
      } else if (rank2 < rank1) {
        return -1;
      } else if (distance1 < distance2) {
        return -1;
      } else if (distance2 < distance1) {
        return 1;
      } else {
        return 0;
      }
    }
  }
}
