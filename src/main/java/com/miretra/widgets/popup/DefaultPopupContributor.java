package com.miretra.widgets.popup;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * This is a simple PopupContributor that just adds two menu items.
 * 
 */
public class DefaultPopupContributor implements PopupContributor {

    /**
     * Adds the same two items on every popup and ignores the context.
     */
    public void addItems(JPopupMenu menu, PopupContext context) {            	  
    	menu.add(new JMenuItem("First menu item"));
    	menu.add(new JMenuItem("Another menu item"));      	
    }
}
