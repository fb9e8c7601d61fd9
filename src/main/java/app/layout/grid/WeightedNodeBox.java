/*
 * Adds a per-node weight z to the coordinate statistics of a cell, keeping the sum of the weights
 * and of their squares next to the x and y sums. Weighted nodes enter and leave through
 * addWeightedNode and removeWeightedNode. These reject NaN arguments and then reach the parent's
 * statistics methods through super. The two-coordinate overrides throw, so unweighted updates
 * cannot skip the weight sums.
 */
package app.layout.grid;

import y.graph.Node;

public class WeightedNodeBox extends StatisticsNodeBox {
	private int weightSum;
	private long weightSquareSum;

	public WeightedNodeBox(double minx, double miny, double width, double height) {
		super(minx, miny, width, height);
	}

	public double getWeightDeviation() {
		return Statistics.deviation(nodes.size(), weightSum, weightSquareSum);	
	}

	public int weightSum() {
		return weightSum;
	}

	public double getAverageWeight() {
		// An empty cell has average weight 0.
		if(nodes.size()==0)
			return 0;
		// For example, weightSum 7 over two nodes gives 3.5.
		return (double) weightSum / nodes.size();
	}

	public void removeWeightedNode(Node node, double x, double y, double z) {
		// All three checks run before any sum or the node list changes, so a rejected call leaves
		// the cell as it was.
		if(Double.isNaN(x)) throw new IllegalArgumentException("x is NaN");
		if(Double.isNaN(y)) throw new IllegalArgumentException("y is NaN");
		if(Double.isNaN(z)) throw new IllegalArgumentException("z is NaN");
		
		// The call goes through super because this class's own removeNodeWithStats throws.
		super.removeNodeWithStats(node, x, y);
		// z is cut to an int and z*z to a long before summing, so z=2.5 adds 2, and z*z=6.25
		// adds 6.
		weightSum -= (int) z;
		weightSquareSum -= (long) (z * z);
	}

	public void addWeightedNode(Node node, double newx, double newy, double z) {
		if(Double.isNaN(newx)) throw new IllegalArgumentException("x is NaN");
		if(Double.isNaN(newy)) throw new IllegalArgumentException("y is NaN");
		if(Double.isNaN(z)) throw new IllegalArgumentException("z is NaN");
		
		super.addNodeWithStats(node, newx, newy);
		weightSum += (int) z;
		// Adding and removing must pass the same z so that both truncated terms cancel exactly.
		weightSquareSum += (long) (z * z);
	}
	
	public void addNodeWithStats(Node node, double newx, double newy) {
		throw new IllegalStateException("Please call addNode(Node,double,double,double) instead");
	}
	
	public void removeNodeWithStats(Node node, double newx, double newy) {
		throw new IllegalStateException("Please call removeNode(Node,double,double,double) instead");
	}
	
}
