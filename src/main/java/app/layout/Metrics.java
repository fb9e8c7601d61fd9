package app.layout;

import app.geometry.Label;

/**
 * The layout of one node label: its box, the label model that places it and the model parameter
 * of its position.
 */
public class Metrics extends GraphWrapper implements PortSource {

  private LabelModel model;

  public LabelModel getLabelModel() {
    return model;
  }

  /** Sets the label model that places this label. */
  public void setLabelModel(LabelModel model) {
    this.model = model;
  }

  /** Same as {@link #setGraph(Label)}: sets the label box. */
  public void setLabel(Label box) {
    setGraph(box);
  }

  /** Same as {@link #setGraph(Label)}. */
  public void setBox(Label box) {
    setGraph(box);
  }
}
