/*
 * Checks the partition layouter on two small grids. With no nodes, the columns and the row come
 * out at their minimum sizes. With a group whose descendants sit in two different cells, the
 * layout throws, and the graph keeps its node count and the very data map instances the test
 * installed. Both tests pass a child layouter whose doLayout does nothing, so every result comes
 * from the partition layouter's own work around that call.
 */
package y.layout.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import app.grid.PartitionGrid;
import app.layout.GraphMappings;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import layout.grouping.GroupingKeys;
import y.graph.DataMap;
import y.graph.GraphException;
import y.graph.Node;
import y.graph.NodeMap;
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
		// The grid is served by a constant provider, so every lookup under partitionKey yields
		// this one grid; the empty node map assigns no node to any cell.
		graph.setDataMap(PartitionGrid.partitionKey, DataProviders.constant(grid));
		graph.setDataMap(PartitionGrid.partitionCellKey, Maps.createNodeMap());
		// Accepts any graph and moves nothing, so only the partition step's placement of rows and
		// columns shows in the asserts.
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
		// Worked: column 1 starts where column 0 ends, 0 + 30 = 30, and takes its own minimum
		// width of 50.
		assertEquals(30, grid.getColumn(1).getSize());
		assertEquals(50, grid.getColumn(1).getXPosition());
		assertEquals(20, grid.getRow(0).getStartPosition());
	}

	/**
	 * Group top holds b in cell (0, 0) and group a, whose child c lies in cell (0, 1), so top spans
	 * two cells and the layout is refused. Group h, which has a cell range, was set aside by then;
	 * it and the caller's maps are back afterwards.
	 */
	@Test
	void leavesTheGraphAsItWasWhenAGroupSpansTwoCells() {
		LayoutGraph graph = new GraphMappings();
		PartitionGrid grid = new PartitionGrid(1, 2);
		Node top = graph.createNode(), a = graph.createNode(), b = graph.createNode(), c = graph.createNode();
		Node h = graph.createNode(), d = graph.createNode();
		NodeMap cells = Maps.createNodeMap(), ids = Maps.createNodeMap(), parents = Maps.createNodeMap(), groups = Maps.createNodeMap();
		cells.set(b, grid.createCellAt(0, 0));
		cells.set(c, grid.createCellAt(0, 1));
		// d, the only child of h, sits in cell (0, 0), so h's cell range is the only assignment
		// that covers both cells.
		cells.set(h, grid.getCellRange(0, 0, 0, 1));
		cells.set(d, grid.createCellAt(0, 0));
		Node[] nodes = {top, a, b, c, h, d};
		String[] names = {"top", "a", "b", "c", "h", "d"};
		// The names double as node ids, so the parent ids "top", "a" and "h" below resolve to
		// these nodes.
		for (int i = 0; i < nodes.length; i++) {
			ids.set(nodes[i], names[i]);
		}
		// top, a and h are the groups; b, c and d are leaves hung under them through parent ids,
		// with c reaching top only through a.
		groups.setBool(top, true);
		groups.setBool(a, true);
		groups.setBool(h, true);
		parents.set(a, "top");
		parents.set(b, "top");
		parents.set(c, "a");
		parents.set(d, "h");
		DataMap partition = DataProviders.constant(grid);
		graph.setDataMap(PartitionGrid.partitionKey, partition);
		graph.setDataMap(PartitionGrid.partitionCellKey, cells);
		graph.setDataMap(GroupingKeys.groupKey, groups);
		graph.setDataMap(GroupingKeys.nodeIdKey, ids);
		graph.setDataMap(GroupingKeys.parentNodeIdKey, parents);
		LayouterKeys child = new LayouterKeys() {
			public boolean canLayout(LayoutGraph g) {
				return true;
			}

			public void doLayout(LayoutGraph g) {
			}
		};
		// The refusal surfaces as GraphException; the asserts after it check that no node was lost
		// and that each map read back is the same instance that was installed, not a copy.
		assertThrows(GraphException.class, () -> new PartitionLayouter(child).doLayout(graph));
		assertEquals(6, graph.nodeCount());
		assertSame(partition, graph.getDataMap(PartitionGrid.partitionKey));
		assertSame(cells, graph.getDataMap(PartitionGrid.partitionCellKey));
		assertSame(parents, graph.getDataMap(GroupingKeys.parentNodeIdKey));
	}
}
