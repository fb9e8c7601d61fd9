/*
 * Tests CodemapView on its own, outside any windowlet. showModel must levelize the shop model to a
 * given depth, open containers down to that depth and draw the cells. Each child must be drawn
 * inside its parent, and a container must be found by a point in its header. A right press must
 * leave no activity running. rows renders a grid as text and is shared with the diagram viewer
 * tests.
 */
package com.miretra.seaview.browser.windowlets.codemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.runner.ShopModels;
import com.miretra.seaview.browser.windowlets.WindowletFixtures;
import com.miretra.widgets.layering.actions.LayerCell;

import edu.umd.cs.piccolo.util.PBounds;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

class CodemapViewTest {

  /**
   * Rows are joined by a slash and the cells of a row by a comma, using cell names. A grid with no
   * rows gives an empty string. For example, rows ui and core, then util, give ui,core/util.
   */
  static String rows(Grid grid) {
    StringBuilder b = new StringBuilder();
    for (int r = 0; r < grid.getRowCount(); r++) {
      b.append(r > 0 ? "/" : "");
      for (int c = 0; c < grid.getRow(r).getCellCount(); c++)
        b.append(c > 0 ? "," : "").append(grid.getRow(r).getCell(c).getName());
    }
    return b.toString();
  }

  @Test
  void showsTheHierarchyLevelized() throws Exception {
    ModelComponent m = ShopModels.composition("v1.xml");
    CodemapView view = new CodemapView(WindowletFixtures.viewSettings());
    // Depth 1 is passed, so shop is open while core, a level deeper, stays closed.
    LayeringSystem layering = view.showModel(m, 1);

    Cell shop = layering.getModel(0).getRow(0).getCell(0);
    assertEquals(m.findElement("package:shop"), shop.getElement());
    // ui uses core, core and util use each other: a cycle shares no level with what it uses
    assertEquals("ui/core/util", rows(shop.getNestedGrid()));
    Cell core = shop.getNestedGrid().getRow(1).getCell(0);
    // core's own grid holds Cart in its first row, then Item and Priced.
    assertEquals("Cart/Item,Priced", rows(core.getNestedGrid()));
    assertTrue(shop.isExpanded());
    assertFalse(core.isExpanded(), "containers below the depth stay closed");
    assertNotNull(view.findCell(shop), "the cells are drawn");
  }

  @Test
  void drawsEachChildInsideItsParentAndFindsAContainerByItsHeader() throws Exception {
    ModelComponent m = ShopModels.composition("v1.xml");
    CodemapView view = new CodemapView(WindowletFixtures.viewSettings());
    // Depth 2 is passed here, so each container inside shop is checked against the drawn nodes of
    // its children.
    Cell shop = view.showModel(m, 2).getModel(0).getRow(0).getCell(0);

    for (Object o : shop.getNestedGrid().getCells(false)) {
      Cell container = (Cell) o;
      LayerCell node = view.findCell(container);
      for (Object child : container.getNestedGrid().getCells(false))
        assertTrue(node.getBounds().contains(view.findCell((Cell) child).getBounds()), child + " inside " + container);
      PBounds header = node.getBounds();
      // A point two units below the top edge, at the horizontal centre, must hit the container's
      // own node and not a child's.
      assertSame(node, view.findNodeAt(new Point2D.Double(header.getCenterX(), header.getY() + 2)), container.getName());
    }
  }

  @Test
  void aRightPressStartsNoDragOrZoomThatItsPopupMenuWouldLeaveRunning() throws Exception {
    // with the mouse input a shown canvas listens to
    CodemapView view = new CodemapView(WindowletFixtures.viewSettings()) {
      {
        // The instance initializer installs the input sources, so the event dispatched below
        // reaches the view's handlers.
        installInputSources();
      }
    };
    view.setBounds(0, 0, 400, 300);
    Cell shop = view.showModel(ShopModels.composition("v1.xml"), 1).getModel(0).getRow(0).getCell(0);
    PBounds cell = view.findCell(shop).getBounds();
    // The press is button 3, flagged as a popup trigger, at the header of shop.
    view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
        (int) cell.getCenterX(), (int) cell.getY() + 2, 1, true, MouseEvent.BUTTON3));
    // The activity scheduler's list must be empty after the press.
    assertTrue(view.getRoot().getActivityScheduler().getActivitiesReference().isEmpty());
  }
}
