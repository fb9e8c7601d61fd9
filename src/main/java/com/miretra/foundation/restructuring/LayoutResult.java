package com.miretra.foundation.restructuring;

import java.util.List;

/**
 * Any special layout messaging em that is understood by the layout dlg.
 */
public class LayoutResult {
  /**
   * These values are only read back through the getters and toString, for example "(1.5, 2.0)".
   */
  final float x, y;

  /**
   * Both lists are stored as passed in.
   */
  public final List firstList, secondList;

  /**
   * Just a box around the layout requirements for ease.
   */
  public LayoutResult(List firstList, List secondList, float x, float y) {
    this.firstList = firstList;
    this.secondList = secondList;
    this.x = x;
    this.y = y;
  }

  /**
   * @return Returns the y.
   */
  public float getY() {
    return y;
  }

  /**
   * @return Returns the x.
   */
  public float getX() {
    return x;
  }

  @Override
  public String toString() {
    return "(" + (x) + ", " + (y) + ")";
  }

}
