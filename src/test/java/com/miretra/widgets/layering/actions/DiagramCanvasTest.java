/*
 * Builds a one-row layering model of three orange cells, shows it on a DiagramCanvas, and
 * exercises it three ways. It paints into an image and reads back the fill colour at a cell's
 * centre. It hit-tests a cell, the gap just left of it, and a point outside the diagram. A press,
 * drag and release moves the last cell into the gap before the first. The mouse helper feeds
 * events to the canvas listeners directly, so no window is needed on screen.
 */
package com.miretra.widgets.layering.actions;

import static org.junit.jupiter.api.Assertions.*;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.LayeringSystem;
import com.miretra.widgets.layering.LayerCellLabel;
import com.miretra.widgets.layering.ViewSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/** A layering diagram of cells drawn on the Piccolo canvas, hit-tested, and a cell dragged and dropped. */
class DiagramCanvasTest {

  /**
   * Implements ViewSettings with a dynamic proxy. getRenderer returns a new LayerCellLabel bound
   * to the proxy itself. Boolean getters are true only for isShowLabels and isShowName, int
   * getters give 0, and any other method returns null. The one-element array lets the handler
   * lambda reach the proxy, which is assigned only after the lambda is created.
   */
  static ViewSettings settings() {
    Object[] self = new Object[1];
    self[0] = Proxy.newProxyInstance(ViewSettings.class.getClassLoader(),
        new Class[] {ViewSettings.class}, (p, m, a) -> {
          if (m.getName().equals("getRenderer"))
            return new LayerCellLabel((ViewSettings) self[0]);
          if (m.getReturnType() == boolean.class)
            return m.getName().equals("isShowLabels") || m.getName().equals("isShowName");
          return m.getReturnType() == int.class ? 0 : null;
        });
    return (ViewSettings) self[0];
  }

  /**
   * Joins the cell names of row 0 in order, so a, b, c reads as abc and the result of a drag can
   * be compared as one string.
   */
  static String row(LayerCollection d) {
    StringBuilder b = new StringBuilder();
    for (int c = 0; c < d.getRow(0).getCellCount(); c++)
      b.append(d.getRow(0).getCell(c).getName());
    return b.toString();
  }

  /** Hands a mouse event to the canvas listeners, as the event queue does on screen. */
  static void mouse(DiagramCanvas canvas, int id, Point2D p) {
    // The button mask is set for a press or a drag and cleared on release, matching what a real
    // release carries. The x and y values serve as both the component position and the screen
    // position.
    MouseEvent e = new MouseEvent(canvas, id, System.currentTimeMillis(),
        id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, (int) p.getX(),
        (int) p.getY(), (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1);
    // The listeners are called by hand and chosen by event id, because these events bypass the
    // event queue.
    for (MouseListener l : canvas.getMouseListeners())
      if (id == MouseEvent.MOUSE_PRESSED)
        l.mousePressed(e);
      else if (id == MouseEvent.MOUSE_RELEASED)
        l.mouseReleased(e);
    // Only drag events reach the motion listeners; a press or release sent through this loop does
    // nothing.
    for (MouseMotionListener l : canvas.getMouseMotionListeners())
      if (id == MouseEvent.MOUSE_DRAGGED)
        l.mouseDragged(e);
  }

  @Test
  void drawHitTestAndDragACell() {
    LayeringSystem sys = new LayeringSystem('.');
    LayerCollection d = sys.addModel();
    CellGroup group = d.addRow();
    for (String name : new String[] {"a", "b", "c"}) {
      Cell cell = group.createCell();
      cell.setName(name);
      cell.setColor(Color.ORANGE);
    }
    DiagramCanvas canvas = new DiagramCanvas(settings());
    canvas.setModel(d);
    Dimension size = canvas.getPreferredSize();
    // Sizing the canvas to its preferred size means the image below, made at the same size, covers
    // the whole diagram.
    canvas.setSize(size);
    new javax.swing.JPanel().add(canvas);
    canvas.setEnabled(true); // in a parent, the canvas listens to the mouse

    // drawn: the pixel at the centre of cell b has its fill colour
    LayerCell b = canvas.findCell(group.getCell(1));
    // TYPE_INT_RGB has no alpha, so getRGB returns the colour with alpha 255. That matches
    // Color.ORANGE.getRGB() for this opaque colour.
    BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    canvas.paint(g);
    g.dispose();
    assertEquals(Color.ORANGE.getRGB(), img.getRGB((int) b.getBounds().getCenterX(),
        (int) b.getBounds().getCenterY()));

    // hit-testing: a cell, the gap before it, and nothing outside the diagram
    Point2D bCentre = b.getBounds().getCenter2D();
    assertSame(b, canvas.findNodeAt(bCentre));
    // One unit left of b's left edge lies in the gap between a and b. It hit-tests as a
    // BetweenCellsNode with a as fromCell and b as toCell.
    BetweenCellsNode gap = (BetweenCellsNode) canvas.findNodeAt(new Point2D.Double(b.getX() - 1,
        bCentre.getY()));
    assertSame(group.getCell(0), gap.fromCell);
    assertSame(group.getCell(1), gap.toCell);
    // A point 5 units beyond both the width and the height lies outside every node, so nothing is
    // found.
    assertNull(canvas.findNodeAt(new Point2D.Double(size.width + 5, size.height + 5)));

    // drag c onto the gap before a: the outline leaves c at its left border
    LayerCell c = canvas.findCell(group.getCell(2));
    LayerCell a = canvas.findCell(group.getCell(0));
    // The drop target is one unit left of a, in the gap before the first cell, at a's vertical
    // centre.
    Point2D target = new Point2D.Double(a.getX() - 1, a.getBounds().getCenterY());
    mouse(canvas, MouseEvent.MOUSE_PRESSED, c.getBounds().getCenter2D());
    mouse(canvas, MouseEvent.MOUSE_DRAGGED, target);
    // During the drag the outline node sits among the canvas layer's children. Its anchor stays at
    // c's left border, and its first shape covers the centre of a, the slot that c takes after the
    // drop.
    LayerOutlineNode outline = findOutline(canvas);
    assertEquals(c.getX(), outline.getAnchor().getX(), 1.0);
    assertTrue(outline.getShapes()[0].contains(a.getX() + a.getWidth() / 2, a.getBounds().getCenterY()));
    mouse(canvas, MouseEvent.MOUSE_RELEASED, target);
    // Moving c into the gap before a turns the row abc into cab.
    assertEquals("cab", row(d));

    // a drop on the cell itself changes nothing
    LayerCell moved = canvas.findCell(group.getCell(0));
    // dropCell returns false for a point on the dragged cell itself, and the row stays cab.
    assertFalse(canvas.dropCell(moved, moved.getBounds().getCenter2D()));
    assertEquals("cab", row(d));
  }

  /**
   * Scans the canvas layer's children and returns the first LayerOutlineNode, or null when there
   * is none.
   */
  static LayerOutlineNode findOutline(DiagramCanvas canvas) {
    for (Object n : canvas.getLayer().getChildrenReference())
      if (n instanceof LayerOutlineNode)
        return (LayerOutlineNode) n;
    return null;
  }
}
