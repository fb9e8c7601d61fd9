/*
 * Feeds three action rows into a navigator table model. Rows show newest first, numbered down from
 * the total. The action text gains a hint, or, when the model is truncated, is cut short and
 * followed by a notice. Row colours follow each action's state, and a selected row gives its
 * navigation path.
 */
package com.miretra.widgets.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miretra.foundation.navigatable.NavigatableItem;
import com.miretra.foundation.restructuring.Unit;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The action list table: rows numbered from the newest, the action text and the row colours. */
class NavigatorTableTest {

  /**
   * A minimal unit whose text also builds its navigation path, src/ followed by the text. The
   * active and cause fields drive the row colour.
   */
  static class Row implements Unit {
    final String text;
    final boolean active;
    final Object cause;

    Row(String text, boolean active, Object cause) {
      this.text = text;
      this.active = active;
      this.cause = cause;
    }

    public NavigatableItem getNavigatable() { return new NavigatableItem(text, "class", "src/" + text, null); }
    public Item getItem() { return null; }
    public boolean isActive() { return active; }
    public boolean isEnforced() { return true; }
    public Object getCause() { return cause; }
    public String toString() { return text; }
  }

  @Test
  void listsTheActionsNewestFirst() {
    NavigatorTableModel model = new NavigatorTableModel(false, true, true);
    Row first = new Row("move a", true, null), second = new Row("hide b", false, null), third = new Row("rename c", true, "tangle");
    model.setRows(Arrays.asList(first, second, third));
    NavigatorTable table = new NavigatorTable(model, true);

    // The last row given, third, shows at view row 0.
    assertEquals(third, model.getUnitAt(0));
    // The number column counts down: view row 0 shows 3, and view row 2 shows 1.
    assertEquals(3, model.getValueAt(0, 0));
    assertEquals(1, model.getValueAt(2, 0));
    // The text of an active row gets the double-click hint appended.
    assertEquals("rename c (double-click to navigate)", model.getValueAt(0, 1));
    model.setTruncated(true);
    // With truncation the text keeps its first four characters and two dots, then the notice:
    // "rename c" becomes "rena..".
    assertEquals("rena.. Action list is disabled for evaluation licenses - we request and appreciate your understanding.",
        model.getValueAt(0, 1));

    // Row 0 is third, active with a cause, and is drawn red. Row 1 is second, inactive, and drawn
    // grey. Row 2 is first, active with no cause, and uses the table's default foreground.
    assertEquals(Color.RED, foreground(table, 0));
    assertEquals(Color.GRAY, foreground(table, 1));
    assertEquals(table.getForeground(), foreground(table, 2));
    table.setRowSelectionInterval(2, 2);
    // View row 2 holds the first action, move a, so its path is src/move a.
    assertEquals("src/move a", table.getSelectedNavigatable().getPathToNavigateTo());
  }

  private static Color foreground(NavigatorTable table, int row) {
    // prepareRenderer runs the table's renderer setup for the text column, so the returned
    // component carries the colour the row would be painted in.
    Component c = table.prepareRenderer(table.getCellRenderer(row, 1), row, 1);
    return c.getForeground();
  }
}
