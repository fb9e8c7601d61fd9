package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.operation.MoveOperation;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.widgets.layering.ViewSettings;
import com.miretra.widgets.layering.dnd.LayeringTransferable;
import com.miretra.widgets.view.toolbar.ZoomControl;

import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PDragSequenceEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.CellRendererPane;

/**
 * The Piccolo canvas of a layering diagram: one node per cell and per gap between cells, laid out
 * row by row. A cell dragged onto a gap or onto another cell is moved there through the layering
 * operations, and the diagram is built again.
 */
public class DiagramCanvas extends PCanvas {

  static final int MARGIN = 10;

  /** The model the cells stand for, handed to the cell renderers; may be null. */
  public ModelComponent styles;

  /** Paints the renderer components of the nodes. */
  public final CellRendererPane rendererPane = new CellRendererPane();

  final CellWidget registry;

  private final ViewSettings settings;

  private LayerCollection model;

  private LayoutContext cells;

  private LayerOutlineNode outline;

  private LayeredNode hovered;

  /**
   * How the view moves over the diagram.
   */
  public static class Navigator {
    public final ZoomControl zoomControl;

    Navigator(DiagramCanvas canvas) {
      zoomControl = ZoomControl.of(canvas);
    }
  }

  public final Navigator navigator = new Navigator(this);

  private DiagramPanel panel;

  public DiagramCanvas(ViewSettings settings) {
    this.settings = settings;
    this.registry = new CellWidget(settings);
    add(rendererPane);
    setBackground(Color.WHITE);
    // a drag moves a cell instead of panning the view
    setPanEventHandler(null);
    addInputEventListener(new CellDragHandler());
  }

  public ViewSettings getSettings() {
    return settings;
  }

  /**
   * The panel that shows this canvas, or null.
   */
  public DiagramPanel getPanel() {
    return panel;
  }

  public void setPanel(DiagramPanel panel) {
    this.panel = panel;
  }

  /**
   * Called before the window resizes: the diagram's bounds are measured again.
   */
  public void prepareResize() {
    getLayer().invalidateFullBounds();
  }

  /**
   * Shows the model as it is now: the nodes are built again and fitted if fitting is on.
   */
  public void updateView() {
    rebuild();
    navigator.zoomControl.refit();
  }

  public CellWidget getRegistry() {
    return registry;
  }

  public LayerCollection getModel() {
    return model;
  }

  public void setModel(LayerCollection model) {
    this.model = model;
    rebuild();
  }

  /**
   * Builds the nodes of the model again and lays them out.
   */
  public void rebuild() {
    getLayer().removeAllChildren();
    registry.clear();
    cells = null;
    if (model == null)
      return;
    cells = new LayoutContext(this, registry, model, 1, getLayer());
    cells.layout(MARGIN, new Rectangle(MARGIN, MARGIN, 0, 0));
    outline = new LayerOutlineNode(registry);
    getLayer().addChild(outline);
    setPreferredSize(new Dimension(cells.getLabelWidth() + 2 * MARGIN, cells.getLabelHeight() + 2
        * MARGIN));
    repaint();
  }

  /**
   * The node of a cell, or null when the cell is not shown.
   */
  public LayerCell findCell(Cell cell) {
    LayeredNode node = registry.findNode(cell);
    return node instanceof LayerCell ? (LayerCell) node : null;
  }

  /**
   * The innermost node (cell, gap or marker) whose bounds hold the point, in canvas coordinates.
   */
  public LayeredNode findNodeAt(Point2D p) {
    return findNodeAt(getLayer(), p);
  }

  private LayeredNode findNodeAt(PNode parent, Point2D p) {
    LayeredNode found = null;
    List children = parent.getChildrenReference();
    for (int i = 0; i < children.size() && found == null; i++) {
      PNode child = (PNode) children.get(i);
      if (!(child instanceof LayeredNode) || !child.getFullBoundsReference().contains(p))
        continue;
      found = findNodeAt(child, p);
      if (found == null && child.getBoundsReference().contains(p))
        found = (LayeredNode) child;
    }
    return found;
  }

  /**
   * Moves the cell to where the point lies: into a gap between two cells, or after another cell.
   * Returns false, and changes nothing, where it can't go.
   */
  public boolean dropCell(LayerCell dragged, Point2D p) {
    LayeredNode target = findNodeAt(p);
    Cell cell = dragged.getModel();
    MoveOperation move;
    if (target instanceof BetweenCellsNode) {
      BetweenCellsNode gap = (BetweenCellsNode) target;
      move = new MoveOperation(cell, gap.fromCell, gap.toCell, null);
    } else if (target instanceof LayerCell && target != dragged) {
      move = new MoveOperation(cell, ((LayerCell) target).getModel(), (Cell) null, null);
    } else
      return false;
    if (!move.canPlace())
      return false;
    model.getLayeringSystem().performEdit(move);
    rebuild();
    return true;
  }

  private void setHovered(LayeredNode node) {
    if (hovered != null)
      hovered.setHighlighted(false);
    hovered = node;
    if (hovered != null)
      hovered.setHighlighted(true);
  }

  /**
   * Drags a cell: an outline runs from the cell to the pointer and the gap under the pointer is
   * highlighted until the cell is dropped.
   */
  class CellDragHandler extends PDragSequenceEventHandler {

    private LayerCell dragged;

    protected void startDrag(PInputEvent e) {
      super.startDrag(e);
      LayeredNode node = findNodeAt(e.getPosition());
      dragged = node instanceof LayerCell ? (LayerCell) node : null;
      registry.showOutline = dragged != null;
      registry.outlineTarget = dragged;
      registry.outlinePoint = e.getPosition();
      if (dragged != null)
        LayeringTransferable.begin(true);
    }

    protected void drag(PInputEvent e) {
      super.drag(e);
      if (dragged == null)
        return;
      registry.outlinePoint = e.getPosition();
      setHovered(findNodeAt(e.getPosition()));
      outline.updatePath();
    }

    protected void endDrag(PInputEvent e) {
      super.endDrag(e);
      registry.showOutline = false;
      LayeringTransferable.end();
      setHovered(null);
      LayerCell cell = dragged;
      dragged = null;
      if (cell != null)
        dropCell(cell, e.getPosition());
      else
        repaint();
    }
  }
}
