package layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import y.graph.Edge;
import y.graph.Node;
import app.geometry.Point2;
import app.layout.EdgeRouteUtils;
import app.layout.LayoutPath;
import layout.tree.EdgeData.EdgeDataInfo;

/**
 * <code>RotatedSubtreeLayouter</code> arranges the children of a root node
 * in rows. In mirrored mode the child boxes are arranged as they are,
 * otherwise their width and height are exchanged, i.e. the arrangement is
 * rotated.
 */
public class RotatedSubtreeLayouter extends AbstractEdgeRouter
        implements 
        ComparatorProvider {
  
  // alignment values passed on to EdgeRouteUtils.arrangeByRows
  public static final byte ALIGN_LEFT = 1;

  /**
   * The values are handed to EdgeRouteUtils.arrangeByRows unchanged, and setAlignment does not
   * check them.
   */
  public static final byte ALIGN_JUSTIFIED = 4;

  public static final byte ALIGN_RIGHT = 3;

  public static final byte ALIGN_CENTER = 2;

  /**
   * Specifies whether the children are arranged without rotation.
   */
  private boolean mirrored = false;

  /**
   * Gap that is added to the width of each child.
   */
  private double nodeGapX = 40D;

  /**
   * Gap that is added to the height of each child.
   */
  private double nodeGapY = 40D;

  /**
   * Specifies the factor which is used when arranging the children of a root
   * node.
   */
  private double scale;

  /**
   * Specifies the alignment of the children of a root node.
   */
  private byte alignment;

  /**
   * Constructor of <code>RotatedSubtreeLayouter</code> providing default values.
   */
  public RotatedSubtreeLayouter() {
    // Defaults are rotated (not mirrored) mode, scale 1, left alignment and gaps of 40 in both
    // directions.
    this(false, 1D, ALIGN_LEFT, 40D, 40D);
  }

  /**
   * Constructor of <code>RotatedSubtreeLayouter</code>.
   * @param mirrored specifies whether the children are arranged without
   * rotation
   * @param scale specifies the factor which is used when arranging the
   * children of a root node
   * @param alignment specifies the alignment of the children of a root node.
   * Possible values are {@link #ALIGN_LEFT}, {@link #ALIGN_CENTER},
   * {@link #ALIGN_RIGHT}, or {@link #ALIGN_JUSTIFIED}.
   * @param nodeGapX gap that is added to the width of each child
   * @param nodeGapY gap that is added to the height of each child
   */
  public RotatedSubtreeLayouter(boolean mirrored, double scale, byte alignment,
          double nodeGapX, double nodeGapY) {
    this.mirrored = mirrored;
    this.nodeGapX = nodeGapX;
    this.nodeGapY = nodeGapY;
    // Going through setScale makes the constructor reject a scale of zero or less, just as the
    // setter does.
    setScale(scale);
    setAlignment(alignment);
  }

  /**
   * Implementation of the corresponding <code>AbstractEdgeRouter</code> method.
   */
  protected byte getEdgeType(Node node) {
    // Mirrored subtrees take their edges on the north side and rotated ones on the west side.
    return mirrored ? LayoutStrategy.NORTH : LayoutStrategy.WEST;
  }

  /**
   * Implementation of the corresponding <code>AbstractEdgeRouter</code> method.
   */
  protected EdgeDataInfo routeEdge(Node node, byte side) {
    // Each child box grows by a full gap, so half a gap is used as the offset on each side; a gap
    // of 40 gives 20.
    final double nodeGap2x = nodeGapX * 0.5;
    final double nodeGap2y = nodeGapY * 0.5;
    this.layoutGraph.getNodeLayout(node);
    EdgeDataInfo rootDataInfo = null;
    // A leaf only gets its end data: there are no children to arrange and no paths to build.
    if (node.outDegree() == 0) {
      rootDataInfo = getEndData(node);
    } else {
      // obtains a placeable object for the root subtree
      rootDataInfo = getEndData(node);
      rootDataInfo.getBounds();
    
      // bounds is filled in edge order, and the second loop must walk the edges in that same order
      // so that bounds[i] belongs to the same edge.
      Rectangle2D.Double[] bounds = new Rectangle2D.Double[node.outDegree()];
      Rectangle2D rect = new Rectangle2D.Double();
      int i = 0;
      for (Edge edge = node.firstEdge(); edge != null; edge = edge.nextEdge()) {
        EdgeDataInfo edgeDataInfo = getStartData(edge.target());
        LayoutPath path = layoutGraph.getEdgeLayout(edge);
        path.reset();
        // In rotated mode width and height are exchanged; a 100 x 30 child with gaps of 40 becomes
        // a box 70 wide and 140 high.
        Rectangle2D bnd = edgeDataInfo.getBounds();
        //width and height changes by exchanging for rotated path
        if(this.mirrored) {
          //Make the bounds of the combined node.
          bounds[i] = new Rectangle2D.Double(0d, 0d, bnd.getWidth() + nodeGapX, bnd.getHeight() + nodeGapY);
        }
        else 
          bounds[i] = new Rectangle2D.Double(0d, 0d, bnd.getHeight() + nodeGapY, bnd.getWidth() + nodeGapX);
        
        i++;
      }
      // Rotated mode passes the reciprocal of the scale to match the exchanged axes, so scale 2
      // becomes 0.5; setScale keeps this division away from zero.
      if(this.mirrored) {
        EdgeRouteUtils.arrangeByRows(bounds, rect, scale, alignment);
      } else EdgeRouteUtils.arrangeByRows(bounds, rect, 1d/scale, alignment);

      // The rotated branch reads rect's y as x and rect's x as y, which undoes the exchange made
      // while the boxes were built.
      if(this.mirrored) {
        rootDataInfo.setLocation(-rootDataInfo.getWidth() + rect.getX() - nodeGap2x, -rootDataInfo.getHeight() + rect.getY() - nodeGap2y);
      }
      else
        rootDataInfo.setLocation(-rootDataInfo.getWidth() + rect.getY() - nodeGap2x, -rootDataInfo.getHeight() + rect.getX() - nodeGap2y);
      
      //Make the edges from bounds
      i = 0;
      for (Edge edge = node.firstEdge(); edge != null; edge = edge.nextEdge()) {
        EdgeDataInfo edgeDataInfo = getStartData(edge.target());
        Rectangle2D.Double rectEx = bounds[i++];
        
        // As with the root, rotated mode reads rectEx.y for x and rectEx.x for y.
        if(this.mirrored) {
          edgeDataInfo.setLocation(-edgeDataInfo.getX() + rectEx.x + nodeGap2x,
              -edgeDataInfo.getY() + rectEx.y + nodeGap2y);
        }
        else 
          edgeDataInfo.setLocation(-edgeDataInfo.getX() + rectEx.y + nodeGap2x,
              -edgeDataInfo.getY() + rectEx.x + nodeGap2y);
        
        // constructs the necessary edge curves and stores some geometric data
        LayoutPath path = layoutGraph.getEdgeLayout(edge);
        // The path is reset again so that only the two points set below remain on it.
        path.reset();
        if(this.mirrored) {
          // Both points share rectEx.y, so the mirrored path is a horizontal run at the height of
          // the child's row; the rotated branch uses a vertical run at x = rectEx.y instead.
          path.setPosition(layoutGraph.getSourcePoint(edge).x, rectEx.y);
          path.setPosition(edgeDataInfo.getRightX(), rectEx.y);
        }
        else {
          path.setPosition(rectEx.y, layoutGraph.getSourcePoint(edge).y);
          path.setPosition(rectEx.y, edgeDataInfo.getBottomY());
        }
        // "attaches" the edge curve to the edge data info
        edgeDataInfo.attachPath(path);
        
        // applies the placement
        edgeDataInfo.applyPlacement(layoutGraph, edge);
        rootDataInfo.addEntry(edgeDataInfo);
      }
    }
    // An origin is set only for EAST and SOUTH, and finish() runs only after one of those two.
    if (node.inDegree() > 0) {
      Point2 anchor = layoutGraph.getTargetPoint(node.firstInEdge());
      switch (side) {
        case LayoutStrategy.EAST:
          rootDataInfo.setOrigin(anchor.x, rootDataInfo.getY() - nodeGap2y);
          break;
        case LayoutStrategy.SOUTH:
          rootDataInfo.setOrigin(rootDataInfo.getX() - nodeGap2x, anchor.y);
          break;
        default:
          // For NORTH, WEST or any other side the data is returned without an origin and without
          // finish().
          return rootDataInfo;
      }
      rootDataInfo.finish();
    }
    return rootDataInfo;
  }

  /**
   * Returns <code>true</code> if the children are arranged without rotation.
   * @return <code>true</code> if the children are arranged without rotation
   */
  public boolean isMirrored() {
    return mirrored;
  }

  /**
   * Configures this edge router to operate in <code>mirrored</code> (if true)
   * or <code>normal</code> mode.
   * @param mirrored holds edge routing mode
   */
  public void setMirrored(boolean mirrored) {
    this.mirrored = mirrored;
  }

  /**
   * Returns the gap that is added to the height of each child.
   * @return the gap that is added to the height of each child
   */
  public double getNodeGapY() {
    return nodeGapY;
  }

  /**
   * Sets the gap that is added to the height of each child.
   * @param nodeGapY the gap that is added to the height of each child
   */
  public void setNodeGapY(double nodeGapY) {
    this.nodeGapY = nodeGapY;
  }

  /**
   * Returns the gap that is added to the width of each child.
   * @return the gap that is added to the width of each child
   */
  public double getNodeGapX() {
    return nodeGapX;
  }

  /**
   * Sets the gap that is added to the width of each child.
   * @param nodeGapX the gap that is added to the width of each child
   */
  public void setNodeGapX(double nodeGapX) {
    this.nodeGapX = nodeGapX;
  }

  /**
   * Returns the <code>RotatedSubtreeLayouter</code>'s scale.
   * @return the <code>RotatedSubtreeLayouter</code>'s scale
   * @see #setScale(double)
   */
  public double getScale() {
    return scale;
  }

  /**
   * Sets the <code>RotatedSubtreeLayouter</code>'s scale.
   * @param scale the scale factor to apply, must be greater than 0
   * @throws IllegalArgumentException if the scale is not positive
   */
  public void setScale(double scale) {
    // Zero and negative scales are rejected because rotated mode divides by the scale.
    if (scale <= 0) {
      throw new IllegalArgumentException();
    }
    this.scale = scale;
  }

  /**
   * Returns the <code>RotatedSubtreeLayouter</code>'s alignment.
   * @return the <code>RotatedSubtreeLayouter</code>'s alignment
   * @see #setAlignment(byte)
   */
  public byte getAlignment() {
    return alignment;
  }

  /**
   * Sets the <code>RotatedSubtreeLayouter</code>'s alignment. See
   * {@link #ALIGN_LEFT align-left}, {@link #ALIGN_CENTER align-center},
   * {@link #ALIGN_JUSTIFIED justified}, and {@link #ALIGN_RIGHT align-right}.
   * @param alignment the alignment to apply
   */
  public void setAlignment(byte alignment) {
    this.alignment = alignment;
  }

  /**
   * Implementation of the corresponding <code>ComparatorProvider</code>
   * method. Returns a <code>DirectionComparator</code> whose direction
   * depends on whether this router is mirrored.
   * @return a <code>DirectionComparator</code> for this router
   * @see layout.tree.PlacementUtils.DirectionComparator
   */
  public Comparator getComparator() {
    // The direction passed is true in rotated mode and false in mirrored mode.
    return new PlacementUtils.OrderComparator(!isMirrored());
  }
}
