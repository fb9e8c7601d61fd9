package com.miretra.seaview.browser.windowlets.diagrams;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.seaview.browser.ModelHub;
import com.miretra.seaview.browser.common.ElementTreeNode;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;

import org.junit.jupiter.api.Test;

/** The edge viewer: the items at both ends of a dependency selected in a diagram. */
class DiagramEdgeViewerWindowletTest {

  static void trees(Component c, List trees) {
    if (c instanceof JTree)
      trees.add(c);
    for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++)
      trees(((Container) c).getComponent(i), trees);
  }

  @Test
  void breaksOutTheSelectedDependency() throws Exception {
    ModelHub hub = NodeMappingsWindowletTest.shop();
    DiagramEdgeViewerWindowlet w = new DiagramEdgeViewerWindowlet(hub, null);
    LayerCollection d = hub.getBrowser().getCollabHolder().getRuntime().getModel(0);
    Cell ui = d.getRow(0).getCell(0), core = d.getRow(1).getCell(0);

    // the dependency of ui on core: the ui items that use core, and the core items they use
    w.navigated(new LayeringSelection(this, d, new LayerRule[] { ui.getEdgeTo(core) }));
    List trees = new ArrayList();
    trees(w.getContent(), trees);
    List from = new ArrayList(), to = new ArrayList();
    NodeMappingsWindowletTest.collect(((JTree) trees.get(0)).getModel(), ((JTree) trees.get(0)).getModel().getRoot(), from);
    NodeMappingsWindowletTest.collect(((JTree) trees.get(1)).getModel(), ((JTree) trees.get(1)).getModel().getRoot(), to);
    assertEquals(List.of("shop.ui.View"), from);
    assertTrue(!to.isEmpty() && to.stream().allMatch(s -> s.toString().startsWith("shop.core.")), to.toString());

    // an item chosen in From, then one in To: the selection is the one in To
    JTree fromTree = (JTree) trees.get(0), toTree = (JTree) trees.get(1);
    fromTree.setSelectionRow(0);
    toTree.setSelectionRow(toTree.getRowCount() - 1);
    assertEquals(List.of(((ElementTreeNode) toTree.getSelectionPath().getLastPathComponent()).getElement()),
        w.getHiSelection().getItems());

    // a cell alone: nothing to break out
    w.navigated(new LayeringSelection(this, d, new LayerRule[] { ui }));
    assertNull(((JTree) trees.get(0)).getModel().getRoot());
  }
}
