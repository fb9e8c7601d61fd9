/*
 * Keeps the rows and columns of a partition grid in two ordered containers and hands out CellSet
 * objects for single cells, ranges, whole rows or whole columns. A grid travels with a graph
 * through two data providers: one maps the graph to its grid, the other maps each node to the
 * cells it occupies. layoutColumns and layoutRows feed those node-to-cell assignments to the
 * ordering optimizer and renumber partitions from its result. applyLayout and
 * applyLayoutWithOffsets convert column sizes and row centers through an orientation transformer.
 */
package app.grid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.geometry.Point2;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.Graph;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeMap;
import app.layout.OrderingOptimizer;
import app.layout.PartitionOrientation;
import layout.grouping.ContainmentMap;

public class PartitionGrid {
    /**
     * Data provider key whose map returns this grid when queried with the graph itself.
     */
    public static final Object partitionKey;
    /**
     * Data provider key whose map returns each node's CellSet. getPartitionGrid and
     * layoutPartitions both require it.
     */
    public static final Object partitionCellKey;
    private Config rows;
    private Config columns;
    /**
     * Both flags default to true. When false, layoutRows or layoutColumns returns without touching
     * the graph.
     */
    private boolean rowsAdjustable;
    private boolean columnsAdjustable;

    public PartitionGrid() {
        this.rows = new Config();
        this.columns = new Config();
        this.rowsAdjustable = true;
        this.columnsAdjustable = true;
    }

    public PartitionGrid(int rowCount, int colCount) {
        this(rowCount, colCount, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Each row receives globalTopInset as both its top and bottom inset, and each column receives
     * globalLeftInset on both sides. A negative inset or minimum throws IllegalArgumentException
     * on the first setter call, unless the matching count is zero and no setter runs.
     */
    public PartitionGrid(int rowCount, int colCount, double globalTopInset, double globalLeftInset, double globalMinHeight, double globalMinWidth) {
        this.rows = new Config();
        this.columns = new Config();
        this.rowsAdjustable = true;
        this.columnsAdjustable = true;
        int i = 0;

        while(true) {
            if (i < rowCount) {
                Row row = this.createRow();
                row.setMinHeight(globalMinHeight);
                row.setBottomInset(globalTopInset);
                row.setTopInset(globalTopInset);
                ++i;
                if(Row.breakFlag) break;
                if (!Row.breakFlag) continue;
                Config.stateFlag = !Config.stateFlag;
            }

            // Resets the counter so the column loop starts from zero.
            i = 0;
            break;
        }

        while(i < colCount) {
            Column column = this.createColumn();
            column.setMinWidth(globalMinWidth);
            column.setRightInset(globalLeftInset);
            column.setLeftInset(globalLeftInset);
            ++i;
            if(Row.breakFlag) break;
        }
    }

    public boolean isRowsAdjustable() {
        return this.rowsAdjustable;
    }

    public void setRowsAdjustable(boolean rowsAdjustable) {
        this.rowsAdjustable = rowsAdjustable;
    }

    public boolean isColumnsAdjustable() {
        return this.columnsAdjustable;
    }

    public void setColumnsAdjustable(boolean colsAdjustable) {
        this.columnsAdjustable = colsAdjustable;
    }

    /**
     * Combines every row with the one column, so a grid of 3 rows gives 3 cells sorted by row. The
     * index is matched against current column indices, not container positions.
     */
    public CellSet getCellsInColumn(int index) {
        ArrayList columns = new ArrayList();
        columns.add(this.getColumn(index));
        return new CellSet(this.getRows(), columns);
    }

    /**
     * Bounds are inclusive: (1, 0, 2, 1) collects columns 0 and 1 and rows 1 and 2, giving four
     * cells. If leftCol exceeds rightCol, or topRow exceeds bottomRow, the matching list is empty
     * and so is the result.
     */
    public CellSet getCellRange(int topRow, int leftCol, int bottomRow, int rightCol) {
        boolean breakFlag = Row.breakFlag;
        ArrayList columns = new ArrayList();
        int c = leftCol;
        ArrayList rows;

        while(true) {
            if(c <= rightCol) {
                rows = columns;
                if(breakFlag) break;
                columns.add(this.getColumn(c));
                ++c;
                if(!breakFlag) continue;
            }

            // The row list starts fresh once the column loop has passed rightCol.
            rows = new ArrayList();
            break;
        }

        for(int r = topRow; r <= bottomRow; ++r) {
            rows.add(this.getRow(r));
            if(breakFlag) break;
        }

        CellSet cellSet = new CellSet(rows, columns);
        if(Config.stateFlag) {
            Row.breakFlag = !breakFlag;
        }

        return cellSet;
    }

    public CellSet createCellSet(Collection rows, Collection columns) {
        return new CellSet(rows, columns);
    }

    /**
     * Indices are read at call time, so after renumbering the same Row and Column objects may span
     * a different range.
     */
    public CellSet getCellRangeBetween(Row topRow, Column leftCol, Row bottomRow, Column rightCol) {
        return this.getCellRange(topRow.getIndex(), leftCol.getIndex(), bottomRow.getIndex(), rightCol.getIndex());
    }

    public CellSet getCellsInRow(int index) {
        ArrayList rows = new ArrayList();
        rows.add(this.getRow(index));
        return new CellSet(rows, this.getColumns());
    }

    public static PartitionGrid getPartitionGrid(Graph graph) {
        DataMap gridMap = graph.getDataProvider(PartitionGrid.partitionKey);
        // Returns null unless both providers are registered. The grid itself is looked up with the
        // graph as key.
        return gridMap != null && graph.getDataProvider(PartitionGrid.partitionCellKey) != null ? (PartitionGrid)gridMap.get(graph) : null;
    }

    // true as soon as two non-group nodes start in different rows
    public static boolean isConsistentPartitioning(Graph graph) {
        PartitionGrid grid = getPartitionGrid(graph);
        if(grid != null) {
            ContainmentMap cm = new ContainmentMap(graph);
            // With zero or one row nodes cannot differ, so such grids fall through to false.
            if(grid.getRows().size() > 1) {
                // A value of -2 marks that no non-group node has been seen yet. A value of -1
                // stands for a node without a CellSet.
                int prev = -2;
                DataMap cellsMap = graph.getDataProvider(PartitionGrid.partitionCellKey);
                NodeCursor nc = graph.nodes();

                while(nc.ok()) {
                    Node it = nc.node();
                    boolean isGroup = cm.isGroupNode(it);
                    if(Row.breakFlag) {
                        return isGroup;
                    }

                    if(!isGroup) {
                        CellSet cells = (CellSet)cellsMap.get(it);
                        int first = cells != null?cells.getFirstRow().getIndex():-1;
                        // For example, if the first non-group node sits in row 0, that sets prev.
                        // A later node in row 2 returns true, while one in row 0 keeps the scan
                        // going.
                        if(prev != -2) {
                            if(prev != first) {
                                // The containment map is released on this early exit as well as on
                                // the normal path below.
                                cm.dispose();
                                return true;
                            }
                        } else {
                            prev = first;
                        }
                    }

                    nc.next();
                    if(Row.breakFlag) break;
                }
            }

            cm.dispose();
        }

        return false;
    }

    /**
     * Linear scan on the stored index, because renumbering can leave rows out of index order in
     * the container. Returns null when no row carries that index.
     */
    public Row getRow(int index) {
        NodeIterator it = this.rows.cursor();

        while(it.ok()) {
            Row row = (Row)it.current();
            if(row.getIndex() == index) {
                return row;
            }

            it.next();
            if(Row.breakFlag) break;
        }

        return null;
    }

    /**
     * Same index-matching scan as getRow, over the columns.
     */
    public Column getColumn(int index) {
        NodeIterator it = this.columns.cursor();

        while(it.ok()) {
            Column column = (Column)it.current();
            if(column.getIndex() == index) {
                return column;
            }

            it.next();
            if(Row.breakFlag) break;
        }

        return null;
    }

    public Config getRows() {
        return this.rows;
    }

    public Config getColumns() {
        return this.columns;
    }

    /**
     * Wraps one pair in an unsorted CellSet. A null row or column throws IllegalArgumentException.
     */
    public CellSet createCell(Row row, Column col) {
        if(row != null && col != null) {
            return new CellSet(row, col);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Throws IllegalArgumentException when either index matches no current row or column.
     */
    public CellSet createCellAt(int rowIndex, int colIndex) {
        Row row = this.getRow(rowIndex);
        Column col = this.getColumn(colIndex);
        if(row != null && col != null) {
            return new CellSet(row, col);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Does nothing while columns are not adjustable. The true flag makes layoutPartitions key its
     * slots by each node's first row.
     */
    public void layoutColumns(Graph graph) {
        if(this.columnsAdjustable) {
            this.layoutPartitions(graph, true);
        }

    }

    /**
     * Does nothing while rows are not adjustable. The false flag keys slots by each node's first
     * column.
     */
    public void layoutRows(Graph graph) {
        if(this.rowsAdjustable) {
            this.layoutPartitions(graph, false);
        }

    }

    /**
     * The new index equals the row count before the call, so rows created in sequence get 0, 1, 2
     * and so on.
     */
    public Row createRow() {
        Row r = new Row(this.rows.size(), this);
        this.rows.add(r);
        return r;
    }

    public Column createColumn() {
        Column c = new Column(this.columns.size(), this);
        this.columns.add(c);
        return c;
    }

    /**
     * Converts each column size and row center into layout coordinates. When rotated, the column
     * size goes on the y-axis and the row center on the x-axis before transforming. The stored
     * value is still the result's x for columns and y for rows.
     */
    public void applyLayout(PartitionOrientation orientation, PartitionOrientation.OrientationTransformer transformer) {
        boolean horizontal = orientation.isRotated();
        NodeIterator cursor = this.getColumns().cursor();

        while(true) {
            if(cursor.ok()) {
                Column column = (Column)cursor.current();
                Point2 point = this.createColumnPoint(column, horizontal);
                Point2 result = transformer.toLayoutPoint(point);
                column.setSize(result.getX());
                cursor.next();
                if(Row.breakFlag) {
                    break;
                }

                if(!Row.breakFlag) {
                    continue;
                }
            }

            // Reuses the cursor variable to walk the rows once the columns are done.
            cursor = this.getRows().cursor();
            break;
        }

        while(cursor.ok()) {
            Row row = (Row)cursor.current();
            Point2 point = this.createRowPoint(row, horizontal);
            Point2 result = transformer.toLayoutPoint(point);
            row.setCenterPosition(result.getY());
            cursor.next();
            if(Row.breakFlag) {
                break;
            }
        }

    }

    /**
     * Inverse direction of applyLayout, using fromLayoutPoint. When rotated, columns keep the
     * result's y and rows its x; otherwise columns keep x and rows keep y.
     */
    public void applyLayoutWithOffsets(PartitionOrientation orientation, PartitionOrientation.OrientationTransformer transformer) {
        boolean horizontal = orientation.isRotated();
        NodeIterator columnIt = this.getColumns().cursor();
        Object current = null;
        boolean rowPending;

        while(true) {
            if(columnIt.ok()) {
                Column column = (Column)columnIt.current();
                Point2 result = transformer.fromLayoutPoint(new Point2(column.getSize(), 0.0));
                current = column;
                if(Row.breakFlag) {
                    rowPending = true;
                    break;
                }

                ((Column)current).setSize(horizontal?result.getY():result.getX());
                columnIt.next();
                if(!Row.breakFlag) {
                    continue;
                }
            }

            // From here the same cursor variable walks the rows.
            columnIt = this.getRows().cursor();
            rowPending = false;
            break;
        }

        // Two steps per row. When nothing is pending, the loop takes the cursor's current row and
        // marks it pending. It then converts that row's center and advances. It returns once the
        // cursor is exhausted.
        while(true) {
            if(rowPending) {
                Row row = (Row)current;
                Point2 result = transformer.fromLayoutPoint(new Point2(0.0, row.getCenterPosition()));
                row.setCenterPosition(horizontal?result.getX():result.getY());
                columnIt.next();
                if(!Row.breakFlag) {
                    rowPending = false;
                    continue;
                }
            } else if(columnIt.ok()) {
                current = columnIt.current();
                rowPending = true;
                continue;
            }

            return;
        }

    }

    /**
     * Rotated orientation puts the column size on the y-axis, otherwise on the x-axis.
     */
    private Point2 createColumnPoint(Column column, boolean horizontal) {
        return horizontal?new Point2(0.0, column.getSize()):new Point2(column.getSize(), 0.0);
    }

    /**
     * Rotated orientation puts the row center on the x-axis, otherwise on the y-axis.
     */
    private Point2 createRowPoint(Row row, boolean horizontal) {
        return horizontal?new Point2(row.getCenterPosition(), 0.0):new Point2(0.0, row.getCenterPosition());
    }

    /**
     * Groups nodes into shared slots by their first row (forColumns true) or first column (false).
     * Only when at least one used partition is non-resizable does it seed slot orders, run the
     * ordering optimizer on the node-to-slot map and write the resulting orders back as partition
     * indices. Nodes without a CellSet get no slot.
     */
    private void layoutPartitions(Graph graph, boolean forColumns) {
        DataMap partitionsMap = graph.getDataProvider(partitionCellKey);
        if(partitionsMap != null) {
            NodeMap slotMap = graph.createNodeMap();
            // one slot per partition, shared by all nodes whose first cell lies in it
            Map slots = new HashMap();
            // Holds partitions in the order the node scan first meets them. It is sorted only if a
            // non-resizable partition was seen.
            Config order = new Config();
            boolean hasFixed = false;
            NodeCursor nc = graph.nodes();

            while(true) {
                if(nc.ok()) {
                    Node n = nc.node();
                    CellSet cells = (CellSet)partitionsMap.get(n);
                    if(Row.breakFlag) {
                        break;
                    }

                    nodeDone: {
                        if(cells != null) {
                            if(forColumns) {
                                Row partition = cells.getFirstRow();
                                if(!slots.containsKey(partition)) {
                                    order.add(partition);
                                    // The slot receives order 0 and the row's inverted resizable
                                    // flag. Later nodes in the same row get this same slot object.
                                    OrderingOptimizer.NodeSlot slot = new OrderingOptimizer.NodeSlot(0, !partition.isResizable());
                                    slotMap.set(n, slot);
                                    slots.put(partition, slot);
                                    if(Row.breakFlag) {
                                        slotMap.set(n, (OrderingOptimizer.NodeSlot)slots.get(partition));
                                    }
                                } else {
                                    slotMap.set(n, (OrderingOptimizer.NodeSlot)slots.get(partition));
                                }

                                // Any non-resizable row among the used ones enables the reordering
                                // below.
                                hasFixed = hasFixed || !partition.isResizable();
                                if(!Row.breakFlag) {
                                    break nodeDone;
                                }
                            }

                            // Handles column partitions the same way the row branch above handles
                            // rows.
                            Column column = cells.getFirstColumn();
                            if(!slots.containsKey(column)) {
                                order.add(column);
                                OrderingOptimizer.NodeSlot slot = new OrderingOptimizer.NodeSlot(0, !column.isResizable());
                                slotMap.set(n, slot);
                                slots.put(column, slot);
                                if(Row.breakFlag) {
                                    slotMap.set(n, (OrderingOptimizer.NodeSlot)slots.get(column));
                                }
                            } else {
                                slotMap.set(n, (OrderingOptimizer.NodeSlot)slots.get(column));
                            }

                            hasFixed = hasFixed || !column.isResizable();
                        }
                    }

                    nc.next();
                    if(!Row.breakFlag) {
                        continue;
                    }
                }

                if(hasFixed) {
                    // non-resizable partitions go first, the rest keep their index order
                    if(forColumns) {
                        order.sort(new Comparator() {
                            public int compare(Object a, Object b) {
                                Row ra = (Row)a;
                                Row rb = (Row)b;
                                // Non-resizable rows sort before resizable ones, two resizable
                                // rows compare as equal, and two non-resizable rows compare by
                                // index. For example, [r2 resizable, r1 fixed, r0 fixed] sorts to
                                // r0, r1, r2.
                                return ra.isResizable()?(rb.isResizable()?0:1):(rb.isResizable()?-1:ra.compareTo(b));
                            }
                        });
                    } else {
                        order.sort(new Comparator() {
                            public int compare(Object a, Object b) {
                                Column ca = (Column)a;
                                Column cb = (Column)b;
                                // Same rule as the row comparator, applied to columns.
                                return ca.isResizable()?(cb.isResizable()?0:1):(cb.isResizable()?-1:ca.compareTo(b));
                            }
                        });
                    }

                    // Seeds each slot with its position in the sorted list, counting up from 0,
                    // before the optimizer runs.
                    int nextOrder = 0;
                    NodeIterator orderIt = order.cursor();

                    assign:
                    while(true) {
                        if(orderIt.ok()) {
                            ((OrderingOptimizer.NodeSlot)slots.get(orderIt.current())).setOrder(nextOrder++);
                            orderIt.next();
                            if(!Row.breakFlag) {
                                if(!Row.breakFlag) {
                                    continue;
                                }

                                OrderingOptimizer.orderNodesWithPasses(graph, slotMap, 5, 2);
                            }
                        } else {
                            // Runs the optimizer on the whole graph with the slot map, once every
                            // slot has its starting order.
                            OrderingOptimizer.orderNodesWithPasses(graph, slotMap, 5, 2);
                        }

                        // renumber partitions by their optimized order, unused ones after them
                        int nextIndex = order.size();
                        // For example, with three rows where only rows 0 and 2 are used, order has
                        // size 2. The used rows take whatever order their slots now hold, and
                        // unused row 1 becomes index 2.
                        if(forColumns) {
                            NodeIterator rowIt = this.getRows().cursor();

                            do {
                                if(!rowIt.ok()) {
                                    break assign;
                                }

                                Row row = (Row)rowIt.current();
                                OrderingOptimizer.NodeSlot slot = (OrderingOptimizer.NodeSlot)slots.get(row);
                                if(Row.breakFlag) {
                                    return;
                                }

                                if(slot != null) {
                                    row.setIndex(slot.getOrder());
                                    if(Row.breakFlag) {
                                        row.setIndex(nextIndex++);
                                    }
                                } else {
                                    row.setIndex(nextIndex++);
                                }

                                rowIt.next();
                            } while(!Row.breakFlag);
                        }

                        // Columns with a slot take its order. Columns without one take increasing
                        // values from nextIndex.
                        NodeIterator columnIt = this.getColumns().cursor();

                        do {
                            if(!columnIt.ok()) {
                                break;
                            }

                            Column column = (Column)columnIt.current();
                            OrderingOptimizer.NodeSlot slot = (OrderingOptimizer.NodeSlot)slots.get(column);
                            if(Row.breakFlag) {
                                return;
                            }

                            if(slot != null) {
                                column.setIndex(slot.getOrder());
                                if(Row.breakFlag) {
                                    column.setIndex(nextIndex++);
                                }
                            } else {
                                column.setIndex(nextIndex++);
                            }

                            columnIt.next();
                        } while(!Row.breakFlag);

                        break;
                    }
                }

                break;
            }

            // Releases the temporary node map created at the start.
            graph.disposeNodeMap(slotMap);
        }

    }

    static {
        // String keys under which the two data providers must be registered on the graph.
        partitionKey = "y.layout.grid.PartitionGrid.PARTITION_DPKEY";
        partitionCellKey = "y.layout.grid.PartitionGrid.PARTITION_CELL_DPKEY";
    }
}
