/*
 * Lays out a graph on a partition grid of rows and columns under one of four orientation codes (0
 * to 3), with an optional reversed flag. doLayout saves the caller's partition and cell data maps,
 * lets the grid adjust its rows and columns, and builds a rotated or mirrored copy of the grid in
 * buildTransformedGrid. It then sets group nodes aside and pins their children to one cell each,
 * runs the child layout on that copy, and sizes each group from its cells. Finally applyPositions
 * copies the computed positions back onto the original grid through primaryMap and oppositeMap,
 * and the saved maps are restored.
 */
package y.layout.layout2;

import java.util.HashMap;
import java.util.Iterator;

import y.util.DataProviders;
import app.cursor.GraphEditor;
import y.cursor.MappedPair;
import app.layout2.OutputRestriction;
import y.util.Maps;
import app.grid.CellSet;
import app.grid.Column;
import app.grid.PartitionGrid;
import app.grid.Row;
import app.layout.AbstractLayoutStage;
import app.layout.EdgeRouteUtils;
import app.layout.LayouterKeys;
import app.layout.LayoutGraph;
import app.layout.PartitionOrientation;
import layout.grouping.ContainmentMap;
import layout.grouping.GroupingKeys;
import y.graph.Config;
import y.graph.DataMap;
import y.graph.EdgeCursor;
import y.graph.GraphException;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.NodeMap;

public class PartitionLayouter extends AbstractLayoutStage {
	/**
	 * Name of the graph data map that holds a PartitionOrientation, looked up with the graph
	 * itself as key.
	 */
	private static final String PARTITION_ORIENTATION_KEY = "PARTITION_ORIENTATION_DPKEY";
	/**
	 * Provider of the caller's original grid, saved in doLayout before buildTransformedGrid
	 * replaces that map; applyPositions reads it, and doLayout puts it back at the end.
	 */
	private DataMap partitionMap;
	/**
	 * Orientation code 0 to 3 chosen by buildTransformedGrid (0 when no orientation is given) and
	 * read again by applyPositions, so both must see the same value.
	 */
	private byte orientation;
	/**
	 * Whether the orientation object has the flag for its own orientation set; it flips which axis
	 * is mirrored in each orientation branch.
	 */
	private boolean reversed;
	/**
	 * Maps each original Row to its counterpart in the transformed grid: a Row for codes 0 and 2,
	 * a Column for codes 1 and 3.
	 */
	private HashMap oppositeMap;
	/**
	 * Maps each original Column to its counterpart in the transformed grid: a Column for codes 0
	 * and 2, a Row for codes 1 and 3.
	 */
	private HashMap primaryMap;
	/**
	 * Source of the subgraph member data; it stays null unless the constructor receives a
	 * Subgraph, and then hasMarkedNodes always answers true.
	 */
	private Subgraph subgraph;

	/**
	 * Keeps the keys object as the subgraph source when it is a Subgraph, so the same object
	 * serves both roles.
	 */
	public PartitionLayouter(LayouterKeys lk) {
		super(lk);
		if (lk instanceof Subgraph) {
			this.subgraph = (Subgraph) lk;
		}
	}
	
	/**
	 * Package-level constructor that calls only the implicit super constructor and takes the
	 * subgraph directly.
	 */
	PartitionLayouter(Subgraph sg) {
		this.subgraph = sg;
	}

	/**
	 * Accepts exactly the graphs the inherited core check accepts; the partition grid adds no
	 * condition of its own.
	 */
	public boolean canLayout(LayoutGraph graph) {
		return canLayoutCore(graph);
	}
	
	/**
	 * Decides whether the grid may re-fit its rows and columns: doLayout only does so when this
	 * returns false.
	 */
	private boolean hasMarkedNodes(LayoutGraph graph) {
		boolean criticalA = OutputRestriction.abortRequested;

		if (subgraph == null) {
			// Without a subgraph every layout counts as a subgraph layout
			return true;
		}
		
		// With no partitions or no member map, no node can be marked, so the scan is skipped.
		if(subgraph.getPartitionCount() == 0 || graph.getDataMap(Subgraph.MEMBERS_KEY) == null) {
			return false;
		}

		DataMap sgmap = graph.getDataMap(Subgraph.MEMBERS_KEY);
		// Returns on the first node found in the member map. When the flag read at entry is set,
		// the first node alone decides the answer.
		for(NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
			boolean b = sgmap.contains(nc.node());

			// Both flag checks use the value read at method entry, so a change made during the
			// scan has no effect here.
			if (criticalA) {
				return b;
			}
			if (b) {
				return true;
			}
			if (criticalA) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Pins the children of top-level groups to the group's cell, then installs the result over the
	 * existing cell map. Only the root's direct children and their direct children are visited.
	 * For example, a group in cell A whose children sit in A, A and no cell passes. A child in
	 * cell B fails with a GraphException.
	 */
	private static void assignGroupCells(LayoutGraph graph) {
		boolean criticalA = OutputRestriction.abortRequested;
		
		if(PartitionGrid.getPartitionGrid(graph) == null) {
			return;
		}
		
		if(ContainmentMap.isEmpty(graph)) {
			return;
		}

		// The containment helper must be disposed on every exit; both the throw path and the
		// normal end call dispose.
		ContainmentMap groupHelper = new ContainmentMap(graph);

		// Assumes the partition cell map exists, because a grid was found above.
		DataMap cellMap = graph.getDataMap(PartitionGrid.partitionCellKey);
		NodeMap groupCellMap = Maps.createNodeMap();

		// Each top-level node keeps its own cell, possibly null, in the new map before its
		// children are examined.
		NodeCursor nc = groupHelper.getChildren(groupHelper.getRoot()).cursor();
		loop: for(; nc.valid(); nc.next()) {
			Node group = nc.node();
			CellSet gridCell = (CellSet)cellMap.get(group);
			groupCellMap.set(group, gridCell);

			if (criticalA) {
				break loop;
			}
			if(groupHelper.isGroup(group)) {
				// Group node: all its children must share one cell
				CellSet childCells = null;
				NodeList children = groupHelper.childrenOf(group);
				
				// Children without a cell are skipped. The first non-null child cell is adopted
				// when the group has none, and every later non-null cell must then equal it.
				for(NodeCursor nc2 = children.cursor(); nc2.valid(); nc2.next()) {
					CellSet cell = (CellSet)cellMap.get(nc2.node());
					childCells = cell;

					if (criticalA) {
						break;
					}
					// Example: the group has no cell, the first child is in C, so gridCell becomes
					// C. A second child in D differs from C and throws.
					if(childCells != null && (gridCell == null || !childCells.equals(gridCell))) {
						if(gridCell == null) {
							gridCell = childCells;
							if (!criticalA) {
								continue;
							}
						}
						// All children must be in the same cell!
						groupHelper.dispose();
						throw new GraphException(
								"Found group that spans multiple cell!");
					}
				}
				
				// When neither the group nor any child has a cell, the children get no entry in
				// the new map.
				if(gridCell != null) {
					// Arrange all children to the same cell
					for(NodeCursor nc2 = children.cursor(); nc2.valid(); nc2.next()) {
						groupCellMap.set(nc2.node(), gridCell);

						if (criticalA) {
							break loop;
						}
					}
				}
			}
			if (criticalA) {
				break loop;
			}
		}
		// Disposed before the data map is swapped, so the helper is not left holding the old cell
		// map.
		groupHelper.dispose();
		
		// The new per-node map is installed together with the previous cell map rather than
		// replacing it outright. doLayout restores the original map afterwards.
		graph.setDataMap(PartitionGrid.partitionCellKey, new MappedPair(groupCellMap, cellMap));
	}
	
	/**
	 * Returns true when any group node's FIXED_KEY value is FIXED_CONTENTS or FIXED_BOUNDS,
	 * compared by reference. doLayout rejects such graphs before touching the grid.
	 */
	private boolean hasFixedContents(LayoutGraph graph) {
		boolean criticalA = OutputRestriction.abortRequested;

		DataMap fixdp = graph.getDataMap(Subgraph.FIXED_KEY);
		// Without the fixed map or without groups, nothing can be fixed, so no containment helper
		// is built.
		if (fixdp == null || !ContainmentMap.hasGroups(graph)) {
			return false;
		}
		
		ContainmentMap groupValidator = new ContainmentMap(graph);
		
		boolean result = false;
		NodeCursor nc = graph.getNodeCursor();
		// Stops at the first matching group. When the flag is set, the first node's group test is
		// returned unchanged.
		loop: for(; nc.valid(); nc.next()) {
			Node grp = nc.node();
			
			boolean b = groupValidator.isGroup(grp);

			if (criticalA) {
				return b;
			}
			if(b) {
				Object pos = fixdp.get(grp);
				
				// Only these two markers count. Any other value, including null, leaves the result
				// false.
				if(pos == Subgraph.FIXED_CONTENTS || pos == Subgraph.FIXED_BOUNDS) {
					result = true;
					if (!criticalA) {
						break loop;
					}
				}
			}
			if (criticalA) {
				break loop;
			}
		}
		groupValidator.dispose();
		
		return result;
	}

	/**
	 * Control follows this order: rejection checks, saving the data maps, fitting the grid,
	 * transforming it, setting groups aside, the child layout or placeCells, group sizing, edge
	 * reset, copying positions back, and restoring the maps. The steps after the transform depend
	 * on the maps it installs.
	 */
	public void doLayout(LayoutGraph graph) {
		boolean criticalA = OutputRestriction.abortRequested;

		// With no child layouter there is nothing to delegate to, so the graph is left unchanged.
		if(getChild() == null) {
			return;
		}
		
		PartitionGrid definedGrid = PartitionGrid.getPartitionGrid(graph);
		// Without a partition grid the stage passes straight through to the child layout.
		if(definedGrid == null) {
			doLayoutCore(graph);
			if (!criticalA) {
				return;
			}
		}
		
		if(hasFixedContents(graph)) {
			// Invalid partition grid - group has fixed contents
			throw new GraphException(
					"Found group that has fixed contents or bounds!");
		}
		
		// Both maps are saved before buildTransformedGrid and collectGroupNodes overwrite them,
		// because every exit below must put them back.
		partitionMap = graph.getDataMap(PartitionGrid.partitionKey);
		DataMap oldCellMap = graph.getDataMap(PartitionGrid.partitionCellKey);

		// The grid only fits its rows and columns to the graph when no node is a subgraph member
		// and no fixed map exists.
		if(!hasMarkedNodes(graph)) {
			if (graph.getDataMap(Subgraph.FIXED_KEY) == null) {
				if (definedGrid.isRowsAdjustable()) {
					definedGrid.layoutRows(graph);
				}
				
				if(definedGrid.isColumnsAdjustable()) {
					definedGrid.layoutColumns(graph);
				}
			}
		}

		// Builds the transformed grid. This replaces the partition and cell maps and fills
		// orientation, reversed, primaryMap and oppositeMap for applyPositions.
		PartitionGrid grid = buildTransformedGrid(graph, definedGrid);
		
		// Group nodes are set aside while the grid is placed; their bounds follow from their cells
		DataMap groupDpkey = graph.getDataMap(GroupingKeys.parentNodeIdKey);
		NodeList groupHelper = new NodeList();
		// The collected group list is passed to the editor. unhideAll is called both in the
		// failure path and after the layout, so every exit past this point undoes it.
		GraphEditor ge = new GraphEditor(graph);
		if(ContainmentMap.hasGroups(graph)) {
			collectGroupNodes(groupHelper, graph);
			ge.add(groupHelper);
		}
		// On a cell conflict, the group nodes and the three saved data maps are put back before
		// the exception propagates, leaving the graph's data maps as the caller left them.
		try {
			assignGroupCells(graph);
		} catch (GraphException e) {
			ge.unhideAll();
			if(groupDpkey != null) {
				graph.setDataMap(GroupingKeys.parentNodeIdKey, groupDpkey);
			}
			graph.setDataMap(PartitionGrid.partitionCellKey, oldCellMap);
			graph.setDataMap(PartitionGrid.partitionKey, partitionMap);
			throw e;
		}
		
		// When every node has been set aside, the child layout is skipped and placeCells lays the
		// grid out from minimum sizes alone.
		if(graph.nodeCount() > 0) {
			doLayoutCore(graph);
			if (criticalA) {
				placeCells(grid);
			}
		}
		else {
			placeCells(grid);
		}

		// The groups must be restored before they can be sized and have their edges reset.
		ge.unhideAll();
		
		// Reapply group node sizes from their corresponding cells
		DataMap cellMap = graph.getDataMap(PartitionGrid.partitionCellKey);
		NodeCursor nc2 = groupHelper.cursor();
		for(; nc2.valid(); nc2.next()) {
			Node group = nc2.node();

			CellSet cell = (CellSet)cellMap.get(group);
			// Extremes start at opposite infinities so that the first cell entry sets all four
			// values.
			double minX = Double.MAX_VALUE;
			double minY = Double.MAX_VALUE;
			double maxX = -Double.MAX_VALUE;
			double maxY = -Double.MAX_VALUE;
			double w;
			double h;

			if (criticalA) {
				break;
			}
			// Determine upper left and lower right corner coordinate
			Iterator it = cell.getCells().iterator();
			for(; it.hasNext(); ) {
				CellSet.CellEntry ce = (CellSet.CellEntry)it.next();
				Column col = ce.getColumn();
				// Here a column's size field holds its start coordinate and its x-position holds
				// its extent, as placeCells writes them. Example: size 30 and x-position 50 give a
				// span of 30 to 80.
				w = col.getSize();
				minX = Math.min(minX, w);
				maxX = Math.max(maxX, w + col.getXPosition());
				
				Row row = ce.getRow();
				// Rows follow the same convention: the center position is the start and the start
				// position is the extent.
				h = row.getCenterPosition();
				minY = Math.min(minY, h);
				maxY = Math.max(maxY, h + row.getStartPosition());

				if (criticalA) {
					break;
				}
			}
			
			// Apply the bounding box of the group's cells
			graph.setSize(group, maxX - minX, maxY - minY);
			graph.setLocation(group, minX, minY);

			if (criticalA) {
				break;
			}
		}
		
		// Reset edge routes for each group node
		loop: for(nc2 = groupHelper.cursor(); nc2.valid(); nc2.next()) {
			Node group = nc2.node();
			
			for(EdgeCursor ec = group.edges(); ec.valid(); ec.next()) {
				// Edges at groups are reset because the groups were moved and resized after the
				// child layout routed them.
				EdgeRouteUtils.resetEdge(graph, ec.edge());
				if (criticalA) {
					break loop;
				}
			}
			if (criticalA) {
				break;
			}
		}
		
		// Must run before partitionKey is restored, because it reads the original grid through the
		// saved partitionMap field.
		applyPositions(graph);
		// The parent map is only restored when one existed at entry; otherwise the map written by
		// collectGroupNodes remains.
		if(groupDpkey != null) {
			graph.setDataMap(GroupingKeys.parentNodeIdKey, groupDpkey);
		}
		graph.setDataMap(PartitionGrid.partitionCellKey, oldCellMap);
		graph.setDataMap(PartitionGrid.partitionKey, partitionMap);
	}

	/**
	 * Copies positions from the transformed grid back onto the caller's grid, one branch per
	 * orientation code. Each original column or row is looked up in primaryMap or oppositeMap to
	 * find its counterpart.
	 */
	private void applyPositions(LayoutGraph graph) {
		boolean criticalA = OutputRestriction.abortRequested;

		// The graph itself is the key, as with the constant provider that buildTransformedGrid
		// installs.
		PartitionGrid grid = (PartitionGrid)partitionMap.get(graph);
		
		if(orientation == 0) {
			NodeIterator it = grid.getColumns().cursor();
			
			loop: {
				for(; it.hasNext(); ) {
					Column col = (Column)it.current();
					Column colRef = (Column)primaryMap.get(col);
					boolean isRest = reversed;

					if (criticalA) {
						break loop;
					}
					// When reversed, the column's size field receives the counterpart's size plus
					// x-position (its far edge); otherwise it receives the counterpart's size
					// unchanged. Example: size 10 and x-position 40 give 50 or 10.
					if(isRest) {
						col.setSize(colRef.getSize() + colRef.getXPosition());

						if (criticalA) {
							col.setSize(colRef.getSize());
						}
					}
					else {
						col.setSize(colRef.getSize());
					}
					
					col.setXPosition(colRef.getXPosition());

					it.advance();

					if (criticalA) {
						break;
					}
				}
				// Reusing the iterator means the row loop below runs only after the column loop
				// completes or breaks out of the labelled block.
				it = grid.getRows().cursor();
			}
			
			for(; it.hasNext(); ) {
				Row row = (Row)it.current();
				Row rowRef = (Row)oppositeMap.get(row);

				row.setCenterPosition(rowRef.getCenterPosition());
				row.setStartPosition(rowRef.getStartPosition());

				it.advance();

				if (criticalA) {
					break;
				}
			}
		}
		
		// Transposed case: each original column takes its values from the row it became, and each
		// original row takes its values from the column it became.
		if(orientation == 1) {
			NodeIterator it = grid.getColumns().cursor();
			
			for(; it.hasNext(); ) {
				Column col = (Column)it.current();
				
				// The counterpart row's center position goes into the size field, and its start
				// position into the x-position field.
				Row gridRow = (Row)primaryMap.get(col);
				col.setSize(gridRow.getCenterPosition());
				col.setXPosition(gridRow.getStartPosition());

				it.advance();

				if (criticalA) {
					break;
				}
			}

			// The following row loop runs even when the flag ended the column loop early.
			it = grid.getRows().cursor();
			for(; it.hasNext(); ) {
				Row gridRow = (Row)it.current();
				Column col = (Column)oppositeMap.get(gridRow);

				boolean isRest = reversed;

				// The reversed flag selects the plain size when set and size plus x-position when
				// clear, the opposite of the code 3 branch below.
				if(isRest) {
					gridRow.setCenterPosition(col.getSize());

					if (criticalA) {
						gridRow.setCenterPosition(col.getSize() + col.getXPosition());
					}
				}
				else {
					gridRow.setCenterPosition(col.getSize() + col.getXPosition());
				}
				
				gridRow.setStartPosition(col.getXPosition());

				it.advance();

				if (criticalA) {
					break;
				}
			}
		}
		
		// Same mapping as code 1, but each column's size is the counterpart's center plus start
		// position, and the reversed choice is inverted.
		if(orientation == 3) {
			NodeIterator it = grid.getColumns().cursor();
			
			for(; it.hasNext(); ) {
				Column col = (Column)it.current();
				
				Row gridRow = (Row)primaryMap.get(col);
				// Example: a counterpart row with center 20 and start 60 gives size 80 and
				// x-position 60.
				col.setSize(gridRow.getCenterPosition() + gridRow.getStartPosition());
				col.setXPosition(gridRow.getStartPosition());

				it.advance();

				if (criticalA) {
					break;
				}
			}

			it = grid.getRows().cursor();
			for(; it.hasNext(); ) {
				Row gridRow = (Row)it.current();
				Column col = (Column)oppositeMap.get(gridRow);

				boolean isRest = reversed;

				if(isRest) {
					gridRow.setCenterPosition(col.getSize() + col.getXPosition());

					if (criticalA) {
						gridRow.setCenterPosition(col.getSize());
					}
				}
				else {
					gridRow.setCenterPosition(col.getSize());
				}
				
				gridRow.setStartPosition(col.getXPosition());

				it.advance();

				if (criticalA) {
					break;
				}
			}
		}
		
		// Mirror of the code 0 branch: the reversed flag here selects the plain size, and rows
		// always take center plus start.
		if(orientation == 2) {
			NodeIterator it = grid.getColumns().cursor();
			
			loop: {
				for(; it.hasNext(); ) {
					Column col = (Column)it.current();
					Column colRef = (Column)primaryMap.get(col);
					boolean isRest = reversed;

					if (criticalA) {
						break loop;
					}
					// A set reversed flag copies the size as is. A clear flag adds the x-position,
					// the reverse of code 0.
					if(isRest) {
						col.setSize(colRef.getSize());

						if (criticalA) {
							col.setSize(colRef.getSize() + colRef.getXPosition());
						}
					}
					else {
						col.setSize(colRef.getSize() + colRef.getXPosition());
					}
					
					col.setXPosition(colRef.getXPosition());

					it.advance();

					if (criticalA) {
						break;
					}
				}
				it = grid.getRows().cursor();
			}
			
			for(; it.hasNext(); ) {
				Row gridRow = (Row)it.current();
				Row rowRef = (Row)oppositeMap.get(gridRow);

				// Example: a counterpart row with center 15 and start 45 gets center 60 and start
				// 45.
				gridRow.setCenterPosition(rowRef.getCenterPosition() + rowRef.getStartPosition());
				gridRow.setStartPosition(rowRef.getStartPosition());

				it.advance();

				if (criticalA) {
					return;
				}
			}
		}
	}

	/**
	 * Lays the grid out from minimum sizes alone, used when no nodes remain for the child layout.
	 */
	private void placeCells(PartitionGrid grid) {
		boolean criticalA = OutputRestriction.abortRequested;
		
		double xOffset = 0d;
		Column col;
		// Columns are laid end to end. Each column's size field takes the running offset and its
		// x-position takes its minimum width, which then advances the offset. Example: minimum
		// widths 30 and 50 give (0, 30) and (30, 50).
		for(int i = 0; i < grid.getColumns().size(); i++) {
			col = grid.getColumn(i);
			col.setSize(xOffset);
			col.setXPosition(col.getMinWidth());
			xOffset += col.getXPosition();

			if (criticalA) {
				break;
			}
		}
		
		// After an abort the rows continue from the reached column offset
		double yOffset = criticalA ? xOffset : 0d;
		Row row;
		// Rows are stacked the same way from minimum heights, using the center and start position
		// fields.
		for(int i = 0; i < grid.getRows().size(); i++) {
			row = grid.getRow(i);
			row.setCenterPosition(yOffset);
			row.setStartPosition(row.getMinHeight());
			yOffset += row.getStartPosition();
			
			if (criticalA) {
				break;
			}
		}
	}
	
	/*
	 * Collect all group nodes and assign their grid cell such that it contains all children.
	 */
	private void collectGroupNodes(NodeList groupHelper, LayoutGraph graph) {
		boolean criticalA = OutputRestriction.abortRequested;

		// The node id map is optional. Without it, the parent node object itself becomes the
		// parent id.
		DataMap groupDPKey = graph.getDataMap(GroupingKeys.nodeIdKey);
		PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
		
		if(grid == null) {
			return;
		}
		
		ContainmentMap groupHelper2 = new ContainmentMap(graph);
		NodeMap parentIdMap = Maps.createNodeMap();
		DataMap cellMap = graph.getDataMap(PartitionGrid.partitionCellKey);
		for(NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
			final Node group = nc.node();
			CellSet cellGroup = (CellSet)cellMap.get(group);

			if (criticalA) {
				break;
			}
			// Only groups whose cell set reports isSorted are collected. Other groups are handled
			// like ordinary nodes below.
			if(groupHelper2.isGroup(group) && cellGroup != null 
					&& cellGroup.isSorted()) {
				// Node is a group - add to group helper list
				groupHelper.add(group);
			}
			else {
				CellSet cell;
				Node parent = groupHelper2.parentOf(group);
				
				// Climbs past ancestors whose cell is sorted, which are the groups being set
				// aside, so the node's parent id points at the nearest ancestor that stays in the
				// graph.
				for(; (cell = (CellSet)cellMap.get(parent)) != null
						&& cell.isSorted(); ) {
					// Node has parent - ask parent
					parent = groupHelper2.parentOf(parent);

					if (criticalA) {
						break;
					}
				}

				// Prefers the ancestor's id from the node id map and falls back to the node object
				// when there is no map or no id.
				if(groupDPKey != null && groupDPKey.get(parent) != null) {
					parentIdMap.set(group, groupDPKey.get(parent));
				}
				else {
					parentIdMap.set(group, parent);
				}
				
				if (criticalA) {
					groupHelper.add(group);
				}
			}
		}
		groupHelper2.dispose();
		
		// Installs the recomputed parent ids. doLayout restores the caller's map afterwards, or
		// keeps this one if the caller had none.
		graph.setDataMap(GroupingKeys.parentNodeIdKey, parentIdMap);
		
		// Work on a copy of the cell assignment
		parentIdMap = Maps.createNodeMap();
		graph.setDataMap(PartitionGrid.partitionCellKey, parentIdMap);

		groupHelper2 = new ContainmentMap(graph);
		// The copy starts with every node's current cell, so later writes change only the copy.
		for(NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
			Node node = nc.node();
			
			parentIdMap.set(node, cellMap.get(node));

			if (criticalA) {
				break;
			}
		}

		// Give each group one cell for itself and all of its children
		scanLoop: {
			for(NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
				Node node = nc.node();

				if (criticalA) {
					break scanLoop;
				}
				// For each group, the first child whose cell is not sorted becomes the shared
				// cell. If there is none, a single cell at the first sorted child's first row and
				// column is created. Children without a cell are ignored.
				if(groupHelper2.isGroup(node)) {
					NodeList children = groupHelper2.childrenOf(node);
					CellSet differentCell = null;
	
					for(NodeCursor nc2 = children.cursor(); nc2.valid(); nc2.next()) {
						CellSet childCell = (CellSet)parentIdMap.get(nc2.node());

						if (criticalA) {
							break;
						}
						if(childCell != null) {
							// Breaking here means an unsorted cell overrides a single cell built
							// earlier from a sorted sibling.
							if(!childCell.isSorted()) {
								differentCell = childCell;
								if (!criticalA) {
									break;
								}
							}
							if(differentCell == null) {
								differentCell = grid.createCell(
										childCell.getFirstRow(),
										childCell.getFirstColumn());
							}
						}
						if (criticalA) {
							break;
						}
					}

					// A group whose children have no cells keeps its copied entry, and so do its
					// children.
					if(differentCell != null) {
						parentIdMap.set(node, differentCell);
						for(NodeCursor nc2 = children.cursor(); nc2.valid(); nc2.next()) {
							parentIdMap.set(nc2.node(), differentCell);

							if (criticalA) {
								break scanLoop;
							}
							if (criticalA) {
								break;
							}
						}
					}
				}
				if (criticalA) {
					break scanLoop;
				}
			}
		}
		groupHelper2.dispose();
	}
	
	/**
	 * Returns null when the orientation map is absent; buildTransformedGrid then uses code 0, not
	 * reversed.
	 */
	private static PartitionOrientation findOrientation(LayoutGraph graph) {
		DataMap orientationDP = graph.getDataMap(PARTITION_ORIENTATION_KEY);
		return orientationDP == null? null : (PartitionOrientation)orientationDP.get(graph);
	}
	
	/**
	 * Builds an empty grid for the chosen orientation, copies sizing attributes across, records
	 * the old-to-new correspondences in primaryMap and oppositeMap, and rewrites every node's cell
	 * against the new grid. It installs the new cell map and a constant provider of the new grid
	 * under the graph's keys, and returns that grid.
	 */
	private PartitionGrid buildTransformedGrid(LayoutGraph graph, PartitionGrid grid) {
		boolean criticalA = OutputRestriction.abortRequested;

		PartitionOrientation orientationObject = findOrientation(graph);
		// The two fields are set before any branch so that applyPositions later sees the same
		// orientation.
		this.orientation = orientationObject == null? 0 : orientationObject.getOrientation();
		this.reversed = orientationObject != null 
			&& orientationObject.isFlagSet(orientationObject.getOrientation());
		
		// Fresh maps on each call, so correspondences from an earlier layout cannot leak into this
		// one.
		oppositeMap = new HashMap();
		primaryMap = new HashMap();

		PartitionGrid newGrid = null;
		DataMap dp = graph.getDataMap(PartitionGrid.partitionCellKey);
		NodeMap cellMap = Maps.createNodeMap();
		
		if(orientation == 0) {
			// Same orientation
			final int columnsCount = grid.getColumns().size();
			final int maxColumn = columnsCount - 1;
			newGrid = new PartitionGrid(grid.getRows().size(), grid.getColumns().size());
			NodeIterator it = grid.getColumns().cursor();

			loop: {
				for(; it.hasNext();) {
					Column col = (Column)it.current();
					boolean isReverse = reversed;

					if (criticalA) {
						break loop;
					}
					Column newCol;
					if(isReverse) {
						// Mirrored index: with 4 columns, index 1 maps to 4 - 1 - 1 = 2. The left
						// and right insets swap because the column is flipped.
						int delta = maxColumn - col.getIndex();
						newCol = newGrid.getColumn(delta);
						newCol.setRightInset(col.getLeftInset());
						newCol.setLeftInset(col.getRightInset());

						if (criticalA) {
							newCol = newGrid.getColumn(col.getIndex());
							newCol.setRightInset(col.getRightInset());
							newCol.setLeftInset(col.getLeftInset());
						}
					}
					else {
						newCol = newGrid.getColumn(col.getIndex());
						newCol.setRightInset(col.getRightInset());
						newCol.setLeftInset(col.getLeftInset());
					}
					
					newCol.setResizable(col.isResizable());
					newCol.setMinWidth(col.getMinWidth());
					newCol.setWeight(col.getWeight());
					primaryMap.put(col, newCol);

					it.advance();

					if (criticalA) {
						break;
					}
				}
				it = grid.getRows().cursor();
			}
			
			rows: {
				for(; it.hasNext(); ) {
					Row row = (Row)it.current();
					Row newRow = newGrid.getRow(row.getIndex());
					newRow.setResizable(row.isResizable());
					newRow.setMinHeight(row.getMinHeight());
					newRow.setTopInset(row.getTopInset());
					newRow.setBottomInset(row.getBottomInset());
					newRow.setWeight(row.getWeight());
					oppositeMap.put(row, newRow);

					it.advance();

					if (criticalA) {
						break rows;
					}
				}
				// Code 0 keeps rows as rows, so the cells are rewritten with northToNorth set to
				// true.
				transformCells(graph, newGrid, dp, cellMap, true);
			}
		}
		// Codes 1 and 3 swap the grid's dimensions: old columns become rows and old rows become
		// columns.
		if(orientation == 1) {
			// Transposed!
			Column column;
			newGrid = new PartitionGrid(grid.getColumns().size(), grid.getRows().size());
			NodeIterator it = grid.getColumns().cursor();
			
			for(; it.hasNext();) {
				column = (Column) it.current();

				// Widths become heights, and left and right insets become top and bottom.
				Row newRow = newGrid.getRow(column.getIndex());
				newRow.setResizable(column.isResizable());
				newRow.setMinHeight(column.getMinWidth());
				newRow.setTopInset(column.getLeftInset());
				newRow.setBottomInset(column.getRightInset());
				newRow.setWeight(column.getWeight());
				primaryMap.put(column, newRow);
				
				it.advance();

				if (criticalA) {
					return newGrid;
				}
			}

			final int columnsCount1 = grid.getRows().size();
			final int maxColumn1 = columnsCount1 - 1;
			it = grid.getRows().cursor();
			loop2: for(; it.hasNext();) {
				Row row1 = (Row)it.current();

				if (criticalA) {
					break loop2;
				}
				Column newCol;
				// Under code 1 the rows are mirrored only when reversed is clear. Example: 3 rows,
				// with row 0 going to column 2.
				if(reversed) {
					newCol = newGrid.getColumn(row1.getIndex());
					newCol.setRightInset(row1.getBottomInset());
					newCol.setLeftInset(row1.getTopInset());
				}
				else {
					int delta = maxColumn1 - row1.getIndex();
					newCol = newGrid.getColumn(delta);
					newCol.setRightInset(row1.getTopInset());
					newCol.setLeftInset(row1.getBottomInset());
				}

				newCol.setResizable(row1.isResizable());
				newCol.setMinWidth(row1.getMinHeight());
				newCol.setWeight(row1.getWeight());
				oppositeMap.put(row1, newCol);
				
				it.advance();

				if (criticalA) {
					break loop2;
				}
			}
			
			// Codes 1 and 3 cross the axes, so the cells are rewritten with northToNorth set to
			// false.
			transformCells(graph, newGrid, dp, cellMap, false);
		}
		if(orientation == 3) {
			final int cc = grid.getColumns().size();
			final int maxColumn1 = cc - 1;
			Row row;
			newGrid = new PartitionGrid(grid.getColumns().size(), grid.getRows().size());
			NodeIterator it = grid.getColumns().cursor();
			
			for(; it.hasNext();) {
				Column col = (Column) it.current();

				// Code 3 always mirrors the columns into rows. Example: 5 columns, with column 0
				// going to row 4.
				row = newGrid.getRow(maxColumn1 - col.getIndex());
				row.setResizable(col.isResizable());
				row.setMinHeight(col.getMinWidth());
				row.setTopInset(col.getRightInset());
				row.setBottomInset(col.getLeftInset());
				row.setWeight(col.getWeight());
				primaryMap.put(col, row);
				
				it.advance();

				if (criticalA) {
					return newGrid;
				}
			}

			final int rc = grid.getRows().size();
			final int maxRow = rc - 1;
			it = grid.getRows().cursor();
			while(it.hasNext()) {
				Row row1 = (Row) it.current();

				if (criticalA) {
					break;
				}

				Column newCol;
				// Here the rows are mirrored into columns only when reversed is set, the opposite
				// of code 1.
				if(reversed) {
					int delta = maxRow - row1.getIndex();
					newCol = newGrid.getColumn(delta);
					newCol.setRightInset(row1.getTopInset());
					newCol.setLeftInset(row1.getBottomInset());

					if (criticalA) {
						newCol = newGrid.getColumn(row1.getIndex());
						newCol.setRightInset(row1.getBottomInset());
						newCol.setLeftInset(row1.getTopInset());
					}
				}
				else {
					newCol = newGrid.getColumn(row1.getIndex());
					newCol.setRightInset(row1.getBottomInset());
					newCol.setLeftInset(row1.getTopInset());
				}
				
				newCol.setResizable(row1.isResizable());
				newCol.setMinWidth(row1.getMinHeight());
				newCol.setWeight(row1.getWeight());
				oppositeMap.put(row1, newCol);
				
				it.advance();

				if (criticalA) {
					break;
				}
			}
			
			transformCells(graph, newGrid, dp, cellMap, false);
		}
		// Code 2 keeps the axes but always mirrors the rows, and mirrors the columns unless
		// reversed is set.
		if(orientation == 2) {
			Column col;
			final int cc = grid.getColumns().size();
			final int maxColumn = cc - 1;
			newGrid = new PartitionGrid(grid.getRows().size(), grid.getColumns().size());
			NodeIterator it = grid.getColumns().cursor();
			
			loop1: for(; it.hasNext();) {
				col = (Column) it.current();

				if (criticalA) {
					break loop1;
				}
				Column newCol;
				if(reversed) {
					newCol = newGrid.getColumn(col.getIndex());
					newCol.setRightInset(col.getRightInset());
					newCol.setLeftInset(col.getLeftInset());
				}
				else {
					newCol = newGrid.getColumn(maxColumn - col.getIndex());
					newCol.setRightInset(col.getLeftInset());
					newCol.setLeftInset(col.getRightInset());
				}

				newCol.setResizable(col.isResizable());
				newCol.setMinWidth(col.getMinWidth());
				newCol.setWeight(col.getWeight());
				primaryMap.put(col, newCol);
				
				it.advance();

				if (criticalA) {
					break loop1;
				}
			}
			
			final int rc = grid.getRows().size();
			final int maxRow = rc - 1;
			it = grid.getRows().cursor();
			for(; it.hasNext();) {
				Row row = (Row)it.current();

				// Example: 3 rows, with row 2 going to row 0. The top and bottom insets swap.
				int delta = maxRow - row.getIndex();
				Row newRow = newGrid.getRow(delta);
				newRow.setResizable(row.isResizable());
				newRow.setMinHeight(row.getMinHeight());
				newRow.setTopInset(row.getBottomInset());
				newRow.setBottomInset(row.getTopInset());
				newRow.setWeight(row.getWeight());
				oppositeMap.put(row, newRow);
				
				it.advance();

				if (criticalA) {
					return newGrid;
				}
			}
			
			transformCells(graph, newGrid, dp, cellMap, true);
		}

		// Both maps are replaced here; doLayout keeps the originals and restores them afterwards.
		graph.setDataMap(PartitionGrid.partitionCellKey, cellMap);
		graph.setDataMap(PartitionGrid.partitionKey, DataProviders.constant(newGrid));
		
		return newGrid;
	}

	/**
	 * Rewrites each node's cell from the old grid to the new one. northToNorth selects whether a
	 * row maps through oppositeMap and a column through primaryMap (codes 0 and 2), or the reverse
	 * with the axes crossed (codes 1 and 3). Nodes without a cell get no entry.
	 */
	private void transformCells(LayoutGraph graph, PartitionGrid grid, 
			DataMap dp, NodeMap newDp,
			boolean northToNorth) {
		boolean criticalA = OutputRestriction.abortRequested;

		// When the axes cross, a new row comes from an old column via primaryMap, and a new column
		// comes from an old row via oppositeMap.
		HashMap refMap = northToNorth? oppositeMap : primaryMap;
		HashMap newRefMap = northToNorth? primaryMap : oppositeMap;
		
		for(NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
			Node node = nc.node();
			CellSet cell = (CellSet)dp.get(node);
			
			cellBlock: if(cell != null) {
				// A sorted cell set is rebuilt entry by entry; any other cell set becomes a single
				// cell at its first row and column.
				singleCell: if(cell.isSorted()) {
					Config newColumns = new Config();
					Config newRows = new Config();
					
					Iterator it = cell.getCells().iterator();
					while(it.hasNext()) {
						CellSet.CellEntry entry = (CellSet.CellEntry)it.next();

						if (criticalA) {
							break singleCell;
						}
						// The key used for each lookup swaps with the axes: the new row comes from
						// the entry's column when northToNorth is false.
						Row newRow = (Row)refMap.get(northToNorth? entry.getRow() : entry.getColumn());
						newRows.add(newRow);
						Column newColumn = (Column)newRefMap.get(northToNorth? entry.getColumn() : entry.getRow());
						newColumns.add(newColumn);

						if (criticalA) {
							break;
						}
					}
					
					newDp.set(node, grid.createCellSet(newRows, newColumns));

					// The labelled break skips the single-cell fallback. When the flag is set, the
					// fallback runs and overwrites the cell set just stored.
					if (!criticalA) {
						break cellBlock;
					}
				}
				
				// Only the first row and column survive, so for example a non-sorted set spanning
				// two columns becomes one cell.
				Column newColumn = (Column)newRefMap.get(northToNorth? cell.getFirstColumn() : cell.getFirstRow());
				Row newRow = (Row)refMap.get(northToNorth? cell.getFirstRow() : cell.getFirstColumn());
				newDp.set(node, grid.createCell(newRow, newColumn));
			}

			if (criticalA) {
				return;
			}
		}
	}
}
