package layout.orthogonal;

import java.util.Comparator;

import app.geometry.Point2;
import app.layout.LayoutGraph;
import y.graph.Config;
import y.graph.Edge;
import y.graph.Node;

/**
 * Comparator to sort two edges ei and ej by their orientation
 * (vertical versus horizontal) to each other at common source
 * or target.
 */
 
class EdgeOrientationComparator implements Comparator {

    private final static double EPSILON = 0.0000001d;

    LayoutGraph graph;

    Node node;

    /**
     * Creates a new comparator.
     */
    public EdgeOrientationComparator(LayoutGraph graph, Node node) {
        this.graph = graph;
        this.node = node;
    }

    /**
     * Implements Comparator.compare(Object, Object).
     */
    public int compare(Object o1, Object o2) {
        boolean doit = OrthogonalEdgeRouter.alternate;

        Edge ei = (Edge) o1;
        Edge ej = (Edge) o2;

        boolean start_i = node == ei.getSource() ? true : false;
        boolean start_j = node == ej.getSource() ? true : false;

        // decide if ei first segment is vertical (true) or horizontal
        Config ci = graph.getEdgePoints(ei);
        int bi = ci.size();
        boolean oi2P = bi == 2 ? true : false;
        int idx_i = start_i ? 0 : bi - 1;
        Point2 ip0 = (Point2) ci.get(idx_i);
        Point2 ip1 = (Point2) ci.get(idx_i += start_i ? 1 : -1);
        // True when the first segment spans more in y than in x; equal spans give false.
        boolean vi = isHorizontal(ip0, ip1);
        boolean mi = false;
        if (!oi2P) {
            Point2 ip2 = (Point2) ci.get(idx_i + (start_i ? 1 : -1)); 
            mi = isMonotone(ip0, ip1, ip2);
        }
        
        // decide if ej first segment is vertical (true) or horizontal
        Config cj = graph.getEdgePoints(ej);
        int bj = cj.size();
        boolean oj2P = bj == 2 ? true : false;
        int idx_j = start_j ? 0 : bj - 1;
        Point2 jp0 = (Point2) cj.get(idx_j);
        Point2 jp1 = (Point2) cj.get(idx_j += start_j ? 1 : -1);
        boolean vj = isHorizontal(jp0, jp1);
        boolean mj = false;
        if (!oj2P) {
            Point2 jp2 = (Point2) cj.get(idx_j + (start_j ? 1 : -1)); 
            mj = isMonotone(jp0, jp1, jp2);
        }
        
        // Two straight edges of different orientation compare equal. Same orientation sorts by x
        // when vertical and by y otherwise; vertical starts at x=5 and x=8 give -1.
        if (oi2P && oj2P) {
            // only two edge-points each
            if (vi != vj) {
                return 0; // equal
            }
            double xi = vi ? ip0.x : ip0.y;
            double xj = vj ? jp0.x : jp0.y;
            return xi < xj ? -1 : ( xi > xj ? 1 : 0 );
        }
        else if (oi2P) {
            // ei has two edge-points, ej at least three
            return !mj ? -1 : 1;
        }
        else if (oj2P) {
            // ej has two edge-points, ei at least three
            return !mi ? 1 : -1;
        }
        
        if (mi && !mj) {
          return -1;
        } else if (!mi && mj) {
          return 1;
        }

        //compare distances of the second edge-points to the node
        double li = distanceToNode(ip1, vi);
        double lj = distanceToNode(jp1, vj);
        if (mi) {
            return li < lj ? -1 : (li > lj ? 1 : 0);
        }
        else {
            if (lj < li) {
                return -1;
            }
            if (lj > li) {
                return 1;
            }
            // On a full tie this flips the static OrthogonalEdgeRouter.alternate, which DistanceComparator
            // and AugmentationSetup also read.
            if (Config.swapOnTie) {
                OrthogonalEdgeRouter.alternate = !doit;
            }
            return 0;
        }
    }

    private final double distanceToNode(Point2 p, boolean horizontal) {
        if (horizontal) {
          return Math.abs(p.y - graph.getY(node));
        }
        else return Math.abs(p.x - graph.getX(node));
    }
    
    /**
     * Tests whether p2 does not pass p1 along x when the first segment spans more in y, and along
     * y otherwise; equal spans use y.
     */
    private final boolean isMonotone(Point2 p0, Point2 p1, Point2 p2) {
      if (Math.abs(p0.x - p1.x) < Math.abs(p0.y - p1.y)) {
          return (p2.x <= p1.x) ? true : false;
      } else {
          return (p2.y <= p1.y) ? true : false;
      }
    }

    private final boolean isHorizontal(Point2 p1, Point2 p2) {
        double dx = Math.abs(p1.x - p2.x);
        double dy = Math.abs(p1.y - p2.y);
        return dx < dy ? true : false;
    }

}
