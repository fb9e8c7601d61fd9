/*
 * Tests PartitionLayouter wrapped around OrthogonalEdgeRouter on a partition grid with one row and
 * two columns. Three fixed nodes are assigned to cells by their x, two edges run from the left
 * column to the right one, and the grid is registered through constant and per-node data
 * providers. The test then checks that the node and edge counts are unchanged, that each route is
 * orthogonal and clear, and the column and row geometry read back from the grid.
 */
package layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.grid.Column;
import app.grid.PartitionGrid;
import app.grid.Row;
import app.layout.GraphMappings;
import y.graph.EdgeCursor;
import y.graph.Node;
import y.graph.NodeMap;
import y.util.DataProviders;

class PartitionLayouterTest {

  @Test
  void routesAcrossTheGridCellsWithTheNodesFixedAndReportsTheGrid() {
    GraphMappings g = new GraphMappings();
    PartitionGrid grid = new PartitionGrid(1, 2);
    Column left = grid.getColumn(0), right = grid.getColumn(1);
    left.setSizeHint(0);
    left.setYPosition(150);
    right.setSizeHint(150);
    right.setYPosition(150);
    Row row = grid.getRow(0);
    row.setSize(0);
    row.setEndPosition(200);
    NodeMap cells = g.createNodeMap();
    double[][] at = {{20, 20}, {200, 120}, {40, 140}};
    Node[] n = new Node[3];
    for (int i = 0; i < 3; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 30);
      g.setLocationCoords(n[i], at[i][0], at[i][1]);
      // A node with x below 150 goes to column 0, so nodes 0 and 2 are on the left and node 1, at
      // x 200, is on the right; both edges cross the column boundary.
      cells.set(n[i], grid.createCellAt(0, at[i][0] < 150 ? 0 : 1));
    }
    g.createEdge(n[0], n[1]);
    g.createEdge(n[2], n[1]);
    // The constant provider returns the same grid for every node, while the cell map gives each
    // node its own cell.
    g.addDataProvider(PartitionGrid.partitionKey, DataProviders.constant(grid));
    g.addDataProvider(PartitionGrid.partitionCellKey, cells);

    new PartitionLayouter(new OrthogonalEdgeRouter()).doLayout(g);

    assertEquals(3, g.nodeCount());
    assertEquals(2, g.edgeCount());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      OrthogonalEdgeRouterTest.assertOrthogonalAndClear(g, ec.edge());
    }
    // These values are read from the grid objects after the layout, not from the node positions.
    assertEquals(150, right.getSize());
    assertEquals(150, right.getXPosition());
    assertEquals(0, row.getCenterPosition());
    assertEquals(200, row.getStartPosition());
  }
}
