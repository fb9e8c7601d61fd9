/*
 * Mutable axis-aligned box stored as a corner point plus a width and height; the copy constructors
 * read these four values from another box or a location and size.
 */
package app.layout;

import app.geometry.NodeSize;
import app.geometry.Point2;

/**
 * Utility class for storage of node boxes. Objects of this class ate mutable.
 */
public class BoundsBox implements MutableBounds {
	
	/**
	 * x and y are the corner from which setCenter subtracts half the size, so they are the minimum
	 * coordinates when width and height are non-negative.
	 */
	protected double x;
	protected double y;
	protected double width;
	protected double height;
	
	public BoundsBox() {
		super();
	}
	
	public BoundsBox(MutableBounds box) {
		this(box.getX(), box.getY(), box.getWidth(), box.getHeight());
	}
	
	public BoundsBox(double x, double y, double width, double height) {
		super();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public BoundsBox(Point2 location, NodeSize size) {
		this(location.x, location.y, size.width, size.height);
	}
    
    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Uses the current size, so call setSize first; with width 10, setCenter(20, y) gives x = 15.
     */
    public void setCenter(double x, double y) {
        this.x = x - width / 2.0;
        this.y = y - height / 2.0;
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }
	
	public double getHeight() {
		return height;
	}
	
	public double getWidth() {
		return width;
	}
	
	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}
}
