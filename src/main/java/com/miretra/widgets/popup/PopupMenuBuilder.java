/*
 * Keeps an ordered list of contributors and builds a popup menu by letting each add items in turn,
 * with separators between groups that added something. It also creates the context for each event,
 * and it can attach a tree or table machine that calls back into it on popup triggers.
 */
package com.miretra.widgets.popup;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;

public class PopupMenuBuilder {

    private final List items = new ArrayList();


    /**
     * <p>Creates and returns a <code>JPopupMenu</code> using the specified context.  If no contributor added any item, the value <code>null</code> is returned.</p>
     *  
     * @param context     The context for the pop-up event
     * @return            A <code>JPopupMenu</code> that should be shown, or <code>null</code> if no menu should be shown
     */
    public final JPopupMenu createMenu(PopupContext context) {
        JPopupMenu mainMenu = new JPopupMenu();
        mainMenu.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        // The flag stays false until some contributor adds an item, so the menu never starts with
        // a separator. A separator is only added before a later contributor, so it never ends with
        // one either.
        boolean addSeparator = false;
        for (int i = 0; i < size(); i++) {

            if (addSeparator) {
                mainMenu.addSeparator();
            }

            int menuItemCountBeforeItemAddition = mainMenu.getComponentCount();
            itemAt(i).addItems(mainMenu, context);
            
            // If contributor A adds 2 items, B adds none and C adds 1, the separator added for B
            // is removed, giving A, A, separator, C.
            if (mainMenu.getComponentCount() > menuItemCountBeforeItemAddition) {
                addSeparator = true;
            }
            else {
                if (addSeparator) {
                    mainMenu.remove(mainMenu.getComponentCount() - 1);
                }
            }
        }

        // Returns null when the menu has no components, meaning no contributor added anything.
        return (mainMenu.getComponentCount() > 0) ? mainMenu : null;
    }

    public final void clear() {
        items.clear();
    }

    public final void add(PopupContributor item) {
        items.add(item);
    }

    public final void remove(PopupContributor item) {
        items.remove(item);
    }

    public final int size() {
        return items.size();
    }

    public final PopupContributor itemAt(int i) {
        return (PopupContributor) items.get(i);
    }

    /**
     * Matches the exact runtime class, so a subclass instance is not found. Among matches, the
     * first in list order wins.
     */
    public final PopupContributor findByClass(Class clazz) {
        for (int i = 0; i < size(); i++) {
            if (itemAt(i).getClass() == clazz) {
                return itemAt(i);
            }
        }

        return null;
    }

    /**
     * The machine calls this on each trigger, so each popup gets a fresh context.
     */
    public PopupContext createContext(MouseEvent event) {
        return new PopupContext(this, event);
    }
    
    /**
     * Each call creates and installs a new machine, so calling it twice on one tree installs two
     * listeners.
     */
    public void attachToTree(JTree tree) {
        TreePopupMachine machine = new TreePopupMachine(this);
        machine.install(tree);
    }
    
    public void attachToTable(JTable table) {
        TablePopupMachine machine = new TablePopupMachine(this);
        machine.install(table);
    }    

}
