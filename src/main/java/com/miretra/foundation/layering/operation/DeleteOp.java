package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.runtime.CellDependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Deletes the given cells and overrides.
 *
 */
public class DeleteOp extends EditContext {
  /**
   * This is the first Cell given to addTarget. It stays null when only overrides were given.
   */
  private Cell firstCell = null;

  /**
   * Nothing is added to targets here, so isDeletable is false and apply deletes nothing.
   */
  public DeleteOp(LayerCollection model) { //delete all
    this.model = model;
  }

  public DeleteOp(Cell cell) {
    this.model = addTarget(cell);

  }

  public DeleteOp(CellOverride target) {

    model = addTarget(target);

  }

  /**
   * Every target must belong to one model, compared by identity. A null collection leaves model
   * null.
   */
  public DeleteOp(Collection targets) {

    LayerCollection found = null;
    if (targets != null) {
      for (Iterator tt = targets.iterator(); tt.hasNext();) {
        Object o = tt.next();

        LayerCollection M = addTarget(o);
        if (found == null) {
          found = M;
        }
        else if (found != M) {
          throw new IllegalArgumentException("Delete op cannot span multiple models");
        }
      } //end of for over targets
    } //end of if targets not empty
    this.model = found;

  }

  /**
   * Every object is appended to targets, whatever its type. Returns the cell's model or the
   * override owner's model, otherwise null.
   */
  protected LayerCollection addTarget(Object o) {
    if (o instanceof Cell) {
      Cell cell = (Cell) o;
      targets.add(cell);

      if (firstCell == null) {
        firstCell = cell;
      }

      return cell.getGroup().getGrid().getModel();
    }
    else if (o instanceof CellOverride) {
      CellOverride override = (CellOverride) o;

      targets.add(override);
      return override.getSource().getGroup().getGrid().getModel();

    }
    else {
      targets.add(o);
    }

    return null;
  }

  @Override
  public boolean isApplicable() {
    return true;
  }

  /**
   * Field initializers run before any constructor body, so this list exists when the constructors
   * call addTarget.
   */
  protected final List targets = new ArrayList();

  protected final LayerCollection model;

  @Override
  public LayerRule getTarget() {
    return getFirstCell();
  }

  public Cell getFirstCell() {
    return firstCell;
  }

  public boolean isDeletable() {
    if (targets != null && targets.size() > 0) {
      for (int cc = 0; cc < targets.size(); cc++) {
        // A target that is not a LayerRule throws ClassCastException here.
        LayerRule rule = (LayerRule) targets.get(cc);

        // A single synthetic dependency makes the whole batch undeletable. An empty batch is also
        // not deletable.
        if (rule instanceof CellDependency) {
          CellDependency BD = (CellDependency) rule;
          if (BD.isSynthetic()) {

            return false;
          }
        }
      }

      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public LayerCollection getSelectedModel() {
    return model;
  }

  @Override
  public void apply() {
    for (Iterator tt = targets.iterator(); tt.hasNext();) {
      Object o = tt.next();

      if (o instanceof Cell) {
        deleteCell((Cell) o);
      }
      else {
        // Anything that is not a Cell is cast to CellOverride, so other object types throw here.
        deleteDependency((CellOverride) o);
      }
    }
  }

  protected void deleteCell(Cell cell) {

    // Overrides held by other cells are only cleaned up for wrapped cells.
    if (cell.isWrapped()) //remove the overrides that other cells of the model hold on this cell
    {
      try {
        for (Cell other : (List<Cell>) cell.getGroup().getGrid().getModel().getCells(true)) {
          if (other != cell) {
            CellOverride override = other.getEdgeTo(cell);
            if (override != null) {

              other.removeOverride(override);
            }
          }
        } //end of for over cells in model
      }
      catch (NullPointerException X) //would happen if the cell was not in a group
      {
      }
    }

    cell.clearState(); //clear out its internal state so that no external objects can still hold onto it

    //now remove the cell from its group
    CellGroup group = cell.getGroup();
    group.removeCell(cell);

    // An emptied group is removed, so deletion leaves no empty groups behind.
    if (group.getCellCount() == 0) {
      //remove the group now that it is empty
      group.getGrid().removeRow(group);
    }

  }

  protected void deleteDependency(CellOverride override) {
    //synthetic dependencies are not deleted
    if (override instanceof CellDependency && ((CellDependency) override).isSynthetic()) {
      return;
    }

    override.getSource().removeOverride(override);
  }

}
