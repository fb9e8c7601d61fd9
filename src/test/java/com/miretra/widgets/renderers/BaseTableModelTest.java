/*
 * Fills a sortable model with three words in two columns, where only the length column is
 * sortable, and checks header sorting. Sorting on a column that is not sortable leaves the order
 * alone. The first sort on a column is ascending, a second sort reverses it, and rows set later
 * keep the last sort. A second case builds a colour cell editor without running its constructor
 * and checks that its value is the colour of the cell being edited.
 */
package com.miretra.widgets.renderers;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A sortable table of words: header clicks sort by a column and reverse on a second click; and the
 * colour cell editor.
 */
class BaseTableModelTest {

  /**
   * The Integer column class and the sortable flag let the model order rows by word length.
   */
  static class LengthColumn extends ColumnSpec {
    LengthColumn() {
      setName("Length");
      setColumnClass(Integer.class);
      setSortable(true);
    }

    /**
     * Each row is the word itself, so the value is its length; for example, ccc gives 3.
     */
    public Object extractValue(Object row) {
      return Integer.valueOf(((String) row).length());
    }
  }

  static class WordColumn extends ColumnSpec {
    WordColumn() {
      setName("Word");
    }

    /**
     * Returns the row unchanged. This column is not marked sortable, so a sort on it is ignored.
     */
    public Object extractValue(Object row) {
      return row;
    }
  }

  @Test
  void headerClicksSortAndReverse() {
    BaseTableModel model = new BaseTableModel(true);
    model.addColumn(new WordColumn());
    model.addColumn(new LengthColumn());
    SortableTable table = new SortableTable(true);
    table.setModel(model);
    model.setRows(new ArrayList(Arrays.asList("ccc", "a", "bb")));

    assertEquals("Length", table.getColumnName(1));
    // Before any sort the rows keep the order they were given in, so row 0 is ccc, with length 3.
    assertEquals(Integer.valueOf(3), model.getValueAt(0, 1));

    model.sortByColumn(0);
    assertEquals("ccc", model.getRowObject(0), "the word column is not sortable");

    model.sortByColumn(1);
    assertEquals(List.of("a", "bb", "ccc"), rows(model));
    // A second sort on the same column reverses the order, so a moves to index 2.
    model.sortByColumn(1);
    assertEquals(List.of("ccc", "bb", "a"), rows(model));
    assertEquals(2, model.rowIndexOf("a"));

    // The last sort was descending by length, so dddd (4) stays ahead of e (1).
    model.setRows(Arrays.asList("dddd", "e"));
    assertEquals(List.of("dddd", "e"), rows(model), "new rows keep the last sort");
    assertEquals("e", table.getRowObject(1));
    // A row index past the end gives null; it does not throw.
    assertNull(table.getRowObject(5));
  }

  @Test
  void aColourEditorStartsFromTheEditedCellsOwnColour() throws Exception {
    // made without its constructor, whose colour dialog needs a screen
    java.lang.reflect.Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    f.setAccessible(true);
    // allocateInstance leaves every field at its default value. The calls below depend only on the
    // colour passed in for each edit.
    ColorCellEditor editor = (ColorCellEditor) ((sun.misc.Unsafe) f.get(null)).allocateInstance(ColorCellEditor.class);
    editor.getTableCellEditorComponent(null, Color.RED, true, 0, 1);
    assertEquals(Color.RED, editor.getCellEditorValue());
    editor.getTableCellEditorComponent(null, Color.BLUE, true, 1, 1);
    assertEquals(Color.BLUE, editor.getCellEditorValue(), "a cancelled edit writes back the cell's own colour");
  }

  /**
   * Reads the row objects in the model's current, sorted order.
   */
  private static List rows(BaseTableModel model) {
    List out = new ArrayList();
    for (int i = 0; i < model.getRowCount(); i++) out.add(model.getRowObject(i));
    return out;
  }
}
