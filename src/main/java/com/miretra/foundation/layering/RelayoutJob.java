package com.miretra.foundation.layering;

import com.miretra.foundation.graph.hierarchy.HierarchicalGraph;
import com.miretra.foundation.graph.hierarchy.HierarchyStrategy;
import com.miretra.foundation.model.Element2;

import java.util.Iterator;

/**
 * Lays out the contents of a model element as cells of a grid: one cell per child the context
 * lets stand as a cell, on rows by their dependencies (users above what they use, a cycle on one
 * row), each cell's pattern matching the child and all it holds.
 */
public class RelayoutJob {

  private final LayoutContext context;

  public RelayoutJob(LayoutContext context) {
    this.context = context;
  }

  /**
   * The element whose children the layout shows: a folder that holds only one folder stands
   * for that folder. Null if there is nothing to show.
   */
  public Element2 resolveRoot(RelayoutJob job, Element2 root) {
    while (root != null && root.getChildCount() == 1 && root.isFolder()
        && ((Element2) root.getChildren().get(0)).isFolder())
      root = (Element2) root.getChildren().get(0);
    return root != null && root.hasChildren() ? root : null;
  }

  /**
   * Fills grid with the children of root; with depth above 1, the children's cells are laid out
   * in turn, depth - 1 levels down.
   */
  public void layout(Grid grid, Element2 root, int depth) {
    HierarchicalGraph layers = new HierarchicalGraph(root.getGraph(false),
        HierarchyStrategy.defaultStrategy());
    char separator = root.getModel() != null && root.getModel().view != null
        ? root.getModel().view.getSeparatorChar() : '.';
    for (int i = 0; i < layers.getLayerCount(); i++) {
      CellGroup row = null;
      for (int j = 0; j < layers.getLayer(i).size(); j++) {
        Element2 child = (Element2) layers.getLayer(i).get(j).data;
        if (context != null && context.getCollaborationSlicer() != null
            && !context.getCollaborationSlicer().select(child) && !child.isFolder())
          continue;
        if (row == null)
          row = grid.addRow();
        Cell cell = row.createCell();
        cell.setName(child.getName(true));
        String name = child.getFullName(false);
        cell.setPattern(new Layer(name + "," + name + separator + "*", child));
        Element2 inner = depth > 1 ? resolveRoot(this, child) : null;
        if (inner != null) {
          cell.setExpanded(true);
          layout(cell.getNestedGrid(), inner, depth - 1);
        }
      }
    }
  }
}
