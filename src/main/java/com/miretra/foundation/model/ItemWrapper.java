package com.miretra.foundation.model;

/**
 * A row object of a table that stands for an item of the model.
 */
public interface ItemWrapper {

  /** @return the item the row stands for */
  public Element2 getItem();
}
