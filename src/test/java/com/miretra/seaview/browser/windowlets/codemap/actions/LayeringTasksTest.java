/*
 * Runs the code map's layering tasks on bare cells and on cells bound to the shop model. The first
 * test opens nested and grouped cells with SelectionTask, then shows that LayerReset collapses and
 * unpins the cells it is given and the cells within a group, leaving a group itself open. The
 * second test puts three packages in rows of their own and checks that Restructure orders shop's
 * children by row, and that undo removes that ordering.
 */
package com.miretra.seaview.browser.windowlets.codemap.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.model.Element2;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.runner.ShopModels;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The code map's tasks on the cells of a layering: opening and resetting them, and ordering the
 * model as the layers stand.
 */
class LayeringTasksTest {

  @Test
  void selectionOpensAndResetCollapsesAndUnpins() {
    LayerCollection layering = new LayeringSystem('.').addModel();
    // a and b carry patterns; group has none, and its only content is the nested cell inner.
    Cell a = layering.addCell(), b = layering.addCell(), group = layering.addCell();
    a.setPattern("a");
    // A nested cell gives each cell something to open.
    a.getNestedGrid().addCell();
    b.setPattern("b");
    b.getNestedGrid().addCell();
    Cell inner = group.getNestedGrid().addCell();
    inner.setPattern("c");
    inner.getNestedGrid().addCell();

    SelectionTask select = new SelectionTask(Arrays.asList(a, b, group, inner), false);
    select.apply();
    // All four cells are opened, inner as well as the group that holds it.
    assertTrue(a.isExpanded() && b.isExpanded() && group.isExpanded() && inner.isExpanded());
    assertNull(select.getChanges(), "the first cell has no element");

    a.setPattern("a"); // selecting one cell clears the patterns of the others
    inner.setPattern("c");
    // Pinned now, so the reset below can be seen to unpin them.
    a.setPinned(true);
    inner.setPinned(true);
    // Resets a, and group through its nested cells; b isn't given and stays as it was.
    new LayerReset(Arrays.asList(a, group), false).apply();
    assertFalse(a.isExpanded() || a.isPinned());
    assertTrue(group.isExpanded(), "a group stays open");
    assertFalse(inner.isExpanded() || inner.isPinned(), "its cells are reset");
    assertTrue(b.isExpanded(), "cells not given are left");
    // A LayerReset that was never applied reports null changes for a group.
    assertNull(new LayerReset(Arrays.asList(group), false).getChanges(), "a group has no element");
  }

  @Test
  void restructureOrdersChildrenAsTheLayersStand() throws Exception {
    ModelComponent m = ShopModels.composition("v1.xml");
    TestContext ctx = new TestContext(m);
    LayeringSystem system = new LayeringSystem('.');
    // Makes the context show this layering system.
    ctx.layering = system;
    LayerCollection layering = system.addModel();
    // One cell per row, top to bottom: util, ui, core.
    Cell util = layering.addRow().addCell(), ui = layering.addRow().addCell(), core = layering.addRow().addCell();
    util.setElement(m.findElement("package:shop.util"));
    ui.setElement(m.findElement("package:shop.ui"));
    core.setElement(m.findElement("package:shop.core"));

    // The cells are passed as core, ui, util, yet the ordering below is util, ui, core, which is
    // the order of their rows.
    new Restructure(ctx, Arrays.asList(core, ui, util)).apply();
    Element2 shop = m.findElement("package:shop");
    assertEquals(Arrays.asList("util", "ui", "core"), shop.getOrdering());
    // undo returns null on success and removes the ordering.
    assertNull(ctx.getRestructuring().undo());
    assertNull(shop.getOrdering());
  }
}
