package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.CellList;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.OverrideChecker;
import com.miretra.foundation.layering.runtime.LSRuntime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Title: UnwrapOp </p>
 * <p>Description: unwraps a wrapped cell, and places all its children in the parent group</p>
 *
 */
public class UnwrapOp extends EditContext {

  //cells to unwrap
  protected final HashMap cells = new HashMap();

  //the containing model
  protected final LayerCollection model;

  /**
   * The collection is copied to an array, so later changes to it do not affect this op.
   */
  public UnwrapOp(Collection cells) {
    this(cells.toArray());
  }

  /**
   * Keeps only Cell elements that are wrapped. Anything else is silently dropped. Keying the map
   * by the cell itself collapses duplicates.
   */
  public UnwrapOp(Object[] cells) {

    LayerCollection commonModel = null;
    if (cells != null) {
      for (int cc = 0; cc < cells.length; cc++) {

        Object o = cells[cc];
        if (o instanceof Cell) {
          Cell cell = (Cell) o;
          if (cell.isWrapped()) {
            LayerCollection om = cell.getGroup().getGrid().getModel();
            // Each accepted cell overwrites this, so the model of the last wrapped cell wins.
            // Whether all cells share one model is not checked. If no cell is accepted, model
            // stays null.
            commonModel = om;
            this.cells.put(cell, cell);
          }
        }
      }
    }
    this.model = commonModel;
  }

  @Override
  public boolean isApplicable() {
    return true;
  }

  /**
   * @return null if all the items are unwrappable, else an explanation why not
   */
  public String checkUnwrappable() {
    // An empty selection yields a message, and apply then returns without touching the model.
    if (cells == null || cells.size() <= 0) {
      return "No cells to unwrap";
    }

    for (Iterator cc = cells.values().iterator(); cc.hasNext();) {
      Cell cell = (Cell) cc.next();
      if (!cell.isWrapped()) {
        // A cell that was wrapped at construction but has since been unwrapped throws here instead
        // of returning an explanation.
        throw new IllegalArgumentException("Only a wrapped cell can be unwrapped");
      }
    }
    return null;
  }

  @Override
  public LayerCollection getSelectedModel() {
    return model;
  }

  @Override
  public void apply() {
    if (checkUnwrappable() != null) {
      return;
    }

    for (Iterator cc = cells.values().iterator(); cc.hasNext();) {
      Cell cell = (Cell) cc.next();

      CellGroup group = cell.getGroup();
      int gidx = group.getIndex(); //where the group occurs in its list

      // Both indices are read before removeCell, because removing the cell shifts positions in the
      // group.
      int cidx = cell.getIndex(); //save where the cell was in its group

      // Removing first frees slot cidx, so the first child group's cells land exactly where the
      // cell was.
      group.removeCell(cell); //remove the cell from the group
      if (cell.isWrapped()) {
        CellList actual = cell.getNestedGrid(); //the children of the cell

        // Example: three child groups and gidx 4. Group 0 goes into the original group at cidx,
        // group 1 into a new group at 5, and group 2 into a new group at 6, so the original order
        // is kept.
        for (int cg = 0; cg < actual.getRowCount(); cg++) {
          CellGroup actualGroup = actual.getRow(cg);
          if (cg == 0) {
            moveCells(actualGroup, group, cidx); //first group: its cells go back into the original group at the cell's position
          }
          else {
            //all the other groups will get inserted after the original group
            moveCells(actualGroup, group.getGrid().insertRow(++gidx), 0);
          }
        }
      } //end of if cell is wrapped
      if (group.getCellCount() == 0) {
        //remove the group now that it is empty
        group.getGrid().removeRow(group);
      }
    } //end of each cell loop

    //refresh the runtime and collect the model problems
    ArrayList AL = new ArrayList();
    if (getSelectedModel().getLayeringSystem() instanceof LSRuntime) {
      ((LSRuntime) getSelectedModel().getLayeringSystem()).invalidateNodes(getSelectedModel());
    }
    OverrideChecker.collectModelProblems(getSelectedModel(), false, AL);

  }

  /**
   * moves all the cells in one group into the target, at the given index
   */
  private void moveCells(CellGroup from, CellGroup to, int idx) {
    // The cells are snapshotted first, because removing from "from" while indexing it would shift
    // the indices and skip cells.
    List<Cell> L = new ArrayList<Cell>();
    for (int cc = 0; cc < from.getCellCount(); cc++) {
      Cell element = from.getCell(cc);
      L.add(element);
    }

    for (int cg = 0; cg < L.size(); cg++) {
      Cell cell = L.get(cg);
      cell.getGroup().removeCell(cell);
      // The post-increment keeps the moved cells in order. Example: A and B moved at idx 2 end up
      // at 2 and 3.
      to.insertCell(idx++, cell);
    }
  }
}
