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
}
