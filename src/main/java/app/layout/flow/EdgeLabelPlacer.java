/*
 * Reserves room around nodes for their labels, and later hands back the boxes that a node and its
 * labels occupy. placeLabels measures how far each non-parent node's label box and label layouts
 * reach past the node bounds, and registers those margins with a GridRouter. getLabelBoxes turns
 * the stored margins back into boxes, and reset lets the router lay out the edges and then drops
 * it. Without a node label layout map or labels, placeLabels does nothing and getLabelBoxes
 * returns plain bounds.
 */
package app.layout.flow;

import java.util.HashSet;

import app.cursor.AbstractDataReader;
import y.util.DataProviders;
import y.util.Maps;
import app.geometry.Point2;
import app.geometry.Rectangle2;
import app.layout.LabelBox;
import app.layout.LabelInsets;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import layout.grouping.GroupingKeys;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;

public class EdgeLabelPlacer {

  private GridRouter placer;


  /**
   * Marks group nodes: a node reads true when its own id appears as the parent id of some node. If
   * either id map is missing, every node reads false.
   */
  private static DataMap createParentFilter(LayoutGraph graph) {
    DataMap idDP = graph.getDataMap(GroupingKeys.parentNodeIdKey);
    final DataMap nodeIdDP = graph.getDataMap(GroupingKeys.nodeIdKey);
    if ((nodeIdDP == null) || (idDP == null)) {
      return DataProviders.constant(Boolean.FALSE);
    }
    final HashSet seenParentIds = new HashSet();
    for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
      seenParentIds.add(idDP.get(nc.node()));
    }

    return new AbstractDataReader() {
             public boolean getBoolean(Object key) {
               Object o1 = nodeIdDP.get(key);
               // This is checked first, so a null id never matches a null parent id that the set
               // may hold.
               if (o1 == null) {
                 return false;
               }
               if (seenParentIds.contains(o1)) {
                 return true;
               } else {
                 return false;
               }
             }
           };
  }

  private NodeMap placements;

  public void placeLabels(LayoutGraph graph, int labelDistance) {
    if (!hasLabelSupport(graph)) {
      return;
    }

	  DataMap parentFilter = createParentFilter(graph);
	  placer = new GridRouter(graph, labelDistance);
	  placements = Maps.createMap();
	  for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
	    Node n1 = nc.node();
	    if (parentFilter.getBoolean(n1)) {
	      continue; //filter cluster nodes for grid placement !
	    }

	    Rectangle2 cBounds = LabelInsets.getLabelBox(graph, n1);

	    DataMap idp = graph.getDataMap(LayoutKeys.nodeLabelLayoutKey);
	    if ((idp != null) && (idp.get(n1) != null)) {
	      LabelBox[] boxes = (LabelBox[]) idp.get(nc.node());
	      for (int i = 0; i < boxes.length; i++) {
	        // Label bounds are shifted by the node location before they join the union.
	        cBounds = unionBox(cBounds, moveBox(boxes[i].getLabel().getBounds(), graph.getLocation(n1)));
	      }
	    }

	    Rectangle2 n1Bounds = graph.getBounds(n1);
	    // Example: node (10, 10, 20, 20) and union (5, 10, 30, 25) give left 5, top 0, right 5 and
	    // bottom 5. A node whose union equals its bounds gets no spacing and no entry in
	    // placements.
	    if (!n1Bounds.equals(cBounds)) {
	      double top = n1Bounds.getY() - cBounds.getY();
	      double bottom = cBounds.getY() + cBounds.getHeight() - n1Bounds.getY() - n1Bounds.getHeight();
	      double left = n1Bounds.getX() - cBounds.getX();
	      double right = cBounds.getX() + cBounds.getWidth() - n1Bounds.getX() - n1Bounds.getWidth();

	      GridRouter.Spacing space = placer.addSpacing(n1, left, top, right, bottom);

	      placements.set(n1, space);
	    }
	  }
  }


  /**
   * Edges are laid out only here, so this must follow placeLabels; placements stay in place for
   * later getLabelBoxes calls.
   */
  public void reset() {
    
    if (placer != null) {
      placer.layoutEdges();
      placer = null;
    }
  }

  /**
   * The first box is the node bounds shifted by the node's spacing and widened by its insets. Each
   * label box follows, moved by the center of the shifted box.
   */
  public Config getLabelBoxes(LayoutGraph graph, Node n) {
    Config retBoxes = new Config();


    GridRouter.Spacing space = placements != null ? (GridRouter.Spacing) placements.get(n) : null;

    if ((space == null) || !hasLabelSupport(graph)) {
      retBoxes.add(graph.getBounds(n));
      return retBoxes;
    }

    Rectangle2 nodeBox = offsetBox(graph.getBounds(n), space);
    Point2 center = getCenter(nodeBox);
	  retBoxes.add(expandBox(nodeBox, LabelInsets.getLabelInsets(graph, n)));
    DataMap idp = graph.getDataMap(LayoutKeys.nodeLabelLayoutKey);
    if ((idp != null) && (idp.get(n) != null)) {
      LabelBox[] boxes = (LabelBox[]) idp.get(n);
      if ((boxes != null) && (boxes.length > 0)) {
        for (int i = 0; i < boxes.length; i++) {
          Rectangle2 newBox = moveBox(boxes[i].getLabel().getBounds(), center);
          retBoxes.add(newBox);
        }
      }
    }
    return retBoxes;
  }

  
  private static Rectangle2 expandBox(Rectangle2 bounds, LabelInsets insets) {
   if (insets == null) {
     return bounds;
   }
   return new Rectangle2(
        bounds.x - insets.left,
        bounds.y - insets.top,
        bounds.width + insets.left + insets.right,
        bounds.height + insets.top + insets.bottom);
  }

  private static Rectangle2 offsetBox(Rectangle2 o, GridRouter.Spacing space) {
    double top = space.leftOffset(), bottom = space.topOffset(), left = space.rightOffset(), right = space.bottomOffset();
    return new Rectangle2(o.getX() + left, o.getY() + top, o.getWidth() - left - right, o.getHeight() - top - bottom);
  }

  private static boolean hasLabelSupport(LayoutGraph graph) {
    return graph.getDataMap(LayoutKeys.nodeLabelLayoutKey) != null || LabelInsets.hasLabels(graph);
  }

  private static Point2 getCenter(Rectangle2 ret) {
    return new Point2(ret.getX() + ret.getWidth() * 0.5, ret.getY() + ret.getHeight() * 0.5);
  }

  private static Rectangle2 moveBox(Rectangle2 org, Point2 deltaP) {
    return new Rectangle2(deltaP.x + org.x, deltaP.y + org.y, org.getWidth(), org.getHeight());
  }

  /**
   * ax and ay are the left and top edges, and aw and ah the right and bottom edges, of the union;
   * the width and height are their differences.
   */
  private static Rectangle2 unionBox(Rectangle2 a, Rectangle2 b) {
    double ax = Math.min(a.getX(), b.getX());
	  double aw = Math.max(a.getX() + a.getWidth(), b.getX() + b.getWidth());
	  double ay = Math.min(a.getY(), b.getY());
	  double ah = Math.max(a.getY() + a.getHeight(), b.getY() + b.getHeight());

    return new Rectangle2(ax, ay, aw - ax, ah - ay);

  }
}
