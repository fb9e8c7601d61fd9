package app.layout;

import y.graph.DataMap;
import y.graph.NodeCursor;

public class LayoutMultiplexer extends AbstractLayoutStage {
   public static final Object layouterKey = "y.layout.LayoutMultiplexer.LAYOUTER_DPKEY";

   /**
    * Accepts any non-null graph without consulting the chosen layouter.
    */
   public boolean canLayout(LayoutGraph graph) {
      return graph != null;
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
