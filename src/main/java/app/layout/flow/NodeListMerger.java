/*
 * Merges the edge lists of paired edges before the inherited split computation runs on them.
 * mergeLists visits each edge flagged for splitting and finds the reverse of its original edge.
 * When either side is a split edge, it is resolved to its original edge. The joined list then
 * moves under the partner, and the edge's own entry is cleared.
 */
package app.layout.flow;

import java.util.ArrayList;

import orthogonal.general.NodeSplitter;
import y.graph.Edge;
import y.graph.EdgeCursor;

public class NodeListMerger extends NodeSplitter {


  public void computeSplits() {
    mergeLists();
    super.computeSplits();
    running = false;

  }

  protected void mergeLists() {
    boolean[] splitFlags = getSplitFlags();
    for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
      Edge e = ec.edge();

      if (splitFlags[e.getIndex()]) {
        Edge sourcePartner = context.getReverse(context.getOriginalEdge(e));

        if (context.isSplitEdge(sourcePartner)) {
          sourcePartner = context.getOriginalEdge(sourcePartner);
        }

        if (context.isSplitEdge(e)) {
          e = context.getOriginalEdge(e);
        }

        ArrayList l2, l1;
        l2 = (ArrayList) nodeToEdges.get(e);
        l1 = (ArrayList) nodeToEdges.get(sourcePartner);
        nodeToEdges.set(e, null);
        if ((l1 != null) && (l2 != null)) {
          // The cursor's own edge sets the order: for a split edge the partner's list comes first,
          // otherwise the edge's own list does.
          if (context.isSplitEdge(ec.edge())) {
            l1.addAll(l2);
            nodeToEdges.set(sourcePartner, l1);
            continue;
          }

          l2.addAll(l1);
          nodeToEdges.set(sourcePartner, l2);
          continue;
        }
        if (l1 != null) {
          nodeToEdges.set(sourcePartner, l1);
          continue;
        }
        if (l2 != null) {
          nodeToEdges.set(sourcePartner, l2);
        }
      }
    }
  }
}
