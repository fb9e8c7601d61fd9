/*
 * Registers, for each node of the layout graph, a rectangle of its label size centered on the node
 * center with the layer manager, and later copies that rectangle onto a routing node as its label
 * bounds.
 */
package y.layout.router.polyline;

import y.graph.Node;
import y.graph.NodeCursor;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.LayoutGraph;

/**
 * The simple placer which places each label centered on its node without
 * taking intersections into account.
 */
class LabelPlacer2 extends AbstractLayouter {

   public void onLayout(LayoutContext context, PathLayerManager edgeRouter) {

      final boolean abortRequested = RouterBase.abortRequested;

      super.onLayout(context, edgeRouter);
      LayoutGraph g = context.getGraph();
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
         Node node = nc.node();
         NodeSize desc = getLabelSize(g, node);
         Point2 center = g.getCenter(node);
         // Example: center 50,40 and size 20x10 give a rectangle at 40,35.
         double x = center.getX() - (desc.width * 0.5d);
         double y = center.getY() - (desc.height * 0.5d);
         getLayerManager().addEntry(new Rectangle2(x, y, desc.width, desc.height), node);

         if (abortRequested) {
            break;
         }

      }
   }

   public void placeLabel(RoutingNode node) {
      node.putAttribute(DataKeys.LABEL_BOUNDS, getLayerManager().getEntry(node));
   }

   /**
    * Defaults to the node's own size; subclasses can supply another.
    */
   protected NodeSize getLabelSize(LayoutGraph g, Node label) {
      return g.getSize(label);
   }

}
