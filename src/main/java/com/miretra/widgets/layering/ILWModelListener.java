/*
 * Callbacks for diagram item events: highlighting, selection changes with the selected cells,
 * double clicks, and requests to rename a cell.
 */
package com.miretra.widgets.layering;

import java.util.List;

import javax.swing.JComponent;

public interface ILWModelListener {

  void diagramItemHighlighted(Object item);

  void diagramItemSelected(JComponent comp, List selectedCells);

  void diagramItemDoubleClicked(JComponent comp, List selectedCells, Object item, boolean test);

  void renameCell(Object oo);
}
