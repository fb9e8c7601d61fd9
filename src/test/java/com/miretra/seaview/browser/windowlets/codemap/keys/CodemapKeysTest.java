/*
 * Runs the code map's key actions on a viewer of one open shop cell, calling each action directly
 * with a null event. Scrolling moves the viewer's camera by one step per key, collapsing closes
 * the open cell, and deleting the selected cell removes its element from the model. Delete is
 * enabled only once a cell is selected.
 */
package com.miretra.seaview.browser.windowlets.codemap.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.runner.ShopModels;
import com.miretra.seaview.browser.windowlets.WindowletFixtures;
import com.miretra.seaview.browser.windowlets.codemap.actions.TestContext;
import com.miretra.widgets.layering.actions.LabelHelper;
import com.miretra.widgets.layering.actions.LayeringViewer;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The code map's keys on a viewer of the shop model's cells. */
class CodemapKeysTest {

  @Test
  void scrollCollapseAndDelete() throws Exception {
    ModelComponent m = ShopModels.composition("v1.xml");
    LayerCollection layering = new LayeringSystem('.').addModel();
    Cell core = layering.addCell();
    core.setName("core");
    core.setElement(m.findElement("package:shop.core"));
    // core holds one nested cell and is opened, so the collapse below has something to close.
    core.getNestedGrid().addCell().setName("Cart");
    core.setExpanded(true);
    LayeringViewer viewer = new LayeringViewer(WindowletFixtures.viewSettings());
    viewer.setModel(layering);

    new ScrollDownAction(viewer).actionPerformed(null);
    new ScrollRightAction(viewer).actionPerformed(null);
    // Scrolling down or right moves the view's translation by minus one scrollStep on that axis.
    assertEquals(-LayeringAction.scrollStep, viewer.getCamera().getViewTransform().getTranslateY(), 0.01);
    assertEquals(-LayeringAction.scrollStep, viewer.getCamera().getViewTransform().getTranslateX(), 0.01);

    // with nothing selected, the space bar collapses every open cell
    new CollapseAction(new LabelHelper(viewer), viewer, 0).actionPerformed(null);
    // Waits until the event thread has run everything queued before it, including any work the
    // collapse left there.
    SwingUtilities.invokeAndWait(() -> {});
    assertFalse(core.isExpanded());

    DeleteAction delete = new DeleteAction(viewer, new TestContext(m));
    // Delete starts disabled because nothing is selected.
    assertFalse(delete.isEnabled());
    viewer.selection.select(core, true);
    assertTrue(delete.isEnabled());
    delete.actionPerformed(null);
    // Before the delete shop holds core, ui and util; removing core leaves two children.
    assertEquals(2, m.findElement("package:shop").getChildCount(), "the cell's element is removed");
  }
}
