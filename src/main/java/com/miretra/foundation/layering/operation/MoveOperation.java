/*
 * Moves a cell to a new place in the layering grid. The constructor picks one of four placements:
 * into a model as a new row, into another cell's nested grid, into a new row between two rows, or
 * between two cells of a row. apply delegates to the placement, which rechecks canApply, removes
 * the cell from its old group, inserts it, and drops the old row if it became empty. It then calls
 * finishMove. getTarget reports an original cell only after setKeepOriginal(true).
 */
package com.miretra.foundation.layering.operation;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.CellList;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.runtime.LSRuntime;
import com.miretra.foundation.layering.runtime.LayeringCopier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoveOperation extends EditContext {

  protected final Cell movedUnit;
  protected final Cell parentUnit;
  protected final Grid template;

  final Placement placement;

  /**
   * Off by default, so getSourceUnit and getTarget return null unless setKeepOriginal(true) is
   * called.
   */
  private boolean keepOriginal = false;

  /**
   * The first group is the row the moved cell should follow and the second the row it should
   * precede; they are handed to RangePlacement in that order, as its before and after.
   */
  public MoveOperation(Cell unit, CellGroup after, CellGroup before, Grid template) {
    this.movedUnit = unit;
    this.parentUnit = unit;
    this.template = template;
    this.placement = new RangePlacement(after, before);
  }

  public MoveOperation(Cell unit, Cell target, Grid template) {
    this.movedUnit = unit;
    this.parentUnit = target;
    this.template = template;
    this.placement = new UnitPlacement(target);
  }

  public MoveOperation(Cell unit, LayerCollection target, Grid template) {
    this.movedUnit = unit;
    this.parentUnit = unit;
    this.template = template;
    this.placement = new ModelPlacement(target);
  }

  @Override
  public boolean isApplicable() {
    return true;
  }

  @Override
  public LayerRule getTarget() {
    return getSourceUnit();
  }

  @Override
  public LayerCollection getSelectedModel() {
    // Prefers the moved cell's current model. After apply that model is the destination, which
    // finishMove relies on; a cell not yet in a grid falls back to the placement's model.
    if (movedUnit.getGroup() != null && movedUnit.getGroup().getGrid() != null) {
      return movedUnit.getGroup().getGrid().getModel();
    }
    else {
      return placement.getNode();
    }
  }

  @Override
  public void apply() {
    placement.apply();
  }

  public MoveOperation(Cell movedUnit, Cell before, Cell after, Grid template) {
    this.movedUnit = movedUnit;
    this.parentUnit = movedUnit;
    this.template = template;
    this.placement = new PairPlacement(before, after);
  }

  public Cell getMovedUnit() {
    return movedUnit;
  }

  public Cell getSourceUnit() {
    return placement.getOriginal();
  }

  public boolean canPlace() {
    return placement.canApply();
  }

  public void setKeepOriginal(boolean keepOriginal) {
    this.keepOriginal = keepOriginal;
  }

  private void finishMove() {

    // Copies the template onto the moved cell when one is given, with a fresh map on each call,
    // then invalidates the nodes of the model the cell now sits in if the layering system is a
    // runtime one.
    if (template != null)
      LayeringCopier.copyLayerNode(template, movedUnit, new HashMap());

    List startup = new ArrayList();

    if (this.getSelectedModel().getLayeringSystem() instanceof LSRuntime) {
      LSRuntime lsr = (LSRuntime)this.getSelectedModel().getLayeringSystem();
      lsr.invalidateNodes(getSelectedModel());
    }

    if (startup.size() > 0) {
      for (int i = 0; i < startup.size(); i++) {
      }
    }
  }

  private abstract class Placement {
    abstract CellGroup apply();

    abstract boolean canApply();

    abstract LayerCollection getNode();

    /**
     * Default for placements that do not name another cell: the moved cell itself when
     * keepOriginal is set.
     */
    Cell getOriginal() {
      if (keepOriginal)
        return movedUnit;
      else
        return null;
    }
  }

  private class ModelPlacement extends Placement {
    final LayerCollection node;

    ModelPlacement(LayerCollection node) {
      this.node = node;
    }

    @Override
    LayerCollection getNode() {
      return node;
    }

    @Override
    boolean canApply() {
      // Refuses a null model and a model under the moved cell, which would nest the cell inside
      // itself.
      if (!movedUnit.isAncestorOf(node) && !movedUnit.isAncestorOf(node)) {
        if (node == null)
          return false;

        return true;
      }
      else
        return false;
    }

    @Override
    CellGroup apply() {

      CellGroup cellGroup = movedUnit.getGroup();

      // The old group is read before the check, but nothing changes when the check fails and null
      // is returned.
      if (!canApply())
        return null;

      CellGroup newCellGroup = null;

      // remove moved unit
      if (cellGroup != null) {
        cellGroup.removeCell(movedUnit);
        // An emptied row is removed from its grid before the new row is added to the model.
        if (cellGroup.getCellCount() == 0) {
          cellGroup.getGrid().removeRow(cellGroup);
        }
      }

      newCellGroup = node.addRow();
      newCellGroup.insertCell(0, movedUnit);

      finishMove();

      return newCellGroup;
    }
  }

  private class UnitPlacement extends Placement {

    final Cell unit;

    UnitPlacement(Cell unit) {
      this.unit = unit;
    }

    @Override
    LayerCollection getNode() {
      if (unit != null && unit.getGroup() != null && unit.getGroup().getGrid() != null) {
        return unit.getGroup().getGrid().getModel();
      }
      else
        return null;
    }

    @Override
    Cell getOriginal() {
      if (keepOriginal)
        return unit;
      else
        return null;
    }

    @Override
    boolean canApply() {

      if (unit == null)
        return false;
      // Rejects a move into the current parent, into the cell itself, or into one of its own
      // descendants.
      if (movedUnit.getParent() == unit)
        return false;
      if (unit == movedUnit)
        return false;
      if (movedUnit.isAncestorOf(unit))
        return false;

      return true;
    }

    @Override
    CellGroup apply() {
      final CellGroup g1 = movedUnit.getGroup();
      CellGroup g2 = null;
      if (!canApply())
        return null;

      // The target is expanded first and its nested grid is then read; when that grid is null
      // nothing moves, but finishMove still runs and null is returned. Otherwise the moved cell
      // goes first in the nested grid's first row.
      if (!unit.isExpanded())
        unit.setExpanded(true);

      final CellList sublist = unit.getNestedGrid();
      if (sublist != null) {

        // remove unit from original place
        if (g1 != null) {
          g1.removeCell(movedUnit);
          if (g1.getCellCount() == 0) {
            g1.getGrid().removeRow(g1);
          }
        }

        g2 = sublist.getRow(0);

        // insert moved unit
        g2.insertCell(0, movedUnit);

      }

      finishMove();

      return g2;
    }
  }

  private class RangePlacement extends Placement {
    final CellGroup before;
    final CellGroup after;

    RangePlacement(CellGroup before, CellGroup after) {
      this.before = before;
      this.after = after;
    }

    @Override
    LayerCollection getNode() {
      if (before != null && before.getGrid() != null) {
        return before.getGrid().getModel();
      }
      else if (after != null && after.getGrid() != null) {
        return after.getGrid().getModel();
      }
      else
        return null;
    }

    @Override
    boolean canApply() {
      // Both neighbouring rows must lie outside the moved cell's subtree, and at least one must be
      // given.
      if (!movedUnit.isAncestorOf(before) && !movedUnit.isAncestorOf(after)) {
        if (before == null && after == null)
          return false;

        // can't drop unit into the group it is already in
        if (movedUnit.getGroup() != null && movedUnit.getGroup().getCellCount() == 1
            && (before == movedUnit.getGroup() || after == movedUnit.getGroup()))
          return false;

        // both groups should be attached to the same grid
        if (before != null && after != null) {
          if (before.getGrid() != after.getGrid())
            return false;
          // Two given rows must be adjacent in the same grid: rows at index 3 and 4 pass, while
          // rows at 3 and 5 fail.
          if (before.getIndex() + 1 != after.getIndex())
            return false;
        }

        return true;
      }
      else
        return false;
    }

    @Override
    CellGroup apply() {
      final CellGroup srcGroup = movedUnit.getGroup();
      int targetIdx = 0;
      Grid grid = null;
      CellGroup targetGroup = null;
      if (!canApply())
        return null;

      // When both rows are given, after overwrites before, and both set the same index: before at
      // 3 gives 4, and after at 4 also gives 4.
      if (before != null) {
        grid = before.getGrid();
        targetIdx = before.getIndex() + 1;
      }

      if (after != null) {
        grid = after.getGrid();
        targetIdx = after.getIndex();
      }

      // remove unit from original place
      if (srcGroup != null) {
        // Only the cell is removed here. Its row is dropped after the insertion, so removing it
        // cannot shift the already computed targetIdx.
        srcGroup.removeCell(movedUnit);
      }

      // find destination
      targetGroup = grid.insertRow(targetIdx);

      // insert moved unit
      targetGroup.insertCell(0, movedUnit);

      // remove source if empty 
      if (srcGroup != null && srcGroup.getCellCount() == 0)
        srcGroup.getGrid().removeRow(srcGroup);

      finishMove();

      return targetGroup;
    }
  }

  private class PairPlacement extends Placement {
    final Cell before;
    final Cell after;

    PairPlacement(Cell before, Cell after) {
      this.before = before;
      this.after = after;
    }

    @Override
    LayerCollection getNode() {

      if (before != null && before.getGroup() != null && before.getGroup().getGrid() != null)
        return before.getGroup().getGrid().getModel();
      else if (after != null && after.getGroup() != null && after.getGroup().getGrid() != null)
        return after.getGroup().getGrid().getModel();
      else
        return null;
    }

    @Override
    boolean canApply() {
      if (!movedUnit.isAncestorOf(before) && !movedUnit.isAncestorOf(after)) {
        if (before == null && after == null)
          return false;

        // can't be between self and some other
        if (before == movedUnit || after == movedUnit)
          return false;

        // must be in the same list
        if (before != null && after != null) {
          // Two given cells must share a group and sit at adjacent positions.
          if (before.getGroup() != after.getGroup())
            return false;

          // positions must be contiguous
          if (before.getIndex() + 1 != after.getIndex())
            return false;
        }

        return true;
      }
      else
        return false; // can't be before or after self descendant
    }

    @Override
    CellGroup apply() {
      int targetIdx = 0;
      CellGroup srcGroup = movedUnit.getGroup();
      CellGroup trgtGroup = null;
      if (!canApply())
        return null;

      // As with rows, after overwrites before, and neighbouring cells give the same index.
      if (before != null) {
        trgtGroup = before.getGroup();
        targetIdx = before.getIndex() + 1;
      }

      if (after != null) {
        trgtGroup = after.getGroup();
        targetIdx = after.getIndex();
      }

      // Removing the cell from the same group shifts later cells left, so the index drops by one.
      // Example: moved cell at 1 and after at 4 give 4, reduced to 3; after the removal the after
      // cell sits at 3, so the insertion lands just before it.
      if (srcGroup != null && srcGroup == trgtGroup && targetIdx > movedUnit.getIndex())
        targetIdx--;

      // remove unit from original place
      if (srcGroup != null)
        srcGroup.removeCell(movedUnit);

      // insert moved unit
      trgtGroup.insertCell(targetIdx, movedUnit);

      // remove source if empty 
      if (srcGroup != null && srcGroup.getCellCount() == 0)
        srcGroup.getGrid().removeRow(srcGroup);

      finishMove();

      return trgtGroup;
    }
  }
}
