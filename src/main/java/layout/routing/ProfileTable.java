/*
 * Layout view over one mutable bounds object, holding twelve port placements (three for each of
 * the sides 0 to 3) and an edge list filled by setRoot. Each side-indexed getter first wraps its
 * argument into 0..3 with (4 + side) & 3, then picks or combines that side's three placements.
 */
package layout.routing;

import y.graph.Edge;
import y.graph.EdgeList;
import y.graph.ListCell;
import app.layout.MutableBounds;

class ProfileTable implements LayoutView {

    private MutableBounds profile;
    private RouteMetrics[] sides;
    private EdgeList edges;

    public ProfileTable(MutableBounds b) {
        profile = b;
        // Slot index is side * 3 + k: k 0 and 1 are built with false and k 2 with true; getItemAt,
        // getLane and getSegment read k 0, 2 and 1 in that order.
        sides = new RouteMetrics[12];
        sides[0] = new PortPlacement(b, 0, false);
        sides[1] = new PortPlacement(b, 0, false);
        sides[2] = new PortPlacement(b, 0, true);
        sides[3] = new PortPlacement(b, 1, false);
        sides[4] = new PortPlacement(b, 1, false);
        sides[5] = new PortPlacement(b, 1, true);
        sides[6] = new PortPlacement(b, 2, false);
        sides[7] = new PortPlacement(b, 2, false);
        sides[8] = new PortPlacement(b, 2, true);
        sides[9] = new PortPlacement(b, 3, false);
        sides[10] = new PortPlacement(b, 3, false);
        sides[11] = new PortPlacement(b, 3, true);
    }

    /* (non-Javadoc)
     * @see layout.routing.LayoutView#getLayout()
     */
    @Override
	public ListCell getLayout() {
        // The list stays null until setRoot is first called, so this returns null before then.
        return edges == null ? null : edges.firstCell();
    }    

    /* (non-Javadoc)
     * @see layout.routing.LayoutView#getWidth(int)
     */
    @Override
	public double getWidth(int side) {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see layout.routing.LayoutView#setRoot(Edge)
     */
    @Override
	public void setRoot(Edge ne) {
        // The list is created on first use, and each call appends the edge.
        if(edges == null)
            edges = new EdgeList();
        edges.add(ne);
    }

    /* (non-Javadoc)
     * @see layout.routing.LayoutView#getItemAt(int)
     */
    @Override
	public RouteMetrics getItemAt(int side) {
        // Addition binds tighter than &, so side -1 gives (3 & 3) * 3 = index 9 and side 5 gives
        // (9 & 3) * 3 = index 3.
        return sides[(4 + side & 3)*3 + 0];
    }

    /* (non-Javadoc)
     * @see layout.routing.LayoutView#getSegment(int)
     */
    @Override
	public RouteMetrics getSegment(int side) {
        return sides[(4 + side & 3)*3 + 2];
    }

    /* (non-Javadoc)
     * @see layout.routing.LayoutView#getLane(int)
     */
    @Override
	public RouteMetrics getLane(int side) {
        return sides[(4 + side & 3)*3 + 1];
    }

    /* (non-Javadoc)
     * @see layout.routing.LayoutView#getOffset(int)
     */
    @Override
	public double getOffset(int side) {
        // Odd sides 1 and 3 report the height and even sides 0 and 2 the width; side -1 wraps to 3
        // and so reports the height.
        return ((4 + side & 3 & 1) == 1) ? profile.getHeight() : 
            profile.getWidth();
    }

    /* (non-Javadoc)
     * @see layout.routing.LayoutView#getGraph()
     */
    @Override
	public EdgeList getGraph() {
        return edges;
    }

    /* (non-Javadoc)
     * @see layout.routing.LayoutView#getLevel(int)
     */
    @Override
	public int getLevel(int side) {
        int z = 0;
        // The parameter is reused as the start index of the side's three slots, and each
        // post-increment moves to the next slot.
        side = ((4 + side) & 3) * 3;
        z += sides[side++].getSide();
        z += sides[side++].getSide();
        z += sides[side++].getSide();

        return z;
    }

    /* (non-Javadoc)
     * @see layout.routing.LayoutView#getHeight(int)
     */
    @Override
	public double getHeight(int side) {
        // Takes the largest getLeftX of the side's three placements; for side 2 it compares slots
        // 6, 7 and 8.
        side = (4 + side & 3) * 3;
        return Math.max(sides[side].getLeftX(),
            Math.max(sides[side + 1].getLeftX(),
            sides[side + 2].getLeftX()));
    }

}
