/*
 * Lays out the cells of the graph's partition grid, then copies each registered cell's data onto
 * routing nodes. onLayout sorts the grid's columns and rows, then walks every column and, inside
 * it, every row. For each cell it builds a rectangle, chained from the previous column and row,
 * and registers it with the layer manager together with a LabelPlacement. storeResults reads
 * LabelPlacement owners from a routing node's children and writes their fields as node attributes.
 * Both methods read RouterBase.abortRequested once on entry and end their loops early when it is
 * set.
 */
package y.layout.router.polyline;

import app.geometry.Rectangle2;
import app.grid.CellSet;
import app.grid.Column;
import app.grid.PartitionGrid;
import app.grid.Row;
import y.graph.Config;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class LabelPlacer extends AbstractLayouter {

  public void onLayout(final LayoutContext context, final PathLayerManager graph) {
    // When this flag is set, the inner loop breaks before any cell is made, and the outer loop
    // stops after the first column, which still has its size and position written back.
    final boolean bypassBreakpoints = RouterBase.abortRequested;

    super.onLayout(context, graph);
    int colIndex = 0;
    final PartitionGrid partitionGrid = PartitionGrid.getPartitionGrid(context.getGraph());
    // Without a partition grid on the graph, nothing is registered.
    if (partitionGrid != null) {
      final Config columns = partitionGrid.getColumns();
      final Config rows = partitionGrid.getRows();
      // Columns are sorted ascending by size hint, and rows below ascending by end position.
      columns.sort(new Comparator() {
        public int compare(final Object o1, final Object o2) {
          final double p1 = ((Column) o1).getSizeHint();
          final double p2 = ((Column) o2).getSizeHint();
          if (p1 < p2) {
            return -1;
          }
          if (p1 > p2) {
            return 1;
          }
          return 0;
        }
      });
      rows.sort(new Comparator() {
        public int compare(final Object o1, final Object o2) {
          final double p1 = ((Row) o1).getEndPosition();
          final double p2 = ((Row) o2).getEndPosition();
          if (p1 < p2) {
            return -1;
          }
          if (p1 > p2) {
            return 1;
          }
          return 0;
        }
      });
      Column prevCol = null;
      for (final Iterator colIterator = columns.iterator(); colIterator.hasNext();) {
        final Column column = (Column) colIterator.next();
        double x = prevCol != null ? prevCol.getSize() + prevCol.getXPosition() : column.getSizeHint();
        double width = column.getYPosition();

        Row prevRow = null;
        int rowIndex = 0;
        for (final Iterator rowIterator = rows.iterator(); rowIterator.hasNext();) {
          final Row row = (Row) rowIterator.next();
          if (bypassBreakpoints) {
            break;
          }

          // Rows chain the same way: the first y is the row's end position, and later ones are the
          // previous y plus its height. Example: end 10 and size 20 put the next row at y=30.
          double y = prevRow != null ? prevRow.getCenterPosition() + prevRow.getStartPosition() : row.getEndPosition();
          double height = row.getSize();

          // register the bounds of the cell at this row and column
          final CellSet cellSet = partitionGrid.createCell(row, column);
          // Because of the constructor's parameter order, colIndex becomes sourceIndex and
          // rowIndex becomes targetIndex.
          getLayerManager().addEntry(new Rectangle2(x, y, width, height), new LabelPlacement(cellSet, colIndex, rowIndex));

          row.setCenterPosition(y);
          row.setStartPosition(height);

          prevRow = row;
          rowIndex++;
        }
        column.setSize(x);
        column.setXPosition(width);

        prevCol = column;
        colIndex++;
        if (bypassBreakpoints) {
          break;
        }
      }
    }
  }

  public void storeResults(final RoutingNode routingNode) {
    final boolean bypassBreakpoints = RouterBase.abortRequested;
    final List children = getLayerManager().getChildren(routingNode);

    for (final Iterator iterator = children.iterator(); iterator.hasNext();) {
      final BoundsOwner bc = (BoundsOwner) iterator.next();
      // Children owned by anything else are skipped.
      if (!(bc.getOwner() instanceof LabelPlacement)) {
        continue;
      }

      final LabelPlacement labelInfo = (LabelPlacement) bc.getOwner();
      // Each matching child overwrites the same three attributes, so the last one in list order
      // wins unless the abort flag stops after the first.
      routingNode.putAttribute(DataKeys.ROUTE, labelInfo.route);
      routingNode.putAttribute(DataKeys.TARGET_INDEX, new Integer(labelInfo.targetIndex));
      routingNode.putAttribute(DataKeys.SOURCE_INDEX, new Integer(labelInfo.sourceIndex));
      if (bypassBreakpoints) {
        break;
      }
    }
  }

  private static class LabelPlacement {

    private final int targetIndex;
    private final int sourceIndex;
    private final CellSet route;

    private LabelPlacement(final CellSet route, final int sourceIndex, final int targetIndex) {
      this.route = route;
      this.sourceIndex = sourceIndex;
      this.targetIndex = targetIndex;
    }
  }
}
