/*
 * Computes the rectangle a group node should occupy: a base rectangle is measured, then grown by
 * four insets. The insets default to 15 on every side or come from the constructor's
 * java.awt.Insets, and padBounds can replace them for one group node with a value read from the
 * graph's data map under insetsKey. The autoSize, fixedSize and enabled flags are passed unchanged
 * to the measuring call in computeBounds. unionBounds is a separate helper that joins the
 * rectangles of a node list.
 */
package layout.grouping;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeList;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutGraph;

public class GroupBoundsCalculator implements GroupBoundsProvider {
   /**
    * Key of the data map holding per-group-node insets; null makes padBounds use only the four
    * inset fields.
    */
   private Object insetsKey;
   private int topInset;
   private int bottomInset;
   private int leftInset;
   private int rightInset;
   private boolean autoSize;
   private boolean fixedSize;
   private boolean enabled = true;

   public GroupBoundsCalculator() {
      this(GroupingKeys.groupNodeInsetsKey);
   }

   public GroupBoundsCalculator(Insets insets) {
      this(GroupingKeys.groupNodeInsetsKey, insets);
   }

   public GroupBoundsCalculator(Object insetsKey) {
      this.insetsKey = insetsKey;
      // Default padding of 15 on each side when no Insets are supplied.
      this.bottomInset = this.leftInset = this.rightInset = this.topInset = 15;
   }

   public GroupBoundsCalculator(Object insetsKey, Insets insets) {
      this.insetsKey = insetsKey;
      this.topInset = insets.top;
      this.bottomInset = insets.bottom;
      this.leftInset = insets.left;
      this.rightInset = insets.right;
   }

   public boolean isAutoSize() {
      return this.autoSize;
   }

   public void setAutoSize(boolean autoSize) {
      this.autoSize = autoSize;
   }

   public boolean isFixedSize() {
      return this.fixedSize;
   }

   public void setFixedSize(boolean fixedSize) {
      this.fixedSize = fixedSize;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public Rectangle2D computeBounds(LayoutGraph graph, Node groupNode, NodeList children) {
      // The measured area is taken from all of the graph's nodes and edges, with the three flags
      // passed as they are.
      Rectangle2D bounds = EdgeRouteUtils.graphBoundsWithPorts(graph, graph.nodes(), graph.edges(), this.isAutoSize(), this.isFixedSize(), this.isEnabled());
      bounds = this.padBounds(graph, groupNode, children, bounds);
      return bounds;
   }

   protected Rectangle2D padBounds(LayoutGraph graph, Node groupNode, NodeList children, Rectangle2D bounds) {
      double topInset = this.topInset;
      double bottomInset = this.bottomInset;
      double rightInset = this.rightInset;
      double leftInset = this.leftInset;
      // A per-node value replaces all four defaults at once; a null key, a missing map or a null
      // result from Insets.of keeps the field defaults.
      if (this.insetsKey != null) {
         DataMap insetsMap = graph.getDataMap(this.insetsKey);
         if (insetsMap != null) {
            app.geometry.Insets insets = app.geometry.Insets.of(insetsMap.get(groupNode));
            if (insets != null) {
               topInset = insets.top;
               bottomInset = insets.bottom;
               leftInset = insets.left;
               rightInset = insets.right;
            }
         }
      }

      Rectangle2D r = new Rectangle2D.Double();
      // Grows the rectangle outwards: x and y move back by left and top, and width and height grow
      // by both opposing insets. Example: bounds (10, 20, 100, 50) with all insets 15 gives (-5,
      // 5, 130, 80).
      r.setFrame(bounds.getX() - leftInset, bounds.getY() - topInset, bounds.getWidth() + leftInset + rightInset, bounds.getHeight() + topInset + bottomInset);
      return r;
   }

   protected Rectangle2D unionBounds(LayoutGraph graph, NodeList children) {
      boolean dumpEnabled = ContainmentMap.dumpEnabled;
      // An empty list gives a zero-size rectangle at the origin rather than null.
      if (children.isEmpty()) {
         return new Rectangle2D.Double(0.0, 0.0, 0.0, 0.0);
      } else {
         NodeCursor nc = children.nodes();
         Node node = children.firstNode();
         // The first child seeds the result; temp is then reused for each later child, so only two
         // rectangles are allocated.
         Rectangle2D.Double temp = new Rectangle2D.Double(graph.getX(node), graph.getY(node), graph.getWidth(node), graph.getHeight(node));
         Rectangle2D.Double bounds = new Rectangle2D.Double(temp.x, temp.y, temp.width, temp.height);

         nc.next();
         while(nc.ok()) {
            node = nc.node();
            temp.x = graph.getX(node);
            temp.y = graph.getY(node);
            temp.width = graph.getWidth(node);
            temp.height = graph.getHeight(node);
            // Rectangle2D.add grows bounds to the smallest rectangle containing both.
            bounds.add(temp);
            nc.next();
            if (dumpEnabled) {
               break;
            }
         }

         return bounds;
      }
   }

   public void setInsets(Insets insets) {
      this.topInset = insets.top;
      this.leftInset = insets.left;
      this.bottomInset = insets.bottom;
      this.rightInset = insets.right;
   }

   public Insets getInsets() {
      // java.awt.Insets takes top, left, bottom, right in that order, matching the arguments here.
      return new Insets(this.topInset, this.leftInset, this.bottomInset, this.rightInset);
   }

   public void setInsetsKey(Object insetsKey) {
      this.insetsKey = insetsKey;
   }

   public Object getInsetsKey() {
      return this.insetsKey;
   }
}
