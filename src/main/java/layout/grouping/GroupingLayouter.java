/*
 * Wraps a child layout stage so that it runs with group nodes hidden and the grouping data maps
 * detached, then brings both back and runs a RecursiveGroupLayouter over the result. Each run
 * keeps the same order: collectGroupNodes hides group nodes through a GraphEditor, saveKeys stores
 * and removes the group, node-ID and parent-ID maps, the child acts, restoreKeys re-adds the maps,
 * and flushGroup unhides the nodes and lays out. beginGrouping and endGrouping expose the two
 * halves, with the saved maps and editor held in fields between them.
 */
package layout.grouping;

import java.util.HashSet;
import java.util.Set;

import app.cursor.GraphEditor;
import y.graph.DataMap;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import app.layout.AbstractLayoutStage;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

public class GroupingLayouter extends AbstractLayoutStage {
   /**
    * Set only when a group map exists; null makes flushGroup do nothing.
    */
   private GraphEditor currentGroup;
   private RecursiveGroupLayouter layouter;
   private DataMap groupKeys;
   private DataMap nodeIds;
   private DataMap parentIds;

   public GroupingLayouter() {
      this.layouter = new RecursiveGroupLayouter();
      // True makes collectGroupNodes hide every group node.
      this.layouter.setIncludeUnconnected(true);
   }

   public GroupingLayouter(LayouterKeys coreLayouter) {
      this();
      this.addChild(coreLayouter);
   }

   public boolean isGrouping() {
      return this.layouter.getIncludeUnconnected();
   }

   public void setGrouping(boolean grouping) {
      this.layouter.setIncludeUnconnected(grouping);
   }

   public void beginGrouping(LayoutGraph graph) {
      // collectGroupNodes reads the maps that saveKeys removes, so it must run first.
      this.collectGroupNodes(graph);
      this.saveKeys(graph);
   }

   public void endGrouping(LayoutGraph graph) {
      // The maps are put back before flushGroup, so they are attached when the recursive layouter
      // runs.
      this.restoreKeys(graph);
      this.flushGroup();
   }

   void collectGroupNodes(Graph graph) {
      boolean dumpEnabled = ContainmentMap.dumpEnabled;
      DataMap groupKey = graph.getDataMap(GroupingKeys.groupKey);
      if (groupKey != null) {
         boolean allGrouped = this.isGrouping();
         Set removedParents = new HashSet();
         // With grouping off, the parent ID of every node is gathered, and only group nodes whose
         // own ID is one of these parents get hidden below.
         if (!allGrouped) {
            DataMap parentIdMap = graph.getDataMap(GroupingKeys.parentNodeIdKey);

            for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
               Node node = nc.node();
               Object parentNodeId = parentIdMap.get(node);
               removedParents.add(parentNodeId);
               if (dumpEnabled) {
                  break;
               }
            }
         }

         this.currentGroup = new GraphEditor(graph);
         DataMap nodeIdMap = graph.getDataMap(GroupingKeys.nodeIdKey);

         for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            if (groupKey.getBool(node)) {
               // Example: grouping off, node A has parent ID g1 and group node G has ID g1, so G
               // is hidden; a group node that no node names as its parent stays visible.
               if (allGrouped || removedParents.contains(nodeIdMap.get(node))) {
                  this.currentGroup.hide(node);
               }
            }

            if (dumpEnabled) {
               break;
            }
         }

      }
   }

   void saveKeys(Graph graph) {
      this.groupKeys = graph.getDataMap(GroupingKeys.groupKey);
      this.nodeIds = graph.getDataMap(GroupingKeys.nodeIdKey);
      this.parentIds = graph.getDataMap(GroupingKeys.parentNodeIdKey);
      if (this.groupKeys != null) {
         graph.removeDataMap(GroupingKeys.groupKey);
      }

      if (this.nodeIds != null) {
         graph.removeDataMap(GroupingKeys.nodeIdKey);
      }

      if (this.parentIds != null) {
         graph.removeDataMap(GroupingKeys.parentNodeIdKey);
      }

   }

   void restoreKeys(Graph graph) {
      if (this.groupKeys != null) {
         graph.addDataMap(GroupingKeys.groupKey, this.groupKeys);
      }

      if (this.nodeIds != null) {
         graph.addDataMap(GroupingKeys.nodeIdKey, this.nodeIds);
      }

      if (this.parentIds != null) {
         graph.addDataMap(GroupingKeys.parentNodeIdKey, this.parentIds);
      }

      // Clearing the fields keeps a later restoreKeys from re-adding maps saved in an earlier run.
      this.groupKeys = null;
      this.nodeIds = null;
      this.parentIds = null;
   }

   void flushGroup() {
      if (this.currentGroup != null) {
         this.currentGroup.unhideAll();
         // Unhiding comes first, so the group layout works on the full graph.
         this.layouter.doLayout((LayoutGraph)this.currentGroup.getGraph());
         this.currentGroup = null;
      }

   }

   public void setLayouter(GroupBoundsProvider labeler) {
      this.layouter.setLabeler(labeler);
   }

   public GroupBoundsProvider getLayouter() {
      return this.layouter.getLabeler();
   }

   public boolean canLayout(LayoutGraph graph) {
      boolean canRoute = true;
      // Without a child, nothing is hidden or laid out and true is returned.
      if (this.getChild() != null) {
         this.collectGroupNodes(graph);
         this.saveKeys(graph);
         canRoute = this.getChild().canLayout(graph);
         this.restoreKeys(graph);
         this.flushGroup();
      }

      return canRoute;
   }

   public void doLayout(LayoutGraph graph) {
      if (this.getChild() != null) {
         this.collectGroupNodes(graph);
         this.saveKeys(graph);
         this.getChild().doLayout(graph);
         this.restoreKeys(graph);
         this.flushGroup();
      }
   }
}
