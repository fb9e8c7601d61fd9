package com.miretra.widgets.layering.actions;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.LayerRule;
import com.miretra.widgets.layering.ViewSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * A layering diagram that keeps a selection of its cells and scrolls by key: the viewer the code
 * map's key actions work on.
 */
public class LayeringViewer extends DiagramCanvas {

  /**
   * Moves the view over the diagram.
   */
  public class Scroller {

    /** Scrolls down by step pixels, up when step is negative. */
    public void scrollVertically(int step) {
      getCamera().translateView(0, -step);
    }

    /** Scrolls right by step pixels, left when step is negative. */
    public void scrollHorizontally(int step) {
      getCamera().translateView(-step, 0);
    }
  }

  /**
   * The selected cells, in the order they were selected.
   */
  public class Selection {

    private final List selected = new ArrayList();

    public List getSelected() {
      return selected;
    }

    /** Selects the cell, or deselects it, marking its node. */
    public void select(Cell cell, boolean select) {
      if (select == selected.contains(cell))
        return;
      if (select)
        selected.add(cell);
      else
        selected.remove(cell);
      LayeredNode node = nodeForCell(cell);
      if (node != null)
        node.setSelected(select);
    }

    public void clear() {
      for (Object cell : new ArrayList(selected))
        select((Cell) cell, false);
    }

    /** @return the node that shows the rule, or null */
    public LayeredNode nodeForRule(LayerRule rule) {
      return rule instanceof Cell ? nodeForCell((Cell) rule) : null;
    }

    /** @return the node that shows the cell, or null when it is not shown */
    public LayeredNode nodeForCell(Cell cell) {
      return getRegistry().findNode(cell);
    }
  }

  public final Scroller scroller = new Scroller();

  public final Selection selection = new Selection();

  public LayeringViewer(ViewSettings settings) {
    super(settings);
  }

  /**
   * A viewer of the browser, with its mouse handler and popup menu; see {@link DiagramCanvas}.
   */
  public LayeringViewer(com.miretra.widgets.icons.Palette palette, DiagramCanvasBase cellHandler,
      com.miretra.widgets.popup.PopupMenuBuilder popup, ViewSettings settings, boolean editable,
      com.miretra.widgets.DiagramController controller) {
    super(palette, cellHandler, popup, settings, editable, controller);
  }

  /** @return the selected cells */
  public List getSelectedCells() {
    return new ArrayList(selection.getSelected());
  }

  /**
   * Builds the nodes again; the selected cells that are still shown stay marked.
   */
  @Override
  public void rebuild() {
    super.rebuild();
    for (Object cell : selection == null ? new ArrayList() : selection.getSelected()) {
      LayeredNode node = selection.nodeForCell((Cell) cell);
      if (node != null)
        node.setSelected(true);
    }
  }
}
