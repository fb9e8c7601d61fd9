package y.layout.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.grid.PartitionGrid;
import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import y.util.DataProviders;
import y.util.Maps;

class PartitionLayouterTest {
	@Test
	void placesColumnsAtTheirMinimumWidthsOnAnEmptyGraph() {
		LayoutGraph graph = new GraphMappings();
		PartitionGrid grid = new PartitionGrid(1, 2);
		grid.getColumn(0).setMinWidth(30);
		grid.getColumn(1).setMinWidth(50);
		grid.getRow(0).setMinHeight(20);
		graph.setDataMap(PartitionGrid.partitionKey, DataProviders.constant(grid));
		graph.setDataMap(PartitionGrid.partitionCellKey, Maps.createNodeMap());
		LayouterKeys child = new LayouterKeys() {
			public boolean canLayout(LayoutGraph g) {
				return true;
			}

			public void doLayout(LayoutGraph g) {
			}
		};
		new PartitionLayouter(child).doLayout(graph);
		// offsets in getSize, widths in getXPosition (see the class comment)
		assertEquals(0, grid.getColumn(0).getSize());
		assertEquals(30, grid.getColumn(0).getXPosition());
		assertEquals(30, grid.getColumn(1).getSize());
		assertEquals(50, grid.getColumn(1).getXPosition());
		assertEquals(20, grid.getRow(0).getStartPosition());
	}
}
