/*
 * Turns the prescribed sizes of flow-model nodes into integer grid measures. init scans the
 * prescribed nodes, removing GridRouter spacing offsets and node padding, and finds the finest
 * per-step distance any side needs. It turns that into a grid size that divides minDist. It then
 * records, for each prescribed node, an even count of minDist cells and an offset in grid units.
 * The EdgeEvaluator getters read those records, so init must precede them, and reset, which frees
 * the maps, must come last.
 */
package app.layout.flow;

import java.awt.Dimension;

import y.graph.DataMap;
import y.graph.Node;
import y.graph.NodeCursor;
import y.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import orthogonal.general.FlowGraph;
import app.cursor.Logger2;

/**
 * Data model for prescribed node size computation.
 */
class PrescribedSizeModel implements EdgeEvaluator {

	/**
	 * Flow modelling layout problem.
	 */
	private FlowGraph layoutModel;
	
	/**
	 * Maps node flags and dimensions.
	 */
	private NodeMap nodeFlags, innerSizes, outerSizes;
	
	/**
	 * Computed grid size.
	 */
	private int gridSize, minDist;
	
	/**
	 * Generate computation model to resize all needed nodes.
	 */
	public PrescribedSizeModel(int minDist) {this.minDist = minDist;};
	
	/**
	 * Basic model initialization.
	 */
	public void init(FlowGraph layoutModel) {
		
		Logger2.debug(this, "Prescribed size model !");

		this.layoutModel = layoutModel;

		LayoutGraph lg = (LayoutGraph) layoutModel.getGraph();

		this.nodeFlags = lg.createNodeMap();
		this.innerSizes = lg.createNodeMap();
		this.outerSizes = lg.createNodeMap();
		
		// Starts at minDist, so the step never ends above it.
		double deltaGrid = minDist;
		
		DataMap padding = lg.
				getDataProvider(LayoutKeys.NODE_PADDING_KEY);
		DataMap extensions = lg.
				getDataProvider(GridRouter.MIN_DIST_KEY);
		
		// Compute extension ratio
		{
			NodeCursor inc = lg.nodes();

			for (; inc.ok(); inc.next()) {

				Node node = inc.node();
				{
					// Nodes without prescribed size are only flagged
					if (this.layoutModel.isPrescribed(node) == false) {
						this.nodeFlags.setBool(node, false);
						continue;
					}
					
					this.nodeFlags.setBool(node, true);
					
					int[][] ranks = this.layoutModel.getSideRanks(node);
					int[] exts = new int[4];
					
					// For each side, equal first and third ranks give that rank; otherwise the
					// result is the larger of them minus (1 - middle rank), clamped at zero.
					// getSideRanks must return four rows of at least three entries.
					for (int i = 0; i < 4; exts[i] = ranks[i][0] == ranks[i][2] ? ranks[i][0] : Math.max(0, Math.max(ranks[i][0], ranks[i][2]) - (1- ranks[i][1])), i++);
					
					int pad = 0;
					if (padding != null)
						pad = padding.getInt(node);
					
					int left = 0, top = 0, right = 0, bottom = 0;
					if (extensions != null) {
						GridRouter.Spacing spacing = (GridRouter.Spacing) extensions.get(node);
						if (spacing != null) {
							left = spacing.leftOffset();
							top = spacing.topOffset();
							right = spacing.rightOffset();
							bottom = spacing.bottomOffset();
						}
					}
					
					int vExt = exts[1] > exts[3] ? exts[1] : exts[3];
					int hExt = exts[0] > exts[2] ? exts[0] : exts[2];
					
					double width = (lg.getWidth(node) - right - bottom);
					double height = (lg.getHeight(node) - left - top);
					
					width = width / 2.;
					height = height / 2.;
					
					// Padding is capped at the smaller half extent, so the remaining half sizes
					// stay non-negative.
					if (pad > Math.min(width, height))
						pad = (int) Math.floor(Math.min(width, height));
					
					width -= pad;
					height -= pad;
					
					// Sentinels large enough to leave deltaGrid unchanged when a side count is
					// zero.
					double delt = 2.147483647E9;
					double left2 = 2.147483647E9;
					
					// Distance per step for the larger of the top and bottom counts; half height
					// 10 over 4 steps gives 2.5, which lowers deltaGrid from a minDist of 10.
					if (vExt > 0) delt = height / vExt;
					if (delt < deltaGrid) deltaGrid = delt;
					
					if (hExt > 0) left2 = width / hExt;
					if (left2 < deltaGrid) deltaGrid = left2;
				}

			}
		}

		// A zero here would break the divisions by deltaGrid below.
		if (deltaGrid == 0)
			deltaGrid = 1;
		
		// Above 1 the step is floored to a whole number; at or below 1 it becomes a unit fraction,
		// so 0.3 gives 1/ceil(3.33) = 0.25.
		if (deltaGrid > 1)
			deltaGrid = Math.floor(deltaGrid);
		else
			deltaGrid = 1 / Math.ceil(1 / (deltaGrid));
		
		// Computation of minimal grid size.
		gridSize = (int) Math.ceil(((double)minDist/deltaGrid));
		// With minDist 10 and a step of 2.5 floored to 2, gridSize is 5 and deltaGrid becomes 10/5
		// = 2, so gridSize steps make exactly minDist.
		deltaGrid = ((double) minDist / (double)gridSize);

		// Nodes resizing
		{
			NodeCursor inc = lg.nodes();

			for (; inc.ok(); inc.next()) {

				Node node = inc.node();
				{
					// Node is ignored here
					if (this.layoutModel.isPrescribed(node) == false)
						continue;
					
					int pad = 0;
					if (padding != null)
						pad = padding.getInt(node);
					
					int left = 0, top = 0, right = 0, bottom = 0;
					if (extensions != null) {
						GridRouter.Spacing spacing = (GridRouter.Spacing) extensions.get(node);
						if (spacing != null) {
							left = spacing.leftOffset();
							top = spacing.topOffset();
							right = spacing.rightOffset();
							bottom = spacing.bottomOffset();
						}
					}
					
					double width = (lg.getWidth(node) / 2.);
					double height = (lg.getHeight(node) / 2.);
					
					// Each half extent is counted in whole minDist cells, then doubled so the
					// count is even and ctrLeft*gridSize/2 below is exact; width 50 with minDist
					// 10 gives 3, doubled to 6.
					int ctrLeft = (int) Math.ceil(width / minDist);
					int ctrTop = (int) Math.ceil(height / minDist);
					
					ctrLeft *= 2;
					ctrTop *= 2;
					
					if (pad > Math.min(2*width - right - bottom, 2*height - left - top) / 2)
						pad = (int) Math.floor(Math.min(2*width - right - bottom, 2*height - left - top)/2);
					
					width -= pad;
					height -= pad;
					
					// Placement into grid integer coordinates
					int offLeft = (int) ((ctrLeft*gridSize/2) - Math.floor(width / deltaGrid));
					int offTop = (int) ((ctrTop*gridSize/2) - Math.floor(height / deltaGrid));
					
					// offLeft is half the cell span in grid units minus the padded half width in
					// steps; width 50, pad 5, gridSize 5 and deltaGrid 2 give 15 - 10 = 5.
					outerSizes.set(node, new Dimension(offLeft, offTop));
					innerSizes.set(node, new Dimension(ctrLeft, ctrTop));
				}

			}
		}

	}

	/**
	 * Always returns false.
	 */
	public boolean isDone() {
		return false;
	}

	/**
	 * Gets layout rank for drawing computation in grid system.
	 */
	public int getRank(Node n) {
		// Only nodes that init flagged as prescribed get a stored Dimension, so these getters
		// apply to those nodes only.
		return ((Dimension)outerSizes.get(n)).width;
	}
	
	/**
	 * Gets layout level for drawing computation in grid system.
	 */
	public int getLevel(Node n) {
		return ((Dimension)outerSizes.get(n)).height;
	}
	
	public boolean isSource(Node n) {
		return nodeFlags.getBool(n);
	}
	
	public int getDegree(Node n) {
		return ((Dimension)innerSizes.get(n)).width;
	}
	
	public int getFlow(Node n) {
		return ((Dimension)innerSizes.get(n)).height;
	}
	
	public boolean isSink(Node n) {
		// Reports the same prescribed flag as isSource.
		return isSource(n);
	}
	
	public double getWeight() {
		// Grid units per minDist, as computed by init.
		return gridSize;
	}
	
	public int getCount() {
		return 1;
	}
	
	public boolean isValid() {
		return true;
	}
	
	public void reset() {
		// Must follow init, which creates these maps.
		this.layoutModel.getGraph().disposeNodeMap(nodeFlags);
		this.layoutModel.getGraph().disposeNodeMap(innerSizes);
		this.layoutModel.getGraph().disposeNodeMap(outerSizes);
	}
}
