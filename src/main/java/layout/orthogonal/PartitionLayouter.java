/*
 * Lets an orthogonal edge router further down the chain route around the cells of a partition
 * grid. doLayout frames the grid with dummy nodes and places dummy corner nodes, joined by edges,
 * along the column and row borders. It hides grouped nodes whose cell set reports sorted and wraps
 * the edge selection so that edges from dummy sources are normally left out. After the child runs,
 * it removes the dummies, restores the router's selection mode and data provider, and writes
 * column and row values back. canLayout reuses doLayout with a LayoutProbe spliced in as the
 * child.
 */
package layout.orthogonal;

import java.util.HashMap;

import app.cursor.AbstractDataReader;
import app.cursor.GraphEditor;
import app.geometry.Point2;
import app.grid.CellSet;
import app.grid.Column;
import app.grid.PartitionGrid;
import app.grid.Row;
import app.layout.AbstractLayoutStage;
import app.layout.ChainedLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import layout.grouping.ContainmentMap;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.NodeCursor;
import y.graph.NodeIterator;
import y.graph.NodeList;
import y.graph.NodeMap;
import y.graph.Node;

public class PartitionLayouter extends AbstractLayoutStage {

	public PartitionLayouter() {
	}

	public PartitionLayouter(LayouterKeys layouter) {
		super(layouter);
	}

	public boolean canLayout(LayoutGraph graph) {
		if (getChild() == null) {
			return true;
		} else {
			// The probe puts itself between this stage and its child, so the doLayout call
			// below reaches the child's canLayout through it.
			LayoutProbe probe = new LayoutProbe(this);
			doLayout(graph);
			return probe.canLayout(graph);
		}
	}

	/**
	 * Places the node by its top-left corner, unlike getOrCreateDummyNode, which centers its node
	 * on the point.
	 */
	private Node createDummyNode(Point2 position, double width, double height, NodeMap partitionDummy, LayoutGraph graph) {
		Node n = graph.createNode();
		partitionDummy.setBool(n, true);
		graph.setSize(n, width, height);
		graph.setLocation(n, position);
		return n;
	}

	/**
	 * Returns the node already stored in nodeMap under an equal position; otherwise it creates one
	 * centered on the position and stores it, so positions repeated across columns and rows
	 * resolve to one node.
	 */
	private Node getOrCreateDummyNode(Point2 position, HashMap nodeMap, double width, double height, NodeMap partitionDummy, LayoutGraph graph) {
		Node existing = (Node)nodeMap.get(position);
		if (existing != null)
			return existing;
		Node n = graph.createNode();
		partitionDummy.setBool(n, true);
		graph.setSize(n, width, height);
		graph.setCenterCoords(n, position.getX(), position.getY());
		nodeMap.put(position, n);
		return n;
	}

	public void doLayout(LayoutGraph graph) {
		OrthogonalEdgeRouter orthogonal = findOrthogonalLayouter();
		PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
		// Without a grid or an OrthogonalEdgeRouter in the chain, the child routes unchanged.
		if (grid == null || orthogonal == null) {
			getChild().doLayout(graph);
			return;
		}
		final NodeMap partitionDummy = graph.createNodeMap();
		// The bounds start at extreme values so the first column or row sets each one. Columns
		// give left from getSizeHint and right from getSizeHint plus getYPosition; rows give top
		// from getSize and bottom from getSize plus getEndPosition.
		double left = Double.MAX_VALUE;
		double top = Double.MAX_VALUE;
		double right = -Double.MAX_VALUE;
		double bottom = -Double.MAX_VALUE;

		for (NodeIterator it = grid.getColumns().cursor(); it.ok(); it.next()) {
			Column col = (Column)it.current();
			left = Math.min(left, col.getSizeHint());
			right = Math.max(right, col.getSizeHint() + col.getYPosition());
		}
		for (NodeIterator it = grid.getRows().cursor(); it.ok(); it.next()) {
			Row row = (Row)it.current();
			top = Math.min(top, row.getSize());
			bottom = Math.max(bottom, row.getSize() + row.getEndPosition());
		}
		// Frame the whole grid with dummy nodes
		double size = orthogonal.getGridSize();
		// Four bars, each one grid size thick, hug the grid. With left 0, top 0, right 100, bottom
		// 50 and size 10, they sit at (-10,0) 10 by 50, (100,0) 10 by 50, (0,-10) 100 by 10 and
		// (0,50) 100 by 10.
		createDummyNode(new Point2(left - size, top), size, bottom - top, partitionDummy, graph);
		createDummyNode(new Point2(right, top), size, bottom - top, partitionDummy, graph);
		createDummyNode(new Point2(left, top - size), right - left, size, partitionDummy, graph);
		createDummyNode(new Point2(left, bottom), right - left, size, partitionDummy, graph);
		// Dummy corner nodes, connected along the column and row borders
		HashMap nodeMap = new HashMap();
		NodeIterator it = grid.getColumns().cursor();
		do {
			if (!it.ok())
				break;
			Column col = (Column)it.current();
			// The right corners of one column can be the left corners of the next. The
			// containsEdge checks then keep the shared top-to-bottom edge from being added a
			// second time.
			Node TLC = getOrCreateDummyNode(new Point2(col.getSizeHint(), top), nodeMap, size, size, partitionDummy, graph);
			Node TRC = getOrCreateDummyNode(new Point2(col.getSizeHint() + col.getYPosition(), top), nodeMap, size, size, partitionDummy, graph);
			Node BLC = getOrCreateDummyNode(new Point2(col.getSizeHint(), bottom), nodeMap, size, size, partitionDummy, graph);
			Node BRC = getOrCreateDummyNode(new Point2(col.getSizeHint() + col.getYPosition(), bottom), nodeMap, size, size, partitionDummy, graph);
			graph.createEdge(TLC, TRC);
			graph.createEdge(BLC, BRC);
			if (!graph.containsEdge(TLC, BLC))
				graph.createEdge(TLC, BLC);
			if (!graph.containsEdge(TRC, BRC))
				graph.createEdge(TRC, BRC);
			it.next();
		} while (true);

		it = grid.getRows().cursor();
		while (it.ok()) {
			Row row = (Row)it.current();
			// Each row gets corners on the left and right lines at its two y borders, joined into
			// a rectangle. The checks skip any edge that already exists between the same pair of
			// nodes.
			Node LLC = getOrCreateDummyNode(new Point2(left, row.getSize()), nodeMap, size, size, partitionDummy, graph);
			Node LRC = getOrCreateDummyNode(new Point2(right, row.getSize()), nodeMap, size, size, partitionDummy, graph);
			Node RLC = getOrCreateDummyNode(new Point2(left, row.getSize() + row.getEndPosition()), nodeMap, size, size, partitionDummy, graph);
			Node RRC = getOrCreateDummyNode(new Point2(right, row.getSize() + row.getEndPosition()), nodeMap, size, size, partitionDummy, graph);
			if (!graph.containsEdge(LLC, LRC))
				graph.createEdge(LLC, LRC);
			if (!graph.containsEdge(RLC, RRC))
				graph.createEdge(RLC, RRC);
			if (!graph.containsEdge(LLC, RLC))
				graph.createEdge(LLC, RLC);
			if (!graph.containsEdge(LRC, RRC))
				graph.createEdge(LRC, RRC);
			it.next();
		}

		GraphEditor editor = new GraphEditor(graph);
		NodeList nodes = collectFlaggedEdges(graph);
		if (!nodes.isEmpty())
			editor.hideNodes(nodes.nodes());
		Object selectionKey = orthogonal.getSelectedEdgesKey();
		final DataMap selOrigDP = graph.getDataProvider(selectionKey);
		final DataMap selNodesDP = graph.getDataProvider(orthogonal.getSelectedNodesKey());
		// The original mode and provider are captured before being replaced, so both can be
		// restored after the child runs.
		final byte origSOA = orthogonal.getSelectionMode();
		orthogonal.setSelectionMode(OrthogonalEdgeRouter.ROUTE_SELECTED_EDGES);
		// Selects the edges the child layouter may route
		graph.addDataProvider(selectionKey, new AbstractDataReader() {
			public boolean getBoolean(Object item) {
				Edge edge = (Edge)item;
				// In mode 2 an edge must still be in the original selection, and in mode 4 one of
				// its end nodes must be selected, with dummy-source edges let through. In every
				// other mode, and in mode 2 once that test passes, edges whose source is a dummy
				// are rejected.
				if (origSOA == 2)
					if (!selOrigDP.getBool(edge))
						return false;
				if (origSOA == 4) {
					if (!selNodesDP.getBool(edge.source()) && !selNodesDP.getBool(edge.target()))
						return false;
				} else if (partitionDummy.getBool(edge.source()))
					return false;
				return true;
			}
		});
		getChild().doLayout(graph);
		editor.unhideAll();
		boolean flag = false;
		it = graph.nodes();
		do {
			if (!it.ok())
				break;
			// Every node flagged in partitionDummy is removed, frame bars and corners alike.
			flag = partitionDummy.getBool(((NodeCursor)it).node());
			if (flag)
				graph.removeNode(((NodeCursor)it).node());
			it.next();
		} while (true);
		orthogonal.setSelectionMode(origSOA);
		// The wrapper is dropped, and the original provider is reinstalled only if there was one.
		graph.removeDataProvider(selectionKey);
		if (selOrigDP != null)
			graph.addDataProvider(selectionKey, selOrigDP);
		graph.disposeNodeMap(partitionDummy);
		for (it = grid.getColumns().cursor(); it.ok(); it.next()) {
			Column col = (Column)it.current();
			// Columns copy getSizeHint into their size and getYPosition into their X position.
			// Rows copy getSize into their center and getEndPosition into their start.
			col.setSize(col.getSizeHint());
			col.setXPosition(col.getYPosition());
		}
		for (it = grid.getRows().cursor(); it.ok(); it.next()) {
			Row row = (Row)it.current();
			row.setCenterPosition(row.getSize());
			row.setStartPosition(row.getEndPosition());
		}
	}

	/**
	 * Collects nodes, not edges. Only when the graph is grouped and has a partition-cell map does
	 * it add each node whose CellSet isSorted; otherwise the list is empty.
	 */
	private NodeList collectFlaggedEdges(LayoutGraph graph) {
		NodeList result = new NodeList();
		DataMap cellDM = graph.getDataProvider(PartitionGrid.partitionCellKey);
		if (ContainmentMap.isGrouped(graph))
			if (cellDM != null) {
				NodeCursor nc;
				for (nc = graph.nodes(); nc.ok(); nc.next()) {
					CellSet cellSet = (CellSet)cellDM.get(nc.node());
					if (cellSet != null && cellSet.isSorted())
						result.add(nc.node());
				}

			}
		return result;
	}

	/**
	 * Only the ChainedLayouter part of the chain is searched. An OrthogonalEdgeRouter that is not
	 * also a ChainedLayouter is not found.
	 */
	OrthogonalEdgeRouter findOrthogonalLayouter() {
		LayouterKeys child;
		for (child = getChild(); child instanceof ChainedLayouter; child = ((ChainedLayouter)child).getChild())
			if (child instanceof OrthogonalEdgeRouter)
				return (OrthogonalEdgeRouter)child;

		return null;
	}

	/**
	 * Stands in as the owner's child during canLayout and records whether the replaced child could
	 * lay out the graph.
	 */
	static class LayoutProbe extends AbstractLayoutStage {
		/**
		 * The child the probe replaced; canLayout puts it back on owner.
		 */
		LayouterKeys savedParent;

		boolean feasible;

		ChainedLayouter owner;

		LayoutProbe(ChainedLayouter parent) {
			feasible = true;
			savedParent = parent.getChild();
			owner = parent;
			parent.addChild(this);
		}

		public void doLayout(LayoutGraph graph) {
			// Reached from the owner's doLayout, so the check sees the graph as the owner passes
			// it on, with any dummies already added.
			if (!savedParent.canLayout(graph))
				feasible = false;
		}

		public boolean canLayout(LayoutGraph graph) {
			// Must be called after doLayout, because it restores the original child. The result
			// stays true if doLayout never reached the probe.
			owner.addChild(savedParent);
			return feasible;
		}

	}
}
