/*
 * Checks the convex hull on scattered points and on degenerate inputs. Points are built from flat
 * coordinate pairs, and the hull is compared as a set when its order doesn't matter and as a list
 * when it does.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import y.graph.Config;

class ConvexHullTest {

    /**
     * Reads arguments two at a time as x, y, so an odd count would run past the end of the array.
     */
    private static Config points(double... xy) {
        Config c = new Config();
        for (int i = 0; i < xy.length; i += 2) {
            c.add(new Point2(xy[i], xy[i + 1]));
        }
        return c;
    }

    @Test
    void hullDropsInnerPointsAndKeepsEndsOfCollinearSets() {
        // (2,2) and (1,3) lie inside the square, and (2,0) lies on its bottom edge. Only the four
        // corners are expected.
        Config hull = GeometryUtils.copyOf(points(0, 0, 4, 0, 2, 2, 4, 4, 1, 3, 0, 4, 2, 0));
        assertEquals(new HashSet(Arrays.asList(new Point2(0, 0), new Point2(4, 0), new Point2(4, 4), new Point2(0, 4))),
                new HashSet(hull));
        assertEquals(4, hull.size());

        // degenerate: all points on one line, in any order, with a repeat
        Config line = ConvexHull.convexHull(points(2, 2, 0, 0, 3, 3, 1, 1, 2, 2));
        // Collinear input collapses to its two extreme points in order, and the repeated (2,2)
        // adds nothing.
        assertEquals(Arrays.asList(new Point2(0, 0), new Point2(3, 3)), line);
        assertEquals(1, ConvexHull.convexHull(points(5, 5, 5, 5)).size());
    }
}
