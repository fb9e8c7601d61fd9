/*
 * Drives a layering system's editing operations over a small diagram and checks the layout after
 * each step. The layout is a string with rows separated by slashes, cells by spaces, and nested
 * grids in brackets. add puts each new cell on a row of its own, so a fresh diagram reads a / b /
 * c. The tests cover a run of edits that are then undone one by one, wrapping part of a row, and
 * the moves, overrides and names the system refuses or reports.
 */
package com.miretra.foundation.layering.operation;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringProblem;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.layering.OverrideChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** A diagram edited through the operations of a layering system, then undone. */
class DiagramEditingTest {

  static String rows(Grid d) {
    StringBuilder b = new StringBuilder();
    for (int r = 0; r < d.getRowCount(); r++) {
      b.append(r == 0 ? "" : " / ");
      for (int c = 0; c < d.getRow(r).getCellCount(); c++) {
        Cell cell = d.getRow(r).getCell(c);
        b.append(c == 0 ? "" : " ").append(cell.getDisplayName());
        // Recursing here prints a nested grid in brackets right after the display name of the cell
        // that owns it.
        if (cell.hasNestedGrid())
          b.append("[").append(rows(cell.getNestedGrid())).append("]");
      }
    }
    return b.toString();
  }

  static Cell add(LayerCollection d, String name) {
    Cell c = d.addRow().createCell();
    c.setName(name);
    c.setPattern(name + ".*");
    return c;
  }

  @Test
  void editsThenUndo() {
    LayeringSystem sys = new LayeringSystem('.');
    LayerCollection d = sys.addModel();
    Cell a = add(d, "a"), b = add(d, "b"), c = add(d, "c");
    CellOverride ov = c.addDependency(a);
    String start = rows(d);
    assertEquals("a / b / c", start);

    sys.performEdit(new RenameOp(b, "bee"));
    // Moving c onto a puts it in a's row, leaving bee alone on the next row.
    sys.performEdit(new MoveOperation(c, a, null, null));
    assertEquals("a c / bee", rows(d));

    WrapCellsAction wrap = new WrapCellsAction(Arrays.asList(a, c));
    sys.performEdit(wrap);
    Cell block = wrap.getWrapper();
    assertTrue(block.isWrapped());
    assertEquals("[a c] / bee", rows(d));

    sys.performEdit(new MoveOperation(b, block, null));
    // b joins the block, so the top level is left with one row.
    assertEquals("[bee a c]", rows(d));
    assertSame(block, b.getParent());

    sys.performEdit(new BatchOperation(Collections.singleton(ov)));
    assertFalse(ov.isCounted());

    sys.performEdit(new MergeNamesOperation(b));
    // After the merge, the block's pattern is b.*, and bee no longer appears in its nested grid.
    assertEquals("b.*", block.getPattern().toString());
    assertEquals("b.*[a c]", rows(d));

    block.setExpanded(true);
    sys.performEdit(new PruneOperation(block));
    assertEquals("b.*", rows(d));

    // Seven edits were performed above: the rename, two moves, the wrap, the batch, the merge and
    // the prune. Seven unlock operations empty the undo history and bring the layout back to a / b
    // / c.
    for (int i = 0; i < 7; i++)
      sys.performEdit(new UnlockModelOp(d));
    assertFalse(d.canUndo());
    assertEquals(start, rows(d));
    sys.performEdit(new ModelRefreshAction(d));
    assertEquals("bee", d.getRow(1).getCell(0).getName());
  }

  @Test
  void wrappingPartOfARowPutsTheBlockWhereTheFirstCellWas() {
    LayeringSystem sys = new LayeringSystem('.');
    LayerCollection d = sys.addModel();
    Cell a = add(d, "a"), b = add(d, "b"), c = add(d, "c");
    sys.performEdit(new MoveOperation(c, a, null, null));
    sys.performEdit(new MoveOperation(b, a, null, null));
    assertEquals("a b c", rows(d));

    sys.performEdit(new WrapCellsAction(Arrays.asList(b, c)));
    // The block takes b's place after a, not the start of the row.
    assertEquals("a [b c]", rows(d));
  }

  @Test
  void refusalsAndProblems() {
    LayeringSystem sys = new LayeringSystem('.');
    LayerCollection d = sys.addModel();
    d.setName("d");
    Cell a = add(d, "a"), b = add(d, "b");
    Cell inner = a.getNestedGrid().addRow().createCell();
    inner.setName("inner");
    inner.setPattern("a.inner.*");

    // a cell cannot move into itself, nor into a cell it contains
    assertFalse(new MoveOperation(a, a, null).canPlace());
    assertFalse(new MoveOperation(a, inner, null).canPlace());
    assertTrue(new MoveOperation(b, inner, null).canPlace());

    // a downward override is redundant and is removed; an upward one stays
    b.addDependency(a);
    a.addDependency(b);
    List problems = new ArrayList();
    OverrideChecker.collectProblems(sys, false, problems);
    assertEquals(1, problems.size());
    assertNull(a.getEdgeTo(b));
    assertNotNull(b.getEdgeTo(a));

    assertNull(LayeringProblem.findProblem(sys));
    // Renaming inner to b duplicates a cell name across the whole system, nested grid included,
    // and findProblem reports it.
    inner.setName("b");
    assertEquals("Cell name not unique", LayeringProblem.findProblem(sys).message);
    inner.setName("inner");
    b.setPattern("b.***");
    assertTrue(LayeringProblem.findProblem(sys).message.startsWith("Invalid pattern"));
  }
}
