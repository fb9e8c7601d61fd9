package geometry.sweep;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import geom.exact.ExactPredicates;
import geom.exact.HomogeneousPoint;
import y.graph.Graph;
import y.graph.NodeCursor;
import y.graph.NodeMap;

class SegmentSweepTest {

    private static final ExactPredicates P = ExactPredicates.getInstance();

    private static List segments(double... c) {
        List l = new ArrayList();
        for (int i = 0; i < c.length; i += 4) {
            l.add(P.createSegment(P.fromDoubles(c[i], c[i + 1]), P.fromDoubles(c[i + 2], c[i + 3])));
        }
        return l;
    }

    /** Builds the structure graph; returns its event points, and its edge count in count[0]. */
    private static Set sweep(List segs, int[] count) {
        Graph g = new Graph();
        NodeMap points = g.createNodeMap();
        new SegmentSweep().layoutWithStructure(P, segs, g, points, g.createEdgeMap());
        Set s = new HashSet();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            s.add(P.toDoublePoint((HomogeneousPoint) points.get(nc.node())));
        }
        count[0] = g.edgeCount();
        return s;
    }

    @Test
    void intersectionsSplitTheSegments() {
        int[] edges = new int[1];
        // an X and a vertical through its crossing: one shared crossing point, six pieces
        Set pts = sweep(segments(0, 0, 4, 4, 0, 4, 4, 0, 2, 0, 2, 4), edges);
        assertEquals(7, pts.size());
        assertEquals(true, pts.contains(new Point2(2, 2)));
        assertEquals(6, edges[0]);

        // degenerate: two collinear segments that touch, and a T-junction
        assertEquals(3, sweep(segments(0, 0, 2, 0, 2, 0, 4, 0), edges).size());
        assertEquals(2, edges[0]);
        assertEquals(4, sweep(segments(0, 0, 4, 0, 2, 0, 2, 2), edges).size());
        assertEquals(3, edges[0]);

        // the pair mode reports the crossing pair in both orders, and nothing for parallel segments
        final int[] pairs = new int[1];
        List crossing = segments(0, 0, 4, 4, 0, 4, 4, 0);
        SegmentSweep sweep = new SegmentSweep();
        SegmentSweep.PairListener l = new SegmentSweep.PairListener() {
            public void onPair(Object a, Object b) {
                if (a != b) {
                    pairs[0]++;
                }
            }
        };
        sweep.setup(P, crossing, l);
        sweep.sweepSegments(P, crossing);
        assertEquals(2, pairs[0]);
        pairs[0] = 0;
        List parallel = segments(0, 0, 4, 0, 1, 1, 3, 1);
        sweep.setup(P, parallel, l);
        sweep.sweepSegments(P, parallel);
        assertEquals(0, pairs[0]);
    }
}
