package com.miretra.foundation.restructuring;

import com.miretra.foundation.navigatable.NavigatableItem;

/**
 * A row of an action list: the item it acts on, the place in the code it leads to, whether it is
 * active and enforced, and the cause that makes it fail, if any.
 */
public interface Unit {

  /** The item a unit acts on, as the list shows it. */
  public interface Item {

    public String getName();

    public String getLabel();
  }

  public NavigatableItem getNavigatable();

  public Item getItem();

  public boolean isActive();

  public boolean isEnforced();

  public Object getCause();
}
