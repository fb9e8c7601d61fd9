/*
 * Registers graph nodes in the grid cell under the center of their bounds. Each cell is created as
 * a StatisticsNodeBox, so every add or remove also updates that cell's coordinate sums. Cell
 * lookup by coordinates goes through the inherited getCell.
 */
package app.layout.grid;

import y.graph.Node;
import app.layout.MutableBounds;

/**
 * Grid of StatisticsNodeBox cells that register the nodes occupying their area;
 * cells can be queried by x/y coordinates
 */
public class NodeGroup extends Grid {

	public NodeGroup(double width, double height) {
		super(width, height);
	}

	public void placeAtSource(Node node, MutableBounds box) {
		double gx = box.getX() + box.getWidth() / 2.;
		double gy = box.getY() + box.getHeight() / 2.;
		
		addNodeAt(node, gx, gy);
	}

	/**
	 * This removes the node from the cell under the box center. The bounds must give the same
	 * center as when the node was added, because the cell subtracts exactly the coordinates it is
	 * passed.
	 */
	public void placeAtTarget(Node node, MutableBounds box) {
		double gx = box.getX() + box.getWidth() / 2.;
		double gy = box.getY() + box.getHeight() / 2.;
		removeNodeAt(node, gx, gy);
	}

	public void removeNodeAt(Node node, double x, double y) {
		getStatisticsNodeAt(x, y).removeNodeWithStats(node, x, y);
	}

	public void addNodeAt(Node node, double x, double y) {
		getStatisticsNodeAt(x, y).addNodeWithStats(node, x, y);
	}


	/* (non-Javadoc)
	 * @see app.layout.grid.Grid#createCell(double, double)
	 */
	protected NodeBox createCell(double minx, double miny) {
		// Every cell this grid creates is a StatisticsNodeBox, sized by the inherited cellWidth
		// and cellHeight.
		return new StatisticsNodeBox(minx, miny, cellWidth, cellHeight);
	}

	/**
	 * The cast relies on the cell having been made by createCell above.
	 */
	public StatisticsNodeBox getStatisticsNodeAt(double x, double y) {
		NodeBox cell = getCell(x, y);
		return (StatisticsNodeBox) cell;
	}

	
}
