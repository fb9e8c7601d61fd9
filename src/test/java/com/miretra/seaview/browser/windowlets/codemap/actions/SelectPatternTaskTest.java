package com.miretra.seaview.browser.windowlets.codemap.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.Identifiable;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringModel;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.layering.LayoutContext;
import com.miretra.foundation.layering.runtime.LSRuntime;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.Selector;

import org.junit.jupiter.api.Test;

/** Selecting a model item on the code map finds the cell that shows it. */
class SelectPatternTaskTest {

  /** Patterns as a language pack gives them: a folder's name with ".*", a leaf's full name. */
  static final LayoutContext PATTERNS = new LayoutContext() {
    public Selector getCollaborationSlicer() {
      return null;
    }

    public LayeringModel getPatternProvider() {
      return new LayeringModel() {
        public char getSeparator() {
          return '.';
        }

        public String getLayerType(Identifiable layer) {
          return null;
        }

        public String getPattern(Element2 item) {
          return item.isRoot() ? "*" : item.getFullName(false) + (item.hasChildren() ? ".*" : "");
        }
      };
    }
  };

  static Cell cell(Grid grid, String pattern) {
    Cell c = grid.addCell();
    c.setName(pattern);
    c.setPattern(pattern);
    return c;
  }

  static Cell select(Element2 target, LayeringRuntime runtime) {
    SelectPatternTask task = new SelectPatternTask(target, runtime, null, false, false, false, PATTERNS);
    task.apply();
    assertEquals(task.getTarget() != null && ((Cell) task.getTarget()).getElement() != null ? 1 : 0,
        task.getChanges().size());
    return (Cell) task.getTarget();
  }

  @Test
  void findsTheDeepestShownCellForAnItem() {
    Element2 root = new Element2("r", "root"), ui = new Element2("ui", "ui"),
        view = new Element2("view", "view"), page = new Element2("Page", "Page"),
        db = new Element2("db", "db");
    root.addChild(ui);
    ui.addChild(view);
    view.addChild(page);
    root.addChild(db);
    db.addChild(new Element2("sql", "sql"));

    LayeringSystem system = new LayeringSystem('.');
    LayerCollection layering = system.addModel();
    Cell uiCell = cell(layering, "ui.*");
    cell(uiCell.getNestedGrid(), "ui.view.*");
    cell(uiCell.getNestedGrid(), "ui.model.*");
    Cell dbCell = cell(layering, "db.*");
    cell(dbCell.getNestedGrid(), "db.sql.*");
    LayeringRuntime runtime = new LSRuntime(system, true).getNode(0);
    Cell rtUi = runtime.getRow(0).getCell(0);
    for (Object c : runtime.getAllCells())
      if (((Cell) c).getName().equals("db.sql.*"))
        ((Cell) c).setElement(db);

    // a closed cell hides its nested cells, so the cell found is the closed one
    assertSame(rtUi, select(page, runtime));
    assertTrue(!rtUi.isExpanded());

    // once open, the nested cell is more specific and wins
    rtUi.setExpanded(true);
    Cell found = select(page, runtime);
    assertEquals("ui.view.*", found.getName());
    assertSame(rtUi, found.getParent());

    // a cell with one nested cell descends into it, and its element is recorded as a change
    Cell sql = select(db, runtime);
    assertEquals("db.sql.*", sql.getName());
    assertSame(db, sql.getElement());

    // an item no cell matches selects nothing
    assertNull(select(new Element2("x", "x"), runtime));
  }
}
