package app.layout;

import y.graph.DataMap;
import y.graph.NodeCursor;

public class LayoutMultiplexer extends AbstractLayoutStage {
   public static final Object layouterKey = "y.layout.LayoutMultiplexer.LAYOUTER_DPKEY";

   /**
    * Accepts a non-null graph unless the chosen layouter cannot lay it out; with none chosen
    * there is nothing to refuse.
    */
   public boolean canLayout(LayoutGraph graph) {
      if (graph == null) {
         return false;
      }
      LayouterKeys layouter = this.getActiveLayouter(graph);
      return layouter == null || layouter.canLayout(graph);
   }

   public void doLayout(LayoutGraph graph) {
      LayouterKeys layouter = this.getActiveLayouter(graph);
      // With no map entry and no core layouter nothing is laid out.
      if (layouter != null) {
         layouter.doLayout(graph);
      }

   }

   // The first layouter found for a node in the data map, otherwise the core layouter.
   protected LayouterKeys getActiveLayouter(LayoutGraph graph) {
      boolean guard = LayoutGraph.guardFlag;
      DataMap layouterDpMap = graph.getDataMap(layouterKey);
      if (layouterDpMap != null) {
         NodeCursor nc = graph.nodeCursor();

         // The first node in cursor order with an entry decides for the whole graph.
         while(nc.ok()) {
            LayouterKeys curLayouter = (LayouterKeys)layouterDpMap.get(nc.node());
            if (guard) {
               return curLayouter;
            }

            if (curLayouter != null) {
               return curLayouter;
            }

            nc.next();
            if (guard) {
               break;
            }
         }
      }

      return this.getChild();
   }
}
