package app.layout;

import app.geometry.Label;
import app.geometry.Rectangle2;

public interface Describable {
  Rectangle2 getBounds();

  Label createLayout();

  Object getData();

  /**
   * Replaces the object returned by getData.
   */
  void setData(Object toBeDestroyed);

  /** Replaces the label box. */
  void setGraph(Label box);

  /** Same as {@link #createLayout()}: the oriented label box. */
  default Label getBox() {
    return createLayout();
  }

  /** Same as {@link #createLayout()}. */
  default Label getLabel() {
    return createLayout();
  }

  /** Same as {@link #createLayout()}. */
  default Label getOrientedBox() {
    return createLayout();
  }

  /** Same as {@link #getData()}: the parameter of the label model. */
  default Object getModelParameter() {
    return getData();
  }

  /** Same as {@link #getData()}. */
  default Object getUserData() {
    return getData();
  }

  /** Same as {@link #getData()}. */
  default Object getOwner() {
    return getData();
  }

  /** Same as {@link #setData(Object)}. */
  default void setModelParameter(Object parameter) {
    setData(parameter);
  }

  /** Same as {@link #setData(Object)}. */
  default void setUserData(Object parameter) {
    setData(parameter);
  }

  /** Same as {@link #setData(Object)}. */
  default void setOwner(Object parameter) {
    setData(parameter);
  }
}
