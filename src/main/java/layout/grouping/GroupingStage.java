/*
 * Lets a child layout stage see containment as real edges: when the graph is grouped, canLayout
 * and doLayout add a temporary edge from each node to its parent node, call the child, then remove
 * those edges. Parents are found by building a map from node ID to node and looking up each node's
 * parent ID in it. Ungrouped graphs go straight to the child; with no child, canLayout answers
 * true and doLayout does nothing.
 */
package layout.grouping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import y.graph.DataMap;
import y.graph.Edge;
import y.graph.Node;
import y.graph.NodeCursor;
import app.layout.AbstractLayoutStage;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

public class GroupingStage extends AbstractLayoutStage {
   public boolean canLayout(LayoutGraph graph) {
      boolean canRoute = true;
      boolean dumpEnabled = ContainmentMap.dumpEnabled;
      if (ContainmentMap.isGrouped(graph)) {
         LayouterKeys coreLayouter = getChild();
         if (coreLayouter == null) {
            return canRoute;
         } else {
            DataMap nodeIdKey = graph.getDataMap(GroupingKeys.nodeIdKey);
            DataMap parentIdKey = graph.getDataMap(GroupingKeys.parentNodeIdKey);
            // With duplicate node IDs, HashMap.put keeps the node seen last, so edges go to that
            // one.
            Map idMap = new HashMap();
            NodeCursor nc = graph.nodes();

            while(nc.ok()) {
               Node node = nc.node();
               Object nodeId = nodeIdKey.get(node);
               idMap.put(nodeId, node);
               nc.next();
               if (dumpEnabled) {
                  return canRoute;
               }
            }

            // temporary edges from each node to its parent node
            List additionalEdges = new ArrayList(graph.nodeCount());
            nc = graph.nodes();

            Edge additionalEdge;
            while(nc.ok()) {
               Node node = nc.node();
               Object parentId = parentIdKey.get(node);
               if (dumpEnabled) {
                  break;
               }

               // Nodes with no parent ID, or whose parent ID matches no node, get no edge.
               if (parentId != null) {
                  Node parent = (Node)idMap.get(parentId);
                  if (parent != null) {
                     // Edge direction is child to parent: node is the source and parent the
                     // target.
                     additionalEdge = graph.createEdge(node, parent);
                     additionalEdges.add(additionalEdge);
                  }
               }

               nc.next();
               if (dumpEnabled) {
                  break;
               }
            }

            // canRoute starts true, so the result is exactly the child's answer, given while the
            // parent edges are present.
            canRoute &= coreLayouter.canLayout(graph);

            // Removal uses the recorded list, so edges the graph already had stay untouched.
            Iterator ec = additionalEdges.iterator();

            while(ec.hasNext()) {
               additionalEdge = (Edge)ec.next();
               graph.removeEdge(additionalEdge);
               if (dumpEnabled) {
                  break;
               }
            }

            return canRoute;
         }
      } else {
         // Without grouping, the answer is the child's, or true when there is no child.
         LayouterKeys coreLayouter = getChild();
         if (coreLayouter != null) {
            canRoute = coreLayouter.canLayout(graph);
         }

         return canRoute;
      }
   }

   /**
    * Same temporary parent edges as canLayout, placed around the core route call.
    */
   public void doLayout(LayoutGraph graph) {
      boolean dumpEnabled = ContainmentMap.dumpEnabled;
      if (ContainmentMap.isGrouped(graph)) {
         LayouterKeys coreLayouter = getChild();
         if (coreLayouter == null) {
            return;
         }

         DataMap nodeIdKey = graph.getDataMap(GroupingKeys.nodeIdKey);
         DataMap parentIdKey = graph.getDataMap(GroupingKeys.parentNodeIdKey);
         Map idMap = new HashMap();
         NodeCursor nc = graph.nodes();

         while(nc.ok()) {
            Node node = nc.node();
            Object nodeId = nodeIdKey.get(node);
            idMap.put(nodeId, node);
            nc.next();
            if (dumpEnabled) {
               return;
            }
         }

         // temporary edges from each node to its parent node
         List additionalEdges = new ArrayList(graph.nodeCount());
         nc = graph.nodes();

         Edge additionalEdge;
         while(nc.ok()) {
            Node node = nc.node();
            Object parentId = parentIdKey.get(node);
            if (dumpEnabled) {
               break;
            }

            if (parentId != null) {
               Node parent = (Node)idMap.get(parentId);
               if (parent != null) {
                  additionalEdge = graph.createEdge(node, parent);
                  additionalEdges.add(additionalEdge);
               }
            }

            nc.next();
            if (dumpEnabled) {
               break;
            }
         }

         // The child runs on the graph with the parent edges present; only the recorded edges are
         // removed afterwards.
         coreLayouter.doLayout(graph);

         Iterator ec = additionalEdges.iterator();

         while(ec.hasNext()) {
            additionalEdge = (Edge)ec.next();
            graph.removeEdge(additionalEdge);
            if (dumpEnabled) {
               break;
            }
         }
      } else {
         // Ungrouped graphs are passed to the child unchanged.
         LayouterKeys coreLayouter = getChild();
         if (coreLayouter != null) {
            coreLayouter.doLayout(graph);
         }
      }

   }
}
