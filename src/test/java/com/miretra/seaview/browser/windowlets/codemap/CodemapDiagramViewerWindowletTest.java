/*
 * Drives the code map windowlet of a project browser over the shop sample model. It covers the
 * levelized hierarchy and the structural actions that move, collapse, expand, delete and rename
 * cells, with undo and redo. It also covers presses and drags on the map, the label, orphan-group,
 * overview and border toggles, and a diagram made from the map. open builds each windowlet the
 * same way and leaves the shown models, source and hub in fields for later steps. The workspace's
 * job manager is the jobs executor, so a test can listen for restructurings run as jobs. Swing
 * work goes through invokeAndWait.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.operation.CreateModelOp;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.foundation.model.ViewSettings;
import com.miretra.runner.ShopModels;
import com.miretra.seaview.browser.windowlets.WindowletFixtures;
import com.miretra.seaview.browser.windowlets.codemap.actions.StructuralActions;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.RepositoryFactory;
import com.miretra.seaview.Snapshot;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.RoutingConstants;
import com.miretra.util.job.AbstractJobExecutor;
import com.miretra.util.job.Job;
import com.miretra.util.job.JobLifecycleListener;
import com.miretra.util.job.PseudoJob;
import com.miretra.util.options.Options;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.layering.diagram.DiagramContainer;

import edu.umd.cs.piccolo.util.PBounds;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The code map windowlet of a browser showing the shop model. */
class CodemapDiagramViewerWindowletTest {

  /** The models the browser has loaded, the first shown, and the hub that shows it. */
  ModelComponent[] shown;
  ProjectSource source;
  ModelHub[] hub;

  /** The jobs of the browser's workspace; the code map runs its restructurings as such jobs. */
  final AbstractJobExecutor jobs = new AbstractJobExecutor(true) {
  };

  /** The code map windowlet of a browser that has loaded the model. */
  CodemapDiagramViewerWindowlet open(ModelComponent m) throws Exception {
    // shown is an array so a test can put a different model in its slot after opening; the source
    // is built over this array.
    ModelComponent[] shown = { m };
    ProjectSource source = WindowletFixtures.source(WindowletFixtures.settings(), shown);
    // A one-slot array lets the browser subclass, which is created before the hub, return the hub
    // from getModelHub.
    ModelHub[] hub = new ModelHub[1];
    ProjectBrowser browser = new ProjectBrowser(WindowletFixtures.app(),
        WindowletFixtures.workspace("getLanguage", WindowletFixtures.PACK, "getJobManager", jobs), false) {
      public ProjectSource getModel() { return source; }
      public ModelHub getModelHub() { return hub[0]; }
    };
    hub[0] = new ModelHub(browser, null);
    CodemapDiagramViewerWindowlet[] w = new CodemapDiagramViewerWindowlet[1];
    // The windowlet is created and given the model on the event thread. The one-slot array carries
    // it out of the lambda.
    SwingUtilities.invokeAndWait(() -> {
      w[0] = new CodemapDiagramViewerWindowlet(hub[0], null);
      // as the browser hands a loaded model to the hub of the view shown
      hub[0].setModel(source);
    });
    // The fields are overwritten on each call, so they always refer to the latest windowlet
    // opened.
    this.shown = shown;
    this.source = source;
    this.hub = hub;
    return w[0];
  }

  @Test
  void showsTheHierarchyAndEditsItThroughItsActions() throws Exception {
    ModelComponent m = ShopModels.composition("v1.xml");
    CodemapDiagramViewerWindowlet[] w = { open(m) };

    // the runtime shows the hierarchy levelized: ui uses core, core and util use each other
    Cell shop = w[0].mapWidget.getRuntime().getRow(0).getCell(0);
    assertEquals(m.findElement("package:shop"), shop.getElement());
    // rows gives rows separated by a slash and cells by a comma, so ui/core/util is three layers
    // of one cell each.
    assertEquals("ui/core/util", CodemapViewTest.rows(shop.getNestedGrid()));
    assertTrue(shop.isExpanded());
    // With no cell selected, the collapse action must be disabled.
    assertFalse(w[0].getStructuralActions().collapseAction.getAction().isEnabled(), "nothing selected");

    // the layering moves: up into the layer above, left within it, then into a new layer above
    StructuralActions actions = w[0].getStructuralActions();
    // core is the only cell of the middle row of shop's nested grid.
    Cell core = shop.getNestedGrid().getRow(1).getCell(0);
    // Each action acts on the selected cell, so core is selected again before each action below.
    SwingUtilities.invokeAndWait(() -> w[0].mapWidget.selectCell(core, true, true, true));
    // core is alone in its row, so it can't move left and no new layer is offered. The split
    // action is also expected to be disabled.
    assertFalse(actions.moveLeftAction.getAction().isEnabled() || actions.addLayerAction.getAction().isEnabled()
        || actions.splitAction.getAction().isEnabled(), "alone in its layer, and no split operation");
    // Moving up places core after ui in the top row: ui,core/util.
    SwingUtilities.invokeAndWait(() -> actions.moveUpAction.getAction().actionPerformed(null));
    assertEquals("ui,core/util", CodemapViewTest.rows(shop.getNestedGrid()));
    SwingUtilities.invokeAndWait(() -> w[0].mapWidget.selectCell(core, true, true, true));
    assertFalse(actions.moveRightAction.getAction().isEnabled(), "last in its layer");
    // Moving left puts core before ui in that row: core,ui/util.
    SwingUtilities.invokeAndWait(() -> actions.moveLeftAction.getAction().actionPerformed(null));
    assertEquals("core,ui/util", CodemapViewTest.rows(shop.getNestedGrid()));
    SwingUtilities.invokeAndWait(() -> w[0].mapWidget.selectCell(core, true, true, true));
    // Adding a layer takes core out into a new row above ui: core/ui/util.
    SwingUtilities.invokeAndWait(() -> actions.addLayerAction.getAction().actionPerformed(null));
    assertEquals("core/ui/util", CodemapViewTest.rows(shop.getNestedGrid()));

    // Selecting shop and collapsing it run in one event-thread task.
    SwingUtilities.invokeAndWait(() -> {
      w[0].mapWidget.selectCell(shop, true, true, true);
      w[0].getStructuralActions().collapseAction.getAction().actionPerformed(null);
    });
    assertFalse(shop.isExpanded(), "the collapse ran on the map's layering");

    // the next model loaded is shown in place of the first
    shown[0] = ShopModels.composition("v2.xml");
    SwingUtilities.invokeAndWait(() -> {
      hub[0].modelUnloaded(source, false);
      hub[0].setModel(source);
    });
    assertEquals(shown[0].findElement("package:shop"), w[0].mapWidget.getRuntime().getRow(0).getCell(0).getElement());
  }

  @Test
  void undoesAndRedoesAMoveMadeFromItsMenu() throws Exception {
    CodemapDiagramViewerWindowlet w = open(ShopModels.composition("v1.xml"));
    StructuralActions actions = w.getStructuralActions();
    // core is row 1, cell 0 of the nested grid of the single top cell, shop.
    Cell core = w.mapWidget.getRuntime().getRow(0).getCell(0).getNestedGrid().getRow(1).getCell(0);
    // The move and its undo run in one task. After the undo the layering must be back to
    // ui/core/util, with the middle cell showing core's element. Redo must then restore
    // ui,core/util.
    SwingUtilities.invokeAndWait(() -> {
      w.mapWidget.selectCell(core, true, true, true);
      actions.moveUpAction.getAction().actionPerformed(null);
      actions.undoAction.getAction().actionPerformed(null);
    });
    Cell shop = w.mapWidget.getRuntime().getRow(0).getCell(0);
    assertEquals("ui/core/util", CodemapViewTest.rows(shop.getNestedGrid()));
    assertEquals(core.getElement(), shop.getNestedGrid().getRow(1).getCell(0).getElement(), "the cell shows its item again");
    SwingUtilities.invokeAndWait(() -> actions.redoAction.getAction().actionPerformed(null));
    assertEquals("ui,core/util", CodemapViewTest.rows(w.mapWidget.getRuntime().getRow(0).getCell(0).getNestedGrid()));
  }

  @Test
  void runsARestructuringOfItsMenuAsAJobOffTheEventThread() throws Exception {
    // the code map's own view of the model, whose label the restructurings are recorded under
    ModelComponent m = new com.miretra.flavor.metrics.CodemapView().createComponent(ShopModels.load("v1.xml"),
        new PseudoJob("build", false, false), new ViewSettings());
    CodemapDiagramViewerWindowlet w = open(m);
    // The array and the latch let the listener, which runs on the job's thread, report back.
    // jobStarting records whether the Delete job starts on the event thread, and jobFinished
    // releases the wait.
    boolean[] onEventThread = { true };
    CountDownLatch deleted = new CountDownLatch(1);
    // The listener reacts only to jobs named Delete and ignores any other job the executor runs.
    jobs.addJobListener(new JobLifecycleListener() {
      public void jobStarting(Job job) {
        if (job.getName().equals("Delete"))
          onEventThread[0] = SwingUtilities.isEventDispatchThread();
      }

      public void jobFinished(Job job, boolean successful) {
        if (job.getName().equals("Delete"))
          deleted.countDown();
      }
    });
    // util is the cell of row 2 of shop's nested grid.
    Cell util = w.mapWidget.getRuntime().getRow(0).getCell(0).getNestedGrid().getRow(2).getCell(0);
    SwingUtilities.invokeAndWait(() -> {
      w.mapWidget.selectCell(util, true, true, true);
      w.getStructuralActions().deleteAction.getAction().actionPerformed(null);
    });
    // The wait is bounded to ten seconds, so a delete that never runs fails here instead of
    // hanging.
    assertTrue(deleted.await(10, TimeUnit.SECONDS), "the delete ran as a job of the code map");
    assertFalse(onEventThread[0]);
    assertFalse(m.findElement("package:shop").getChildren().contains(util.getElement()), "util was removed");
    // Draining the event queue lets the redraw queued after the job run before the rows are read.
    SwingUtilities.invokeAndWait(() -> {});
    assertEquals("ui/core", CodemapViewTest.rows(w.mapWidget.getRuntime().getRow(0).getCell(0).getNestedGrid()),
        "the map is drawn again from the model");
  }

  @Test
  void aSlowSecondClickRenamesTheCellInPlaceAsAJobOffTheEventThread() throws Exception {
    CodemapDiagramViewerWindowlet w = open(ShopModels.composition("v1.xml"));
    boolean[] onEventThread = { true };
    // The latch is released in jobStarting because only the thread the rename starts on is
    // checked.
    CountDownLatch renaming = new CountDownLatch(1);
    jobs.addJobListener(new JobLifecycleListener() {
      public void jobStarting(Job job) {
        if (job.getName().equals("Rename...")) {
          onEventThread[0] = SwingUtilities.isEventDispatchThread();
          renaming.countDown();
        }
      }

      public void jobFinished(Job job, boolean successful) {
      }
    });
    Cell core = w.mapWidget.getRuntime().getRow(0).getCell(0).getNestedGrid().getRow(1).getCell(0);
    core.setElement(null); // a cell of no item: the rename asks for no name
    SwingUtilities.invokeAndWait(() -> {
      w.mapWidget.selectCell(core, true, true, true);
      // as the map asks its listeners after a slow second click on the selected cell
      w.renameCell(w.mapWidget.findCell(core));
    });
    assertTrue(renaming.await(10, TimeUnit.SECONDS), "the rename ran as a job of the code map");
    assertFalse(onEventThread[0]);
  }

  @Test
  void aMarkerOrTheExpandEntryOpensANestedPackageAndTheWholeMapStaysInView() throws Exception {
    CodemapDiagramViewerWindowlet w = open(ShopModels.composition("v1.xml"));
    Cell shop = w.mapWidget.getRuntime().getRow(0).getCell(0);
    Cell core = shop.getNestedGrid().getRow(1).getCell(0), util = shop.getNestedGrid().getRow(2).getCell(0);
    SwingUtilities.invokeAndWait(() -> {
      // The canvas gets a fixed 100 by 80 size before the press, and the view bounds checked below
      // are measured in it.
      w.mapWidget.setSize(100, 80);
      w.mapWidget.getRoot().getActivityScheduler().removeAllActivities(); // the map has moved into view
      // The marker's point is in view coordinates. viewToLocal turns it into the canvas
      // coordinates that a mouse press carries.
      WindowletFixtures.press(w.mapWidget, w.mapWidget.getCamera().viewToLocal(WindowletFixtures.marker(w.mapWidget, core)));
    });
    assertTrue(core.isExpanded());
    // After the expand, the camera's view must cover the full bounds of the layer in width and
    // height, with 0.1 allowed for rounding.
    PBounds view = w.mapWidget.getCamera().getViewBounds(), map = w.mapWidget.getLayer().getFullBounds();
    assertTrue(view.getWidth() > map.getWidth() - 0.1 && view.getHeight() > map.getHeight() - 0.1, view + " shows " + map);

    SwingUtilities.invokeAndWait(() -> {
      // The expand action from the menu, run on a selected util, opens it as the marker press
      // opened core.
      w.mapWidget.selectCell(util, true, true, true);
      w.getStructuralActions().expandAction.getAction().actionPerformed(null);
    });
    assertTrue(util.isExpanded());
  }

  @Test
  void aCellDroppedOnAnOpenContainersOwnAreaMovesIntoIt() throws Exception {
    CodemapDiagramViewerWindowlet w = open(ShopModels.composition("v1.xml"));
    Cell shop = w.mapWidget.getRuntime().getRow(0).getCell(0);
    Cell core = shop.getNestedGrid().getRow(1).getCell(0), util = shop.getNestedGrid().getRow(2).getCell(0);
    SwingUtilities.invokeAndWait(() -> {
      // The canvas size is larger here, so core's header and util both have room once core is
      // open.
      w.mapWidget.setSize(400, 300);
      // Pending activities are cleared again, as before the first press, so none is still running
      // when the drag starts.
      w.mapWidget.getRoot().getActivityScheduler().removeAllActivities();
      WindowletFixtures.press(w.mapWidget, w.mapWidget.getCamera().viewToLocal(WindowletFixtures.marker(w.mapWidget, core)));
    });
    // util dragged onto the header of the open core
    SwingUtilities.invokeAndWait(() -> {
      w.mapWidget.getRoot().getActivityScheduler().removeAllActivities();
      // Pressing at util's centre and releasing two units below the top edge of open core's
      // bounds, in its header area, drops util into core.
      WindowletFixtures.mouse(w.mapWidget, MouseEvent.MOUSE_PRESSED,
          w.mapWidget.getCamera().viewToLocal(w.mapWidget.findCell(util).getBounds().getCenter2D()));
    });
    SwingUtilities.invokeAndWait(() -> {
      PBounds box = w.mapWidget.findCell(core).getBounds();
      WindowletFixtures.mouse(w.mapWidget, MouseEvent.MOUSE_RELEASED,
          w.mapWidget.getCamera().viewToLocal(new Point2D.Double(box.getCenterX(), box.getY() + 2)));
    });
    // core must stay open, and util's parent cell must now be core.
    assertTrue(core.isExpanded());
    assertSame(core, util.getParent());
  }

  @Test
  void showLabelsSwitchesTheLabelsOfTheCells() throws Exception {
    CodemapDiagramViewerWindowlet w = open(ShopModels.composition("v1.xml"));
    Cell shop = w.mapWidget.getRuntime().getRow(0).getCell(0);
    Action labels = w.getGuiActions().showLabelsAction.getAction();
    assertEquals("shop", ((JLabel) w.mapWidget.findCell(shop).getComponent()).getText());
    SwingUtilities.invokeAndWait(() -> {
      // The action is expected to read its state from SELECTED_KEY, so the key is set to false
      // before the action fires. The cell's label text must then be empty.
      labels.putValue(Action.SELECTED_KEY, Boolean.FALSE);
      labels.actionPerformed(null);
    });
    assertEquals("", ((JLabel) w.mapWidget.findCell(shop).getComponent()).getText());
  }

  @Test
  void theGroupOrphansToggleFlipsItsOwnSettingAndLeavesSlicingAlone() throws Exception {
    CodemapDiagramViewerWindowlet w = open(ShopModels.composition("v1.xml"));
    // The application gets a toolbar model before the toolbar and its action are made.
    w.getBrowser().getApplication().setToolbarModel(new ActionFactory(w.getBrowser().getApplication().getTheme()), false);
    // the toolbar's constructor needs a display (its shortcuts use the menu key): made without it
    java.lang.reflect.Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    f.setAccessible(true);
    // allocateInstance makes a CodemapToolbar without running its constructor. Its app and
    // windowlet fields are set by reflection: app gets the browser and windowlet gets the
    // windowlet.
    CodemapToolbar toolbar = (CodemapToolbar) ((sun.misc.Unsafe) f.get(null)).allocateInstance(CodemapToolbar.class);
    for (String name : new String[] { "app", "windowlet" }) {
      java.lang.reflect.Field field = CodemapToolbar.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(toolbar, name.equals("app") ? w.getBrowser() : w);
    }
    // The action is an inner object of that toolbar. bindButton ties the toggle button's selected
    // state to it, and the button is then checked after each toggle.
    CodemapToolbar.OrphanGroupAction orphans = toolbar.new OrphanGroupAction();
    JToggleButton button = new JToggleButton();
    orphans.bindButton(button);
    // The runtime's layering system is cast to RoutingConstants so the slicing flag can be read
    // and set directly.
    RoutingConstants routing = (RoutingConstants) w.mapWidget.getRuntime().getLayeringSystem();
    SwingUtilities.invokeAndWait(() -> orphans.getAction().actionPerformed(null));
    assertTrue(button.isSelected());
    assertFalse(routing.isSlicingOn(), "slicing is the slice toggle's");
    // Slicing is turned on between the two toggles, so the second toggle must switch the group off
    // and leave slicing on.
    routing.setSlicing(true);
    SwingUtilities.invokeAndWait(() -> orphans.getAction().actionPerformed(null));
    assertFalse(button.isSelected());
    assertTrue(routing.isSlicingOn());
  }

  @Test
  void keepsShowOverviewAndShowBordersFromOneStartToTheNext() throws Exception {
    // kept as the main window keeps it, in the options
    Options options = new Options();
    // Two starts share one Options object. The first start finds the defaults, unticks overview
    // and warning, ticks borders and saves. The second start must find those saved states.
    CodemapDiagramViewerWindowlet[] w = new CodemapDiagramViewerWindowlet[2];
    for (int start = 0; start < 2; start++) {
      // s is copied into an effectively final local so the lambdas can use it.
      int s = start;
      w[s] = open(ShopModels.composition("v1.xml"));
      SwingUtilities.invokeAndWait(() -> {
        // Each windowlet gets the shared options and is registered as a persistable, so saveAll
        // writes its state into those options.
        w[s].getBrowser().getApplication().setOptions(options);
        w[s].getBrowser().getApplication().getPersistenceManager().addPersistable(w[s]);
      });
      // View > Show overview ticked as the overview shows
      Action showOverview = w[s].getGuiActions().showOverviewAction.getAction();
      boolean shown = ((DiagramContainer) w[s].getContent()).getOverview().isVisible();
      // At the first start the overview is visible and its action is ticked. At the second start
      // both are off, while borders are ticked.
      assertEquals(s == 0, shown);
      assertEquals(shown, Boolean.TRUE.equals(showOverview.getValue(Action.SELECTED_KEY)));
      Action showBorders = w[s].getGuiActions().showBordersAction.getAction();
      assertEquals(s == 1, Boolean.TRUE.equals(showBorders.getValue(Action.SELECTED_KEY)));
      // the warning when the map is filtered shown as its item is ticked
      assertEquals(s == 0, ((DiagramContainer) w[s].getContent()).exclamation.isVisible());
      if (s == 0) {
        // Show overview and Show warning unticked and Show borders ticked from the menu, then the
        // options saved as Exit saves them
        SwingUtilities.invokeAndWait(() -> new JCheckBoxMenuItem(showOverview).doClick());
        SwingUtilities.invokeAndWait(() -> new JCheckBoxMenuItem(showBorders).doClick());
        SwingUtilities.invokeAndWait(() -> w[s].getShowExclamationItem().doClick());
        // Saving here is what the second pass of the loop reads back.
        w[s].getBrowser().getApplication().getPersistenceManager().saveAll();
      }
    }
  }

  @Test
  void aDiagramMadeFromTheMapOfNestedPackagesMapsTheirClasses(@TempDir File dir) throws Exception {
    // a snapshot of packages ui, core and util, one class in each: ui/View uses core/Store, which
    // uses util/Files, which uses it back
    Element block = new Element("block");
    // Each key is package/class. The name attribute is the part after the slash, for example Store
    // for core/Store.
    String[] keys = { "ui/View", "core/Store", "util/Files" };
    for (int i = 0; i < keys.length; i++)
      block.addContent(new Element("element").setAttribute("id", "" + i).setAttribute("key", keys[i])
          .setAttribute("name", keys[i].substring(keys[i].indexOf('/') + 1)));
    // The links go 0 to 1, 1 to 2 and 2 to 1: View uses Store, Store uses Files, and Files uses
    // Store.
    for (int i = 0; i < 3; i++)
      block.addContent(new Element("link").setAttribute("from", "" + i).setAttribute("to", "" + (i == 2 ? 1 : i + 1)));
    Map components = new HashMap();
    components.put(Snapshot.MODEL_FILE, new Document(block));
    // The settings are made by opening a snapshot element with one datafile property. They are
    // then written out as the snapshot settings element for p-1.
    Element project = new Element("snapshot").addContent(new Element("property").setAttribute("name", "datafile").setAttribute("value", "d.xml"));
    components.put(Snapshot.SETTINGS_FILE, new Document(WindowletFixtures.PACK.getProjectFactory().openXml(project).getSettings()
        .toSnapshotElement("p-1", new Date(), null, true)));
    // The snapshot is published into the temporary directory. Its LoadJob is run directly on this
    // thread, and the first component is the loaded model.
    Snapshot snapshot = RepositoryFactory.create(WindowletFixtures.PACK, dir, null).publish("p", "p-1", new Date(), 3, components);
    snapshot.new LoadJob().run();
    ModelComponent m = snapshot.getComponents()[0];

    open(m);
    // The browser's collaboration runtime receives the loaded model and later the new diagram.
    MutableRuntime runtime = hub[0].getBrowser().getCollabHolder().getRuntime();
    // as the diagrams list hands the loaded model to the project's diagrams
    runtime.setCollaborationData(WindowletFixtures.PACK.getCollaborationSlicer(), m);
    LayerCollection map = hub[0].getBrowser().getCodemapBrowser().getLayering().getActiveModel();
    assertEquals("ui/core/util", CodemapViewTest.rows(map));
    // as the toolbar's Create architecture diagram makes one
    SwingUtilities.invokeAndWait(() -> runtime.performEdit(new CreateModelOp(runtime, map)));
    // The new diagram is the last model of the runtime. util/Files must be in the nested grid of
    // its row-2 cell, and exactly one violation must be counted.
    LayeringRuntime diagram = (LayeringRuntime) runtime.getModel(runtime.getModelCount() - 1);
    assertEquals(diagram.getRow(2).getCell(0).getNestedGrid().getRow(0).getCell(0), diagram.getCell(m.findElement("util/Files")));
    assertEquals(1, diagram.countViolations(), "util/Files uses core/Store above it");
  }
}
