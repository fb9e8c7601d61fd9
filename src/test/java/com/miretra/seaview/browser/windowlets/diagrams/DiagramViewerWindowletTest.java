/*
 * Drives the architecture diagram viewer on the event thread. Each test builds a diagram in a
 * MutableRuntime or takes the shop diagram from NodeMappingsWindowletTest, shows it by navigating
 * or by selecting through the hub, and sizes the canvas so cells have bounds to press. Presses,
 * popup items and toolbar buttons are driven through the helpers click, tool, option, press and
 * pressArrow. Where a selection rebuilds the view, the tests split presses into separate
 * invokeAndWait calls and fetch rows or cells again after the rebuild. Results are read back from
 * the diagram's rows, edges and violations, from the canvas's selection and highlight, and from
 * the view settings.
 */
package com.miretra.seaview.browser.windowlets.diagrams;

import static com.miretra.seaview.browser.windowlets.WindowletFixtures.marker;
import static com.miretra.seaview.browser.windowlets.WindowletFixtures.mouse;
import static com.miretra.seaview.browser.windowlets.WindowletFixtures.press;
import static org.junit.jupiter.api.Assertions.*;

import com.miretra.assemblies.seaview.any.AnyLanguagePack;
import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.seaview.browser.BlankIcons;
import com.miretra.seaview.browser.CollabHolder;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ProjectBrowser;
import com.miretra.seaview.browser.Workspace;
import com.miretra.util.options.Options;
import com.miretra.widgets.actions.ActionFactory;
import com.miretra.widgets.actions.ComponentFactory;
import com.miretra.widgets.app.ApplicationContext;
import com.miretra.widgets.icons.Palette;
import com.miretra.widgets.layering.actions.DiagramCanvas;
import com.miretra.widgets.layering.actions.DiagramMouseHandler;
import com.miretra.widgets.layering.actions.StyledLayerNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * The architecture diagram viewer: a diagram shown, a cell selected with the mouse, edited from the
 * popup menu and undone, an override drawn, a cell appended, a dependency's arrow pressed, a cell's
 * marker pressed to expand and to collapse it, an override derived from a violation, a copied
 * cell undone, and the show-icons option ticked on and off.
 */
class DiagramViewerWindowletTest {

  /**
   * Builds the popup menu for a press at (1, 1) marked as a popup trigger, then clicks the
   * top-level item with that text after checking it is enabled; items inside submenus are not
   * searched, and the test fails when none matches.
   */
  static void click(DiagramViewerWindowlet w, String text) {
    MouseEvent e = new MouseEvent(w.diagramCanvas, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, true);
    JPopupMenu menu = w.getProviders().createMenu(w.getProviders().createContext(e));
    for (Component c : menu.getComponents())
      if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
        assertTrue(c.isEnabled(), text);
        ((JMenuItem) c).doClick();
        return;
      }
    fail("no item " + text);
  }

  /**
   * Matches a toolbar button by its action's NAME, checks it is enabled and clicks it; buttons
   * without an action are skipped.
   */
  static void tool(DiagramViewerWindowlet w, String name) {
    for (Component c : w.getToolBar().getComponents())
      if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
          && name.equals(((AbstractButton) c).getAction().getValue(Action.NAME))) {
        assertTrue(c.isEnabled(), name);
        ((AbstractButton) c).doClick();
        return;
      }
    fail("no button " + name);
  }

  /**
   * Joins the cell names with no separator, so cells a, b, c give "abc".
   */
  static String row(CellGroup g) {
    StringBuilder b = new StringBuilder();
    for (int c = 0; c < g.getCellCount(); c++)
      b.append(g.getCell(c).getName());
    return b.toString();
  }

  @Test
  void showsSelectsEditsUndoesAndDrawsAnOverride() throws Exception {
    // on the event thread, as the panel rebuilds the canvas there
    SwingUtilities.invokeAndWait(DiagramViewerWindowletTest::run);
  }

  /** A browser on a blank theme and the any language pack, whose project's diagrams are the runtime. */
  static ProjectBrowser browser(MutableRuntime runtime) {
    // Sets a blank theme and the toolbar and layout factories on a new application.
    ApplicationContext app = new ApplicationContext();
    Palette blank = new BlankIcons();
    app.setTheme(blank, false);
    app.setToolbarModel(new ActionFactory(blank), false);
    app.setLayoutModel(new ComponentFactory());
    AnyLanguagePack pack = new AnyLanguagePack();
    // The proxy answers getLanguage with the any language pack and returns null for any other
    // call.
    Workspace workspace = (Workspace) Proxy.newProxyInstance(Workspace.class.getClassLoader(),
        new Class[] { Workspace.class }, (x, m, args) -> m.getName().equals("getLanguage") ? pack : null);
    return new ProjectBrowser(app, workspace, false) {
      // The holder returns the given runtime, so diagrams added to it are the project's diagrams.
      final CollabHolder holder = new CollabHolder(this) {
        public MutableRuntime getRuntime() {
          return runtime;
        }
      };

      public CollabHolder getCollabHolder() {
        return holder;
      }
    };
  }

  static void run() {
    MutableRuntime runtime = new MutableRuntime('.');
    ProjectBrowser browser = browser(runtime);
    // The windowlet is built before the diagram exists; navigated shows it below.
    DiagramViewerWindowlet w = new DiagramViewerWindowlet(new ModelHub(browser, null), null);

    LayerCollection d = runtime.addModel();
    d.setName("Layers");
    CellGroup g = d.addRow();
    for (String name : new String[] { "a", "b", "c" })
      g.createCell().setName(name);
    Cell a = g.getCell(0), b = g.getCell(1), c = g.getCell(2);
    w.navigated(new LayeringSelection(w, d));
    DiagramCanvas canvas = w.diagramCanvas;
    assertSame(d, canvas.getModel());
    // At its preferred size the canvas lays out every cell, so findCell gives bounds to press.
    canvas.setSize(canvas.getPreferredSize());
    canvas.setEnabled(true);

    // a press on b selects it, and the windowlet's selection follows
    press(canvas, canvas.findCell(b).getBounds().getCenter2D());
    // The press selects b on the canvas, and the windowlet's own selection then holds b too.
    assertEquals(Arrays.asList(b), canvas.getSelectedCells());
    assertEquals(Arrays.asList(b), w.getHiSelection().getItems());

    // Delete from the popup menu removes b from the diagram; Undo brings it back
    click(w, "Delete");
    // Delete removes b from the row, leaving a and c.
    assertEquals("ac", row(g));
    assertNull(canvas.findCell(b));
    tool(w, "Undo");
    g = d.getRow(0); // undo builds the rows again
    assertEquals("abc", row(g));
    // The rebuilt row holds new cells, so a and c are fetched again before they are pressed.
    a = g.getCell(0);
    c = g.getCell(2);

    // Create override on a, then a press on c draws the override from a to c
    press(canvas, canvas.findCell(a).getBounds().getCenter2D());
    click(w, "Create override");
    // Create override only arms the tool; no edge exists until the target is pressed.
    assertNull(a.getEdgeTo(c));
    press(canvas, canvas.findCell(c).getBounds().getCenter2D());
    assertNotNull(a.getEdgeTo(c));
  }

  @Test
  void movesACellAndDrawsAnOverrideThoughEachSelectionBuildsTheViewAgain() throws Exception {
    ModelHub hub = NodeMappingsWindowletTest.shop();
    LayerCollection d = hub.getBrowser().getCollabHolder().getRuntime().getModel(0);
    Cell ui = d.getRow(0).getCell(0), core = d.getRow(1).getCell(0);
    // One-element arrays carry the windowlets out of the lambdas, whose captured locals must be
    // effectively final.
    DiagramViewerWindowlet[] w = new DiagramViewerWindowlet[1];
    NodeMappingsWindowlet[] mappings = new NodeMappingsWindowlet[1];
    SwingUtilities.invokeAndWait(() -> {
      w[0] = new DiagramViewerWindowlet(hub, null);
      mappings[0] = new NodeMappingsWindowlet(hub, null);
      hub.refresh();
      hub.select(new LayeringSelection(hub, d));
      // Sizes the canvas in the same event-thread turn that builds the view.
      w[0].diagramCanvas.setSize(w[0].diagramCanvas.getPreferredSize());
    });
    NodeMappingsWindowletTest.leaves(mappings[0]);
    DiagramCanvas canvas = w[0].diagramCanvas;

    // ui pressed, and dropped in the gap left of core once its selection has built the view again
    SwingUtilities.invokeAndWait(() -> mouse(canvas, MouseEvent.MOUSE_PRESSED, canvas.findCell(ui).getBounds().getCenter2D()));
    SwingUtilities.invokeAndWait(() -> {
      java.awt.geom.Rectangle2D at = canvas.findCell(core).getBounds();
      // The release falls one pixel left of core's box, in the gap before it.
      mouse(canvas, MouseEvent.MOUSE_RELEASED, new Point2D.Double(at.getX() - 1, at.getCenterY()));
    });
    // Dropping ui next to core leaves a single row holding ui then core.
    assertEquals(1, d.getRowCount());
    assertEquals("uicore", row(d.getRow(0)));

    // Create override on core, then a press on ui draws the override from core to ui
    SwingUtilities.invokeAndWait(() -> press(canvas, canvas.findCell(core).getBounds().getCenter2D()));
    SwingUtilities.invokeAndWait(() -> click(w[0], "Create override"));
    SwingUtilities.invokeAndWait(() -> press(canvas, canvas.findCell(ui).getBounds().getCenter2D()));
    // The diagram's cells are not replaced by the rebuilt view, so core and ui still name them.
    assertNotNull(core.getEdgeTo(ui));
  }

  @Test
  void levelizesTheDiagramFromTheModel() throws Exception {
    ModelHub hub = NodeMappingsWindowletTest.shop();
    MutableRuntime runtime = hub.getBrowser().getCollabHolder().getRuntime();
    LayerCollection d = runtime.addModel();
    CellGroup g = d.addRow();
    for (String name : new String[] { "util", "core", "ui" }) {
      Cell c = g.createCell();
      c.setName(name);
      // Each cell takes the shop package of its name through the pattern shop.<name>.*.
      c.setPattern("shop." + name + ".*");
    }
    // Refreshes the runtime after the new cells are added, before any windowlet shows the diagram.
    runtime.refreshRuntime();
    SwingUtilities.invokeAndWait(() -> {
      DiagramViewerWindowlet w = new DiagramViewerWindowlet(hub, null);
      w.navigated(new LayeringSelection(w, d));
      // ui uses core; core and util use each other, so they share the layer below ui
      click(w, "Levelize");
      // ui lands on the top row alone, and util and core share the row under it, in that order.
      assertEquals("ui", row(d.getRow(0)));
      assertEquals("utilcore", row(d.getRow(1)));
    });
  }

  @Test
  void appendsACellToAnEmptyDiagram() throws Exception {
    MutableRuntime runtime = new MutableRuntime('.');
    LayerCollection d = runtime.addModel();
    d.setName("layers");
    String[] title = new String[1];
    SwingUtilities.invokeAndWait(() -> {
      DiagramViewerWindowlet w = new DiagramViewerWindowlet(new ModelHub(browser(runtime), null), null);
      // Captures each title the windowlet gives its frame.
      w.setFrameBinding(t -> title[0] = t);
      w.navigated(new LayeringSelection(w, d));
      tool(w, "Append cell");
      // Append cell on an empty diagram adds one row holding one cell, which the canvas shows.
      assertEquals(1, d.getRowCount());
      assertNotNull(w.diagramCanvas.findCell(d.getRow(0).getCell(0)));
    });
    // Lets the event thread run what was queued during the first turn before the title is read.
    SwingUtilities.invokeAndWait(() -> {});
    assertEquals("Diagram: layers", title[0]);
  }

  @Test
  void aPressOnACellsMarkerExpandsTheCellInsteadOfSelectingTheMarker() throws Exception {
    ModelHub hub = NodeMappingsWindowletTest.shop();
    LayerCollection d = hub.getBrowser().getCollabHolder().getRuntime().getModel(0);
    Cell core = d.getRow(1).getCell(0);
    SwingUtilities.invokeAndWait(() -> {
      DiagramViewerWindowlet w = new DiagramViewerWindowlet(hub, null);
      hub.refresh();
      hub.select(new LayeringSelection(hub, d));
      DiagramCanvas canvas = w.diagramCanvas;
      canvas.setSize(canvas.getPreferredSize());
      press(canvas, marker(canvas, core));
      // The press on core's marker selects no cell.
      assertTrue(canvas.getSelectedCells().isEmpty());
      // core is opened, and it now has a nested grid.
      assertTrue(core.isExpanded() && core.hasNestedGrid());
    });
  }

  @Test
  void aPressOnAnExpandedCellsMinusMarkerCollapsesTheCell() throws Exception {
    ModelHub hub = NodeMappingsWindowletTest.shop();
    LayerCollection d = hub.getBrowser().getCollabHolder().getRuntime().getModel(0);
    Cell core = d.getRow(1).getCell(0);
    DiagramViewerWindowlet[] w = new DiagramViewerWindowlet[1];
    SwingUtilities.invokeAndWait(() -> {
      w[0] = new DiagramViewerWindowlet(hub, null);
      hub.refresh();
      hub.select(new LayeringSelection(hub, d));
      w[0].diagramCanvas.setSize(w[0].diagramCanvas.getPreferredSize());
      // The first press makes core's contents and opens it.
      press(w[0].diagramCanvas, marker(w[0].diagramCanvas, core));
    });
    // the "*" made core's contents and opened it; its marker is now "-"
    SwingUtilities.invokeAndWait(() -> press(w[0].diagramCanvas, marker(w[0].diagramCanvas, core)));
    assertFalse(core.isExpanded());
    // Collapsing closes core but keeps the nested grid the first press made.
    assertTrue(core.hasNestedGrid());
  }

  @Test
  void drawsTheDependencyAsAnArrowThatAPressSelectsForTheEdgeViewer() throws Exception {
    ModelHub hub = NodeMappingsWindowletTest.shop();
    LayerCollection d = hub.getBrowser().getCollabHolder().getRuntime().getModel(0);
    Cell ui = d.getRow(0).getCell(0), core = d.getRow(1).getCell(0);
    DiagramViewerWindowlet[] w = new DiagramViewerWindowlet[1];
    DiagramEdgeViewerWindowlet[] edges = new DiagramEdgeViewerWindowlet[1];
    SwingUtilities.invokeAndWait(() -> {
      w[0] = new DiagramViewerWindowlet(hub, null);
      edges[0] = new DiagramEdgeViewerWindowlet(hub, null);
      hub.select(new LayeringSelection(hub, d));
      DiagramCanvas canvas = w[0].diagramCanvas;
      canvas.setSize(canvas.getPreferredSize());
      // the arrow from ui down to core; a press on its middle selects the dependency
      pressArrow(canvas);
    });
    // once the selection has built the view again
    SwingUtilities.invokeAndWait(() -> {
      // The selection holds the dependency from ui to core, not a cell.
      assertEquals(Arrays.asList(ui.getEdgeTo(core)), w[0].diagramCanvas.getSelectedCells());
      List trees = new ArrayList();
      DiagramEdgeViewerWindowletTest.trees(edges[0].getContent(), trees);
      List from = new ArrayList();
      TreeModel m = ((JTree) trees.get(0)).getModel();
      NodeMappingsWindowletTest.collect(m, m.getRoot(), from);
      // The edge viewer shows the ui item that uses core.
      assertEquals(List.of("shop.ui.View"), from);
    });
  }

  /** A press on the middle of the diagram's last arrow. */
  static void pressArrow(DiagramCanvas canvas) {
    // The last StyledLayerNode among the layer's children is taken as the arrow; the test fails if
    // there is none.
    StyledLayerNode arrow = null;
    for (Object n : canvas.getLayer().getChildrenReference())
      if (n instanceof StyledLayerNode)
        arrow = (StyledLayerNode) n;
    assertNotNull(arrow);
    // Updates the arrow's path before its line is read.
    arrow.updatePath();
    Line2D line = arrow.getLine();
    // Presses the midpoint of the line, e.g. (40, 100) for a line from (40, 80) to (40, 120).
    press(canvas, new Point2D.Double((line.getX1() + line.getX2()) / 2, (line.getY1() + line.getY2()) / 2));
  }

  @Test
  void drawsTheArrowOfAViolationBeforeThePointerMoves() throws Exception {
    ModelHub hub = NodeMappingsWindowletTest.shop();
    LayerCollection d = coreAboveUi(hub);
    SwingUtilities.invokeAndWait(() -> {
      DiagramViewerWindowlet w = new DiagramViewerWindowlet(hub, null);
      hub.select(new LayeringSelection(hub, d));
      DiagramCanvas canvas = w.diagramCanvas;
      canvas.setSize(canvas.getPreferredSize());
      // The image matches the canvas size, and the canvas is painted into it without any pointer
      // event.
      BufferedImage img = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      canvas.paint(g);
      g.dispose();
      // the middle of the arrow from ui up to core, in the gap between their rows, is drawn
      StyledLayerNode arrow = null;
      for (Object n : canvas.getLayer().getChildrenReference())
        if (n instanceof StyledLayerNode)
          arrow = (StyledLayerNode) n;
      arrow.updatePath();
      Line2D line = arrow.getLine();
      // Converts the midpoint from view coordinates to the canvas's own, the ones the image's
      // pixels use.
      Point2D middle = canvas.getCamera().viewToLocal(new Point2D.Double((line.getX1() + line.getX2()) / 2,
          (line.getY1() + line.getY2()) / 2));
      // The pixel there must differ from plain white, so the arrow was drawn on the first paint.
      assertNotEquals(Color.WHITE.getRGB(), img.getRGB((int) middle.getX(), (int) middle.getY()));
    });
  }

  @Test
  void aCellHighlightedWithItsHoveredMarkerIsNoLongerHighlightedOnceThePointerLeaves() throws Exception {
    ModelHub hub = NodeMappingsWindowletTest.shop();
    LayerCollection d = hub.getBrowser().getCollabHolder().getRuntime().getModel(0);
    Cell core = d.getRow(1).getCell(0);
    SwingUtilities.invokeAndWait(() -> {
      DiagramViewerWindowlet w = new DiagramViewerWindowlet(hub, null);
      hub.select(new LayeringSelection(hub, d));
      DiagramCanvas canvas = w.diagramCanvas;
      canvas.setSize(canvas.getPreferredSize());
      // Takes the DiagramMouseHandler among the canvas's input listeners, to call its hit test
      // directly.
      DiagramMouseHandler handler = null;
      for (Object l : canvas.getInputEventListeners())
        if (l instanceof DiagramMouseHandler)
          handler = (DiagramMouseHandler) l;
      // A hit test on core's marker highlights core's node.
      handler.hitTest(canvas.getCamera().viewToLocal(marker(canvas, core)));
      assertTrue(canvas.findCell(core).isHighlighted());
      // A point five pixels past the canvas's bottom-right corner clears the highlight.
      handler.hitTest(new Point2D.Double(canvas.getWidth() + 5, canvas.getHeight() + 5));
      assertFalse(canvas.findCell(core).isHighlighted());
    });
  }

  @Test
  void aPressOnTheSourceOfCreateOverrideEndsItWithNoOverride() throws Exception {
    MutableRuntime runtime = new MutableRuntime('.');
    LayerCollection d = runtime.addModel();
    CellGroup g = d.addRow();
    for (String name : new String[] { "a", "b" })
      g.createCell().setName(name);
    Cell a = g.getCell(0), b = g.getCell(1);
    SwingUtilities.invokeAndWait(() -> {
      DiagramViewerWindowlet w = new DiagramViewerWindowlet(new ModelHub(browser(runtime), null), null);
      w.navigated(new LayeringSelection(w, d));
      DiagramCanvas canvas = w.diagramCanvas;
      canvas.setSize(canvas.getPreferredSize());
      press(canvas, canvas.findCell(a).getBounds().getCenter2D());
      click(w, "Create override");
      // The press on a, the override's source, ends Create override, so the press on b afterwards
      // draws nothing.
      press(canvas, canvas.findCell(a).getBounds().getCenter2D());
      press(canvas, canvas.findCell(b).getBounds().getCenter2D());
      assertNull(a.getEdgeTo(b));
    });
  }

  /** A diagram of core above ui, so ui's use of core is a violation. */
  static LayerCollection coreAboveUi(ModelHub hub) {
    // The diagram is added to the hub's runtime, so the shop model's dependencies reach it once
    // refreshRuntime has run.
    MutableRuntime runtime = hub.getBrowser().getCollabHolder().getRuntime();
    LayerCollection d = runtime.addModel();
    // Each name gets a row of its own, core first, so ui sits below core.
    for (String name : new String[] { "core", "ui" }) {
      Cell c = d.addRow().createCell();
      c.setName(name);
      c.setPattern("shop." + name + ".*");
    }
    runtime.refreshRuntime();
    return d;
  }

  @Test
  void derivesAnOverrideFromTheViolationWhoseArrowIsSelected() throws Exception {
    ModelHub hub = NodeMappingsWindowletTest.shop();
    LayerCollection d = coreAboveUi(hub);
    // Row 0 holds core and row 1 holds ui.
    Cell core = d.getRow(0).getCell(0), ui = d.getRow(1).getCell(0);
    DiagramViewerWindowlet[] w = new DiagramViewerWindowlet[1];
    SwingUtilities.invokeAndWait(() -> {
      w[0] = new DiagramViewerWindowlet(hub, null);
      hub.select(new LayeringSelection(hub, d));
      w[0].diagramCanvas.setSize(w[0].diagramCanvas.getPreferredSize());
      pressArrow(w[0].diagramCanvas);
    });
    // Derive override runs in a turn after the one that selected the arrow.
    SwingUtilities.invokeAndWait(() -> click(w[0], "Derive override"));
    // The edge from ui to core is now a real override, not synthetic, and the diagram counts no
    // violations.
    assertFalse(((CellDependency) ui.getEdgeTo(core)).isSynthetic());
    assertEquals(0, ((LayeringRuntime) d).countViolations());
  }

  @Test
  void undoAndRedoKeepTheColourOfACellCopiedToAnotherDiagram() throws Exception {
    MutableRuntime runtime = new MutableRuntime('.');
    LayerCollection from = runtime.addModel(), to = runtime.addModel();
    from.setName("map");
    to.setName("layers");
    Cell a = from.addRow().createCell();
    a.setName("a");
    // The colour set here must survive the copy, its undo and its redo.
    a.setColor(Color.ORANGE);
    SwingUtilities.invokeAndWait(() -> {
      DiagramViewerWindowlet w = new DiagramViewerWindowlet(new ModelHub(browser(runtime), null), null);
      w.navigated(new LayeringSelection(w, from));
      DiagramCanvas canvas = w.diagramCanvas;
      canvas.setSize(canvas.getPreferredSize());
      press(canvas, canvas.findCell(a).getBounds().getCenter2D());
      // Copy to ... layers, then the copy undone and done again
      MouseEvent e = new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, true);
      JPopupMenu menu = w.getProviders().createMenu(w.getProviders().createContext(e));
      for (Component c : menu.getComponents())
        if (c instanceof JMenu && "Copy to ...".equals(((JMenu) c).getText()))
          ((JMenu) c).getItem(0).doClick();
      w.navigated(new LayeringSelection(w, to));
      assertEquals(Color.ORANGE, to.getRow(0).getCell(0).getColor(false));
      tool(w, "Undo");
      // Undo removes the copied cell's row, leaving layers empty.
      assertEquals(0, to.getRowCount());
      tool(w, "Redo");
      assertEquals(Color.ORANGE, to.getRow(0).getCell(0).getColor(false));
    });
  }

  @Test
  void showIconsGoesOnAndOffAgainAndLeavesTheNamesShown() throws Exception {
    MutableRuntime runtime = new MutableRuntime('.');
    LayerCollection d = runtime.addModel();
    SwingUtilities.invokeAndWait(() -> {
      DiagramViewerWindowlet w = new DiagramViewerWindowlet(new ModelHub(browser(runtime), null), null);
      w.navigated(new LayeringSelection(w, d));
      JMenuItem icons = option(w, "Show icons where cells map to model containers");
      // Two clicks switch the option on and then off, so it ends unticked.
      for (int click = 0; click < 2; click++) {
        icons.doClick();
        // the tick shows the setting that is kept at exit
        assertEquals(icons.isSelected(), w.diagramCanvas.getViewSettings().isAllowAnyText());
        // The names stay shown whether the option is on or off.
        assertTrue(w.diagramCanvas.getViewSettings().isShowName());
      }
      assertFalse(icons.isSelected());
    });
  }

  /** The viewing options' item of that text. */
  static JMenuItem option(DiagramViewerWindowlet w, String text) {
    // Looks only in the first menu of the windowlet's bar, and throws when no item has the text.
    JMenu menu = w.getMenuBar().getMenu(0);
    for (Component c : menu.getMenuComponents())
      if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
        return (JMenuItem) c;
    throw new AssertionError("no item " + text);
  }

  /**
   * Each start builds a new browser and windowlet over the same Options and the same config
   * element, so settings saved in the first start are read by the second.
   */
  @Test
  void keepsItsViewingOptionsFromOneStartToTheNext() throws Exception {
    // made and kept as the main window does, from its element in the layout, in the options
    Element config = new Element("windowlet").setAttribute("help", "architecture");
    Options options = new Options();
    MutableRuntime runtime = new MutableRuntime('.');
    LayerCollection d = runtime.addModel();
    DiagramViewerWindowlet[] w = new DiagramViewerWindowlet[2];
    for (int start = 0; start < 2; start++) {
      // A copy of start that the lambda can capture.
      int s = start;
      SwingUtilities.invokeAndWait(() -> {
        ProjectBrowser browser = browser(runtime);
        // Both starts share one Options, standing for the options kept from one run to the next.
        browser.getApplication().setOptions(options);
        w[s] = new DiagramViewerWindowlet(new ModelHub(browser, null), config);
        // Registered with the persistence manager, so saveAll stores its settings.
        browser.getApplication().getPersistenceManager().addPersistable(w[s]);
        w[s].navigated(new LayeringSelection(w[s], d));
      });
      // the ticks show the settings the view starts with
      assertEquals(w[s].diagramCanvas.getViewSettings().isSnapToGrid(), option(w[s], "Show violations").isSelected());
      assertTrue(option(w[s], "Gray-out unassociated cells").isSelected());
      assertTrue(option(w[s], "Show overview for large diagrams").isSelected(), "as its bar is shown");
      if (s == 0) {
        // Show violations switched off, then the options saved as Exit saves them
        SwingUtilities.invokeAndWait(() -> option(w[s], "Show violations").doClick());
        // Saves the options after the first start has switched Show violations off.
        w[s].getBrowser().getApplication().getPersistenceManager().saveAll();
      }
    }
    // The second start read the saved option back, so the setting is off.
    assertFalse(w[1].diagramCanvas.getViewSettings().isSnapToGrid(), "off again after the restart");
  }
}
