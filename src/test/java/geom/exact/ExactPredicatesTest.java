package geom.exact;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;

class ExactPredicatesTest {

    private static final ExactPredicates P = ExactPredicates.getInstance();

    private static HomogeneousPoint pt(double x, double y) {
        return P.fromDoubles(x, y);
    }

    @Test
    void orientationAndSegments() {
        assertEquals(1, P.orientation(pt(0, 0), pt(1, 0), pt(0, 1)));
        assertEquals(-1, P.orientation(pt(0, 0), pt(0, 1), pt(1, 0)));
        // collinear with decimal coordinates, which doubles cannot hold exactly
        assertEquals(0, P.orientation(pt(0.1, 0.1), pt(0.2, 0.2), pt(0.3, 0.3)));
        // large coordinates, a hundredth off the line
        assertEquals(1, P.orientation(pt(1e7, 1e7), pt(2e7 + 0.01, 2e7), pt(3e7, 3e7)));

        Segment a = P.createSegment(pt(0, 0), pt(4, 4));
        Segment b = P.createSegment(pt(0, 4), pt(4, 0));
        assertEquals(new Point2(2, 2), P.toDoublePoint(a.intersection(b)));
        assertEquals(true, a.containsPoint(pt(1, 1)));
        assertEquals(false, a.containsPoint(pt(5, 5)));
    }

    @Test
    void polygonRegionClassifiesPoints() {
        // a U shape: the notch between the arms is outside
        HomogeneousPoint[] u = {pt(0, 0), pt(6, 0), pt(6, 6), pt(4, 6), pt(4, 2), pt(2, 2), pt(2, 6), pt(0, 6)};
        PolygonRegion r = new PolygonRegion(u, false, P);
        assertEquals(1, r.classify(pt(1, 4)));
        assertEquals(1, r.classify(pt(3, 1)));
        assertEquals(2, r.classify(pt(3, 4)));
        assertEquals(2, r.classify(pt(7, 1)));
        // on the boundary: an edge point above the lowest vertex of that side, and a corner
        assertEquals(0, r.classify(pt(6, 3)));
        assertEquals(0, r.classify(pt(0, 0)));
        assertEquals(true, P.containsPoint(u, pt(5, 5)));
        assertEquals(false, P.containsPoint(u, pt(6, 3)));

        HomogeneousPoint[] cuts = r.intersect(P.createSegment(pt(-1, 1), pt(7, 1)));
        assertEquals(2, cuts.length);
    }
}
