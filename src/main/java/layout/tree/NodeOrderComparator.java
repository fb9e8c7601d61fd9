/*
 * Orders edges by the values their target nodes hold in the graph's data provider under
 * nodeOrderKey, so edges to children can be sorted by a stored node order.
 */
package layout.tree;

import java.util.Comparator;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.Node;
import app.cursor.ArraySorter2;

public class NodeOrderComparator implements Comparator, ArraySorter2.OrderedComparator {
   public static final Object nodeOrderKey = "y.layout.tree.TreeLayouter.NODE_ORDER_DPKEY";

   public int compare(Object first, Object second) {
      Node firstNode = ((Edge)first).getTarget();
      Node secondNode = ((Edge)second).getTarget();
      // The provider is fetched from the first edge's target graph on each call; with none
      // registered, every pair compares as 0.
      DataMap order = firstNode.getGraph().getDataProvider(nodeOrderKey);
      if(order == null) {
         return 0;
      } else {
         Object firstValue = order.getValue(firstNode);
         Object secondValue = order.getValue(secondNode);
         // A target whose value is not Comparable, null included, sorts before any Comparable one;
         // two such targets compare as 0.
         if(firstValue instanceof Comparable) {
            Comparable comparable = (Comparable)firstValue;
            return secondValue instanceof Comparable?comparable.compareTo(secondValue):1;
         } else {
            return secondValue instanceof Comparable?-1:0;
         }
      }
   }
}
