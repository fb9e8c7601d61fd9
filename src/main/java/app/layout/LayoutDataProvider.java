package app.layout;

import java.awt.Rectangle;

/** this interface supplies layout related data to the layout functionality.
 */
public interface LayoutDataProvider {

  /** get the bounds of the given node.
   */   
  public MutableBounds getNodeLayout(Object nodeRef);

  /** get the edge layout of the given edge.
   */   
  public LayoutPath getEdgeLayout(Object edgeRef);

  /** get the layout information for the labels attached to the edge.
   */   
  public PortSource[] getLabelLayouts(Object edgeRef);

  /** get the layout specifications of the given node.
   */   
  public PortLayoutSpec[] getBendLayouts(Object nodeRef);

  /** return the bounds for all currently represented items.
   */   
  public Rectangle getBounds();

}
