package com.miretra.widgets.clipboard;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * Copies a table to the system clipboard as tab-separated text (a header line, then one line per
 * row as shown) and tells the user how many rows were copied.
 */
public class TableCopier {

  private final JTable table;

  private final String title;

  public TableCopier(JTable table, String title) {
    this.table = table;
    this.title = title;
  }

  /**
   * @return the table as tab-separated lines, in the order and with the columns shown.
   */
  public String toText() {
    StringBuffer sb = new StringBuffer();
    int columns = table.getColumnCount();
    for (int c = 0; c < columns; c++) {
      if (c > 0) sb.append('\t');
      sb.append(table.getColumnName(c));
    }
    sb.append('\n');
    for (int r = 0; r < table.getRowCount(); r++) {
      for (int c = 0; c < columns; c++) {
        if (c > 0) sb.append('\t');
        Object value = table.getValueAt(r, c);
        sb.append(value == null ? "" : value.toString());
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  public void copy() {
    StringSelection text = new StringSelection(toText());
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
    if (!GraphicsEnvironment.isHeadless()) {
      JOptionPane.showMessageDialog(table, table.getRowCount() + " rows copied to the clipboard.", title,
          JOptionPane.INFORMATION_MESSAGE);
    }
  }
}
