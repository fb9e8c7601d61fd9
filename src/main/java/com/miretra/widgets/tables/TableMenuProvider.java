/*
 * Contributes one popup-menu action that copies a whole table to the clipboard, and only when the
 * right-clicked component is a table.
 */
package com.miretra.widgets.tables;

import com.miretra.widgets.clipboard.TableCopier;
import com.miretra.widgets.popup.PopupContext;
import com.miretra.widgets.popup.PopupContributor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Adds "Copy table to clipboard" to the popup menu of a table.
 */
public class TableMenuProvider implements PopupContributor {

    public void addItems(JPopupMenu menu, PopupContext context) {
        // Any other component leaves the menu unchanged.
        if (!(context.getComponent() instanceof JTable)) return;
        // Declared final so the anonymous action below can capture it.
        final JTable table = (JTable) context.getComponent();
        menu.add(new AbstractAction("Copy table to clipboard") {
            public void actionPerformed(ActionEvent e) {
                // A new copier is built on each click.
                new TableCopier(table, "Copy to clipboard").copy();
            }
        });
    }
}
