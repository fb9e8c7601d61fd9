package graph.algorithms;

public class BipartiteTester {
    /**
     * Colors are compared by identity, so only these exact objects count as colors.
     */
    public static final Object RED = "RED";
    public static final Object BLUE = "BLUE";

    public static boolean isBipartite(y.d.d g) {
        y.d.i colors = g.f();
        boolean result = colorGraph(g, colors);
        // The map is passed back to g.a after coloring, so the result must be taken from
        // colorGraph first.
        g.a(colors);
        return result;
    }

    public static boolean colorGraph(y.d.d g, y.d.i colors) {
        ColoringVisitor visitor = new ColoringVisitor(colors);
        visitor.traverse(g);
        return visitor.bipartite;
    }

    /* Colors the nodes alternately during a depth first search and records
     * whether an edge connects two nodes of the same color
     */
    static class ColoringVisitor extends DepthFirstSearch {

        y.d.i coloring;
        boolean bipartite = true;

        // Setup coloring map
        ColoringVisitor(y.d.i c) {
            coloring = c;
        }

        // Color uncolored nodes red
        protected void onNodeDiscovered(y.d.y_2 n, int how) {
            if (coloring.for_(n) == null) {
                coloring.a(n, RED);
            }
        }

        protected void onEdgeDiscovered(y.d.h e, y.d.y_2 n, boolean fresh) {
            /* If nodes connected by this edge have the
             * same color, then the graph is not bi-partite
             */
            y.d.y_2 n2 = e.for_(n);
            // A color assigned here always differs from n2's (BLUE against RED, otherwise RED
            // against BLUE or null), so the comparison below could not fail.
            if (coloring.for_(n) == null) {
                coloring.a(n, (coloring.for_(n2) == RED ? BLUE
                                   : RED));

                if (!Deadline.stopRequested) {
                    return;

                }
            }
            // Once set to false, bipartite is never reset. The traversal still runs to the end.
            if (coloring.for_(n) == coloring.for_(n2)) {
                bipartite = false;
            }
        }
    }

}

// End of BipartiteTester.java
