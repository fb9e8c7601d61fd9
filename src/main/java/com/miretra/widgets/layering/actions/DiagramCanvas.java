package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellOverride;
import com.miretra.foundation.layering.EditContext;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.LayerCollection;
import com.miretra.foundation.layering.operation.CellBasedOp;
import com.miretra.foundation.layering.operation.MoveOperation;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.widgets.DiagramController;
import com.miretra.widgets.icons.Palette;
import com.miretra.widgets.layering.ILWModelListener;
import com.miretra.widgets.popup.PopupMenuBuilder;
import com.miretra.widgets.layering.ViewSettings;
import com.miretra.widgets.layering.dnd.LayeringTransferable;
import com.miretra.widgets.view.toolbar.ZoomControl;

import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PDragSequenceEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.event.PInputEventFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The Piccolo canvas of a layering diagram: one node per cell and per gap between cells, laid out
 * row by row, and an arrow per override or dependency between two cells shown. A cell dragged onto
 * a gap or onto another cell is moved there through the layering operations, and the diagram is
 * built again.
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

  /** The nodes highlighted along with the hovered one, such as the cell of a hovered marker. */
  private LayeredNode[] hoveredWith = new LayeredNode[0];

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

  private final List selection = new ArrayList();

  private final List selectedNodes = new ArrayList();

  private final List listeners = new ArrayList();

  private final EditHandler editHandler = new EditHandler();

  private boolean layoutDirty;

  private final CellDragHandler dragHandler = new CellDragHandler();

  public DiagramCanvas(ViewSettings settings) {
    this.settings = settings;
    this.registry = new CellWidget(settings);
    add(rendererPane);
    setBackground(Color.WHITE);
    // a drag with the left button moves a cell instead of panning the view; a right press opens
    // the popup menu, which takes its release, so it neither zooms nor drags
    setPanEventHandler(null);
    setZoomEventHandler(null);
    dragHandler.setEventFilter(new PInputEventFilter(InputEvent.BUTTON1_MASK));
    addInputEventListener(dragHandler);
  }

  /**
   * A canvas of the browser: the mouse handler selects, hovers and double clicks (told to the
   * controller and the listeners), the popup menu opens on the popup trigger, and cells are dragged
   * only when editable.
   *
   * @param palette the icons of the cells, or null for those of the settings
   * @param cellHandler the handler the listeners hand double clicked cells to
   */
  public DiagramCanvas(Palette palette, DiagramCanvasBase cellHandler, final PopupMenuBuilder popup,
      ViewSettings settings, boolean editable, DiagramController controller) {
    this(settings);
    if (palette != null && settings instanceof LayerItemBase)
      ((LayerItemBase) settings).setPalette(palette);
    if (!editable)
      removeInputEventListener(dragHandler);
    DiagramView view = new DiagramView(this);
    // a press on a cell's expand/collapse marker does what a double click on the cell does
    view.visibilityHandler = (marker, all) -> fireDoubleClicked(marker.getItem(), all);
    addInputEventListener(new DiagramMouseHandler(view, popup, controller));
    if (popup != null)
      addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          show(e);
        }

        public void mouseReleased(MouseEvent e) {
          show(e);
        }

        private void show(MouseEvent e) {
          if (e.isPopupTrigger())
            popup.createMenu(popup.createContext(e)).show(DiagramCanvas.this, e.getX(), e.getY());
        }
      });
  }

  /**
   * Selects the nodes' model objects, or deselects them; replace drops the rest of the selection
   * first. The first node becomes the edit handler's target. The listeners are told when notify
   * is set.
   */
  public void selectNodes(LayeredNode[] nodes, boolean select, boolean replace, boolean notify) {
    if (replace)
      selectNode(null, false);
    for (int i = 0; nodes != null && i < nodes.length; i++)
      if (nodes[i] != null && nodes[i].isSelected() != select)
        selectNode(nodes[i], true);
    editHandler.pressed(nodes != null && nodes.length > 0 ? nodes[0] : null);
    if (notify)
      for (int i = 0; i < listeners.size(); i++)
        ((ILWModelListener) listeners.get(i)).diagramItemSelected(this, selection);
  }

  /** Tells the listeners of a double click on the node (a cell or a dependency). */
  void fireDoubleClicked(LayeredNode node, boolean toggle) {
    for (int i = 0; i < listeners.size(); i++)
      ((ILWModelListener) listeners.get(i)).diagramItemDoubleClicked(this, selection, node, toggle);
  }

  /** Asks the listeners to rename the node's cell. */
  void fireRename(LayeredNode node) {
    for (int i = 0; i < listeners.size(); i++)
      ((ILWModelListener) listeners.get(i)).renameCell(node);
  }

  /** Tells the listener of the highlights, selections and double clicks on the diagram. */
  public void addListener(ILWModelListener listener) {
    listeners.add(listener);
  }

  public ViewSettings getViewSettings() {
    return settings;
  }

  /**
   * The model objects (cells and dependencies) of the selected nodes, in the order selected.
   */
  public List getSelectedCells() {
    return selection;
  }

  /**
   * The component whose coordinates the view's are: the canvas itself.
   */
  public JComponent getViewComponent() {
    return this;
  }

  public EditHandler getEditHandler() {
    return editHandler;
  }

  /**
   * Marks the layout as out of date; it is laid out again on the next redraw, which is queued.
   */
  public void setLayoutDirty(boolean dirty) {
    layoutDirty = dirty;
    if (dirty)
      SwingUtilities.invokeLater(this::redraw);
  }

  /**
   * Lays the nodes out again when the layout is out of date, else only repaints.
   */
  public void redraw() {
    if (layoutDirty) {
      layoutDirty = false;
      rebuild();
    } else
      repaint();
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

  /** How long, in ms, the view takes to pan to an item off screen. */
  public static int panToItemOffScreenDuration = 500;

  /** How long, in ms, the view takes to move to a new diagram's bounds. */
  public static int animateNodeBoundsDuration = 300;

  /**
   * Shows the empty diagram, fitted.
   */
  public void initialize() {
    updateView();
  }

  /**
   * Shows the model (or none) with nothing selected: fitted at once, or moved to its bounds when
   * animated.
   */
  public void showModel(LayerCollection model, boolean animate) {
    selectNode(null, false);
    setModel(model);
    if (animate && model != null)
      getCamera().animateViewToCenterBounds(getLayer().getFullBoundsReference(), true,
          animateNodeBoundsDuration);
    else
      navigator.zoomControl.refit();
  }

  /**
   * Builds the nodes of the model again, with the selection kept (the cells still shown) or
   * dropped.
   */
  public void reloadDiagram(boolean keepSelection) {
    if (!keepSelection)
      selectNode(null, false);
    rebuild();
  }

  /**
   * @param relayout whether the nodes are laid out again
   * @param fit whether the view is fitted to the diagram
   */
  public void updateLayout(boolean relayout, boolean fit) {
    if (relayout)
      rebuild();
    if (fit)
      navigator.zoomControl.refit();
  }

  /**
   * Shows the diagram after the edit, fitted if fitting is on; the cells the edit selected become
   * the selection, and the view pans to the first of them.
   */
  public void applyEdit(EditContext edit) {
    updateLayout(true, true);
    List cells = edit.getSelection();
    if (cells.isEmpty())
      return;
    selectNode(null, false);
    LayeredNode first = null;
    for (int i = 0; i < cells.size(); i++) {
      LayeredNode node = cells.get(i) instanceof Cell ? registry.findNode((Cell) cells.get(i)) : null;
      if (node != null && !node.isSelected()) {
        selectNode(node, true);
        if (first == null)
          first = node;
      }
    }
    if (first != null && !getCamera().getViewBounds().contains(first.getGlobalFullBounds()))
      getCamera().animateViewToPanToBounds(first.getGlobalFullBounds(), panToItemOffScreenDuration);
  }

  /**
   * Drops the model and the selection.
   */
  public void reset() {
    showModel(null, false);
  }

  /**
   * Builds the nodes of the model again and lays them out.
   */
  public void rebuild() {
    // the cell last pressed stays the edit handler's target in the new nodes
    Cell pressed = editHandler.target instanceof LayerCell ? ((LayerCell) editHandler.target).getModel() : null;
    getLayer().removeAllChildren();
    registry.clear();
    cells = null;
    selectedNodes.clear();
    if (model == null) {
      selection.clear();
      return;
    }
    cells = new LayoutContext(this, registry, model, 1, getLayer());
    cells.layout(MARGIN, new Rectangle(MARGIN, MARGIN, 0, 0));
    // an arrow for each override or dependency between two cells shown
    for (java.util.Iterator it = model.getOverrides().iterator(); it.hasNext();) {
      CellOverride edge = (CellOverride) it.next();
      LayerCell from = findCell(edge.getSource()), to = findCell(edge.getTarget());
      if (from != null && to != null) {
        OverrideEdge arrow = new OverrideEdge(settings, from, to, edge, 1, getLayer());
        registry.register(arrow);
        // its path and bounds now, or Piccolo paints it only once a hit test has set them
        ((ConnectorNode) arrow.getHandle()).updatePath();
      }
    }
    outline = new LayerOutlineNode(registry);
    getLayer().addChild(outline);
    for (java.util.Iterator it = selection.iterator(); it.hasNext();) {
      Object o = it.next();
      LayeredNode node = registry.findNode(o);
      if (node == null)
        it.remove();
      else {
        node.setSelected(true);
        selectedNodes.add(node);
      }
    }
    if (pressed != null)
      editHandler.target = registry.findNode(pressed);
    setPreferredSize(new Dimension(cells.getLabelWidth() + 2 * MARGIN, cells.getLabelHeight() + 2
        * MARGIN));
    // the panels around take the new size
    revalidate();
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
   * The arrow whose line passes the point, else the innermost node (cell, gap or marker) whose
   * bounds hold it, in canvas coordinates.
   */
  public LayeredNode findNodeAt(Point2D p) {
    List children = getLayer().getChildrenReference();
    for (int i = 0; i < children.size(); i++)
      if (children.get(i) instanceof StyledLayerNode && ((StyledLayerNode) children.get(i))
          .intersects(new Rectangle2D.Double(p.getX(), p.getY(), 1, 1)))
        return (LayeredNode) ((StyledLayerNode) children.get(i)).item;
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
   * Moves the cell to where the point lies: into a gap between two cells, into an open container
   * dropped on its own area, or after another cell. Returns false, and changes nothing, where it
   * can't go.
   */
  public boolean dropCell(LayerCell dragged, Point2D p) {
    LayeredNode target = findNodeAt(p);
    Cell cell = dragged.getModel();
    MoveOperation move;
    if (target instanceof BetweenCellsNode) {
      BetweenCellsNode gap = (BetweenCellsNode) target;
      move = new MoveOperation(cell, gap.fromCell, gap.toCell, null);
    } else if (target instanceof LayerCell && target != dragged) {
      Cell on = ((LayerCell) target).getModel();
      move = on.isLeaf() ? new MoveOperation(cell, on, (Cell) null, null)
          : new MoveOperation(cell, on, (Grid) null);
    } else
      return false;
    if (!move.canPlace())
      return false;
    model.getLayeringSystem().performEdit(move);
    rebuild();
    return true;
  }

  /** Highlights the node under the pointer; the listeners are told of its model object. */
  void setHovered(LayeredNode node) {
    setHovered(node, new LayeredNode[0]);
  }

  /**
   * Highlights the node under the pointer and the nodes that glow with it, until another node is
   * hovered; the listeners are told of its model object.
   */
  void setHovered(LayeredNode node, LayeredNode[] with) {
    if (node == hovered)
      return;
    if (hovered != null)
      hovered.setHighlighted(false);
    for (int i = 0; i < hoveredWith.length; i++)
      if (hoveredWith[i] != null)
        hoveredWith[i].setHighlighted(false);
    hovered = node;
    hoveredWith = with;
    if (hovered != null)
      hovered.setHighlighted(true);
    for (int i = 0; i < with.length; i++)
      if (with[i] != null)
        with[i].setHighlighted(true);
    for (int i = 0; i < listeners.size(); i++)
      ((ILWModelListener) listeners.get(i)).diagramItemHighlighted(node != null ? node.getSelectable() : null);
  }

  /**
   * Drags a cell: an outline runs from the cell to the pointer and the gap under the pointer is
   * highlighted until the cell is dropped.
   */
  class CellDragHandler extends PDragSequenceEventHandler {

    /**
     * The cell dragged. Its node is looked up again at the drop: the press selects the cell, and
     * the view may be built anew before the release.
     */
    private Cell dragged;

    protected void startDrag(PInputEvent e) {
      super.startDrag(e);
      LayeredNode node = findNodeAt(e.getPosition());
      LayerCell cell = node instanceof LayerCell ? (LayerCell) node : null;
      dragged = cell != null ? cell.getModel() : null;
      registry.showOutline = cell != null;
      registry.outlineTarget = cell;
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
      LayeredNode node = dragged != null ? registry.findNode(dragged) : null;
      dragged = null;
      if (!(node instanceof LayerCell) || !dropCell((LayerCell) node, e.getPosition()))
        repaint();
    }
  }

  /**
   * Selects the node's model object: alone, or toggled in the selection when extending. A null
   * node clears the selection unless extending.
   */
  public void selectNode(LayeredNode node, boolean extend) {
    if (!extend) {
      for (int i = 0; i < selectedNodes.size(); i++)
        ((LayeredNode) selectedNodes.get(i)).setSelected(false);
      selectedNodes.clear();
      selection.clear();
    }
    if (node != null && node.getSelectable() != null) {
      boolean on = !(extend && node.isSelected());
      node.setSelected(on);
      if (on) {
        selectedNodes.add(node);
        selection.add(node.getSelectable());
      } else {
        selectedNodes.remove(node);
        selection.remove(node.getSelectable());
      }
    }
    repaint();
  }

  /**
   * What a press on the diagram targets, and the override being drawn from a cell: after
   * {@link #createOverride(boolean)} the next cell pressed becomes the override's target.
   */
  public class EditHandler {

    private LayeredNode target;

    private Cell overrideSource;

    /** @return the node last pressed, or null */
    public LayeredNode getTarget() {
      return target;
    }

    /**
     * Starts (or, with false, cancels) drawing an override from the target cell.
     */
    public void createOverride(boolean start) {
      overrideSource = start && target instanceof LayerCell ? ((LayerCell) target).getModel() : null;
    }

    void pressed(LayeredNode node) {
      final Cell source = overrideSource;
      overrideSource = null;
      target = node;
      if (source != null && node instanceof LayerCell && ((LayerCell) node).getModel() != source && model != null) {
        final Cell dest = ((LayerCell) node).getModel();
        model.getLayeringSystem().performEdit(new CellBasedOp(model) {
          public void apply() {
            cell = source.addDependency(dest);
          }
        });
        rebuild();
      }
    }
  }
}
