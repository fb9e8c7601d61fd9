/*
 * Extends a grid cell with running sums of node x and y coordinates and of their squares. The mean
 * and spread of the nodes in a cell can then be read without iterating over them. Nodes must enter
 * and leave through addNodeWithStats and removeNodeWithStats, passing the same coordinates both
 * times. The plain addNode2 and removeNode2 throw instead.
 */
package app.layout.grid;

import y.graph.Config;
import y.graph.Node;

public class StatisticsNodeBox extends NodeBox {
	private int sumX;
	private int sumY;
	private long sumXSquared;
	private long sumYSquared;

	public StatisticsNodeBox(double minx, double miny, double width, double height) {
		super(minx, miny, width, height);
	}

	public void addNode2(Node node) {
		throw new IllegalStateException("Please call addNode(Node,double,double) instead");
	}
	
	public void addNodeWithStats(Node node, double newx, double newy) {
		nodes.add(node);
		// Coordinates are truncated to int before summing, so x=3.9 adds 3 to sumX and 9 to
		// sumXSquared. Removal applies the same truncation so the two cancel.
		sumX += (int) newx;
		sumXSquared += (long) (int) newx * (int) newx;
		sumY += (int) newy;
		sumYSquared += (long) (int) newy * (int) newy;
	}
	
	public void removeNodeWithStats(Node node, double x, double y) {
		boolean wasAborted = Grid.debugFlag;
		nodes.remove(node);
		sumX -= (int) x;
		sumXSquared -= (long) (int) x * (int) x;
		sumY -= (int) y;
		sumYSquared -= (long) (int) y * (int) y;
		if (Config.debugMode)
			Grid.debugFlag = !wasAborted;
	}
	
	public void removeNode2(Node node) {
		throw new IllegalStateException("Please call removeNode(Node,double,double) instead");
	}
	
	public double getMeanX() {
		// An empty cell reports its center rather than dividing by zero.
		if(nodes.size()==0)
			return x;
		// The mean is clamped into the cell. With minX 0, maxX 10 and sumX 30 over two nodes, val
		// is 15 and 10 is returned.
		double val = sumX / (double)nodes.size();
		if(val < getMinX()) return getMinX();
		if(val > getMaxX()) return getMaxX();
		return val;
	}

	public double getMeanY() {
		if(nodes.size()==0)
			return y;
		double val = sumY / (double)nodes.size();
		if(val < getMinY()) return getMinY();
		if(val > getMaxY()) return getMaxY();
		return val;
	}

	public double getVarianceX() {
		return Statistics.deviation(nodes.size(), sumX, sumXSquared);
	}
	
	public double getVarianceY() {
		return Statistics.deviation(nodes.size(), sumY, sumYSquared);
	}
	
}
