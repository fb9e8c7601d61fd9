package app.layout;

import app.geometry.BoundsProvider;
import app.geometry.Label;
import app.geometry.NodeSize;
import app.geometry.Point2;
import app.geometry.Rectangle2;

/**
 * Describes the layout information associated with an edge label.
 */
public class EdgeLabelLayout implements BoundsProvider
{
  private Label box;
  private Object labelObject;
  private Describable model;
  private boolean placed = false;
  
  private double offsetX = 0;
  private double offsetY = 0;
  private double ratio = 0;
  
  // True if the label is fixed
  private boolean fixed = false;
  
  /**
   * Creates a new label for the given parameters.
   */
  public EdgeLabelLayout(Point2 location, NodeSize size, Object labelObject, Describable model)
  {
      this(location, size, labelObject, model, false);
  }
  
  /**
   * Creates a new label for the given parameters.
   */
  public EdgeLabelLayout(Point2 location, NodeSize size, Object labelObject, Describable model, boolean fixed)
  {
      // The y passed to the box is shifted by the label height. For example, location (10,20) with
      // height 5 passes y 25.
      this.box =  new Label(location.x, location.y + size.height, size.width, size.height);
      this.labelObject = labelObject;
      this.model = model;
      this.fixed = fixed;
  }
  
  /**
   * Creates a new label for the given parameters.
   */
  public EdgeLabelLayout(Label box, Object labelObject, Describable model, boolean fixed)
  {
   this.box = box;
      this.labelObject = labelObject;
      this.model = model;
      this.fixed = fixed;
     
  }
  
  /**
   * Creates a new label for the given parameters.
   */
  public EdgeLabelLayout(Label box, Object labelObject, Describable model)
  {
      this(box, labelObject, model, false);
  }

  public double getRatio() {
    return ratio;
  }
  
  public void setRatio(double ratio) {
    // Both 0 and 1 are accepted. Out-of-range values throw and keep the previous ratio.
    if(ratio < 0 || ratio > 1) {
      throw new IllegalArgumentException("Value does not lie in interval [0,1]");
    }
    this.ratio = ratio;
  }
    
  /**
   * Returns the label object of the label described by this layout.
   */
  public Object getLabelObject()
  {
      return labelObject;
  }
  
  /**
   * Returns the location of this label.
   */
  public Point2 getLocation()
  {
    // Axis-aligned boxes use the computed interval. Any other orientation uses the location of the
    // bounding box.
    Rectangle2 newBounds = computeInterval(box);
    if(newBounds != null) {
      return newBounds.getLocation();
    }
      return box.getBoundingBox().getLocation();
  }
  
  /**
   * Returns the bounds of this label.
   */
  public NodeSize getBoxInterval()
  {
    return getBounds();
  }

  /**
   * Returns the x-coordinate of the location of this label.
   * @see #getLocation()
   */
  public double getLocationX()
  {
      return getLocation().getX();
  }
  
  /**
   * Returns the y-coordinate of the location of this label.
   * @see #getLocation()
   */
  public double getLocationY()
  {
    return getLocation().getY();
  }

  /**
   * Returns the width of the bounds of this label.
   * @see #getBoxInterval()
   */
  public double getInterval2()
  {
    return getBoxInterval().getWidth();
  }

  /**
   * Returns the height of the bounds of this label.
   * @see #getBoxInterval()
   */
  public double getIntervalLength()
  {
    return getBoxInterval().getHeight();
  }

  public Rectangle2 getBounds()
  {
       /*
        * If we can commit to an orientation, then provide a reasonable and consistent interval.
        * otherwise just return the oriented bounding box
        */
          Rectangle2 newBounds = computeInterval(box);
          if(newBounds != null) {
            return newBounds;
          }
          else {
            return box.getBoundingBox();
          }
  }
  
  public Label getBox() {
    return box;
  }
  
  private static Rectangle2 computeInterval(Label ylabel)
  {
      // Only the exact up vectors (0,-1), (0,1), (1,0) and (-1,0) match, because the comparisons
      // use ==. For example, upright with anchor (10,30), width 40 and height 10 gives the
      // rectangle (10,20,40,10).
      if (ylabel.getUpX() == 0.0d && ylabel.getUpY() == -1.0d)
      {
        // upright orientation
        return new Rectangle2(
                ylabel.getAnchorX(),
                ylabel.getAnchorY() - ylabel.getHeight(),
                ylabel.getWidth(),
                ylabel.getHeight());
      }
      else if (ylabel.getUpX() == 0.0d
              && ylabel.getUpY() == 1.0d)
      {
        // upside down orientation
        return new Rectangle2(
                ylabel.getAnchorX() - ylabel.getWidth(),
                ylabel.getAnchorY(),
                ylabel.getWidth(),
                ylabel.getHeight());
      }
      else if (ylabel.getUpX() == 1.0d && ylabel.getUpY() == 0.0d)
      {
        // up vector pointing right, width and height are swapped
        return new Rectangle2(
                ylabel.getAnchorX(),
                ylabel.getAnchorY(),
                ylabel.getHeight(),
                ylabel.getWidth());
      }
      else if (ylabel.getUpX() == -1.0d && ylabel.getUpY() == 0.0d)
      {
        // up vector pointing left, width and height are swapped
        return new Rectangle2(
                ylabel.getAnchorX() - ylabel.getHeight(),
                ylabel.getAnchorY() - ylabel.getWidth(),
                ylabel.getHeight(),
                ylabel.getWidth());
      }
      else
      {
        // A null result makes callers fall back to the bounding box of the oriented box.
        return null;
      }
  }

  /** 
   * Returns the <code>Describable</code> instance on which this layout applies.
   */
  public Describable getModel() {
    return this.model;
  }

  /**
   * Returns whether or not this label is fixed.
   * 
   */
  public boolean isFixed() {
  	return this.fixed;
  }
  
  /**
   * Places the label at the described position
   */
  public void place()
  {
    // The model receives the label object before the box. The placed flag
    // becomes true only if both calls return normally.
    this.model.setData(labelObject);
    this.model.setGraph(box);
    this.placed = true;
  }

  public void setOffsetX(double dx) {
    this.offsetX = dx;
  }

  public void setOffsetY(double dy) {
    this.offsetY = dy;
  }

  public double getOffsetX() {
    return this.offsetX;
  }

  public double getOffsetY() {
    return this.offsetY;
  }
  
  /**
   * This is a plain sum, so offsets 3 and -3 give 0.
   */
  public double getTotalOffset() {
    return this.offsetX + this.offsetY;
  }
  
  public Object getObject() {
    return this.labelObject;
  }
  
  /**
   * Gets the current placement status of the label. 
   * @return True when the label has been placed, false otherwise
   */
  public boolean isPlaced() {
    return this.placed;
  }
  
  /**
   * This needs a non-null model.
   */
  public String toString() {
    return "Label: " 
      +  this.model.toString() 
      + " Location: " + getLocation().toString();
  }
}
