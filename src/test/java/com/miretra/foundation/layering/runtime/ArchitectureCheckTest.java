/*
 * Checks layering diagrams against the four dependencies in MODEL in two ways. One runtime is fed
 * the dependencies one at a time; a mutable runtime loads them as a graph and is rechecked after
 * an edit. The obeyed diagram puts util above one cell holding ui, service and data. The broken
 * one stacks ui, service and data, with util in its root, so only data.Repo using ui.Main points
 * upward. Later steps add an override, an XML round trip, strict layering and a catch-all cell,
 * each with a count traced from MODEL.
 */
package com.miretra.foundation.layering.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.foundation.graph.Graph;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringProblem;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.layering.operation.MoveOperation;
import com.miretra.foundation.layering.operation.UnlockModelOp;

import java.util.List;

import org.junit.jupiter.api.Test;

/** An architecture diagram checked against the dependencies of a small model. */
class ArchitectureCheckTest {

  /**
   * Each pair is a user followed by what it uses: the first three form a cycle, and util.Log uses
   * ui.Main.
   */
  static final String[][] MODEL = { { "ui.Main", "service.Api" }, { "service.Api", "data.Repo" },
      { "data.Repo", "ui.Main" }, { "util.Log", "ui.Main" } };

  static Cell cell(LayerCollection d, int row, String name, String pattern) {
    // Rows are added until the wanted index exists, so a cell can be placed on any row in any
    // order.
    while (d.getRowCount() <= row)
      d.addRow();
    Cell c = d.getRow(row).createCell();
    c.setName(name);
    c.setPattern(pattern);
    return c;
  }

  static LSRuntime check(LayeringSystem sys) {
    LSRuntime rt = new LSRuntime(sys, true);
    for (String[] dep : MODEL)
      rt.checkDependency(new UsageDependency(dep[0], dep[1]), null);
    return rt;
  }

  @Test
  void violationsNameTheOffendingDependencies() throws Exception {
    LayeringSystem sys = new LayeringSystem('.');
    LayerCollection obeyed = sys.addModel();
    obeyed.setName("obeyed");
    cell(obeyed, 0, "util", "util.*");
    cell(obeyed, 1, "app", "ui.*,service.*,data.*");
    LayerCollection broken = sys.addModel();
    broken.setName("broken");
    cell(broken, 0, "ui", "ui.*");
    cell(broken, 1, "service", "service.*");
    cell(broken, 2, "data", "data.*");
    broken.getRoot().setPattern("util.*");
    assertNull(LayeringProblem.findProblem(sys));

    LSRuntime rt = check(sys);
    assertEquals(0, rt.getNode(0).countViolations());
    List violations = rt.getViolations();
    assertEquals(1, violations.size());
    assertEquals("data.Repo uses ui.Main", violations.get(0).toString());
    // The violation text names the model whose layering the dependency breaks.
    assertEquals("broken", rt.getViolationText(new UsageDependency("data.Repo", "ui.Main"), null));

    // an override from data to ui allows the upward use; the diagram is then obeyed
    Cell data = broken.getRow(2).getCell(0);
    // The override goes from the data cell on row 2 to the ui cell on row 0.
    data.addDependency(broken.getRow(0).getCell(0));
    assertEquals(0, check(sys).countViolations());

    // the same system survives its XML form, override included
    LayeringSystem copy = LayeringCopier.xmlRoundTrip(sys);
    assertTrue(LayeringCopier.xmlSizesMatch(sys, copy));
    assertEquals(0, check(copy).countViolations());

    // strict layering: ui may only use the row right below it
    broken.setStrict(true);
    // With api beside service on row 1, MODEL stays clean: ui to service and service to data each
    // go one row down, and data to ui is overridden.
    cell(broken, 1, "api", "api.*");
    assertEquals(0, check(sys).countViolations());
    LSRuntime strict = new LSRuntime(sys, true);
    // ui.Main using data.Repo skips row 1, which strict layering forbids.
    strict.checkDependency(new UsageDependency("ui.Main", "data.Repo"), null);
    assertEquals(1, strict.countViolations());

    // a catch-all cell takes only what no more specific cell matches
    LayeringSystem rest = new LayeringSystem('.');
    LayerCollection d = rest.addModel();
    cell(d, 0, "ui", "ui.*");
    cell(d, 1, "rest", "*");
    // ui.Main stays in the ui cell while data.Repo, service.Api and util.Log fall to rest.
    // data.Repo and util.Log then each use the cell above, giving 2 violations, and service.Api
    // using data.Repo stays inside rest.
    assertEquals(2, check(rest).countViolations());
  }

  @Test
  void modelGraphIsRecheckedAfterEachEdit() {
    Graph graph = new Graph();
    for (String[] dep : MODEL)
      graph.getOrCreateNode(dep[0], true).connectTo(graph.getOrCreateNode(dep[1], true));
    MutableRuntime rt = new MutableRuntime('.');
    LayerCollection d = rt.addModel();
    Cell ui = cell(d, 0, "ui", "ui.*");
    cell(d, 1, "service", "service.*");
    Cell data = cell(d, 2, "data", "data.*");
    d.getRoot().setPattern("util.*");
    rt.setRuntimeData(graph);

    List violations = rt.getViolations();
    assertEquals(1, violations.size());
    EdgeDependency offending = (EdgeDependency) violations.get(0);
    assertEquals("data.Repo", offending.getSource().toString());
    assertEquals("ui.Main", offending.getTarget().toString());

    // data moved to a new top row: now service breaks the layering by using it
    rt.performEdit(new MoveOperation(data, null, ui.getGroup(), null));
    assertEquals("service.Api", ((EdgeDependency) rt.getViolations().get(0)).getSource().toString());
    // Undoing the move puts data back under service, so the original upward use by data.Repo is
    // again the one reported.
    rt.performEdit(new UnlockModelOp(d));
    assertEquals("data.Repo", ((EdgeDependency) rt.getViolations().get(0)).getSource().toString());
  }
}
