package layout.orthogonal;

import java.util.Comparator;

import app.geometry.Point2;
import y.graph.DataMap;
import y.graph.Edge;
import y.graph.Node;

/**
 * Orders edges incident to one node by how far the segment stored for each edge's far end lies
 * from the origin, measured across the segment's direction.
 */
class EdgeDistanceComparator implements Comparator {

    private Point2 origin;
    private Node node;
    private DataMap map;


    public EdgeDistanceComparator(Point2 origin, DataMap map) {
	this.origin = origin;
	this.map = map;
    }


    public void setOrigin( Point2 origin)
    {
        this.origin = origin;
    }

    /**
     * node at which the two given edges are incident must be set before comparing!
     */
    public void setNode(Node node) {
	this.node = node;
    }


    public void setMap(DataMap map) {
	this.map = map;
    }

    /**
     * distance between a segment and a point is determined by the
     * distance between the projection of the given point
     * to this segment
     */
    public int compare(Object o1, Object o2) {

	Edge e1 = (Edge)o1;
	Edge e2 = (Edge)o2;
	// The map is keyed by the edge's end opposite to the node, so setNode must be called before
	// sorting.
	OrthogonalSegment s1 = (OrthogonalSegment)map.get(e1.opposite( node));
	OrthogonalSegment s2 = (OrthogonalSegment)map.get(e2.opposite( node));

	// Edges without a segment sort first, and two such edges compare equal.
	if( s1 == null && s2 == null)
	    return 0;
	else if( s1 == null)
	    return -1;
	else if( s2 == null)
	    return 1;
	else {

	    double d1;
	    double d2;

	    if( s1.isVertical()) {

		// For a vertical segment the x offset of its center counts; e.g. center x 30 and origin x
		// 10 give 20.
		d1 = Math.abs( s1.getCenterX() - origin.x);
                    if (OrthogonalEdgeRouter.useAltBranch) {
    		d1 = Math.abs( s1.getCenterY() - origin.y);

                    }

	    }
	    else // s1.isHorizontal()
	    {
		d1 = Math.abs( s1.getCenterY() - origin.y);
	    }

	    if( s2.isVertical())
	    {
		d2 = Math.abs( s2.getCenterX() - origin.x);
                    if (OrthogonalEdgeRouter.useAltBranch) {
                d2 =  Math.abs( s2.getCenterY() - origin.y);

                    }

	    }
	    else // s2.isHorizontal()
	    {
		d2 = Math.abs( s2.getCenterY() - origin.y);
	    }


	    if( d1 < d2)
		return -1;
	    else if( d1 > d2)
		return 1;
	    else
		return 0;
	}

    }




}
