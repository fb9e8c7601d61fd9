/*
 * Adds its own entries to a popup menu that is being built for one context.
 */
package com.miretra.widgets.popup;

import javax.swing.JPopupMenu;

public interface PopupContributor {

    public void addItems(JPopupMenu menu, PopupContext context);

}
