/*
 * Callback from PropertyTableModel after a table edit is accepted, receiving the prior value.
 */
package com.miretra.widgets.property;

public interface PropertyListener {

  public void onPropertyChanged(Property property, Object oldValue);

}
