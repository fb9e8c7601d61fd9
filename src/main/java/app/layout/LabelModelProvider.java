package app.layout;

import app.geometry.Label;
import app.geometry.NodeSize;
import y.graph.Config;

/**
 * This interface provides a set of factory methods that create the contents
 * of edge label layouts.
 *  
 */
public interface LabelModelProvider 
{
  /**
   * Returns the label model.
   */
  public Object getLabelModel();
  
  /**
   * Creates a label layout for the given label size.
   */
  public Label createLabelLayout(NodeSize labelSize, 
                           LayoutPath path, 
                           MutableBounds sourceBox, 
                           MutableBounds targetBox,
                           Object labelRefObject);

  /**
   * For the given layout parameters, creates the 
   * appropriate position information.
   */
  public Config createLabelPosition(PortLayoutSpec labelSpec, 
                                       LayoutPath path, 
                                       MutableBounds sourceBox, 
                                       MutableBounds targetBox);

  /**
   * The result is a plain Object, so callers cast it to whatever the implementation produces. The
   * label box comes first, followed by the same path and node bounds as the other factory methods.
   */
  public Object createLabelPlacement(
  																	   Label labelBox, 
                                       LayoutPath path, 
                                       MutableBounds sourceBox, 
                                       MutableBounds targetBox);

  /** Same as {@link #createLabelLayout(NodeSize, LayoutPath, MutableBounds, MutableBounds, Object)}. */
  default Label getLabelPlacement(NodeSize labelSize, LayoutPath path, MutableBounds sourceBox,
                                  MutableBounds targetBox, Object labelRefObject) {
    return createLabelLayout(labelSize, path, sourceBox, targetBox, labelRefObject);
  }
}
