package com.miretra.widgets.layering;

import java.awt.Rectangle;
import java.util.List;

/**
 * Represents the arrangement of cell node components under a parent cell node.
 * 
 */
public interface ItemLayout {

  /**
   * Positions the child items within bounds, given the height of the label.
   */
  void layoutInto(Rectangle bounds, int labelHeight);

  int getColumnCount();

  int getRowCount();

  List getItems();

}
