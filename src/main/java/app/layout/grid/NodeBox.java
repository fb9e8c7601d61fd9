/*
 * Represents a rectangular grid cell, given by a center point and a size, together with the list
 * of nodes registered in it. The min and max getters derive the cell's edges by moving half the
 * width or height away from that center.
 */
package app.layout.grid;

import y.graph.Node;
import y.graph.NodeList;

public class NodeBox {
	protected NodeList nodes = new NodeList();
	protected final double y, x, width, height;
	/**
	 * The minx and miny arguments are stored as x and y, and the getters treat them as the center.
	 * For example, x=10 with width=4 gives getMinX 8 and getMaxX 12.
	 */
	public NodeBox(double minx, double miny, double width, double height) {
		this.width = width;
		this.y = miny;
		this.x = minx;
		this.height = height;
	}
	
	public void addNode2(Node node) {
		nodes.add(node);
	}
	
	public void removeNode2(Node node) {
		nodes.remove(node);
	}
	
	public NodeList getNodes() {
		return nodes;
	}
	
	public double getMaxX() {
		return x+width/2;
	}
	
	public double getMaxY() {
		return y+height/2;
	}
	
	public double getMinX() {
		return x-width/2;
	}
	
	public double getMinY() {
		return y-height/2;
	}
	
	public double getY() {
		return y;
	}
	
	public double getX() {
		return x;
	}
	
	public double getWidth() {
		return width;
	}
	
	public double getHeight() {
		return height;
	}
	
	public int getNodeCount() {
		return nodes.size();
	}
	
	
}
