package layout.orthogonal;

import app.geometry.Point2;
import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeCursor;

/**
 * The two graphs of the orthogonal layout tests and the check of an orthogonal drawing.
 */
public class OrthogonalChecks {

    /** Ten nodes of different sizes; planar, with a self-loop. */
    public static final int[][] PLANAR = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 4}, {4, 5}, {5, 6}, {6, 1}, {2, 7},
            {7, 8}, {8, 9}, {9, 3}, {0, 2}, {5, 5}};
    /** Ten nodes holding K3,3 (nodes 0 to 5), with a parallel edge. */
    public static final int[][] NON_PLANAR = {{0, 3}, {0, 4}, {0, 5}, {1, 3}, {1, 4}, {1, 5}, {2, 3}, {2, 4}, {2, 5},
            {5, 6}, {6, 7}, {7, 8}, {8, 9}, {9, 0}, {6, 8}, {0, 4}};

    public static GraphMappings graph(int[][] edges) {
        GraphMappings graph = new GraphMappings();
        Node[] v = new Node[10];
        for (int i = 0; i < v.length; i++) {
            v[i] = graph.createNode();
            graph.setSize(v[i], 30 + 10 * (i % 3), 20 + 10 * (i % 2));
        }
        for (int i = 0; i < edges.length; i++) {
            graph.createEdge(v[edges[i][0]], v[edges[i][1]]);
        }
        return graph;
    }

    /** Edges of a square with a diagonal, a roof and a pendant edge: each of its three triangles needs a bend. */
    public static final int[][] TRIANGLES = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {0, 4}, {4, 1}, {1, 5}, {0, 2}};

    /** The graph of {@link #TRIANGLES} with its six nodes placed as a planar drawing. */
    public static GraphMappings placedTriangles() {
        double[][] pos = {{0, 0}, {100, 0}, {100, 100}, {0, 100}, {50, -60}, {200, 50}};
        GraphMappings graph = new GraphMappings();
        Node[] v = new Node[pos.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = graph.createNode();
            graph.setSize(v[i], 30, 30);
            graph.setCenterCoords(v[i], pos[i][0], pos[i][1]);
        }
        for (int i = 0; i < TRIANGLES.length; i++) {
            graph.createEdge(v[TRIANGLES[i][0]], v[TRIANGLES[i][1]]);
        }
        return graph;
    }

    /**
     * The graph of the library's example: five nodes of different sizes, a cycle, a chord, a
     * parallel edge and a self-loop; planar.
     */
    public static GraphMappings example() {
        double[][] sizes = {{30, 30}, {60, 20}, {40, 40}, {20, 50}, {50, 30}};
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 0}, {0, 2}, {0, 2}, {3, 3}};
        GraphMappings graph = new GraphMappings();
        Node[] v = new Node[sizes.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = graph.createNode();
            graph.setSize(v[i], sizes[i][0], sizes[i][1]);
        }
        for (int i = 0; i < edges.length; i++) {
            graph.createEdge(v[edges[i][0]], v[edges[i][1]]);
        }
        return graph;
    }

    /** The number of points where a segment of one edge crosses a segment of another. */
    public static int crossings(LayoutGraph graph) {
        Edge[] edges = graph.getEdgeArray();
        int count = 0;
        for (int i = 0; i < edges.length; i++) {
            for (int j = i + 1; j < edges.length; j++) {
                Point2[] p = graph.getEdgePath(edges[i]).toArray(), q = graph.getEdgePath(edges[j]).toArray();
                for (int a = 0; a + 1 < p.length; a++) {
                    for (int b = 0; b + 1 < q.length; b++) {
                        if (side(p[a], p[a + 1], q[b]) * side(p[a], p[a + 1], q[b + 1]) < 0
                                && side(q[b], q[b + 1], p[a]) * side(q[b], q[b + 1], p[a + 1]) < 0) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    private static double side(Point2 a, Point2 b, Point2 c) {
        return Math.signum((b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX()));
    }

    /**
     * Returns null if every edge segment is horizontal or vertical, no two nodes overlap and no
     * segment runs through the inside of a node; else what is wrong.
     */
    public static String fault(LayoutGraph graph) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            for (NodeCursor mc = graph.nodes(); mc.ok(); mc.next()) {
                Node u = nc.node(), w = mc.node();
                if (u.index() < w.index() && app.geometry.Rectangle2.intersects(graph.getBounds(u), graph.getBounds(w))) {
                    return "nodes " + u.index() + " and " + w.index() + " overlap";
                }
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Point2[] p = graph.getEdgePath(e).toArray();
            for (int i = 0; i + 1 < p.length; i++) {
                double x1 = p[i].getX(), y1 = p[i].getY(), x2 = p[i + 1].getX(), y2 = p[i + 1].getY();
                if (Math.abs(x1 - x2) > 1e-6 && Math.abs(y1 - y2) > 1e-6) {
                    return "edge " + e.index() + " has a slanted segment";
                }
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    Node u = nc.node();
                    double l = graph.getX(u) + 1e-6, t = graph.getY(u) + 1e-6;
                    double r = graph.getX(u) + graph.getWidth(u) - 1e-6, b = graph.getY(u) + graph.getHeight(u) - 1e-6;
                    if (Math.max(x1, x2) > l && Math.min(x1, x2) < r && Math.max(y1, y2) > t && Math.min(y1, y2) < b) {
                        return "edge " + e.index() + " runs through node " + u.index();
                    }
                }
            }
        }
        return null;
    }
}
