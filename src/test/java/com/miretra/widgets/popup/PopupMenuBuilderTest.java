/*
 * Registers three contributors with a popup builder and checks the menu they build together for a
 * right-click on a table. A builder holding only the table contributor builds no menu for a click
 * on a tree. Last comes the tab-separated text a table copier produces.
 */
package com.miretra.widgets.popup;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.widgets.clipboard.TableCopier;
import com.miretra.widgets.tables.TableMenuProvider;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;

/** Popup menus for a table: contributors add groups of items, separated, and the copy item's text. */
class PopupMenuBuilderTest {

  @Test
  void contributorsBuildOneMenuWithSeparators() {
    JTable table = new JTable(new Object[][] {{"a", 1}, {"b", null}}, new Object[] {"Name", "Count"});
    table.setSize(200, 40);
    PopupMenuBuilder builder = new PopupMenuBuilder();
    builder.add(new TableMenuProvider());
    builder.add(new PopupContributor() {
      public void addItems(JPopupMenu menu, PopupContext context) { }
    });
    builder.add(new DefaultPopupContributor());

    // A right-button press at (10, 5) lands in the first row of the table, which is sized 200 by
    // 40. The true argument marks the event as a popup trigger.
    MouseEvent click = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 5, 1, true, MouseEvent.BUTTON3);
    JPopupMenu menu = builder.createMenu(builder.createContext(click));
    // The table contributor adds the copy item, the empty contributor adds nothing, and the
    // default one adds two. Four components with a single separator means the empty contributor
    // gets no separator of its own.
    assertEquals(4, menu.getComponentCount(), "copy item, one separator, two default items");
    assertTrue(menu.getComponent(1) instanceof JPopupMenu.Separator);

    MouseEvent onTree = new MouseEvent(new JTree(), MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, true, MouseEvent.BUTTON3);
    PopupMenuBuilder tableOnly = new PopupMenuBuilder();
    tableOnly.add(new TableMenuProvider());
    assertNull(tableOnly.createMenu(tableOnly.createContext(onTree)), "nothing to show off a table");

    // The header row comes first, then each row, with cells joined by tabs and each line ended by
    // a newline. The null count in the second row becomes an empty cell, so that line is b, a tab,
    // then nothing.
    assertEquals("Name\tCount\na\t1\nb\t\n", new TableCopier(table, "Copy").toText());
  }
}
