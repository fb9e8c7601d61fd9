package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.operation.CellBasedOp;
import com.miretra.logging.HeadwayLogger;
import com.miretra.util.PatternResolver;
import com.miretra.widgets.DiagramController;
import com.miretra.widgets.EventBouncer;
import com.miretra.widgets.layering.dnd.LayeringTransferable;
import com.miretra.widgets.popup.PopupMenuBuilder;

import edu.umd.cs.piccolo.event.PDragSequenceEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.util.PBounds;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Piccolo handler for a DiagramView covering selection, double-click activation, slow-click
 * rename, hover hit tests, path mode, auto-scroll during drag and drop, and wheel scrolling.
 */
public class DiagramMouseHandler extends PDragSequenceEventHandler {

  /**
   * Shared bouncer for the mouse events of all handlers
   */
  protected static final EventBouncer eventBouncer = new EventBouncer(100);

  protected final EventBouncer.Listener selectBouncer = new EventBouncer.Listener() {
    public void eventBounced(Object onFlight) {
      diagram.activate(onFlight);
    }

  };

  /**
   * Runs for a slow second click and starts a rename.
   */
  protected final EventBouncer.Listener repeatBouncer = new EventBouncer.Listener() {
    public void eventBounced(Object onFlight) {
      diagram.renameItem(onFlight);
    }
  };

  /**
   * Casts to PInputEvent, so only Piccolo input events may be bounced to this listener.
   */
  final EventBouncer.Listener moveBouncer = new EventBouncer.Listener() {
    public void eventBounced(Object onFlight) {
      PInputEvent e = (PInputEvent) onFlight;
      hitTest(e.getCanvasPosition());
    }
  };

  final DiagramView diagram;

  final DiagramController controller;

  /**
   * Time of the previous click in ms. Starting at 0 means the first click never counts as a slow
   * repeat.
   */
  private long lastClickTime = 0l;

  public DiagramMouseHandler(final DiagramView diagram, PopupMenuBuilder builder,
      DiagramController c) {
    this.diagram = diagram;
    controller = c;

    // Leaving the canvas clears the hover. In path mode it ends the path directly, without pushing
    // it to the undo manager.
    diagram.canvas.addMouseListener(new MouseAdapter() {
      public void mouseExited(MouseEvent e) {
        diagram.setHovered((LayeredNode) null);
        // if user moves mouse off canvas while creating path
        // act as if they clicked on white space
        if (diagram.pathMode) {
          PathAction act = new PathAction(diagram.canvas.getModel(), e
              .getX(), e.getY());
          act.finish();
        }
      }
    });

  }

  public void mouseClicked(PInputEvent e) {

    // no repeat action if busy
    if (e.getClickCount() > 1) {
      // Double clicks are ignored while any Piccolo activity, such as a pan animation, is
      // scheduled.
      if (diagram.canvas.getRoot().getActivityScheduler().getActivitiesReference().size() > 0)
        return;

      // double click, we do something
      eventBouncer.bounce(e, selectBouncer, true);
    }

    // A click 600 to 1500 ms after the previous one triggers a rename: 800 ms apart renames, 300
    // ms does not.
    if (System.currentTimeMillis() - lastClickTime > 600
        && System.currentTimeMillis() - lastClickTime < 1500) {
      eventBouncer.bounce(e, repeatBouncer, true);
    }

    // Updated on every click, so three slow clicks in a row rename twice.
    lastClickTime = System.currentTimeMillis();
  }

  public void mousePressed(PInputEvent e) {

    // reset this action to idle
    if (controller != null)
      controller.resetPending();

    // In path mode the press ends the path at the pressed point, and the action goes through the
    // undo manager instead of being applied here.
    if (diagram.pathMode) {
      // when user clicks, complete the mode
      PathAction act = new PathAction(diagram.canvas.getModel(),
          (int) e.getCanvasPosition().getX(), (int) e.getCanvasPosition()
              .getY());
      diagram.canvas.getModel().getLayeringSystem().performEdit(act);
    }

    // Always runs, so a press that ends a path also selects what is under the pointer.
    handleSelection(e, true);
  }

  public void mouseReleased(PInputEvent e) {
  }

  /**
   * Does nothing unless dragging is true; mousePressed always passes true.
   */
  protected void handleSelection(PInputEvent e, boolean dragging) {

    if (dragging) {
      LayeredNode node = diagram.findNodeAt(e.getCanvasPosition());

      // Visibility markers toggle instead of selecting. Ctrl, or Meta on a Mac, is passed as the
      // modifier flag.
      if (node instanceof VisibilityMarkerNode
          && diagram.visibilityHandler != null)
        diagram.visibilityHandler.toggleVisibility(
            (VisibilityMarkerNode) node,

            e.isControlDown()
                || PatternResolver.getDefault().isMac() && e.isMetaDown());
      else if (node != null) {

        // Only single clicks change the selection, so the second press of a double click leaves it
        // alone.
        if (e.getClickCount() == 1) {

          // check if control is down - either add or subtract from the
          // selection
          boolean replace = true;
          // Shift, the platform toggle key, or a right click on a selected node extends the
          // selection instead of replacing it.
          boolean select = true;

          // The toggle key on a selected node deselects it; a plain press on a selected node keeps
          // the selection unchanged.
          if (node.isSelected()
              && ((!PatternResolver.getDefault().isMac() && e.isControlDown()) || PatternResolver
                  .getDefault().isMac()
                  && e.isMetaDown())) {
            // only deselect if control down
            select = false;
          } else if (node.isSelected()) {
            // the selection stays; the press still ends an override being drawn, on this node
            diagram.canvas.getEditHandler().pressed(node);
            return;
          }

          // check whether clearing selection or adding to it
          if (e.isShiftDown()
              || (!PatternResolver.getDefault().isMac() && e.isControlDown())
              || (PatternResolver.getDefault().isMac() && e.isMetaDown())
              || (node.isSelected() && e.getButton() == MouseEvent.BUTTON3))
            replace = false;

          // an override edge replacing the selection is selected as an array
          if (replace && node instanceof OverrideEdge) {
            OverrideEdge link = (OverrideEdge) node;
            LayeredNode[] nodes = new LayeredNode[1];
            nodes[0] = link;
            diagram.selectNodes(nodes, select, replace, e.isShiftDown(), true);
          } else
            diagram.selectNode(node, select, replace, e.isShiftDown(), true);
        }
      } else {
        // click on whitespace - clear selection unless shift or control is
        // down
        if (!e.isShiftDown() && !e.isControlDown())
          diagram.selectNode((LayeredNode) null, true, true, false, true);
      }
    }
  }

  /**
   * Links the path start to the item under the given point. Both ends are captured at
   * construction.
   */
  public class PathAction extends CellBasedOp {

    LayeredNode fromItem = null;
    LayeredNode toItem = null;

    public PathAction(LayerCollection layers, int x, int y) {

      super(layers);

      if (diagram.pathMode && diagram.pathStart != null) {
        fromItem = diagram.pathStart;
        // toItem is null when no item is at the point; apply then records nothing.
        toItem = diagram.itemAt(x, y);
      }
    }

    @Override
    public boolean isApplicable() {
      // Always applicable, even with no end item; apply then only ends path mode.
      return true;
    }

    @Override
    public synchronized void apply() {
      try {
        if (toItem != null && toItem instanceof LayerCell && fromItem != null
            && fromItem instanceof LayerCell) {
          // Only a path between two LayerCells yields a pending relation.
          cell = ((LayerCell) fromItem)
              .findRelationTo((LayerCell) toItem);
        }
      } finally {
        // finally ends path mode even if findRelationTo throws.
        finish();
      }
    }

    /**
     * Ends the path mode, both after applying and on cancel
     */
    public void finish() {
      diagram.setPathStart((LayeredNode) null);
      diagram.setPathPoint((Point2D) null);
      diagram.pathMode = false;
      diagram.getComponent().repaint();
    }
  }

  public void mouseDragged(PInputEvent event) {
  }

  public void mouseMoved(PInputEvent event) {
    // Skipped while animations run, so hover and the rubber band stay still during a pan.
    if (diagram.canvas.getRoot().getActivityScheduler()
        .getActivitiesReference().size() > 0)
      return;

    eventBouncer.bounce(event, moveBouncer, true);

    // repaint the rubber band
    if (diagram.pathMode) {
      diagram.setPathPoint(event.getCanvasPosition());
      diagram.getComponent().repaint();
    }
  }

  /**
   * Updates the hover for the node under the point and returns that node, or null. It always
   * auto-scrolls afterwards, even if the lookup throws.
   */
  public LayeredNode hitTest(Point2D origin) {

    try {

      LayeredNode child = diagram.findNodeAt(origin);

      // well check for intersection
      if (child != null) {
        // if it's a visibility marker then... just glow it
        if (child instanceof VisibilityMarkerNode) {
          // A marker glows together with the item it belongs to.
          diagram.highlightNodes(new LayeredNode[] { child,
              ((VisibilityMarkerNode) child).getItem() });
        } else if (child instanceof OverrideEdge) {
          diagram.setHovered(child);
        } else {
          diagram.setHovered(child);
        }

      } else {
        diagram.setHovered((LayeredNode) null);
      }

      return child;
    } finally {
      autoScroll(origin);
    }
  }

  /**
   * Pans only during a drag-and-drop transfer, when the pointer is within 20 units of a view edge
   * and the content reaches past that edge. At most one direction scrolls per call.
   */
  private void autoScroll(Point2D origin) {
    // auto-scroll margins of the contents
    int MARGIN = 20;

    final Point2D p = diagram.canvas.getCamera().localToView(
        (Point2D) origin.clone());
    // pan the canvas horizontally or vertically
    if (p != null && LayeringTransferable.isActive()) {
      PBounds cbounds = diagram.canvas.getCamera()
          .getUnionOfLayerFullBounds();

      PBounds vbounds = diagram.canvas.getCamera().getViewBounds();

      // go through all the conditions of exclusion
      if (
      // not above the top
      vbounds.y > cbounds.y) {
        double delta = 0;

        // we are within the top box
        if (p.getY() - vbounds.y < MARGIN)
          delta = vbounds.y - p.getY();

        // With the view top at 100 and the pointer at 110, delta is -10, a 10-unit scroll up. A
        // pointer above the top gives a positive delta and no scroll.
        if (delta < 0) {
          if (scrollVertically((int) delta))
            return;
        }

      }
      // and not below the bottom
      if (vbounds.y + vbounds.height < cbounds.y + cbounds.height) {
        double delta = 0;

        // we are within the lower box
        if (vbounds.y + vbounds.height - p.getY() < MARGIN)
          delta = (vbounds.y + vbounds.height) - p.getY();

        if (delta > 0) {
          if (scrollVertically((int) delta))
            return;
        }

      }
      // and not at the left edge
      if (vbounds.x > cbounds.x) {
        double delta = 0;

        if (p.getX() - vbounds.x < MARGIN)
          delta = vbounds.x - p.getX();

        if (delta < 0) {
          if (vbounds.x + delta >= cbounds.x) {
            if (scrollHorizontally((int) delta))
              return;
          }
        }

      }
      // and not at the right edge
      if (vbounds.x + vbounds.width < cbounds.x + cbounds.width) {
        double delta = 0;

        if ((vbounds.x + vbounds.width) - p.getX() < MARGIN)
          delta = (vbounds.x + vbounds.width) - p.getX();

        if (delta > 0) {
          if (vbounds.x + delta <= cbounds.x + cbounds.width) {
            if (scrollHorizontally((int) delta))
              return;
          }
        }
      }
    }
  }

  /**
   * Scrolls 30 units per wheel notch. If that would pass the content edge, it retries with one
   * unit per notch. It does nothing while the content fits.
   */
  public void mouseWheelRotated(PInputEvent e) {
    if (!fitsInView()) {
      if (e.isShiftDown()) {
        // horizontal scroll
        if (!scrollHorizontally(e.getWheelRotation() * 30))
          scrollHorizontally(e.getWheelRotation());
      } else {
        // vertical scroll
        if (!scrollVertically(e.getWheelRotation() * 30))
          scrollVertically(e.getWheelRotation());
      }
    }
  }

  /**
   * Pans instantly, with duration 0, by step units; negative moves up. Returns false without moving
   * when the view would leave the content bounds.
   */
  public boolean scrollVertically(final int step) {

    // for up/down direction
    if (canScrollVertically(step)) {
      PBounds cbounds = diagram.canvas.getCamera().getViewBounds();
      cbounds.y += step;
      HeadwayLogger.debug("LWMouseAdapter1:getCamera().animateViewToPanToBounds(newBounds, 0);");
      diagram.canvas.getCamera().animateViewToPanToBounds(cbounds, 0);
      return true;
    }
    return false;
  }

  public boolean scrollHorizontally(final int step) {
    // for left/right direction
    if (canScrollHorizontally(step)) {
      PBounds cbounds = diagram.canvas.getCamera().getViewBounds();
      cbounds.x += step;
      HeadwayLogger.debug("LWMouseAdapter2:getCamera().animateViewToPanToBounds(newBounds, 0);");
      diagram.canvas.getCamera().animateViewToPanToBounds(cbounds, 0);
      return true;
    }
    return false;
  }

  // whether the whole content fits inside the view
  boolean fitsInView() {
    PBounds cbounds = diagram.canvas.getCamera().getUnionOfLayerFullBounds();
    PBounds vbounds = diagram.canvas.getCamera().getViewBounds();
    // Both dimensions must fit; content that is only too tall still scrolls.
    return cbounds.getHeight() <= vbounds.getHeight()
        && cbounds.getWidth() <= vbounds.getWidth();
  }

  private boolean canScrollVertically(int step) {
    PBounds cbounds = diagram.canvas.getCamera().getUnionOfLayerFullBounds();
    PBounds vbounds = diagram.canvas.getCamera().getViewBounds();
    // With the view top at 100 and the content top at 80, a move of -20 is allowed and -21
    // refused. A move of 0 never scrolls.
    if (step < 0 && vbounds.y + step >= cbounds.y)
      return true;
    else if (step > 0 && vbounds.y + vbounds.height + step <= cbounds.y
        + cbounds.height)
      return true;

    return false;
  }

  private boolean canScrollHorizontally(int step) {
    PBounds cbounds = diagram.canvas.getCamera().getUnionOfLayerFullBounds();
    PBounds vbounds = diagram.canvas.getCamera().getViewBounds();
    if (step < 0 && vbounds.x + step >= cbounds.x)
      return true;
    else if (step > 0 && vbounds.x + vbounds.width + step <= cbounds.x
        + cbounds.width)
      return true;

    return false;
  }

}
