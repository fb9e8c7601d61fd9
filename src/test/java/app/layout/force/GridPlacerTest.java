/*
 * Checks that the grid placer moves each node into the cell a node map assigns it, once a
 * partition grid and the cell map are registered as data providers. A first call without them must
 * leave the nodes where they are.
 */
package app.layout.force;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.grid.Column;
import app.grid.PartitionGrid;
import app.grid.Row;
import app.layout.GraphMappings;
import y.graph.Node;
import y.graph.NodeMap;

class GridPlacerTest {

    @Test
    void nodesAreMovedIntoTheCellsOfTheirGrid() {
        GraphMappings graph = new GraphMappings();
        Node[] nodes = new Node[6];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.createNode();
            graph.setSize(nodes[i], 20 + 5 * i, 10 + 3 * i);
            // Node i starts centered at (37i - 50, 13i), so node 0 is at (-50, 0).
            graph.setCenterCoords(nodes[i], 37 * i - 50, 13 * i);
        }
        graph.createEdge(nodes[0], nodes[1]);
        // without a grid nothing moves
        GridPlacer.layout(graph, false, null, null);
        assertEquals(-50, graph.getCenterX(nodes[0]), 1e-9);

        PartitionGrid grid = new PartitionGrid(2, 3);
        NodeMap cells = graph.createNodeMap();
        for (int i = 0; i < nodes.length; i++)
            cells.set(nodes[i], grid.createCellAt(i % 2, i % 3));
        // One grid serves every node through a constant provider, while each node's cell comes
        // from the per-node map.
        graph.addDataProvider(PartitionGrid.partitionKey, y.util.DataProviders.constant(grid));
        graph.addDataProvider(PartitionGrid.partitionCellKey, cells);
        GridPlacer.layout(graph, false, null, null);

        double previousEnd = Double.NEGATIVE_INFINITY;
        for (int c = 0; c < 3; c++) {
            // a column's position is getSize and its width getXPosition; the columns follow each other
            Column column = grid.getColumn(c);
            // Each column must start no earlier than the previous one ends, allowing 1e-6.
            assertTrue(column.getSize() >= previousEnd - 1e-6);
            previousEnd = column.getSize() + column.getXPosition();
        }
        for (int i = 0; i < nodes.length; i++) {
            Column column = grid.getColumn(i % 3);
            Row row = grid.getRow(i % 2);
            String name = "node " + i;
            assertTrue(graph.getX(nodes[i]) >= column.getSize() - 1e-6, name);
            assertTrue(graph.getX(nodes[i]) + graph.getWidth(nodes[i])
                    <= column.getSize() + column.getXPosition() + 1e-6, name);
            assertTrue(graph.getY(nodes[i]) >= row.getStartPosition() - 1e-6, name);
            // The bottom is bounded by getStartPosition plus getEndPosition, so the latter serves
            // as the row's extent here, as getXPosition does for the column.
            assertTrue(graph.getY(nodes[i]) + graph.getHeight(nodes[i])
                    <= row.getStartPosition() + row.getEndPosition() + 1e-6, name);
        }
    }
}
