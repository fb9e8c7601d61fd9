/*
 * Applies the code map's actions to a freshly loaded shop model and checks the result by the names
 * of an element's children. Each test binds new cells of its own layering to model items through
 * find and cell, runs an action, and compares the sorted names that children returns. Undo, redo
 * and checkUndo all go through the context's restructurer, so one test can undo what an earlier
 * action recorded. The last two tests load a demo snapshot into a temporary folder instead of the
 * shop model.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.assemblies.seaview.cli.NLanguagePack;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.restructuring.Chain;
import com.miretra.foundation.restructuring.Naming;
import com.miretra.runner.ShopModels;
import com.miretra.seaview.DemoRepository;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.windowlets.WindowletFixtures;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the code map's actions on the shop model, as the code map runs them: each applies its
 * change through the context's restructurer, which records it for undo.
 */
class CodemapActionsTest {

  /**
   * Reloaded before each test, so one test's renames, moves and hides don't carry into the next.
   */
  ModelComponent m;
  /**
   * Wraps m; every action below is given this context, and the undo checks ask its restructurer.
   */
  TestContext ctx;
  /**
   * The tests' own layering, which is never set on ctx, so ctx.getLayeringModel() returns null in
   * these tests.
   */
  LayerCollection layering;

  @BeforeEach
  void load() throws Exception {
    m = ShopModels.composition("v1.xml");
    ctx = new TestContext(m);
    layering = new LayeringSystem('.').addModel();
  }

  /**
   * Keys name packages as "package:shop.core" and types by their dotted name, as in
   * "shop.core.Cart".
   */
  Element2 find(String key) {
    return m.findElement(key);
  }

  /**
   * Each call adds one more top-level cell to layering, so cells pile up over a test; the cell
   * shows the element found for key.
   */
  Cell cell(String key) {
    Cell c = layering.addCell();
    c.setElement(find(key));
    return c;
  }

  /**
   * Sorting in a TreeSet makes the result independent of the child order, so before any action
   * shop gives "core,ui,util".
   */
  static String children(Element2 e) {
    TreeSet names = new TreeSet();
    for (Object c : e.getChildren())
      names.add(((Element2) c).getName(true));
    return String.join(",", names);
  }

  @Test
  void flattenAutoStructureUndoAndRedo() {
    Element2 shop = find("package:shop");
    // Flattening shop puts the contents of core, ui and util in place of the three packages.
    new Flatten(ctx, Arrays.asList(cell("package:shop")), layering, true).apply();
    assertEquals("Cart,Item,Money,Priced,View", children(shop));

    new Undo(ctx, layering).apply();
    assertEquals("core,ui,util", children(shop));
    RedoTask redo = new RedoTask(ctx, layering);
    redo.apply();
    assertEquals("Cart,Item,Money,Priced,View", children(shop));
    // The redo restores the model but reports no layering changes, as the message says.
    assertTrue(redo.getChanges().isEmpty(), "the layering has no cells of its own");
    // Brings shop back to core, ui and util so AutoStructure starts from the loaded structure.
    new Undo(ctx, layering).apply();

    new AutoStructure(ctx, Arrays.asList(cell("package:shop")), layering, true).apply();
    assertEquals("(4/5),View", children(shop));
    new Undo(ctx, layering).apply();
    // The second Undo finds the history already undone and leaves the model as it is, which
    // checkUndo then reports.
    new Undo(ctx, layering).apply();
    assertEquals("Nothing to undo.", ctx.getRestructuring().checkUndo());
    assertEquals("core,ui,util", children(shop));
  }

  @Test
  void renamesMovesAndGroups() {
    // Each given cell's element is renamed by its full name with '_' in place of '.', so core
    // becomes shop_core.
    new BulkRename(ctx, Arrays.asList(cell("package:shop.core"), cell("package:shop.util")), layering).apply();
    assertEquals("shop_core,shop_util,ui", children(find("package:shop")));

    new ExtractEntityAction(ctx, find("shop.core.Cart"), layering).apply();
    assertTrue(children(find("package:shop")).contains("Cart"));

    // doMove returns true once Priced has moved under ui; the false argument differs from the
    // refused move below, which passes true.
    assertTrue(new GroupMove(ctx, new Cell[] { cell("shop.core.Priced") }, cell("package:shop.ui")).doMove(false));
    assertEquals("Priced,View", children(find("package:shop.ui")));
    // shop is ui's parent, so moving it into ui is refused and doMove returns false.
    assertFalse(new GroupMove(ctx, new Cell[] { cell("package:shop") }, cell("package:shop.ui")).doMove(true),
        "a node can't move into itself");

    // After the extraction, shop's children mix packages with Cart; unmixing gathers Cart into a
    // new "entities" folder.
    new UnmixTask(ctx, find("package:shop"), layering, false).apply();
    assertEquals("entities,shop_core,shop_util,ui", children(find("package:shop")));
    assertEquals("Cart", children(Naming.findChild(find("package:shop"), "entities", null)));
  }

  @Test
  void aRenamedItemOfTheModelShowsItsNewName() throws Exception {
    // execute returns null once the rename has gone through.
    assertNull(ctx.getRestructuring().execute(Chain.createRename(find("shop.core.Cart"), "Basket")));
    assertEquals("Basket,Item,Priced", children(find("package:shop.core")));
  }

  @Test
  void selectionRemovesOrIsolatesAndUnhideBringsBack() throws Exception {
    // SelectionAction removes the selected package from its parent.
    new SelectionAction(ctx, Arrays.asList(cell("package:shop.util"))).apply();
    assertEquals("core,ui", children(find("package:shop")));

    // RestructureSelectionAction keeps only the selection and marks the restructuring as filtered.
    new RestructureSelectionAction(ctx, Arrays.asList(cell("package:shop.core"))).apply();
    assertEquals("core", children(find("package:shop")));
    assertTrue(ctx.getRestructuring().isFiltered());

    assertNull(ctx.getRestructuring().execute(Chain.createHide(find("shop.core.Cart"))));
    // Built with no item and never applied, the Unhide counts as committed.
    assertTrue(new Unhide(ctx, null, layering).isCommitted(), "nothing recorded yet");
    // Unhiding core brings back Cart, hidden just before.
    new Unhide(ctx, find("package:shop.core"), layering).apply();
    assertEquals("Cart,Item,Priced", children(find("package:shop.core")));
  }

  @Test
  void flattensAnItemOfASnapshotOpenedWithoutItsFlavor(@TempDir File dir) throws Exception {
    // Builds the demo repository in the temporary folder and picks the snapshot labelled alpha-2.
    Snapshot snapshot = DemoRepository.create(new NLanguagePack(), dir).getDepot("alpha").findSnapshotByLabel("alpha-2");
    // Runs the load job on this thread, so the components are ready on the next line.
    snapshot.new LoadJob().run();
    ModelComponent demo = snapshot.getComponents()[0];
    TestContext demoCtx = new TestContext(demo);
    Cell c0 = layering.addCell();
    c0.setElement(demo.findElement("p.C0"));

    new Flatten(demoCtx, Arrays.asList(c0), layering, false).apply();
    // checkUndo returns null here because the flatten left a step to undo.
    assertNull(demoCtx.getRestructuring().checkUndo(), "the flatten was applied");
  }

  @Test
  void theNameCheckRefusesTheSeparatorOfTheNamesShown(@TempDir File dir) throws Exception {
    // a snapshot opened without its flavor: its names are joined by '.', as the code map's are
    Snapshot snapshot = DemoRepository.create(new NLanguagePack(), dir).getDepot("alpha").findSnapshotByLabel("alpha-2");
    snapshot.new LoadJob().run();
    // A one-element array lets the browser's override return a hub that can only be built once the
    // browser exists.
    ModelHub[] hub = new ModelHub[1];
    ProjectBrowser browser = new ProjectBrowser(WindowletFixtures.app(),
        WindowletFixtures.workspace("getLanguage", WindowletFixtures.PACK), false) {
      public ModelHub getModelHub() { return hub[0]; }
    };
    hub[0] = new ModelHub(browser, null);
    hub[0].setModel(WindowletFixtures.source(WindowletFixtures.settings(), snapshot.getComponents()));
    // The item's full name is joined by '.', the separator the name check is asked about.
    assertEquals("p.C0", hub[0].getModel().findElement("p.C0").getFullName(false));

    // A name holding the context's separator is refused, so "a.b" is not valid.
    assertFalse(AddEntityAction.isValidName("a.b", browser.getContext().getSeparator()), "Rename and Add refuse a.b");
  }
}
