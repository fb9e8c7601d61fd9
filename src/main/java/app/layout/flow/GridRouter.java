/*
 * Enlarges selected nodes by per-side margins rounded up to grid multiples, then after a layout
 * shrinks them back and shifts their edge end points. addSpacing builds a Spacing and stores it in
 * a node map, which the constructor publishes as a graph data provider under MIN_DIST_KEY. It also
 * grows the node at once, so any layout run in between sees the inflated node. layoutEdges must
 * come afterwards: it snapshots every edge's end sides and end points and lets each spaced node
 * restore its size and move its edge ends. It then disposes all maps and removes the provider, so
 * one router serves a single pass.
 */
package app.layout.flow;

import app.geometry.NodeSize;
import app.geometry.Point2;
import y.graph.Config;
import y.graph.Edge;
import y.graph.EdgeCursor;
import y.graph.EdgeSet;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import app.layout.LayoutGraph;
import orthogonal.general.Direction;

/**
 * Inflates nodes by grid aligned spacings and moves the end points of their
 * edges accordingly.
 */
public class GridRouter {

	private LayoutGraph graph;
	/**
	 * Grid unit in layout coordinates; it must be nonzero, since Spacing takes remainders modulo
	 * it.
	 */
	private int grid;

	/**
	 * Data provider key for node spacings.
	 */
	public static final String MIN_DIST_KEY = "MIN_DIST_DP_KEY";
	
	/**
	 * Maps ports sides for drawing.
	 */
	private EdgeSet sourceSides,targetSides;

	/**
	 * Maps ports locations for drawing.
	 */
	private EdgeSet sourceCoords,targetCoords;


	/**
	 *  Creates a grid router for the given graph and grid size and registers the spacing data provider.
	 */
	public GridRouter(LayoutGraph graph, int grid) {
		this.graph = graph;
		this.grid = grid;

		this.sourceSides = graph.createEdgeMap();
		this.targetSides = graph.createEdgeMap();
		this.sourceCoords = graph.createEdgeMap();
		this.targetCoords = graph.createEdgeMap();
		this.spacings = graph.createNodeMap();
		
		// Layout code reads the spacings through this key; PrescribedSizeModel, for one, fetches
		// each node's Spacing to subtract its offsets from the node size.
		this.graph.addDataProvider(MIN_DIST_KEY, spacings);
	}
	
	/**
	 * Maps nodes to routing spacing data for spacing inflation.
	 */
	private NodeMap spacings;

	/**
	 * Creates a spacing for the given node, registers it and resizes the node accordingly.
	 */
	public Spacing addSpacing(Node node, double left, double top, double right, double bottom) {
		if (spacings == null) return null;
		Spacing spacing = new Spacing(node, left, top, right, bottom);
		// The Spacing constructor has already read the node's size, so it holds the size from
		// before the resize on the next line.
		spacings.set(node, spacing);
		graph.setSizeFrom(node, spacing.computeBounds());
		return spacing;
	}

	/**
	 * Holds routing spacing for insertion.
	 */
	class Spacing {

		private static final byte SIDE_LEFT 	= 0;
		private static final byte SIDE_TOP 		= 1;
		private static final byte SIDE_RIGHT 	= 2;
		private static final byte SIDE_BOTTOM 	= 3;
		
		/**
		 * Spaced node.
		 */
		private Node node;
		
		/**
		 * Spacing data.
		 * Index 0 = Left, 
		 * 1 = Top, 
		 * 2 = Right, 
		 * 3 = Bottom;
		 */
		private int[] offsets;
		private NodeSize bounds;

		/**
		 * Creates basic spacing with the given geometrical data.
		 */
		public Spacing(Node node, double left, double top, double right, double bottom) {
			this.node = node;
			this.offsets = new int[4];
			
			// Margins become whole, non-negative units: -3 gives 0 and 4.2 gives 5.
			int leftSpace 	= Math.max(0, (int) Math.ceil(left));
			int topSpace 	= Math.max(0, (int) Math.ceil(top));
			int rightSpace 	= Math.max(0, (int) Math.ceil(right));
			int bottomSpace = Math.max(0, (int) Math.ceil(bottom));
			
			// Pads each margin up to the next grid multiple; an exact multiple gets no padding.
			int leftExt 	= leftSpace 	% grid == 0 ? 0 : grid - leftSpace 		% grid;
			int topExt 		= topSpace 		% grid == 0 ? 0 : grid - topSpace 		% grid;
			
			// Keeps left plus top an even number of grid units by adding one more unit to the side
			// that got less padding. With grid 10, left 12.3 and top 5, the sums 13+7 and 5+5
			// total 30, which is three units and odd, so top grows to 15 and both offsets become
			// 20.
			if ((leftSpace + leftExt + topSpace + topExt) / grid % 2 == 1) {
				if (leftExt > topExt) topExt += grid;
				else leftExt += grid;
			}
			
			int rightExt 	= rightSpace 	% grid == 0 ? 0 : grid - rightSpace 	% grid;
			int bottomExt	= bottomSpace	% grid == 0 ? 0 : grid - bottomSpace 	% grid;
			
			// The same parity rule applies to the right and bottom pair.
			if ((rightSpace + rightExt + bottomSpace + bottomExt) / grid % 2 == 1) {
				if (rightExt > bottomExt) bottomExt += grid;
				else rightExt += grid;
			}
			
			this.offsets[SIDE_LEFT] = leftSpace + leftExt;
			this.offsets[SIDE_TOP] = topSpace + topExt;
			this.offsets[SIDE_RIGHT] = rightSpace + rightExt;
			this.offsets[SIDE_BOTTOM] = bottomSpace + bottomExt;
			
			// Read before addSpacing resizes the node, so this is the uninflated size that
			// applyRoute restores.
			this.bounds = graph.getSize(node);
		}
		
		public int leftOffset() {
			return offsets[SIDE_LEFT];
		}
		
		public int topOffset() {
			return offsets[SIDE_TOP];
		}
		
		public int rightOffset() {
			return offsets[SIDE_RIGHT];
		}
		
		public int bottomOffset() {
			return offsets[SIDE_BOTTOM];
		}
		
		public NodeSize computeBounds() {

			LayoutGraph lgraph = (LayoutGraph) node.getGraph();

			double w = lgraph.getWidth(node);
			double h = lgraph.getHeight(node);

			for (int i = 0; i < offsets.length; i++)
				if (i==SIDE_LEFT || i==SIDE_TOP) h += offsets[i];
				else w += offsets[i];
			
			return new NodeSize(w, h);

		}

		public void applyRoute() {

			// A node whose offsets are all zero keeps its size, location and edge ends.
			if (!hasOffset()) return;

			Point2 loc = graph.getLocation(node);
			Point2 off = new Point2(loc.getX() + rightOffset(), loc.getY() + leftOffset());

			// Restores the size captured at construction, undoing the inflation from addSpacing.
			graph.setSizeFrom(node, this.bounds);
			graph.setLocation(node, off);

			EdgeCursor iec = node.outEdges();

			for (; iec.ok(); iec.next()) {
				Edge e = iec.edge();
				{
					// Reads the snapshot taken by layoutEdges rather than the live end point, so
					// the shift starts from where the end was before any node moved.
					Point2 loc2d = (Point2) sourceCoords.get(e);
					Direction s = (Direction) sourceSides.get(e);

					if (s.isSameAs(Direction.UP))
						graph.setSourcePoint(e, new Point2(loc2d.getX(), loc2d.getY() + leftOffset()));
					else if (s.isSameAs(Direction.DOWN))
						graph.setSourcePoint(e, new Point2(loc2d.getX(), loc2d.getY() - topOffset()));
					else if (s.isSameAs(Direction.LEFT))
						graph.setSourcePoint(e, new Point2(loc2d.getX() + rightOffset(), loc2d.getY()));
					else if (s.isSameAs(Direction.RIGHT))
						graph.setSourcePoint(e, new Point2(loc2d.getX() - bottomOffset(), loc2d.getY()));
				}
			}

			// A self-loop appears among both out and in edges, so both of its ends get shifted.
			iec = node.inEdges();

			for (; iec.ok(); iec.next()) {
				Edge e = iec.edge();
				{
					Point2 loc2d = (Point2) targetCoords.get(e);
					Direction s = (Direction) targetSides.get(e);

					if (s.isSameAs(Direction.UP))
						graph.setTargetPoint(e, new Point2(loc2d.getX(), loc2d.getY() + leftOffset()));
					else if (s.isSameAs(Direction.DOWN))
						graph.setTargetPoint(e, new Point2(loc2d.getX(), loc2d.getY() - topOffset()));
					else if (s.isSameAs(Direction.LEFT))
						graph.setTargetPoint(e, new Point2(loc2d.getX() + rightOffset(), loc2d.getY()));
					else if (s.isSameAs(Direction.RIGHT))
						graph.setTargetPoint(e, new Point2(loc2d.getX() - bottomOffset(), loc2d.getY()));
				}
			}

		}

		public NodeSize getBounds() {
			return bounds;
		}
		
		/**
		 * True when any side has a positive offset; the constructor never stores a negative one.
		 */
		public boolean hasOffset() {
			for (int i = 0; i < offsets.length; i++) 
				if (offsets[i] > 0) 
					return true;
			return false;
		}

	}

	/**
	 * Disposes node/edge maps.
	 */
	private void disposeMaps() {
		// Called at the end of layoutEdges, so the spacing provider disappears from the graph once
		// the edges are routed.
		this.graph.disposeEdgeMap(sourceSides);
		this.graph.disposeEdgeMap(targetSides);
		this.graph.disposeEdgeMap(sourceCoords);
		this.graph.disposeEdgeMap(targetCoords);
		this.graph.removeDataProvider(MIN_DIST_KEY);
		this.graph.disposeNodeMap(spacings);
	}
	
	/**
	 * Computes the side at one extremity of the given edge.
	 * @param e
	 * @param source
	 */
	private Direction computeSide(Edge e, boolean source) {

		// Reversing the path for the target end makes the two pops below read the segment at the
		// target; the path needs at least two points.
		Config path = graph.getPath(e);

		if (!source)
			path.reverse();

		Point2 p0 = (Point2) path.pop();
		Point2 p1 = (Point2) path.pop();

		// Equal x means a vertical segment: DOWN if the second point has larger y, else UP;
		// otherwise RIGHT if it has larger x, else LEFT. Points (0,0) then (0,5) give DOWN.
		if (p0.getX() == p1.getX())
			if (p0.getY() < p1.getY()) return Direction.DOWN; else return Direction.UP;
		else
			if (p0.getX() < p1.getX()) return Direction.RIGHT; else return Direction.LEFT;
	}

	public void layoutEdges() {

		if (this.spacings == null) return ;
		
		// Store sides and end points of all edges.
		{
			// Every edge is snapshotted before any node moves, because applyRoute changes
			// locations and end points while nodes visited later still need the values from before
			// the move.
			EdgeCursor iec = graph.edges();

			for (; iec.ok(); iec.next()) {

				Edge e = iec.edge();
				sourceSides.set(e, computeSide(e, true));
				targetSides.set(e, computeSide(e, false));
				sourceCoords.set(e, graph.getSourcePoint(e));
				targetCoords.set(e, graph.getTargetPoint(e));
			}
		}

		{
			// Apply routing.
			NodeCursor inc = this.graph.nodes();

			for (; inc.ok(); inc.next()) {

				Node n = inc.node();
				{
					Spacing s = (Spacing) spacings.get(n);
					// Nodes without a registered Spacing are left untouched.
					if (s != null) s.applyRoute();
				}
			}
		}

		// Dispose maps
		disposeMaps();
	}

}
