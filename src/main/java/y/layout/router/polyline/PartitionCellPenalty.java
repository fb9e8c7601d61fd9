/*
 * Adds a penalty to path steps that move backwards across the rows or columns of a partition grid,
 * measured against the direction from the edge's first incoming routing node to its first outgoing
 * one. The grid is looked up from the graph in setContext, and the cost applies only when a grid
 * exists and the configured penalty is above zero; then every entry of costs is set to it.
 */
package y.layout.router.polyline;

import java.util.Arrays;

import app.grid.PartitionGrid;

/**
 * Punishes path steps that move back against the row or column direction
 * from the source cell to the target cell of the partition grid.
 */
class PartitionCellPenalty extends RouterBase {

  private double penalty;
  private boolean active;
  private PartitionGrid partitionGrid;

  protected void reset() {
    super.reset();
    partitionGrid = null;
  }
  
  protected void setContext(LayoutContext context) {
    super.setContext(context);
    partitionGrid = PartitionGrid.getPartitionGrid(context.getGraph());
  }
  
  protected void onLayoutBound(NodeInfo layout) {
    super.onLayoutBound(layout);
    penalty = getLayout().getPortState().getPenaltySettings().getPartitionCellPenalty();
    active = partitionGrid != null && penalty > 0d;
  }

  void computeSegmentCosts(PathStep step, RoutingNode target, CellBorder[] edges, EdgeRouteState[] routes, double[] costs, double[] orthogonalCosts) {
    double penalty = 0;
    // A step without a node has no previous cell to compare against, so it is never charged.
    if(active && step.getNode() != null && reentersPartition(step, target)) {
      penalty = this.penalty;
    }
    configureDouble("punish reentering partition grid cells", penalty, false);
    if(penalty > 0d) {
      Arrays.fill(costs, penalty);
    }
  }
  
  private boolean reentersPartition(PathStep step, RoutingNode next) {
    RoutingNode source = getLayout().getIncoming(0);
    int sourceRow = rowOf(source);
    int sourceColumn = columnOf(source);
    RoutingNode target = getLayout().getOutgoing(0);
    int targetRow = rowOf(target);
    int targetColumn = columnOf(target);
    RoutingNode previous = step.getNode();
    // Source row 1, target row 3, previous row 2 and next row 1 counts as reentering; with equal
    // source and target rows, a move is charged only when it goes beyond the target row and
    // further away from it, and columns follow the same rules.
    return (sourceRow < targetRow && rowOf(next) < rowOf(previous)) || 
           (sourceRow > targetRow && rowOf(next) > rowOf(previous)) ||
           (sourceRow == targetRow && (rowOf(next) > targetRow && rowOf(next) > rowOf(previous))) ||
           (sourceRow == targetRow && (rowOf(next) < targetRow && rowOf(next) < rowOf(previous))) ||
           (sourceColumn < targetColumn && columnOf(next) < columnOf(previous)) ||
           (sourceColumn > targetColumn && columnOf(next) > columnOf(previous)) ||
           (sourceColumn == targetColumn && (columnOf(next) > targetColumn && columnOf(next) > columnOf(previous))) ||
           (sourceColumn == targetColumn && (columnOf(next) < targetColumn && columnOf(next) < columnOf(previous)));
  }
  
  private int rowOf(RoutingNode node) {
    Integer row = (Integer) node.getAttribute(DataKeys.ROW);
    // A missing attribute reads as -1, which compares below any row index of 0 or more.
    return row != null ? row.intValue() : -1;
  }
  
  private int columnOf(RoutingNode node) {
    // Missing column attributes read as -1 in the same way.
    Integer column = (Integer) node.getAttribute(DataKeys.COLUMN);
    return column != null ? column.intValue() : -1;
  }
  
}
