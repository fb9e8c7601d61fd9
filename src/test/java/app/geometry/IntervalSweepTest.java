/*
 * Tests the sweep that reports every pair of boxes sharing area or a boundary, and the interval
 * tree that stores segments over fixed breakpoints and answers overlap queries. Both report
 * results through a PairAction callback.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import y.graph.Config;

class IntervalSweepTest {

    @Test
    void sweepReportsOverlappingAndTouchingBoxes() {
        // Box 0 meets box 2 along x=2, box 1 meets box 2 along y=1 and box 4 along y=3, and box 3
        // is far off.
        final List boxes = Arrays.asList(new Rectangle2(0, 0, 2, 2), new Rectangle2(1, 1, 2, 2),
                new Rectangle2(2, 0, 1, 1), new Rectangle2(5, 5, 1, 1), new Rectangle2(0, 3, 10, 1));
        final Set pairs = new HashSet();
        IntervalSweep.sweepIntervals(new Config(boxes), new IntervalSweep.PairAction() {
            public void accept(Object o1, Object o2) {
                int a = boxes.indexOf(o1), b = boxes.indexOf(o2);
                // Ordering the indexes makes each unordered pair count once, whichever argument
                // order the sweep uses.
                pairs.add(Math.min(a, b) + "-" + Math.max(a, b));
            }
        });
        // 0-1 overlap; 0-2, 1-2 and 1-4 only touch; 3 is apart
        assertEquals(new HashSet(Arrays.asList("0-1", "0-2", "1-2", "1-4")), pairs);
    }

    @Test
    void intervalTreeQueriesAndRemoves() {
        // The breakpoints cover every endpoint used in the inserts and queries below.
        IntervalTree tree = new IntervalTree(new double[] {0, 1, 2, 3, 4, 5, 6});
        IntervalSweep.Segment a = new IntervalSweep.Segment(0, 2, "a");
        IntervalSweep.Segment b = new IntervalSweep.Segment(3, 5, "b");
        tree.insert(a);
        tree.insert(b);
        final List hits = new ArrayList();
        IntervalSweep.PairAction collect = new IntervalSweep.PairAction() {
            public void accept(Object o1, Object o2) {
                // Keeps only the second argument, whose payload label the assertions compare.
                hits.add(o2);
            }
        };
        // [2,3] touches a at 2 and b at 3, so endpoints are inclusive.
        tree.query(new IntervalSweep.Segment(2, 3, "q"), collect);
        assertEquals(new HashSet(Arrays.asList("a", "b")), new HashSet(hits));
        hits.clear();
        // b ends at 5, before 5.5, so nothing overlaps.
        tree.query(new IntervalSweep.Segment(5.5, 6, "q"), collect);
        assertEquals(0, hits.size());
        tree.remove(a);
        tree.query(new IntervalSweep.Segment(2, 3, "q"), collect);
        // hits was already empty after the miss above, so only b remains once a is removed.
        assertEquals(Arrays.asList("b"), hits);
    }
}
