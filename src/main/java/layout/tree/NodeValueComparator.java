package layout.tree;

import java.util.Comparator;

import app.cursor.ArraySorter2;
import y.graph.Edge;
import y.graph.Node;
import app.layout.LayoutGraph;

public class NodeValueComparator implements Comparator, ArraySorter2.OrderedComparator {

    public int compare(Object o1, Object o2) {
        Node n1 = ((Edge)o1).target();
        Node n2 = ((Edge)o2).target();
        LayoutGraph g = (LayoutGraph)n1.getGraph();
        // The x-centers of the target nodes are compared directly, so only equal values compare equal.
        // For example, 2.005 against 2.0 orders 2.0 first.
        return Double.compare(g.getCenterX(n1), g.getCenterX(n2));
    }

}
