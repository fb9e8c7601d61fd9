package app.layout;

import app.geometry.Label;
import app.geometry.Rectangle2;

/**
 * The layout data of one label while a layouter runs: the oriented label box, the bounds of the
 * label, and its preferred placement. Layouters find the boxes of each edge or node under
 * {@link LayoutKeys#edgeLabelLayoutKey} and {@link LayoutKeys#nodeLabelLayoutKey}. The bounds
 * start as the bounding box of the label and are then moved on their own.
 */
public class LabelBox {

  private Label label;
  private LabelFlags flags;
  private double x;
  private double y;
  private double width;
  private double height;

  public LabelBox(Label label) {
    this(label, new LabelFlags());
  }

  public LabelBox(Label label, LabelFlags flags) {
    this.flags = flags;
    setLabel(label);
  }

  public Label getLabel() {
    return label;
  }

  /** Replaces the label box; the bounds become its bounding box. */
  public void setLabel(Label label) {
    this.label = label;
    Rectangle2 box = label.getBoundingBox();
    this.x = box.getX();
    this.y = box.getY();
    this.width = box.getWidth();
    this.height = box.getHeight();
  }

  /** Same as {@link #setLabel(Label)}. */
  public void setPlacement(Label label) {
    setLabel(label);
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  /** Moves the bounds so that their upper left corner lies at (x, y). */
  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public LabelFlags getFlags() {
    return flags;
  }

  public void setFlags(LabelFlags flags) {
    this.flags = flags;
  }

  /** Same as {@link #getFlags()}. */
  public LabelFlags getLabelFlags() {
    return flags;
  }

  /** Same as {@link #getFlags()}. */
  public LabelFlags flags() {
    return flags;
  }

  /** Same as {@link #setFlags(LabelFlags)}. */
  public void setLabelFlags(LabelFlags flags) {
    setFlags(flags);
  }
}
