/*
 * Renders a graph as a matrix element. The leaves of a MatrixModel hierarchy become the rows and
 * columns of a MatrixTable, and each cell carries the edge weight and status when an edge exists.
 * collect uses the graph stored under "lite-graph". DesignChangesCollector calls writeMatrix
 * directly with a module's graph.
 */
package com.miretra.seaview.pages.collectors;

import com.miretra.foundation.model.Element2;
import com.miretra.foundation.graph.Edge;
import com.miretra.foundation.graph.Graph;
import com.miretra.seaview.pages.PageContext;
import com.miretra.widgets.matrix.MatrixModel;
import com.miretra.widgets.matrix.table.MatrixTable;

import org.jdom.Element;

/**
 * Collects a NxN matrix
 */
public class MatrixCollector extends PageCollector {

  /** @see com.miretra.seaview.pages.collectors.PageCollector#collect(com.miretra.seaview.pages.PageContext) */
  @Override
  public void collect(PageContext con) throws Exception {
    Graph g = (Graph)con.get("lite-graph", true);
    writeMatrix(con.getRoot(), g);
  }

  public void writeMatrix(Element parent, Graph g) {

    MatrixModel model = new MatrixModel();
    model.setGraph(g);
    // Rows and columns are taken from the leaves of the hierarchy that the model builds from the
    // graph.
    MatrixTable m = new MatrixTable(model.getHierarchy().getLeaves(false));

    Element matrix = addElement(parent, "matrix");
    addValue(matrix, "rows", m.getRowCount());
    addValue(matrix, "cols", m.getColumnCount());

    for (int r = 0; r < m.getRowCount(); r++) {

      // Row objects are cast to Element2, so the table's rows must hold Element2 leaves.
      Element2 rowNode = (Element2)m.getRowObject(r);

      Element row = addElement(matrix, rowNode.getDisplayName(true), "row");
      // Indices are 1-based: row 0 is written as index 1, and the same holds for cells.
      addValue(row, "index", r + 1);

      for (int c = 0; c < m.getColumnCount(); c++) {
        Element cell = addElement(row, "cell");
        addValue(cell, "index", c + 1);

        Edge edge = (Edge)m.getValueAt(r, c);
        // A cell with no edge keeps only its index, with no value or status.
        if (edge != null) {
          addValue(cell, "value", edge.getWeight());
          addValue(cell, "status", findStatus(edge));
        }
      }

    }
  }

}
