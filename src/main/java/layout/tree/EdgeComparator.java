/*
 * Orders edges by the center y of their target nodes, with larger y first, for use as a sort
 * comparator.
 */
package layout.tree;

import java.util.Comparator;

import app.cursor.ArraySorter2;
import app.layout.LayoutGraph;
import y.graph.Edge;
import y.graph.Node;

class EdgeComparator implements Comparator, ArraySorter2.OrderedComparator {
    public int compare(Object o1, Object o2) {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        Node n1 = e1.target();
        Node n2 = e2.target();

        LayoutGraph g = (LayoutGraph) (n1.getGraph());

        // The difference is scaled by 100 and then truncated, so centers 0.004 apart give 0 and
        // count as a tie.
        double result = 100 * (g.getCenterY(n2) - g.getCenterY(n1));

        return ((int) result);
    }
}
