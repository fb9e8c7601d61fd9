package com.miretra.widgets.layering.diagram;

import com.miretra.foundation.layering.Cell;
import com.miretra.foundation.layering.CellGroup;
import com.miretra.foundation.layering.Grid;
import com.miretra.foundation.layering.runtime.CellDependency;
import com.miretra.foundation.layering.runtime.LayeringRuntime;
import com.miretra.foundation.layering.runtime.RuntimeCell;
import com.miretra.foundation.model.ModelComponent;
import com.miretra.widgets.layering.CellRenderer;
import com.miretra.widgets.layering.EditContext;
import com.miretra.widgets.layering.LayerItem;
import com.miretra.widgets.layering.ViewSettings;

import edu.umd.cs.piccolo.util.PBounds;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;

/**
 * A still view of one architecture diagram: its rows of cells, with the grids of expanded cells
 * inside them, and the dependencies that break the layering drawn as red arrows with their
 * counts. It needs no window, so it can be printed into an image off screen.
 */
public class LayeringDiagramView extends JComponent {

  static final int GAP = 8, LABEL_HEIGHT = 25, MIN_WIDTH = 40;

  private static final Color FILL = new Color(0xE8, 0xEE, 0xF6), VIOLATING = new Color(0xF8, 0xD8, 0xD8),
      VIOLATION = new Color(0xC0, 0x10, 0x10);

  private final LayeringRuntime diagram;

  private final ModelComponent component;

  private final CellRenderer renderer;

  private final ViewSettings settings;

  private final boolean headless;

  private final CellRendererPane rendererPane = new CellRendererPane();

  /** The bounds of every cell drawn, by cell. */
  private final Map bounds = new HashMap();

  private final Dimension size;

  /**
   * @param diagram the diagram to draw
   * @param component the model the cells stand for, handed to the renderer; may be null
   * @param renderer draws the cells; null takes the one the settings give
   * @param settings what is shown
   * @param headless true when drawn off screen only
   * @param size the size to draw at; null for the size the diagram needs
   */
  public LayeringDiagramView(LayeringRuntime diagram, ModelComponent component, CellRenderer renderer,
      ViewSettings settings, boolean headless, Dimension size) {
    this.diagram = diagram;
    this.component = component;
    this.settings = settings;
    this.renderer = renderer != null ? renderer : settings.getRenderer();
    this.headless = headless;
    add(rendererPane);
    setBackground(Color.WHITE);
    setForeground(Color.BLACK);
    Dimension needed = layoutGrid(diagram, GAP, GAP);
    this.size = size != null ? size : new Dimension(needed.width + 2 * GAP, needed.height + 2 * GAP);
  }

  public final boolean isHeadless() {
    return headless;
  }

  @Override
  public Dimension getPreferredSize() {
    return size;
  }

  /**
   * Places the rows of the grid one under the other from (x, y), each cell as wide as its label or
   * its own grid needs; returns the size taken.
   */
  private Dimension layoutGrid(Grid grid, int x, int y) {
    int width = 0, top = y;
    for (int r = 0; r < grid.getRowCount(); r++) {
      CellGroup row = grid.getRow(r);
      int left = x, height = LABEL_HEIGHT;
      for (int c = 0; c < row.getCellCount(); c++) {
        Cell cell = row.getCell(c);
        Dimension d = layoutCell(cell, left, y);
        left += d.width + GAP;
        height = Math.max(height, d.height);
      }
      // cells of one row share its height
      for (int c = 0; c < row.getCellCount(); c++)
        ((Rectangle) bounds.get(row.getCell(c))).height = height;
      width = Math.max(width, left - GAP - x);
      y += height + GAP;
    }
    return new Dimension(width, Math.max(0, y - GAP - top));
  }

  private Dimension layoutCell(Cell cell, int x, int y) {
    Item item = new Item(cell);
    renderer.configure(item, component);
    int width = Math.max(MIN_WIDTH, renderer.preferredWidth());
    int height = LABEL_HEIGHT;
    if (cell.isExpanded() && cell.hasNestedGrid()) {
      Dimension inner = layoutGrid(cell.getNestedGrid(), x + GAP, y + LABEL_HEIGHT);
      width = Math.max(width, inner.width + 2 * GAP);
      height += inner.height + GAP;
    }
    bounds.put(cell, new Rectangle(x, y, width, height));
    return new Dimension(width, height);
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setColor(getBackground());
    g2.fillRect(0, 0, getWidth(), getHeight());
    paintGrid(g2, diagram);
    paintViolations(g2, diagram);
  }

  private void paintGrid(Graphics2D g, Grid grid) {
    for (int r = 0; r < grid.getRowCount(); r++) {
      CellGroup row = grid.getRow(r);
      for (int c = 0; c < row.getCellCount(); c++) {
        Cell cell = row.getCell(c);
        Rectangle b = (Rectangle) bounds.get(cell);
        boolean violating = cell instanceof RuntimeCell && ((RuntimeCell) cell).hasViolations();
        g.setColor(violating ? VIOLATING : FILL);
        g.fillRect(b.x, b.y, b.width, b.height);
        g.setColor(Color.GRAY);
        g.drawRect(b.x, b.y, b.width, b.height);
        Item item = new Item(cell);
        renderer.configure(item, component);
        renderer.applyStyle(item, component);
        renderer.asComponent().setBackground(violating ? VIOLATING : FILL);
        rendererPane.paintComponent(g, renderer.asComponent(), this, b.x + 1, b.y + 1, b.width - 1,
            LABEL_HEIGHT - 1, true);
        if (cell.isExpanded() && cell.hasNestedGrid())
          paintGrid(g, cell.getNestedGrid());
      }
    }
  }

  /**
   * Draws an arrow for each dependency edge that carries violations, from the using cell to the
   * used one, with the number of violating dependencies on it.
   */
  private void paintViolations(Graphics2D g, Grid grid) {
    g.setStroke(new BasicStroke(2f));
    for (Iterator i = grid.getAllCells().iterator(); i.hasNext();) {
      Cell cell = (Cell) i.next();
      for (Iterator o = cell.overrideIterator(); o.hasNext();) {
        Object edge = o.next();
        if (!(edge instanceof CellDependency) || ((CellDependency) edge).countViolations() == 0)
          continue;
        CellDependency dep = (CellDependency) edge;
        Rectangle from = (Rectangle) bounds.get(dep.getSource()), to = (Rectangle) bounds.get(dep.getTarget());
        if (from == null || to == null)
          continue;
        // from the edge of the using cell that faces the used one, to the facing edge of its label
        boolean up = to.y < from.y;
        int x1 = (int) from.getCenterX(), y1 = up ? from.y : from.y + from.height;
        int x2 = (int) to.getCenterX(), y2 = up ? to.y + LABEL_HEIGHT : to.y;
        g.setColor(VIOLATION);
        g.drawLine(x1, y1, x2, y2);
        double a = Math.atan2(y2 - y1, x2 - x1);
        for (int s = -1; s <= 1; s += 2)
          g.drawLine(x2, y2, (int) (x2 - 10 * Math.cos(a + s * 0.4)), (int) (y2 - 10 * Math.sin(a + s * 0.4)));
        g.drawString(String.valueOf(dep.countViolations()), (x1 + x2) / 2 + 4, (y1 + y2) / 2 - 4);
      }
    }
  }

  /**
   * A cell as the renderer sees it: never selected, highlighted or being edited.
   */
  private class Item implements LayerItem {

    final Cell cell;

    Item(Cell cell) {
      this.cell = cell;
    }

    public void applyBounds(Rectangle bds) {
      bounds.put(cell, bds);
    }

    public int getRow() {
      return cell.getGroup() != null ? cell.getGroup().getIndex() : 0;
    }

    public int getColumn() {
      return cell.getIndex();
    }

    public Cell getModel() {
      return cell;
    }

    public boolean isSelected() {
      return false;
    }

    public boolean isCollapsed() {
      return !cell.isExpanded();
    }

    public boolean isVisible() {
      return true;
    }

    public LayerItem getParentItem() {
      return cell.getParent() != null ? new Item(cell.getParent()) : null;
    }

    public CellRenderer getRenderer() {
      return renderer;
    }

    public boolean isHighlighted() {
      return false;
    }

    /**
     * A still view takes no edits.
     */
    public void addDependent(EditContext context) {
    }

    public PBounds getBounds() {
      Rectangle b = (Rectangle) bounds.get(cell);
      return b == null ? new PBounds() : new PBounds(b);
    }
  }
}
