/*
 * Drives the node mappings windowlet against a small shop model and reads its Swing tree back.
 * shop() builds a hub whose runtime holds one diagram of two cells, checked against the model's
 * graph. tree and collect walk the component hierarchy and the tree model. leaves polls on the
 * event thread until the windowlet's search has filled the tree. The tests cover the unassociated
 * and direct-filter modes, tree expansion after the model is decorated, and right-click selection
 * with rows sized by their renderer.
 */
package com.miretra.seaview.browser.windowlets.diagrams;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.foundation.layering.runtime.AssociationFilter;
import com.miretra.foundation.layering.runtime.MutableRuntime;
import com.miretra.foundation.model.Dicer;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.runner.ShopModels;
import com.miretra.seaview.ProjectProxy;
import com.miretra.seaview.ProjectSource;
import com.miretra.seaview.browser.ModelDecoration;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.ProjectBrowser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

/** The node mappings of the shop model: the items no diagram holds, then those of one cell. */
class NodeMappingsWindowletTest {

  /**
   * Searches the component hierarchy depth-first for the first JTree. A child that holds one is
   * searched a second time to return the match, so each hit walks that subtree twice.
   */
  static JTree tree(Component c) {
    if (c instanceof JTree)
      return (JTree) c;
    for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++)
      if (tree(((Container) c).getComponent(i)) != null)
        return tree(((Container) c).getComponent(i));
    return null;
  }

  /** The leaves of the tree, once the search has shown its result. */
  static List leaves(NodeMappingsWindowlet w) throws Exception {
    List leaves = new ArrayList();
    // Polls up to 100 times with 50 ms pauses, about five seconds in all, and stops once any leaf
    // is found. If none appears, the empty list is returned and the caller's assertion fails.
    for (int i = 0; i < 100 && leaves.isEmpty(); i++) {
      Thread.sleep(50);
      // invokeAndWait reads the tree model on the event dispatch thread, as Swing requires, and
      // blocks until that read is done before the next check.
      SwingUtilities.invokeAndWait(() -> {
        TreeModel m = tree(w.getContent()).getModel();
        collect(m, m.getRoot(), leaves);
      });
    }
    return leaves;
  }

  /**
   * Adds the text of each leaf in depth-first order. A null root, as after setModel(new
   * DefaultTreeModel(null)), adds nothing, which keeps leaves() polling.
   */
  static void collect(TreeModel m, Object node, List leaves) {
    if (node != null && m.isLeaf(node))
      leaves.add(node.toString());
    for (int i = 0; node != null && i < m.getChildCount(node); i++)
      collect(m, m.getChild(node, i), leaves);
  }

  /**
   * A hub on the shop model, whose project has one diagram: a ui cell above a core cell, checked
   * against the model.
   */
  static ModelHub shop() throws Exception {
    ModelComponent model = ShopModels.composition("v1.xml");
    // The '.' separator matches the dotted item keys against patterns such as shop.ui.*.
    MutableRuntime runtime = new MutableRuntime('.');
    ProjectBrowser browser = DiagramViewerWindowletTest.browser(runtime);
    ModelHub hub = new ModelHub(browser, null);
    LayerCollection d = runtime.addModel();
    // Each name gets its own row in this order, so row 0 is ui and row 1 is core. The tests reach
    // the core cell through getRow(1).
    String[] names = { "ui", "core" };
    for (int i = 0; i < names.length; i++) {
      Cell c = d.addRow().createCell();
      c.setName(names[i]);
      c.setPattern("shop." + names[i] + ".*");
    }
    // The model's graph, cut by the workspace language's collaboration slicer, becomes the runtime
    // data that the cell patterns are checked against.
    runtime.setRuntimeData(model.createGraph(browser.getWorkspace().getLanguage().getCollaborationSlicer(), true));
    hub.setModel(source(model));
    return hub;
  }

  /** A loaded project whose only component is the model. */
  static ProjectSource source(ModelComponent model) {
    // Only getComponents hands out real data, the model itself; every other method returns null or
    // a fixed value.
    return new ProjectSource(false, null) {
      public String getDisplayName() {
        return "shop";
      }

      public String getShortName() {
        return "shop";
      }

      protected com.miretra.foundation.xb.XbModel loadModel(com.miretra.util.job.Job t) {
        return null;
      }

      public com.miretra.foundation.graph.Graph getGraph(Dicer dicer) {
        return null;
      }

      public com.miretra.assemblies.seaview.ProjectSettings getSettings() {
        return null;
      }

      public boolean isLiteView() {
        return false;
      }

      public ProjectProxy getProxy() {
        return null;
      }

      public ModelComponent[] getComponents() {
        return new ModelComponent[] { model };
      }
    };
  }

  @Test
  void unassociatedAndDirectlyMappedItems() throws Exception {
    ModelHub hub = shop();
    NodeMappingsWindowlet w = new NodeMappingsWindowlet(hub, null);
    LayerCollection d = hub.getBrowser().getCollabHolder().getRuntime().getModel(0);
    // the first mode: what no cell of any diagram holds
    w.navigated(new LayeringSelection(this, d));
    assertEquals(List.of("shop.util.Money"), leaves(w));
    assertEquals("Unassociated items (all diagrams)", w.getDefaultTitle());

    // the items the core cell holds itself (the old result cleared first)
    SwingUtilities.invokeAndWait(() -> w.setModel(new DefaultTreeModel(null)));
    w.itemSelected(new AssociationFilter.DirectFilter());
    // Row 1, cell 0 is the core cell, so the direct filter should list shop.core items and none
    // from shop.ui.
    w.navigated(new LayeringSelection(this, d, new LayerRule[] { d.getRow(1).getCell(0) }));
    List core = leaves(w);
    assertTrue(core.contains("shop.core.Item") && !core.contains("shop.ui.View"), core.toString());
  }

  @Test
  void aSearchAfterTheModelIsTaggedStillOpensOutTheTree() throws Exception {
    ModelHub hub = shop();
    NodeMappingsWindowlet w = new NodeMappingsWindowlet(hub, null);
    LayerCollection d = hub.getBrowser().getCollabHolder().getRuntime().getModel(0);
    // no cell holds the core package: its items stand one level deeper than the root's children
    d.getRow(1).getCell(0).setPattern("shop.none.*");
    SwingUtilities.invokeAndWait(() -> hub.modelDecorated(null, new ModelDecoration("tags")));
    w.navigated(new LayeringSelection(this, d));
    leaves(w);
    JTree tree = tree(w.getContent());
    SwingUtilities.invokeAndWait(() -> {
      for (int row = 0; row < tree.getRowCount(); row++)
        assertTrue(tree.getModel().isLeaf(tree.getPathForRow(row).getLastPathComponent()) || tree.isExpanded(row), "row " + row);
    });
  }

  @Test
  void aRightClickSelectsTheItemThoughEachRowIsAsHighAsItsRenderer() throws Exception {
    ModelHub hub = shop();
    NodeMappingsWindowlet w = new NodeMappingsWindowlet(hub, null);
    w.navigated(new LayeringSelection(this, hub.getBrowser().getCollabHolder().getRuntime().getModel(0)));
    leaves(w);
    JTree tree = tree(w.getContent());
    SwingUtilities.invokeAndWait(() -> {
      tree.setRowHeight(0); // as the program's look and feel leaves it
      // The press lands one pixel inside the last row's bounds, with button 3 and the
      // popup-trigger flag set. It is handed straight to each mouse listener, and the assertion
      // expects that row to be selected.
      int last = tree.getRowCount() - 1;
      Rectangle row = tree.getRowBounds(last);
      MouseEvent press = new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, row.x + 1, row.y + 1, 1, true, MouseEvent.BUTTON3);
      for (MouseListener l : tree.getMouseListeners())
        l.mousePressed(press);
      assertEquals(last, tree.getMinSelectionRow());
    });
  }
}
