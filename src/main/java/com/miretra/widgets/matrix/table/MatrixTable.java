package com.miretra.widgets.matrix.table;

import com.miretra.foundation.graph.Node;
import com.miretra.foundation.model.Assembly;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A dependency matrix as a table: the same items as rows and columns, and in each cell the
 * dependency of the row's item on the column's item, or null.
 */
public class MatrixTable extends AbstractTableModel {

  private final List items;

  /**
   * @param items the items, each standing for a node of the graph (an Assembly)
   */
  public MatrixTable(List items) {
    this.items = items;
  }

  public int getRowCount() {
    return items.size();
  }

  public int getColumnCount() {
    return items.size();
  }

  public Object getRowObject(int row) {
    return items.get(row);
  }

  public Object getValueAt(int row, int column) {
    Node from = nodeOf(items.get(row));
    Node to = nodeOf(items.get(column));
    return from != null && to != null ? from.getEdgeTo(to) : null;
  }

  private static Node nodeOf(Object item) {
    return item instanceof Assembly ? ((Assembly)item).getNode() : null;
  }
}
