/*
 * Checks that GeometryUtil lays out a graph with one node at the origin, the other nodes on
 * circles of growing radius, no overlaps and edges leaving their source. It also checks the shape
 * each bend router gives one route between an inner and an outer site.
 */
package app.bend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import app.geometry.Point2;
import app.layout.GraphMappings;
import app.layout.LayoutChecks;
import graph.algorithms.PathCollector;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeList;
import y.graph.NodeMap;

class GeometryUtilTest {

    /** A graph from a parent array (-1 for none) plus extra edges as pairs. */
    private static GraphMappings graph(int[] parents, int[] extra) {
        GraphMappings graph = new GraphMappings();
        Node[] nodes = new Node[parents.length];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.createNode();
            // Widths cycle through 30, 40 and 50 by index mod 3, so nodes differ in size for the
            // overlap check.
            graph.setSize(nodes[i], 30 + 10 * (i % 3), 20);
        }
        // Each node whose parent entry is 0 or more gets an edge from that parent, so node 0 is
        // the root of a tree.
        for (int i = 0; i < nodes.length; i++)
            if (parents[i] >= 0)
                graph.createEdge(nodes[parents[i]], nodes[i]);
        // Extra edges are read as (source, target) pairs; the third graph adds 4 to 5, 7 to 2, the
        // self-loop 6 to 6 and 8 to 1.
        for (int i = 0; i < extra.length; i += 2)
            graph.createEdge(nodes[extra[i]], nodes[extra[i + 1]]);
        return graph;
    }

    @Test
    void layersSitOnCirclesAroundTheCentreNode() {
        GraphMappings[] graphs = {
            graph(new int[] {-1, 0, 0, 0, 1, 1, 3, 4, 4}, new int[0]),
            graph(new int[] {-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 5, 5, 5}, new int[0]),
            graph(new int[] {-1, 0, 0, 0, 1, 1, 3, 4, 4}, new int[] {4, 5, 7, 2, 6, 6, 8, 1})};
        for (int g = 0; g < graphs.length; g++) {
            GraphMappings graph = graphs[g];
            new GeometryUtil().doLayout(graph);
            Node centre = null;
            // The centre is found by distance below 1e-6 from the origin, and exactly one node may
            // qualify.
            for (Node v : graph.getNodeArray())
                if (Math.hypot(graph.getCenterX(v), graph.getCenterY(v)) < 1e-6) {
                    assertTrue(centre == null, "graph " + g + ": one node at the centre");
                    centre = v;
                }
            assertTrue(centre != null, "graph " + g + ": a node at the centre");
            NodeMap distance = graph.createNodeMap();
            NodeList[] rings = PathCollector.collectPaths(graph, new NodeList(centre), distance);
            // Starting at 0 means even the first ring must have a positive radius.
            double previous = 0;
            // Entry r of rings counts as one circle: it must lie outside entry r-1, and all its
            // nodes must share one radius within 1e-6.
            for (int r = 1; r < rings.length; r++) {
                double radius = radius(graph, rings[r].firstNode());
                assertTrue(radius > previous, "graph " + g + ": ring " + r + " lies outside ring " + (r - 1));
                for (Object v : rings[r])
                    assertEquals(radius, radius(graph, (Node) v), 1e-6, "graph " + g + ": ring " + r);
                previous = radius;
            }
            assertEquals(0, LayoutChecks.overlaps(graph), "graph " + g + ": overlaps");
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                // Self-loops are skipped, which covers the 6 to 6 edge of the third graph.
                if (e.isSelfLoop())
                    continue;
                List path = graph.getPath(e);
                // the path runs from the source to the target, near both ends
                Point2 first = (Point2) path.get(1 < path.size() - 1 ? 1 : 0);
                // With more than two points this takes the last bend, otherwise the last point.
                Point2 last = (Point2) path.get(path.size() > 2 ? path.size() - 2 : path.size() - 1);
                // Only one end needs to pass: the first bend no farther from the source than from
                // the target, or the last bend likewise nearer the target, within 1e-6.
                assertTrue(dist(first, graph.getCenter(e.source())) <= dist(first, graph.getCenter(e.target())) + 1e-6
                        || dist(last, graph.getCenter(e.target())) <= dist(last, graph.getCenter(e.source())) + 1e-6,
                        "graph " + g + ": edge " + e.index() + " runs from its source to its target");
            }
        }
    }

    @Test
    void eachBendRouterDrawsItsKindOfEdge() {
        // Sites sit at 0, 100 and 200 by index, so a waypoint index picks a radius: inner is on
        // 100, outer on 200 at angle pi/2.
        BendSite[] sites = new BendSite[3];
        for (int i = 0; i < sites.length; i++) {
            sites[i] = new BendSite(i);
            sites[i].setPosition(100 * i);
        }
        Waypoint inner = new Waypoint();
        inner.index = 1;
        Waypoint outer = new Waypoint();
        outer.index = 2;
        outer.position = Math.PI / 2;
        List route = java.util.Arrays.asList(new Waypoint[] {inner, outer});

        // straight: no bends
        assertEquals(0, new SimpleBendRouter().route(route, sites).size());
        // orthogonal: out along the ray of the inner point, then across to the outer point
        List bends = new OrthogonalBendRouter().route(route, sites);
        assertEquals(1, bends.size());
        // The single orthogonal bend must be at (0, 200), on the circle of the outer site.
        assertEquals(0, ((Point2) bends.get(0)).getX(), 1e-6);
        assertEquals(200, ((Point2) bends.get(0)).getY(), 1e-6);
        // arc: the same corner, then along the outer circle
        bends = new ArcBendRouter().route(route, sites);
        assertTrue(bends.size() > 2);
        // Every arc bend must lie on the outer circle, radius 200.
        for (Object p : bends)
            assertEquals(200, Math.hypot(((Point2) p).getX(), ((Point2) p).getY()), 1e-6);
        // sector: a spiral, radius and angle change together
        bends = new SectorBendRouter().route(route, sites);
        assertTrue(bends.size() > 1);
        // Starting at 100 makes the first sector bend lie outside the inner circle; each later
        // bend must lie farther out, below 200 and with positive x and y.
        double previous = 100;
        for (Object p : bends) {
            double r = Math.hypot(((Point2) p).getX(), ((Point2) p).getY());
            assertTrue(r > previous && r < 200 && ((Point2) p).getX() > 0 && ((Point2) p).getY() > 0);
            previous = r;
        }
    }

    private static double radius(GraphMappings graph, Node v) {
        return Math.hypot(graph.getCenterX(v), graph.getCenterY(v));
    }

    private static double dist(Point2 a, Point2 b) {
        return Point2.distance(a, b);
    }
}
