package app.layout.grid;

import app.layout.MutableBounds;

/**
 & A {@link app.layout.grid.Grid} whose cells are {@link WeightedNodeBox weighted node boxes}.
 & Instead of {@link #placeAtSource(y.graph.Node,app.layout.MutableBounds)}
 & or {@link #placeAtTarget(y.graph.Node,app.layout.MutableBounds)},
 & the client may call the {@link #placeAtPoint(y.graph.Node,double,double)} or
 & {@link #placeAt(y.graph.Node,double,double)} method directly.
 & @see Grid
 & @see RectGrid
 */
public class NodeGrid extends Grid {

  /**
   & The size provider that supplies the size used for each node.
   */
  private SizeProvider sizer;

  /**
   & Creates a new grid with the given cell width and height.
   & @param cw The horizontal grid distance
   & @param ch The vertical grid distance
   & @param sizer the size provider
   */
  public NodeGrid(double cw, double ch, SizeProvider sizer) {
    super(cw, ch);
    this.sizer = sizer;
  }

  /**
   & Called when a new grid cell must be created.
   & @param x the x center of the created cell
   & @param y the y center of the created cell
   */
  protected NodeBox createCell(double x, double y) {
    // Every cell here is a WeightedNodeBox, so the cast in getNode holds for cells this grid
    // creates.
    return new WeightedNodeBox(x, y, cellWidth, cellHeight);
  }

  public WeightedNodeBox getNode(double x, double y) {
    // getCell grows the grid when (x, y) lies outside the known cells.
    return (WeightedNodeBox) getCell(x, y);
  }

  public void placeWithSize(y.graph.Node node, double x, double y, double size) {
    // Removes the node's weighted entry from the cell containing (x, y). placeSized adds it.
    getNode(x, y).removeWeightedNode(node, x, y, size);
  }

  public void placeSized(y.graph.Node node, double x, double y, double size) {
    getNode(x, y).addWeightedNode(node, x, y, size);
  }

  /**
   & Adds a given node to the grid cell at the given location,
   & using the size supplied by the {@link SizeProvider size provider}.
   */
  public void placeAtPoint(y.graph.Node node, double x, double y) {
    // The sizer is asked on every call. Add and remove match only if sizeOf returns the same value
    // both times.
    placeSized(node, x, y, sizer.sizeOf(node));
  }

  /**
   & Removes a given node from the grid cell at the given location,
   & using the size supplied by the {@link SizeProvider size provider}.
   */
  public void placeAt(y.graph.Node node, double x, double y) {
    placeWithSize(node, x, y, sizer.sizeOf(node));
  }

  /**
   & Provides the size used for a node in a {@link NodeGrid}.
   */
  public static interface SizeProvider {
    public double sizeOf(y.graph.Node node);
  }

  /**
   & Adds a given node to the grid by calling
   & {@link #placeAtPoint(y.graph.Node,double,double)} with the center of the given bounds
   & as the location.
   */
  public void placeAtSource(y.graph.Node node, MutableBounds box) {
    // A node goes into the single cell containing its center, unlike RectGrid. Bounds (10, 20, 30,
    // 40) give the point (25, 40).
    placeAtPoint(node, box.getX() + box.getWidth() / 2.0,
        box.getY() + box.getHeight() / 2.0);
  }

  /**
   & Removes a given node from the grid by calling
   & {@link #placeAt(y.graph.Node,double,double)} with the center of the given bounds
   & as the location.
   */
  public void placeAtTarget(y.graph.Node node, MutableBounds box) {
    placeAt(node, box.getX() + box.getWidth() / 2.0,
        box.getY() + box.getHeight() / 2.0);
  }
}
