package app.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Graph;
import y.graph.NodeMap;

class TriangulatorTest {

    private static Graph graph(NodeMap[] coords, double... xy) {
        Graph g = new Graph();
        coords[0] = g.createNodeMap();
        for (int i = 0; i < xy.length; i += 2) {
            coords[0].set(g.createNode(), new Point2(xy[i], xy[i + 1]));
        }
        return g;
    }

    /** The edge after e in its face: the out-edge following the mate of e around its source. */
    private static Edge next(Edge e, EdgeSet mates) {
        Edge m = (Edge) mates.get(e);
        return m.nextOutEdge() != null ? m.nextOutEdge() : m.source().firstOutEdge();
    }

    @Test
    void delaunayTriangulation() {
        // the sweep first joins (1,-5) and (1,5); the empty-circle rule needs (0,0)-(2,0) instead
        NodeMap[] c = new NodeMap[1];
        Graph g = graph(c, 1, 5, 0, 0, 2, 0, 1, -5, 6, 5);
        EdgeSet mates = g.createEdgeMap();
        Triangulator.triangulateAll(g, c[0], mates);
        // 5 points, 4 of them on the hull: 3 * 5 - 3 - 4 = 8 edges, each stored in both directions
        assertEquals(16, g.edgeCount());
        boolean shortDiagonal = false;
        int triangles = 0;
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge(), f = next(e, mates), h = next(f, mates);
            shortDiagonal |= c[0].get(e.source()).equals(new Point2(0, 0)) && c[0].get(e.target()).equals(new Point2(2, 0));
            Point2 a = (Point2) c[0].get(e.source()), b = (Point2) c[0].get(f.source()), d = (Point2) c[0].get(h.source());
            if (next(h, mates) != e || GeometryUtils.orientation(a, b, d) <= 0) {
                continue;
            }
            triangles++;
            for (EdgeCursor vc = g.edges(); vc.ok(); vc.next()) {
                Point2 q = (Point2) c[0].get(vc.edge().source());
                assertTrue(GeometryUtils.inCircleSide(a, b, d, q) <= 0, "point inside a circumcircle");
            }
        }
        assertEquals(3 * 4, triangles); // 4 triangles, each found from its 3 edges
        assertTrue(shortDiagonal);

        // degenerate: collinear points give a path, coinciding points give nothing
        g = graph(c, 3, 0, 0, 0, 2, 0, 1, 0);
        Triangulator.triangulateAll(g, c[0], null);
        assertEquals(6, g.edgeCount());
        g = graph(c, 1, 1, 1, 1);
        assertEquals(null, Triangulator.triangulateAll(g, c[0], null));
        // a point given twice after the first is skipped: the other three make one triangle
        g = graph(c, 0, 0, 1, 2, 1, 2, 2, 0);
        Triangulator.triangulateAll(g, c[0], null);
        assertEquals(6, g.edgeCount());
    }
}
