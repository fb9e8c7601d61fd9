package layout.grouping;

import java.awt.geom.Rectangle2D;

import app.geometry.NodeSize;
import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeList;
import app.layout.LayoutGraph;

/**
 * This sub class of {@link GroupBoundsCalculator} can be used to align
 * group nodes and to define a minimum size for group nodes.
 * <p>
 * If the computed bounds of a group are smaller than the minimum size, they are
 * enlarged and aligned relative to the bounds of the nested nodes. The minimum size
 * is read from the data provider registered under the key, if any, otherwise the
 * minimum size of this instance is used.
 * </p>
 */
public class GroupAlignment extends GroupBoundsCalculator
{
  private Object key;
  private double minWidth;
  private double minHeight;
  private double xAlignment = 0.5d;
  private double yAlignment = 0.5d;
  
  /**
   * Creates a new instance of <code>GroupAlignment</code> with
   * key set to {@link GroupingKeys#minimumBoundsKey}.
   */
  public GroupAlignment()
  {
    // Minimum sizes are looked up under GroupingKeys.minimumBoundsKey unless another key is set.
    this(GroupingKeys.minimumBoundsKey);
  }

  /**
   * Creates a new instance of <code>GroupAlignment</code> with
   * the specified <code>minimumBoundsKey</code>.
   * @param minimumBoundsKey
   */
  public GroupAlignment(Object minimumBoundsKey)
  {
    key = minimumBoundsKey;
  }

  /**
   * A NodeSize registered for the group overrides the instance minimum. A null key, a missing map
   * or a null entry falls back to minWidth and minHeight, which are 0 until setMinimumSize is
   * called.
   */
  public Rectangle2D computeBounds(LayoutGraph g, Node group, NodeList insideNodeList) 
  {
    //identify the minimum size of the group node
    double minw = minWidth;
    double minh = minHeight;
    if (key != null)
    {
      DataMap dm = g.getDataMap(key);
      if (dm != null)
      {
        NodeSize ns = (NodeSize) dm.get(group);
        if (ns != null)
        {
          minw = ns.width;
          minh = ns.height;
        }
      }
    }

    //get the standard group bounds
    Rectangle2D bounds = super.computeBounds(g, group, insideNodeList);
    double cx = bounds.getX();
    double cy = bounds.getY();
    double cw = bounds.getWidth();
    double ch = bounds.getHeight();
    
    //align in x direction if width was increased to match the minimum size
    if (cw < minw) 
    {
      // Example: x=10, width 40, minimum 100, alignment 0.5 gives x=-20 and width 100. Alignment 0
      // keeps the left edge and 1 keeps the right edge. Bounds only grow and never shrink.
      cx = cx - (xAlignment * (minw - cw));
      cw = minw;
    }
    //align in y direction if height was increased to match the minimum size
    if (ch < minh) 
    {
      cy = cy - (yAlignment * (minh - ch));
      ch = minh;
    }

    //set frame of bounds
    bounds.setFrame(cx, cy, cw, ch);

    return bounds;
  }

  /**
   * Returns the alignment of the group node in x direction.
   * 0 means group boundary equals leftmost inner boundary
   * 1 means group boundary equals rightmost inner boundary
   * 0.5 means group boundary is centered above the inner boundaries
   * Default is 0.5
   */
  public double getXAlignment()
  {
    return xAlignment;
  }

  /**
   * Sets the alignment of the group node in x direction.
   * 0 means group boundary equals leftmost inner boundary
   * 1 means group boundary equals rightmost inner boundary
   * 0.5 means group boundary is centered above the inner boundaries
   * Default is 0.5
   */
  public void setXAlignment(double xAlignment)
  {
    // Both ends of the range are allowed. Any other value, NaN included, throws and leaves the
    // alignment unchanged.
    if (xAlignment >= 0.0d && xAlignment <= 1.0d) {
      this.xAlignment = xAlignment;
      if (!ContainmentMap.debugMode)
        return;
    } 
    throw new IllegalArgumentException
        ("xAlignment must be between 0 and 1. Given alignment is: " + xAlignment);
  }

  /**
   * Returns the alignment of the group node in y direction.
   * 0 means group boundary equals topmost inner boundary
   * 1 means group boundary equals bottommost inner boundary
   * 0.5 means group boundary is centered next to the inner boundaries
   * Default is 0.5
   */
  public double getYAlignment()
  {
    return yAlignment;
  }

  /**
   * Sets the alignment of the group node in y direction.
   * 0 means group boundary equals topmost inner boundary
   * 1 means group boundary equals bottommost inner boundary
   * 0.5 means group boundary is centered next to the inner boundaries
   * Default is 0.5
   */
  public void setYAlignment(double yAlignment)
  {
    if (yAlignment >= 0.0d && yAlignment <= 1.0) 
    {
      this.yAlignment = yAlignment;
      if (!ContainmentMap.debugMode)
        return;
    } 
    throw new IllegalArgumentException
        ("yAlignment must be between 0 and 1. Given alignment is: " + yAlignment);
  }

  /**
   * Returns the key that is used to obtain the minimum {@link app.geometry.NodeSize}
   * of a group node.
   */
  public Object getKey()
  {
    return key;
  }

  /**
   * Sets <code>key</code> as the key to obtain the minimum
   * {@link app.geometry.NodeSize} of a group node.
   */
  public void setKey(Object key)
  {
    this.key = key;
  }

  /**
   * Sets the minimum {@link app.geometry.NodeSize} of this instance.
   */
  public void setMinimumSize(NodeSize size) 
  {
    // size must not be null. Its width and height are copied, so later changes to size have no
    // effect.
    this.minWidth = size.width;
    this.minHeight = size.height;
  }

  /**
   * Returns the minimum {@link app.geometry.NodeSize} of this instance.
   */
  public NodeSize getMinimumSize() 
  {
    return new NodeSize(minWidth, minHeight);
  }

}
